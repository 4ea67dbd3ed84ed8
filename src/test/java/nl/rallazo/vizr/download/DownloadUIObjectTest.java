/*
 * Robolectric tests that pin down three rules of the download cards: which project a reused
 * progress wheel shows, where a project's video file goes when there is no external cache, and
 * which failure a download keeps. The tests work through the DownloadController and
 * DownloadUIController instances from getInstance, so state set in one test would carry into the
 * next. The reset after each test is there to stop that.
 */
package nl.rallazo.vizr.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.ContextWrapper;

import com.parse.ParseTestReset;
import com.pnikosis.materialishprogress.ProgressWheel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

import nl.rallazo.vizr.MainActivityTest;

/**
 * The rules that the grid's download cards rest on: recycled wheels, progress and retries.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadUIObjectTest {

    @After
    public void reset() throws Exception {
        MainActivityTest.resetControllers();
        ParseTestReset.reset();
    }

    @Test
    public void aRecycledWheelFollowsOnlyItsNewProject() {
        DownloadController controller = DownloadController.getInstance();
        ProgressWheel wheel = new ProgressWheel(RuntimeEnvironment.getApplication());
        controller.connect("a", wheel);
        // Project "b" first gets a download object with no wheel, so the next connect hands the
        // wheel that "a" holds over to an object that already exists.
        controller.connect("b", null);
        controller.connect("b", wheel);
        assertNull(controller.findDownloadObject("a").progressWheel);
        assertSame(wheel, controller.findDownloadObject("b").progressWheel);

        // "b" reports 25 percent of 200 bytes and the stale "a" reports 50 percent. The wheel must
        // stay at 0.25, so progress from "a" no longer reaches it.
        controller.findDownloadObject("b").onProgress("b", 200, 50, 25);
        controller.findDownloadObject("a").onProgress("a", 200, 100, 50);
        assertEquals(0.25f, wheel.getProgress(), 1e-6f);
    }

    @Test
    public void withoutExternalStorageFilesGoToTheInternalCache() {
        Context app = RuntimeEnvironment.getApplication();
        Context noExternal = new ContextWrapper(app) {
            @Override
            public File getExternalCacheDir() {
                return null;
            }
        };
        // With no external cache the expected path is the internal cache dir, then the id and
        // ".mp4": "abc" gives cacheDir/abc.mp4.
        assertEquals(app.getCacheDir() + "/abc.mp4", DownloadController.getInstance().getPathFor(noExternal, "abc"));
    }

    @Test
    public void onlyTheFirstFailureOfAnAttemptIsReported() {
        DownloadController.getInstance().connect("b", null);
        DownloadUIObject download = DownloadController.getInstance().findDownloadObject("b");
        // The failure is handled with an empty list of UI objects set on DownloadUIController.
        DownloadUIController.getInstance().objects = new ArrayList<>();
        download.onDownloadFailed("b", 1008, "cancelled");
        // A second report would need the activity for its dialog, which this test has none of.
        download.onDownloadFailed("b", 1004, "retry failed");
        // The stored code must be 1008 (cancelled), so the later 1004 is not recorded over it.
        assertEquals(1008, download.errorCode);
    }
}
