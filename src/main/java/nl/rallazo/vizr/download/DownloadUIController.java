/*
 * Loads the "projects" list in the background and holds it, together with the grid, its adapter
 * and the loading dialog, as shared state that download callbacks update. refreshData stores the
 * context and starts the query; when the result differs from the held list in id order or size,
 * each project is registered with DownloadController and a new adapter is built, otherwise the
 * held adapter is reattached. failedDownload and setDownloadComplete clear a project's
 * "downloading" flag and redraw through update. The grid must be set before a refresh finishes,
 * since the callback attaches the adapter to it.
 */
package nl.rallazo.vizr.download;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.GridView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

import nl.rallazo.vizr.MainActivity;
import nl.rallazo.vizr.R;
import nl.rallazo.vizr.adapters.OverviewArrayAdapter;

public class DownloadUIController {
    public OverviewArrayAdapter adapter;
    public GridView grid;
    public ArrayList<ParseObject> objects;
    public Dialog progressDialog;
    public Context context;
    private static DownloadUIController _instance;

    private DownloadUIController() {

    }

    /**
     * Redraws only when both are set; notifyDataSetChanged refreshes the data and invalidateViews
     * rebinds the visible cells.
     */
    public void update() {
        if (adapter != null && grid != null) {
            adapter.notifyDataSetChanged();
            grid.invalidateViews();
        }
    }

    /**
     * Finds the project by id and sets its flag to "no"; an unknown id changes no project. Any
     * error code other than 1008 also shows the failure message through the host activity, so
     * context must be a MainActivity.
     */
    public void failedDownload(String objectId, int errorCode) {
        for (int i = 0; i < objects.size(); i++) {
            ParseObject po = objects.get(i);
            if (po.getObjectId().equals(objectId)) {
                po.put("downloading", "no");
                break;
            }
        }

        if(errorCode != 1008) {
            ((MainActivity) context).showFailedDownload();
        }
        update();

    }

    public void setDownloadComplete(String objectId) {
        for (int i = 0; i < objects.size(); i++) {
            ParseObject po = objects.get(i);
            if (po.getObjectId().equals(objectId)) {
                po.put("downloading", "no");
                break;
            }
        }
        update();
    }

    public void refreshData(Context context){
        // The context is used by the dialog, the adapter and the failure message, so it is stored
        // before the task starts and its onPreExecute reads it.
        this.context = context;
        new RemoteDataTask().execute();
    }

    public static synchronized DownloadUIController getInstance() {
        if (_instance == null) {
            _instance = new DownloadUIController();
        }
        return _instance;
    }


    /**
     * doInBackground only starts an asynchronous query and returns at once; the list is handled in
     * the FindCallback, not in onPostExecute.
     */
    private class RemoteDataTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("projects");
            query.orderByAscending("order");

            // NETWORK_ELSE_CACHE asks the server first and falls back to the cached result when
            // the network request fails.
            query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);

            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> objects, ParseException e) {
                    if (e == null) {
                        Boolean isEqual = true;

                        if (DownloadUIController.this.objects != null) {
                            // The lists are compared project by project, by id, in the
                            // query's order; the loop stops at the first pair that differs.
                            for (int i = 0; i < objects.size() && i < DownloadUIController.this.objects.size(); i++) {
                                if (!objects.get(i).getObjectId().equals(DownloadUIController.this.objects.get(i).getObjectId())) {
                                    isEqual = false;
                                    break;
                                }
                            }

                            // A shorter list can match every compared pair, so sizes are checked
                            // too; example: held [a,b] and new [a,b,c] pass the loop but differ in
                            // size.
                            if (objects.size() != DownloadUIController.this.objects.size())
                                isEqual = false;
                        } else {
                            isEqual = false;
                        }

                        if (!isEqual) {
                            DownloadUIController.this.objects = (ArrayList<ParseObject>) objects;

                            DownloadController downloadController = DownloadController.getInstance();
                            downloadController.clear();
                            for (ParseObject obj : objects) {
                                // New ids get a fresh entry with no wheel, so startDownload can
                                // find them later; ids already registered lose their bound wheel.
                                downloadController.connect(obj.getObjectId().toString(), null);
                            }

                            // getInstance() returns this same controller, so these assignments set
                            // its own fields.
                            adapter = new OverviewArrayAdapter(DownloadUIController.getInstance().context, R.layout.grid_item, DownloadUIController.this.objects);
                            DownloadUIController.getInstance().objects = DownloadUIController.this.objects;
                            DownloadUIController.getInstance().adapter = adapter;

                            DownloadUIController.getInstance().grid.setAdapter(adapter);
                        } else {
                            DownloadUIController.getInstance().grid.setAdapter(DownloadUIController.getInstance().adapter);
                        }
                        // The dialog is dismissed on success and on error alike.
                        DownloadUIController.getInstance().progressDialog.dismiss();

                    } else {
                        DownloadUIController.getInstance().progressDialog.dismiss();
                    }
                }
            });
            return null;
        }

        protected void onPreExecute() {
            DownloadUIController.getInstance().progressDialog = ProgressDialog.show(DownloadUIController.getInstance().context, "", "Loading...", true);

            super.onPreExecute();
        }

        ;

        protected void onProgressUpdate(Void... values) {

            super.onProgressUpdate(values);
        }

        ;

        protected void onPostExecute(Void result) {


        }

        ;
    }
}
