/*
 * Keeps one shared registry of download entries, each pairing a project id with the progress wheel
 * that shows it, and runs downloads through a ThinDownloadManager pool of two threads. Callers
 * first register an id with connect; startDownload then looks that entry up, resets its wheel and
 * hands the entry to the manager as the request's listener, so progress and outcome flow back into
 * it. Downloaded files are named by id under the cache directory, and getPathFor, filleExistsFor
 * and deleteDownload all share that naming rule.
 */
package nl.rallazo.vizr.download;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class DownloadController {
    private static final int DOWNLOAD_THREAD_POOL_SIZE = 2;
    /**
     * Created lazily by getInstance; the synchronized method keeps two threads from building two
     * separate registries.
     */
    private static DownloadController _instance;
    private final ArrayList<DownloadUIObject> uiObjects = new ArrayList<>();
    private ThinDownloadManager downloadManager;

    private DownloadController() {
        downloadManager = new ThinDownloadManager(DOWNLOAD_THREAD_POOL_SIZE);
    }

    public static synchronized DownloadController getInstance() {
        if (_instance == null) {
            _instance = new DownloadController();
        }
        return _instance;
    }

    public void clear() {
        Log.d("YEEHAA4", "clear");
    }

    /**
     * Adds an entry for a new id or rebinds an existing one. Entries are never removed here, so
     * repeated refreshes reuse them, and passing null as the wheel unbinds the view from an id
     * that is already registered.
     */
    public void connect(String objId, ProgressWheel progressWheel) {
        DownloadUIObject obj = this.findDownloadObject(objId);

        if (obj == null) {
            DownloadUIObject dObj = new DownloadUIObject();
            dObj.objectId = "" + objId;
            dObj.progressWheel = progressWheel;
            uiObjects.add(dObj);
        } else {
            // A wheel may only be bound to one object at a time
            for (int i = 0; i < uiObjects.size(); i++) {
                // Example: wheel W bound to "a" and then connected to "b" leaves "a" with no
                // wheel, so later progress for "a" no longer draws on W.
                if (uiObjects.get(i).progressWheel == progressWheel && !uiObjects.get(i).objectId.equals(objId)) {
                    uiObjects.get(i).progressWheel = null;
                }
            }
            obj.progressWheel = progressWheel;
        }
    }

    public void startDownload(Uri downloadUri, Uri destinationUri, String objectId) {
        DownloadUIObject dObj = this.findDownloadObject(objectId);
        dObj.progressWheel.setInstantProgress(0f);
        dObj.progressWheel.setVisibility(View.VISIBLE);

        // Resetting to -1 re-arms the listener, so the first failure of this new attempt is
        // reported again.
        dObj.errorCode = -1;

        // The object id given to the request is the id DownloadUIObject compares in each callback;
        // up to two retries are made, five seconds apart.
        DownloadRequest downloadRequest = new DownloadRequest(downloadUri, objectId)
                .setDestinationURI(destinationUri)
                .setPriority(DownloadRequest.Priority.HIGH)
                .setRetryAttempts(2)
                .setRetryWaitInterval(TimeUnit.SECONDS.toMillis(5))
                .setDownloadListener(dObj);


        dObj.downloadRequest = downloadRequest;

        downloadManager.add(downloadRequest);
    }

    /**
     * Linear search by id; returns the first match, or null when the id was never connected.
     */
    public DownloadUIObject findDownloadObject(String objectId) {
        DownloadUIObject object = null;

        for (int i = 0; i < uiObjects.size(); i++) {
            if (uiObjects.get(i).objectId.equals(objectId)) {
                object = uiObjects.get(i);
                break;
            }
        }

        return object;
    }

    public void cancelDownload(String objectId) {
        downloadManager.cancel(objectId);
    }

    /**
     * Cancels first, then removes the cached file if present; the result of delete is not checked.
     */
    public void deleteDownload(Context context, String objectId) {
        downloadManager.cancel(objectId);

        File file = new File(getPathFor(context, objectId));
        if (file.exists()) {
            file.delete();
        }
    }

    public boolean filleExistsFor(Context context, String objectId) {
        File file = new File(getPathFor(context, objectId));
        return file.exists();
    }

    public String getPathFor(Context context, String objectId) {
        // Example: id "abc" resolves to "<external cache dir>/abc.mp4"; getExternalCacheDir
        // returns null while storage is unavailable, and the internal cache dir stands in.
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir.toString() + "/" + objectId + ".mp4";
    }
}
