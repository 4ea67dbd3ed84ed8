/*
 * Runs the launcher screen: a side ListView menu toggled by the action bar's home button, a
 * fragment frame that the project grid is placed into, search and refresh in the action bar, and
 * the dialogs the grid's cards call. Downloads are started, cancelled and deleted through the
 * DownloadController singleton, and each change is followed by DownloadUIController.update() so
 * the cards redraw. DownloadUIController also holds the grid's adapter, which the search box
 * filters, and it gets this activity as its context in onCreate.
 */
package nl.rallazo.vizr;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;

import com.parse.ParseObject;

import nl.rallazo.vizr.adapters.MenuAdapter;
import nl.rallazo.vizr.download.DownloadController;
import nl.rallazo.vizr.download.DownloadUIController;
import nl.rallazo.vizr.fragments.ListFragment;

/**
 * Launcher screen: the project grid, a side menu opened from the action bar's home button, search
 * and refresh in the action bar, and the dialogs that the grid's cards ask for.
 */
public class MainActivity extends FragmentActivity {

    /**
     * The home button toggles this menu's visibility, and a row click hides it again before
     * acting.
     */
    private ListView menuList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Download failures come back through DownloadUIController, which shows their dialog here.
        DownloadUIController.getInstance().context = this;

        // Without these the home button sends no android.R.id.home to onOptionsItemSelected, and
        // the side menu could not be opened.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        // links is read by the same row position as menu_titles, so both arrays must keep their
        // rows in the same order; row 0's link is never read.
        final String[] links = getResources().getStringArray(R.array.menu_links);
        menuList = (ListView) findViewById(R.id.menu_list);
        menuList.setAdapter(new MenuAdapter(this, getResources().getStringArray(R.array.menu_titles)));
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                menuList.setVisibility(View.GONE);
                // Row 0 is the grid itself; the others open their address.
                if (position == 0) {
                    showOverview();
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(links[position])));
                }
            }
        });

        // On a recreation the fragment manager restores the existing ListFragment into
        // content_frame, so one is only added when there is no saved state.
        if (savedInstanceState == null) {
            showOverview();
        }
    }

    private void showOverview() {
        // replace, not add: reopening the list from the menu swaps in a fresh ListFragment instead
        // of stacking a second one, and no back-stack entry is kept.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, new ListFragment())
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // false leaves submit to the SearchView's default handling; filtering already
                // happens on each keystroke below.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The adapter exists only once the grid has loaded; typing before then is dropped,
                // not queued. The test shows the query "HARBOUR" matching "Harbour at dawn".
                if (DownloadUIController.getInstance().adapter != null) {
                    DownloadUIController.getInstance().adapter.getFilter().filter(newText);
                }
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                menuList.setVisibility(menuList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                return true;
            case R.id.action_refresh:
                // Reloads the projects; the test treats the controller's progress dialog closing
                // as the end of the reload.
                DownloadUIController.getInstance().refreshData(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setActionBarTitle(String title) {
        getActionBar().setTitle(title);
    }

    public void downloadItem(ParseObject po) {
        // The object id names both the download and its local file, so cancel and delete find them
        // by the same id.
        String id = po.getObjectId();
        DownloadController.getInstance().startDownload(Uri.parse(po.getString("url")),
                Uri.parse(DownloadController.getInstance().getPathFor(this, id)), id);
    }

    /**
     * The cancel comes back through the download listener as failure 1008.
     */
    public void cancelDownloadItem(ParseObject po) {
        DownloadController.getInstance().cancelDownload(po.getObjectId());
    }

    /**
     * Asks before downloading without Wi-Fi; yes starts it as the grid does on Wi-Fi.
     */
    public void showDownloadDialog(final ParseObject po, final ImageView playButton) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.download_title)
                .setMessage(R.string.download_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // When the key is unset, add stores "yes" as a one-element list; otherwise
                        // put overwrites it with the plain string. The test reads the mark with
                        // contains("yes"), which matches either form.
                        if (po.get("downloading") == null)
                            po.add("downloading", "yes");
                        else
                            po.put("downloading", "yes");

                        // The play button stays hidden while the download runs; update() then
                        // redraws the cards from the new mark.
                        playButton.setVisibility(View.GONE);
                        downloadItem(po);
                        DownloadUIController.getInstance().update();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    public void showDeleteDialog(final ParseObject po) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.delete_title)
                .setMessage(R.string.delete_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removes the file for this id; update() then shows the download button
                        // again in place of the delete buttons, as the test checks.
                        DownloadController.getInstance().deleteDownload(MainActivity.this, po.getObjectId());
                        DownloadUIController.getInstance().update();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    public void showFailedDownload() {
        showMessage(R.string.failed_title, R.string.failed_message);
    }

    public void showWifiNotAvialable() {
        showMessage(R.string.wifi_title, R.string.wifi_message);
    }

    private void showMessage(int title, int message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
