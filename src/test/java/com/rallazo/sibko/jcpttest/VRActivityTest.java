/*
 * Robolectric tests of VRActivity, the VR video player: playback and its time label, play and
 * pause, seeking, the two view modes, drag to turn and pinch to zoom, head tracking, fading
 * controls, buffering and release of the player. Before each test, play() registers a rotation
 * sensor and a 65-second video with the shadow media player, then open() builds the activity and
 * calls the renderer's surface callbacks and onVideoSizeChanged itself. Private fields such as
 * renderer, world, fb and mMediaPlayer are read by reflection through field().
 */
package com.rallazo.sibko.jcpttest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.parse.ParseTestReset;
import com.threed.jpct.Camera;
import com.threed.jpct.Config;
import com.threed.jpct.FrameBuffer;
import com.threed.jpct.World;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.util.DataSource;
import org.traxnet.shadingzen.math.Vector3;
import org.traxnet.shadingzen.math.Vector4;

import java.lang.reflect.Field;
import java.time.Duration;

import nl.rallazo.vizr.R;

/**
 * The VR player's jobs. The test plays the GL thread's part (the renderer's callbacks) and the
 * decoder's (the video's duration and size), which Robolectric does not.
 */
@RunWith(RobolectricTestRunner.class)
public class VRActivityTest {
    /**
     * A 2:1 surface. At start and after vrmode_off the frame buffer is half this width, 400; after
     * vrmode_on it is the full 800.
     */
    private static final int WIDTH = 800, HEIGHT = 400;

    private ActivityController<VRActivity> controller;
    private VRActivity activity;
    private VRActivity.MyRenderer renderer;
    private MediaPlayer player;
    private SensorManager sensors;
    private Sensor rotation;
    private Intent intent;

    @SuppressWarnings("unchecked")
    private <T> T field(String name) throws Exception {
        Field field = VRActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(activity);
    }

