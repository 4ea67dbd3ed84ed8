package nl.rallazo.vizr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;



import com.parse.ParseObject;
import com.parse.ParseTestReset;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import nl.rallazo.vizr.download.DownloadUIController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private GridView grid;

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Before
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("nl.rallazo.vizr");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        waitFor(() -> DownloadUIController.getInstance().grid != null
                && DownloadUIController.getInstance().grid.getAdapter() != null);
        grid = DownloadUIController.getInstance().grid;
    }

    @After
    public void reset() {
        ParseTestReset.reset();
    }

    @Test
    public void startShowsTitleAndGridInOrder() {
        assertEquals(activity.getString(R.string.list_header_title), activity.getActionBar().getTitle());
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("City rooftops", ((ParseObject) grid.getAdapter().getItem(0)).getString("title"));
    }
}
