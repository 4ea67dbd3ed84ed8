/*
 * Robolectric tests of the launcher screen against a running Parse backend that holds three
 * projects: the grid, search, refresh, the side menu, the card flip, downloads on and off Wi-Fi,
 * cancel, failure, delete and opening the player. Backend replies arrive on other threads, so
 * waitFor keeps running the main looper until a condition holds. Each test sets Wi-Fi connected,
 * launches through the package's launch intent and waits for three cards; afterwards it deletes
 * downloaded files, clears the two controller singletons and resets Parse.
 */
package nl.rallazo.vizr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.parse.ParseObject;
import com.parse.ParseTestReset;
import com.rallazo.sibko.jcpttest.VRActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import nl.rallazo.vizr.download.DownloadController;
import nl.rallazo.vizr.download.DownloadUIController;
import nl.rallazo.vizr.proxy.ParseProxyObject;

/**
 * The main screen's jobs, from the launcher against the seeded backend (server/start).
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private GridView grid;

    /**
     * Runs the looper before each check so main-thread callbacks land, and once more after success
     * so work posted by the satisfying callback also runs. It polls every 20 ms of real time and
     * fails after 15 s.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Before
    public void start() throws Exception {
        setWifi(true);
        launch();
        // Three cards means the query has returned and the grid has laid out every project.
        waitFor(() -> DownloadUIController.getInstance().grid != null
                && DownloadUIController.getInstance().grid.getChildCount() == 3);
        grid = DownloadUIController.getInstance().grid;
    }

    private void launch() {
        // Going through the launch intent also checks that MainActivity is the package's launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("nl.rallazo.vizr");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    @After
    public void reset() throws Exception {
        // Runs before resetControllers, because it reads the project list from the singleton that
        // is about to be cleared.
        for (ParseObject po : DownloadUIController.getInstance().objects) {
            DownloadController.getInstance().deleteDownload(activity, po.getObjectId());
        }
        resetControllers();
        ParseTestReset.reset();
    }

    /** The controllers are singletons; every test starts the app anew. */
    public static void resetControllers() throws Exception {
        // Clears each class's static _instance by reflection, so the previous test's controller,
        // with its grid, adapter and downloads, is no longer held there.
        for (Class<?> singleton : new Class<?>[] {DownloadController.class, DownloadUIController.class}) {
            java.lang.reflect.Field instance = singleton.getDeclaredField("_instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    private void setWifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi stays available either way; only its detailed state and connected flag follow the
        // argument.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    private View card(int position) {
        return grid.getChildAt(position);
    }

    private ParseObject project(int position) {
        // Items come from the adapter, so after a search the position counts within the filtered
        // list.
        return (ParseObject) grid.getAdapter().getItem(position);
    }

    private File localFile(int position) {
        return new File(DownloadController.getInstance().getPathFor(activity, project(position).getObjectId()));
    }

    private boolean downloading(int position) {
        Object value = project(position).get("downloading");
        // contains, not equals: the mark may be stored as a one-element list, whose string form
        // still holds yes.
        return value != null && value.toString().contains("yes");
    }

    private void click(int position, int id) {
        card(position).findViewById(id).performClick();
    }

    private void answerDialog(int button) {
        // The most recent dialog must still be open to be answered; the idle afterwards runs what
        // its button posts.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int position, int id) {
        return ((TextView) card(position).findViewById(id)).getText().toString();
    }

    private static String backend(String method, String path, String body) throws Exception {
        // Talks to the server's REST API directly with the master key, bypassing the app's client,
        // to change the stored projects.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", "vizr");
        connection.setRequestProperty("X-Parse-Master-Key", "vizr-master-key");
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The \A delimiter makes next() return the whole body as one token.
            return in.useDelimiter("\\A").next();
        }
    }

    @Test
    public void startShowsTitleAndProjectCardsInOrder() {
        ProgressDialog loading = (ProgressDialog) ShadowAlertDialog.getLatestDialog();
        // The loading dialog was shown and has closed by the time the cards exist.
        assertEquals("Loading...", shadowOf(loading).getMessage().toString());
        assertFalse(loading.isShowing());
        assertEquals(activity.getString(R.string.list_header_title), activity.getActionBar().getTitle());
        assertEquals("City rooftops", project(0).getString("title"));
        assertEquals("Harbour at dawn", project(1).getString("title"));
        // Both title views on the card show the title in capitals.
        assertEquals("CITY ROOFTOPS", text(0, R.id.item_title));
        assertEquals("CITY ROOFTOPS", text(0, R.id.item_title2));
        assertEquals("A walk over the roofs of the old town.", text(0, R.id.grid_item_text));
        assertNotNull(((ImageView) card(0).findViewById(R.id.grid_item_img)).getDrawable());
        assertEquals(View.VISIBLE, card(0).findViewById(R.id.download_button).getVisibility());
        assertEquals(View.GONE, card(0).findViewById(R.id.delete_button).getVisibility());
    }

    @Test
    public void searchFiltersByTitleAndClearingShowsAll() throws Exception {
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu()
                .findItem(R.id.action_search).getActionView();
        // Filtering runs asynchronously, so the count is waited for rather than read at once.
        search.setQuery("HARBOUR", false);
        waitFor(() -> grid.getAdapter().getCount() == 1);
        assertEquals("Harbour at dawn", project(0).getString("title"));
        search.setQuery("", false);
        waitFor(() -> grid.getAdapter().getCount() == 3);
    }

    @Test
    public void refreshReloadsFromTheBackend() throws Exception {
        // The mark set here must survive the refresh, and the card must show its progress wheel.
        project(1).put("downloading", "yes");
        refresh();
        assertEquals(View.VISIBLE, card(1).findViewById(R.id.progress_wheel).getVisibility());
        assertTrue(downloading(1));

        // The new project, with order 5, comes first after refresh, giving four cards.
        String added = createProject("Desert");
        try {
            refresh();
            assertEquals(4, grid.getAdapter().getCount());
            assertEquals("Desert", project(0).getString("title"));
            // A card that is not downloading opens the player with a ParseProxyObject copy of its
            // project.
            grid.performItemClick(card(0), 0, 0);
            assertEquals("Desert", ((ParseProxyObject) shadowOf(activity).getNextStartedActivity()
                    .getSerializableExtra("parseObject")).getString("title"));
            project(3).put("downloading", "yes");
            // A card marked downloading starts no player.
            grid.performItemClick(card(3), 3, 3);
            assertNull(shadowOf(activity).getNextStartedActivity());

            // Replaced on the server: the same number of projects, another one first.
            added = replaceProject(added, "Canyon");
            refresh();
            assertEquals("Canyon", project(0).getString("title"));

            // A new launch finds the Canyon list in Parse's cache, then the server's list.
            added = replaceProject(added, "Desert");
            // Clearing the controllers and launching starts the screen as a fresh process would;
            // the wait allows for the cached list showing before the server's.
            resetControllers();
            launch();
            grid = DownloadUIController.getInstance().grid;
            waitFor(() -> grid.getAdapter() != null && "Desert".equals(project(0).getString("title")));
        } finally {
            // Deletes the last created project whatever happened, so only the three projects
            // remain for other tests.
            backend("DELETE", "/classes/projects/" + added, null);
        }
    }

    private void refresh() throws Exception {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_refresh));
        // The controller's progress dialog closing marks the reload as done.
        waitFor(() -> !DownloadUIController.getInstance().progressDialog.isShowing());
    }

    private static String createProject(String title) throws Exception {
        String created = backend("POST", "/classes/projects", "{\"title\":\"" + title
                + "\",\"info\":\"Dunes\",\"order\":5,\"url\":\"http://127.0.0.1:1337/none.mp4\"}");
        // The regex keeps only the objectId value from the JSON reply.
        return created.replaceAll(".*\"objectId\":\"([^\"]+)\".*", "$1");
    }

    private static String replaceProject(String id, String title) throws Exception {
        // Delete then create gives a new id, which is returned so the finally block deletes the
        // latest project.
        backend("DELETE", "/classes/projects/" + id, null);
        return createProject(title);
    }

    @Test
    public void sideMenuShowsFiveRowsAndOpensTheirAddresses() {
        ListView menu = activity.findViewById(R.id.menu_list);
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, menu.getVisibility());
        // Five rows come from menu_titles; the last row's title and icon are checked as a sample.
        assertEquals(5, menu.getChildCount());
        assertEquals("Twitter", ((TextView) menu.getChildAt(4).findViewById(R.id.menu_title)).getText());
        assertNotNull(((ImageView) menu.getChildAt(4).findViewById(R.id.menu_icon)).getDrawable());

        // Row 3 opens its entry in menu_links with ACTION_VIEW and hides the menu.
        shadowOf(menu).performItemClick(3);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(activity.getResources().getStringArray(R.array.menu_links)[3], opened.getDataString());
        assertEquals(View.GONE, menu.getVisibility());

        // Row 0 starts no activity; it puts a new ListFragment in place, whose grid again holds
        // three cards.
        shadowOf(menu).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(3, DownloadUIController.getInstance().grid.getChildCount());
    }

    @Test
    public void leavingTheListBeforeItLoadsLeavesAWorkingGrid() throws Exception {
        java.util.List<Runnable> queries = new java.util.ArrayList<>();
        // Every paused AsyncTask's background work goes into queries, so the test chooses when the
        // first one runs.
        ShadowPausedAsyncTask.overrideExecutor(queries::add);
        resetControllers();
        launch();
        ListView menu = activity.findViewById(R.id.menu_list);
        // Replaces the first ListFragment before its query has run.
        shadowOf(menu).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        // The first list's query returns after it has left; the list is then opened again.
        new Thread(queries.get(0)).start();
        // The late result sets an adapter; opening the list again must then give a grid with three
        // cards.
        waitFor(() -> DownloadUIController.getInstance().adapter != null);
        shadowOf(menu).performItemClick(0);
        waitFor(() -> DownloadUIController.getInstance().grid.getChildCount() == 3);
    }

    @Test
    public void infoButtonsFlipTheCardButNotWhileDownloading() {
        ViewFlipper flipper = card(1).findViewById(R.id.my_view_flipper);
        // info_button shows the back face, child 1, and info_button2 returns to the front.
        click(1, R.id.info_button);
        assertEquals(1, flipper.getDisplayedChild());
        click(1, R.id.info_button2);
        assertEquals(0, flipper.getDisplayedChild());

        // While the project is marked downloading, the info button leaves the card on its front.
        project(1).put("downloading", "yes");
        click(1, R.id.info_button);
        assertEquals(0, flipper.getDisplayedChild());
    }

    @Test
    public void downloadOnWifiFillsTheWheelAndShowsDeleteButtons() throws Exception {
        // On Wi-Fi the download starts at once with no dialog: the mark is set, the wheel shown
        // and the play icon hidden.
        click(0, R.id.download_button);
        assertTrue(downloading(0));
        assertEquals(View.VISIBLE, card(0).findViewById(R.id.progress_wheel).getVisibility());
        assertEquals(View.GONE, card(0).findViewById(R.id.play_icon_button).getVisibility());

        // Completion clears the mark; the file has bytes, progress is 1, and the card swaps the
        // download button for both delete buttons.
        waitFor(() -> !downloading(0));
        assertTrue(localFile(0).length() > 0);
        String id = project(0).getObjectId();
        assertEquals(1f, DownloadController.getInstance().findDownloadObject(id).progress, 0f);
        assertEquals(View.VISIBLE, card(0).findViewById(R.id.delete_button).getVisibility());
        assertEquals(View.VISIBLE, card(0).findViewById(R.id.delete_button2).getVisibility());
        assertEquals(View.GONE, card(0).findViewById(R.id.download_button).getVisibility());
        // The listener raised no failure dialog.
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
    }

    @Test
    public void downloadWithoutWifiAsksFirst() throws Exception {
        // Off Wi-Fi either download button asks first; No leaves nothing marked or written, Yes
        // goes on to a finished file.
        setWifi(false);
        click(2, R.id.download_button2);
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(downloading(2));
        assertFalse(localFile(2).exists());

        click(2, R.id.download_button);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !downloading(2) && localFile(2).exists());
    }

    @Test
    public void tappingADownloadingCardCancelsIt() throws Exception {
        // Tapping the card while it downloads cancels instead of opening the player; after a
        // second of looper time no failure dialog shows and no file remains.
        click(1, R.id.download_button);
        grid.performItemClick(card(1), 1, 1);
        waitFor(() -> !downloading(1));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertFalse(localFile(1).exists());
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void failedDownloadShowsTheDialog() throws Exception {
        // A url the server does not have makes the download fail: the dialog shows failed_message
        // and no file is kept.
        project(0).put("url", "http://127.0.0.1:1337/parse/files/vizr/missing.mp4");
        click(0, R.id.download_button);
        waitFor(() -> !downloading(0));
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.failed_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(localFile(0).exists());
    }

    @Test
    public void deleteAsksThenRemovesTheFile() throws Exception {
        // A hand-made empty file counts as downloaded; update() then shows the delete button on
        // that card.
        assertTrue(localFile(0).getParentFile().isDirectory() || localFile(0).getParentFile().mkdirs());
        assertTrue(localFile(0).createNewFile());
        DownloadUIController.getInstance().update();
        shadowOf(Looper.getMainLooper()).idle();

        click(0, R.id.delete_button);
        // Yes removes the file, and update() brings the download button back.
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(localFile(0).exists());
        assertEquals(View.VISIBLE, card(0).findViewById(R.id.download_button).getVisibility());
        assertEquals(View.GONE, card(0).findViewById(R.id.delete_button).getVisibility());
    }

    @Test
    public void playOpensThePlayerWithTheLocalFileOrTheStream() throws Exception {
        // Without a local file the player gets exists=false and streams the project's url.
        grid.performItemClick(card(1), 1, 1);
        Intent stream = shadowOf(activity).getNextStartedActivity();
        assertEquals(VRActivity.class.getName(), stream.getComponent().getClassName());
        assertFalse(stream.getBooleanExtra("exists", true));
        assertEquals(project(1).getString("url"),
                ((ParseProxyObject) stream.getSerializableExtra("parseObject")).getString("url"));

        assertTrue(localFile(1).getParentFile().isDirectory() || localFile(1).getParentFile().mkdirs());
        assertTrue(localFile(1).createNewFile());
        // Off Wi-Fi a downloaded project still opens, from local_path.
        setWifi(false);
        grid.performItemClick(card(1), 1, 1);
        Intent local = shadowOf(activity).getNextStartedActivity();
        assertTrue(local.getBooleanExtra("exists", false));
        assertEquals(localFile(1).getPath(), local.getStringExtra("local_path"));

        // Off Wi-Fi a project with no local file starts nothing and shows the Wi-Fi dialog
        // instead.
        grid.performItemClick(card(0), 0, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.wifi_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
