/*
 * Listens to one download and mirrors it into the UI: progress goes into the bound wheel, while
 * completion and the first failure hide the wheel and report to DownloadUIController so the
 * project's flag is reset. The wheel is touched only when the callback's id matches objectId.
 */
package nl.rallazo.vizr.download;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListener;

public class DownloadUIObject implements DownloadStatusListener {
    public String objectId;
    public ProgressWheel progressWheel;
    public float progress;
    public Context context;
    public DownloadRequest downloadRequest;

    /**
     * -1 means no failure reported yet; startDownload resets it before each new attempt.
     */
    int errorCode = -1;

    @Override
    public void onDownloadComplete(String id) {
        if (progressWheel != null && objectId.equals(id)) {
            progressWheel.setVisibility(View.INVISIBLE);
        }

        // Reported whether or not the id matches objectId, since the controller finds the project
        // by the given id.
        DownloadUIController.getInstance().setDownloadComplete(id);
    }

    //Called if download failed
    @Override
    public void onDownloadFailed(String id, int errorCode, String errorMessage) {
        Log.d("DOWNLOAD MANAGER", "onDownloadFailed:" + errorCode + " objectId: " + errorMessage);

        if (objectId.equals(id)) {
            // Only the first failure of a download is reported
            if (this.errorCode == -1) {

                this.errorCode = errorCode;

                if (progressWheel != null) {
                    progressWheel.setVisibility(View.INVISIBLE);
                }

                DownloadUIController.getInstance().failedDownload(id, errorCode);
            }
        }
    }

    @Override
    public void onProgress(String id, long totalBytes, long downlaodedBytes, int progress) {
        if (objectId.equals(id)) {
            Log.d("Check MANAGER", "2 " + progress + " " + objectId + " " + progressWheel);

            // Example: 50 of 200 bytes gives 0.25. An unknown size (0 or -1) gives 0.
            this.progress = totalBytes > 0 ? downlaodedBytes / (float) totalBytes : 0f;

            if (progressWheel != null) {
                progressWheel.setInstantProgress(this.progress);
            }
        }
    }
}
