/*
 * Shows the projects grid and starts a video on tap. The grid is stored in DownloadUIController;
 * if that controller already holds an adapter it is reattached and no query runs, otherwise
 * onViewCreated runs this fragment's own query, which builds the adapter and publishes it and the
 * list to the controller. A tap on a project marked downloading cancels the download through the
 * host activity; otherwise the project opens in VRActivity, with the local file path when the
 * video is already cached. WiFi is required only for streaming.
 */
package nl.rallazo.vizr.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.rallazo.sibko.jcpttest.VRActivity;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

import nl.rallazo.vizr.MainActivity;
import nl.rallazo.vizr.R;
import nl.rallazo.vizr.adapters.OverviewArrayAdapter;
import nl.rallazo.vizr.download.DownloadController;
import nl.rallazo.vizr.download.DownloadUIController;
import nl.rallazo.vizr.proxy.ParseProxyObject;

public class ListFragment extends Fragment {

    /**
     * Shown in onPreExecute and dismissed when the query returns, whether it succeeds or fails.
     */
    private Dialog progressDialog;
    /**
     * Compared against new query results to decide whether the adapter must be rebuilt.
     */
    private ArrayList<ParseObject> objects;
    private OverviewArrayAdapter adapter;
    private GridView gv;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("ListFragment", "onCreateView");

        gv = (GridView) inflater.inflate(R.layout.list_grid, null);
        gv.setBackgroundResource(android.R.color.black);
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                if (getActivity() != null) {
                    // The position indexes the controller's list, the same list the published
                    // adapter shows.
                    ParseObject po = DownloadUIController.getInstance().objects.get(position);
                    ParseProxyObject ppo = new ParseProxyObject(po);

                    // The flag is matched by substring, so any value containing "yes" counts as
                    // downloading; "no" or a missing value leads to playback.
                    if (po.get("downloading") != null && po.get("downloading").toString().contains("yes")) {
                        ((MainActivity) getActivity()).cancelDownloadItem(po);
                    } else {
                        ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                        // getNetworkInfo(TYPE_WIFI) returns null on devices without WiFi.
                        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                        Boolean exists = DownloadController.getInstance().filleExistsFor(getActivity(), po.getObjectId());
                        // Streaming needs WiFi unless the video is already downloaded
                        if ((mWifi == null || !mWifi.isConnected()) && !exists) {
                            ((MainActivity) getActivity()).showWifiNotAvialable();
                        } else {
                            Intent intent = new Intent(getActivity(), VRActivity.class);
                            intent.putExtra("parseObject", ppo);
                            // local_path is added only when the cached file exists; otherwise
                            // VRActivity gets just the wrapped project and a false exists flag.
                            intent.putExtra("exists", exists);

                            if (exists) {
                                intent.putExtra("local_path", DownloadController.getInstance().getPathFor(getActivity(), po.getObjectId()));
                            }
                            startActivity(intent);
                        }
                    }
                }
            }
        });

        ((MainActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.list_header_title));

        // Stored before the adapter check, so that update and a later refresh redraw this
        // fragment's grid.
        DownloadUIController.getInstance().grid = gv;
        // An adapter in the controller means a list was loaded before; it is reused without a
        // query, and onViewCreated skips its query for the same reason.
        if (DownloadUIController.getInstance().adapter != null) {
            gv.setAdapter(DownloadUIController.getInstance().adapter);
            adapter = DownloadUIController.getInstance().adapter;
            objects = DownloadUIController.getInstance().objects;

            DownloadUIController.getInstance().update();
        }

        return gv;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Queries only when no list has been loaded yet; otherwise onCreateView has already
        // attached the shared adapter.
        if (DownloadUIController.getInstance().adapter == null) {
            new RemoteDataTask().execute();
        }
    }

    // RemoteDataTask AsyncTask
    private class RemoteDataTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            // Create a progressdialog
            progressDialog = ProgressDialog.show(getActivity(), "", "Loading...", true);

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

        @Override
        protected Void doInBackground(Void... voids) {

            ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("projects");
            query.orderByAscending("order");

            // CACHE_THEN_NETWORK can call done twice, first with the cached result and then with
            // the network one; the comparison below keeps the second call from rebuilding the
            // adapter when the ids match.
            query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);

            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> objects, ParseException e) {
                    if (e == null) {
                        Boolean isEqual = true;

                        if (ListFragment.this.objects != null) {
                            // The lists are compared project by project, by id, in the
                            // query's order, then by size.
                            for (int i = 0; i < objects.size() && i < ListFragment.this.objects.size(); i++) {
                                if (!objects.get(i).getObjectId().equals(ListFragment.this.objects.get(i).getObjectId())) {
                                    isEqual = false;
                                    break;
                                }
                            }

                            // Example: held [a,b,c] and new [a,b] agree on both compared ids, but
                            // the size check marks them as different.
                            if (objects.size() != ListFragment.this.objects.size())
                                isEqual = false;
                        } else {
                            isEqual = false;
                        }

                        if (!isEqual) {
                            ListFragment.this.objects = (ArrayList<ParseObject>) objects;

                            DownloadController downloadController = DownloadController.getInstance();
                            downloadController.clear();
                            for (ParseObject obj : objects) {
                                // New ids get an entry with no wheel; ids already registered lose
                                // their bound wheel.
                                downloadController.connect(obj.getObjectId().toString(), null);
                            }

                            // The adapter is published to DownloadUIController so that download
                            // callbacks refresh this grid. It takes the controller's context, since
                            // this fragment may have left its activity by now.
                            adapter = new OverviewArrayAdapter(DownloadUIController.getInstance().context, R.layout.grid_item, ListFragment.this.objects);
                            DownloadUIController.getInstance().objects = ListFragment.this.objects;
                            DownloadUIController.getInstance().adapter = adapter;

                            gv.setAdapter(adapter);
                        } else {
                            // When the lists match, the shared adapter is reattached; it may be
                            // the one this fragment built on an earlier call.
                            gv.setAdapter(DownloadUIController.getInstance().adapter);
                        }
                        // Dismissed on both paths; with the cache-then-network policy this can run
                        // once per callback.
                        progressDialog.dismiss();

                    } else {
                        progressDialog.dismiss();
                    }
                }
            });
            return null;
        }

    }
}