    /**
     * Moves the main looper's clock on by millis and runs everything that falls due, which drives
     * the activity's posted timers without real waiting.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Before
    public void play() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The head tracker needs a rotation-vector sensor to listen to; headTrackerTurnsTheCamera
        // later sends its events through this manager.
        sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);

        // The file need not exist: addMediaInfo tells the shadow player that this source is 65000
        // ms long, with a preparation delay of 0.
        String path = context.getExternalCacheDir() + "/abc.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(path)),
                new ShadowMediaPlayer.MediaInfo(65000, 0));
        // exists=true with local_path is how the launcher opens a downloaded file, as
        // MainActivityTest checks.
        intent = new Intent(context, VRActivity.class)
                .putExtra("exists", true).putExtra("local_path", path);
        open(false);
    }

    /**
     * Late: the user pinches before the GL thread has made the world, and the video's size comes
     * after onPrepared.
     */
    private void open(boolean late) throws Exception {
        // setup() runs create, start, post-create, resume and visible, so the views and the player
        // exist before the renderer callbacks below.
        controller = Robolectric.buildActivity(VRActivity.class, intent).setup();
        activity = controller.get();
        if (late) {
            // Pinches before the surface callbacks, so the zoom must not depend on the world
            // already being made.
            pinchOut();
        }
        renderer = field("renderer");
        // Calls the renderer in the GL thread's order, with no GL objects, for an 800x400 surface.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, WIDTH, HEIGHT);
        player = field("mMediaPlayer");
        // Late case: lets the posted preparation run before the size arrives, the reverse of the
        // normal order.
        if (late) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A 2048x1024 video, 2:1; the idle after it lets preparation and the start of playback
        // run.
        activity.onVideoSizeChanged(player, 2048, 1024);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void reset() {
        ParseTestReset.reset();
    }

    private World world() throws Exception {
        return field("world");
    }

    /** jPCT's FOV, read back from the camera's projection: its x scale is 2 / FOV. */
    private float fov() throws Exception {
        Camera camera = world().getCamera();
        // Worked: after vrmode_on the test expects 3.5, so dump[0] is then 2/3.5, about 0.571.
        return 2f / camera.getProjectionMatrix(field("fb")).getDump()[0];
    }

    private void touch(int action, float... xy) {
        long now = SystemClock.uptimeMillis();
        // xy holds one x,y pair per pointer; pointer ids follow their order, so id 0 is the first
        // pair.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The trailing arguments are meta state 0, button state 0, x and y precision 1, device id
        // 0, edge flags 0, source 0 and flags 0.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Two fingers go down 100 px apart and spread 100 px further. */
    private void pinchOut() {
        touch(MotionEvent.ACTION_DOWN, 150, 150);
        // Pointer index 1 is packed into the action above ACTION_POINTER_INDEX_SHIFT, so
        // ACTION_POINTER_DOWN names the second finger.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 150, 250, 150);
        // Worked: step 20 puts the fingers at 50 and 350, 300 px apart, three times the start.
        spread(1, 20);
    }

    /** Two fingers 100 px apart at step 0, each 5 px further out per step. */
    private void spread(int from, int to) {
        // Steps run inclusively either way: spread(399, 390) makes ten moves, 399 down to 390,
        // each bringing the fingers 10 px closer.
        int direction = from <= to ? 1 : -1;
        for (int step = from; step != to + direction; step += direction) {
            touch(MotionEvent.ACTION_MOVE, 150 - 5 * step, 150, 250 + 5 * step, 150);
        }
    }

    @Test
    public void playbackStartsAndTheLabelFollowsIt() throws Exception {
        assertTrue(player.isPlaying());
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        assertEquals(65000, activity.mSeekBar.getMax());
        assertEquals("00:00/01:05", activity.timeTextView.getText().toString());
        // The label counts whole seconds, so 2.5 s of looper time reads 00:02; the bar is checked
        // against 2000 within 100, not 2500.
        idle(2500);
        assertEquals("00:02/01:05", activity.timeTextView.getText().toString());
        assertEquals(2000, activity.mSeekBar.getProgress(), 100);

        // Repeats the checks with the late order: a pinch first and the size after onPrepared must
        // still start playback and set the bar's maximum.
        open(true);
        assertTrue(player.isPlaying());
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        assertEquals(65000, activity.mSeekBar.getMax());
        assertEquals("00:00/01:05", activity.timeTextView.getText().toString());
    }

    @Test
    public void pausePlayAndCompletionRewinds() {
        activity.pause_btn.performClick();
        assertFalse(player.isPlaying());
        assertEquals(View.VISIBLE, activity.play_btn.getVisibility());
        activity.play_btn.performClick();
        assertTrue(player.isPlaying());
        assertEquals(View.GONE, activity.play_btn.getVisibility());

        // Idling past the 65000 ms length completes playback; completion rewinds to 0 and swaps
        // pause for play.
        idle(66000);
        assertEquals(0, player.getCurrentPosition());
        assertEquals(View.VISIBLE, activity.play_btn.getVisibility());
        assertEquals(View.GONE, activity.pause_btn.getVisibility());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(activity.mSeekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(activity.mSeekBar);
        // While the user holds the bar, the timer must not overwrite it: a second later it still
        // reads 30000.
        activity.mSeekBar.setProgress(30000);
        idle(1000);
        assertEquals(30000, activity.mSeekBar.getProgress());
        // After release the player is at 30000 and plays on, so one more second gives 31000 and
        // 00:31.
        listener.onStopTrackingTouch(activity.mSeekBar);
        idle(1000);
        assertEquals("00:31/01:05", activity.timeTextView.getText().toString());
        assertEquals(31000, activity.mSeekBar.getProgress());
    }

    @Test
    public void vrAndFlatModesChangeBufferAndFovOnTheNextFrame() throws Exception {
        assertEquals(WIDTH / 2, ((FrameBuffer) field("fb")).getWidth());
        // The mode change takes effect on the renderer's next frame, so the buffer is checked
        // after onDrawFrame.
        activity.vrmode_on_btn.performClick();
        assertEquals(View.VISIBLE, activity.vrmode_off_btn.getVisibility());
        renderer.onDrawFrame(null);
        assertEquals(WIDTH, ((FrameBuffer) field("fb")).getWidth());
        // vrmode_on gives min FOV 1.5 and FOV 3.5 with no viewport offset; vrmode_off gives 0.5
        // and 2.5.
        assertEquals(1.5f, world().getCamera().getMinFOV(), 0f);
        assertEquals(3.5f, fov(), 1e-4f);
        assertEquals(0f, Config.viewportOffsetX, 0f);

        activity.vrmode_off_btn.performClick();
        renderer.onDrawFrame(null);
        assertEquals(WIDTH / 2, ((FrameBuffer) field("fb")).getWidth());
        assertEquals(0.5f, world().getCamera().getMinFOV(), 0f);
        assertEquals(2.5f, fov(), 1e-4f);
        // The second eye is drawn last, into the right half.
        assertEquals(1f, Config.viewportOffsetX, 0f);
    }

    @Test
    public void dragTurnsAndPinchZoomsWithinTheLimits() throws Exception {
        // A 60 px horizontal drag must move rotX, and a 50 px vertical one rotY, more than 0.5
        // from zero.
        touch(MotionEvent.ACTION_DOWN, 100, 150);
        touch(MotionEvent.ACTION_MOVE, 160, 150);
        assertNotEquals(0, activity.rotX, 0.5);
        touch(MotionEvent.ACTION_MOVE, 160, 200);
        assertNotEquals(0, activity.rotY, 0.5);
        touch(MotionEvent.ACTION_UP, 160, 200);

        pinchOut();
        // Spreading from 100 to 300 px apart narrows the FOV from 2.5 but not below the 0.5 limit.
        float zoomed = fov();
        assertTrue(zoomed < 2.5f && zoomed >= 0.5f);

        // Step 400 puts the fingers 4100 px apart, which pins the FOV at the 0.5 limit.
        spread(21, 400);
        assertEquals(0.5f, fov(), 1e-4f);
        // Zooming back out starts at once, with no dead zone below the limit.
        spread(399, 390);
        assertTrue(fov() > 0.5f);
    }

    @Test
    public void headTrackerTurnsTheCamera() throws Exception {
        renderer.onDrawFrame(null);
        // getBack() is the camera's rotation matrix; its dump is compared before and after the
        // sensor event.
        float[] ahead = world().getCamera().getBack().getDump();
        // A quarter turn about the device's z axis.
        float half = (float) Math.sqrt(0.5);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(rotation).setValues(new float[] {0, 0, half, half}).setTimestamp(1).build());
        // Draws again so the renderer can take the new head view into the camera.
        renderer.onDrawFrame(null);
        float[] turned = world().getCamera().getBack().getDump();
        assertFalse(java.util.Arrays.equals(ahead, turned));
    }

    @Test
    public void aRecreatedGlContextKeepsTheOnePlayer() throws Exception {
        // A pause and resume, then the callbacks a new GL context brings, must reuse the existing
        // player and keep it playing.
        controller.pause().resume();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, WIDTH, HEIGHT);
        assertSame(player, field("mMediaPlayer"));
        assertTrue(player.isPlaying());
    }

    @Test
    public void controlsFadeAfterTheFingerLiftsAndReturnOnTouch() throws Exception {
        touch(MotionEvent.ACTION_DOWN, 150, 150);
        touch(MotionEvent.ACTION_UP, 150, 150);
        // The wait is 3.3 s of real time and then a second of looper time before alpha 0 is
        // expected.
        Thread.sleep(3300);
        idle(1000);
        assertEquals(0f, activity.view.getAlpha(), 0f);
        touch(MotionEvent.ACTION_DOWN, 150, 150);
        idle(1000);
        assertEquals(1f, activity.view.getAlpha(), 0f);
    }

    @Test
    public void bufferingShowsTheSpinner() {
        // invokeInfoListener calls the activity's info listener as the decoder would at the start
        // and end of buffering.
        shadowOf(player).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        shadowOf(player).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertEquals(View.GONE, activity.progressBar.getVisibility());
    }

    @Test
    public void backReleasesThePlayerAndCloses() throws Exception {
        // Back releases the player and nulls mMediaPlayer before finishing; fb is only cleared by
        // the later destroy.
        activity.findViewById(R.id.player_back_button).performClick();
        assertNull(field("mMediaPlayer"));
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertNull(field("fb"));
    }

    @Test
    public void everyDestroyReleasesThePlayerAndTheTimer() throws Exception {
        // Destroyed without finishing, as on a configuration change.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertFalse(((Handler) field("mHandler")).hasCallbacks(field("mRunnable")));

        // Finished other than by back, while the player still exists.
        open(false);
        // finish() without back leaves mMediaPlayer set, so destroy itself must release it.
        activity.finish();
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void staticHelpersGiveTheirDocumentedResults() {
        // fixW divides x, y and z by w and sets w to 1: (2,4,6,2) becomes (1,2,3,1).
        assertArrayEquals(new float[] {1, 2, 3, 1}, VRActivity.fixW(new float[] {2, 4, 6, 2}), 0f);

        float[] identity = new float[16];
        android.opengl.Matrix.setIdentityM(identity, 0);
        float[] xyz = new float[3];
        // Worked: identity matrices and a 1000x1000 viewport map x 750 to 2*750/1000-1 = 0.5, y
        // 500 to 0, and depth 0.5 to 2*0.5-1 = 0.
        VRActivity.gluUnProject(750, 500, 0.5f, identity, 0, identity, 0, new int[] {0, 0, 1000, 1000}, 0, xyz, 0);
        assertArrayEquals(new float[] {0.5f, 0, 0}, xyz, 1e-6f);

        // x cross y gives z.
        Vector3 z = VRActivity.crossProduct(new Vector4(1, 0, 0, 0), new Vector4(0, 1, 0, 0));
        assertArrayEquals(new float[] {0, 0, 1}, new float[] {z.x, z.y, z.z}, 0f);
    }
}
