/*
 * A full-screen activity that plays one video, taken from a local path or from a URL in the
 * launching intent, as the texture of an inverted cube that jPCT renders from the inside under
 * OpenGL ES 2.0. Rendering can be side-by-side stereo or a single full-width view. onCreate builds
 * the GLSurfaceView, the renderer and the control overlays. On the GL thread, onSurfaceCreated
 * calls loadPlayer to create the external texture, its SurfaceTexture and the MediaPlayer;
 * onSurfaceChanged then builds the world around that texture id. Each onDrawFrame latches the
 * newest video frame and combines the head tracker's orientation with touch-drag angles and the
 * pinch-driven FOV. The UI thread writes rotX, rotY, vrModeChanged and frameAvailable, and the GL
 * thread reads them.
 */
package com.rallazo.sibko.jcpttest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.badlogic.gdx.math.Matrix3;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.google.vrtoolkit.cardboard.sensors.Clock;
import com.google.vrtoolkit.cardboard.sensors.HeadTracker;
import com.threed.jpct.Camera;
import com.threed.jpct.Config;
import com.threed.jpct.FrameBuffer;
import com.threed.jpct.GLSLShader;
import com.threed.jpct.Loader;
import com.threed.jpct.Logger;
import com.threed.jpct.Matrix;
import com.threed.jpct.Object3D;
import com.threed.jpct.Primitives;
import com.threed.jpct.RGBColor;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.Texture;
import com.threed.jpct.TextureManager;
import com.threed.jpct.World;
import com.threed.jpct.util.MemoryHelper;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import nl.rallazo.vizr.R;
import nl.rallazo.vizr.proxy.ParseProxyObject;

import org.traxnet.shadingzen.math.MathUtil;
import org.traxnet.shadingzen.math.Vector3;
import org.traxnet.shadingzen.math.Vector4;


/**
 * Implements every player, frame, pinch and sensor callback itself, so the player, SurfaceTexture
 * and ScaleGestureDetector all report to this one instance.
 */
public class VRActivity extends Activity implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnErrorListener,
        SurfaceTexture.OnFrameAvailableListener, ScaleGestureDetector.OnScaleGestureListener, SensorEventListener{


    // The GLSurfaceView that will show us
    private GLSurfaceView mGLView;

    private final float TOUCH_SCALE_FACTOR =.3f;

    private ScaleGestureDetector gestureDec = null;

    // Our dynamic renderer instance
    private MyRenderer renderer = null;

    // The frame buffer
    private FrameBuffer fb = null;
    /**
     * Full-screen buffer that get3DPoint uses only to read a projection matrix, because fb may be
     * half the screen width.
     */
    private FrameBuffer touchfb = null;

    // The world we will show
    private World world = null;

    // A nice color
    private RGBColor back = new RGBColor(50, 50, 100);

    // Data for rotating the world with the touch-screen
    private float touchTurn = 0;
    private float touchTurnUp = 0;
    private float xpos = -1;
    private float ypos = -1;
    public float xAngle = 0;
    public float yAngle = 0;

    /**
     * Drag angles in degrees, added up in onTouchEvent and read by onDrawFrame as yaw (rotX) and
     * pitch (rotY). Java's % keeps the sign, so each stays strictly between -360 and 360.
     */
    public double rotX = 0;
    public double rotY = 0;

    /**
     * Built in onSurfaceChanged and set on the cube, so it is rebuilt every time the surface
     * changes.
     */
    private GLSLShader shader = null;

    private float[] rotationMatrix  = new float[16];
    private float[] accelGData      = new float[3];
    private float[] bufferedAccelGData      = new float[3];
    private float[] magnetData      = new float[3];
    private float[] bufferedMagnetData      = new float[3];
    private float[] orientationData = new float[3];
    private float[] mRotationMatrix  = new float[16];
    private float[] mTempRotationMatrix  = new float[16];
    private float[] mTempRotationMatrix2  = new float[16];
    private float[] rtSensorVals;

    public float horizontalCorrection = 0.f;
    static final float ALPHA = 0.25f; // /if the factor is smaller, it will
    // take more time to get to the target
    // value

    // Screen measured in pixels:
    private float mPreviousX;
    private float mPreviousY;

    public View view;

    private Uri currentUri;
    public Uri uri;

    /**
     * Wraps the external texture that the player decodes into; updateTexImage may only be called
     * on the GL thread, in onDrawFrame.
     */
    private SurfaceTexture          mTexture;
    private Surface                 surface;
    public   int                    texId;
    public  int[] texturesOES;
    /**
     * Set on the frame callback's thread and cleared by onDrawFrame, which then calls
     * updateTexImage once. Several frames arriving between two draws cost one update.
     */
    private boolean                 frameAvailable = false;
    /**
     * The two readiness flags that onPrepared and onVideoSizeChanged both test before playback
     * starts.
     */
    private boolean                 mIsVideoSizeKnown = false;
    private boolean                 mIsVideoReadyToBePlayed = false;
    private int                     mVideoWidth;
    private int                     mVideoHeight;
    private MediaPlayer             mMediaPlayer;
    public TextView timeTextView;
    public SeekBar mSeekBar;
    public ProgressBar progressBar;
    public ImageView play_btn, pause_btn, vrmode_on_btn, vrmode_off_btn;

    //Screen measured in pixels (1)
    private float mPreviousX2;
    private float mPreviousY2;

    private float mScaleFactor = 1;
    /**
     * Zoom factor; FOV = defaultFOV × currenScale × 10. Its 0.1 cap gives exactly defaultFOV.
     */
    private float currenScale = 0.1f;
    private float lastScale = 1;
    private boolean isScaling = false;
    /**
     * Largest FOV for the current mode: 2.5 in stereo and 3.5 in single view, as set in
     * onDrawFrame.
     */
    private float defaultFOV = 2.5f;

    private SensorManager mSensorManager;

    /**
     * Set by onBackPressed and onDestroy. onCompletion then leaves the buttons alone, and
     * onSurfaceCreated creates no player.
     */
    public boolean isDistroyed = false;

    /**
     * Static, so it outlives one instance; the renderer assigns the first instance whose surface
     * changes.
     */
    private static VRActivity master = null;
    /**
     * The buttons write these on the UI thread, and onDrawFrame rebuilds the framebuffer when
     * vrModeChanged is set. Tapping the "on" button turns stereo off and shows the "off" button,
     * and the reverse.
     */
    public boolean vrModeOn = true;
    public boolean vrModeChanged = false;

    private HeadTracker mHeadTracker;
    private HeadTransform mHeadTransform;
    /**
     * While true, mRunnable leaves the seek bar alone so the user's drag is not overwritten.
     */
    public boolean isSeeking = false;
    public boolean touchedUp = false;
    public boolean showAnimationStarted = false;
    private Timer menuTimer;

    // Fades the player controls out
    final Runnable menuRunnable = new Runnable() {
        @Override
        public void run() {
            // withLayer renders the fade through a hardware layer, which matches the layer type
            // set in setupUI.
            view.animate().alpha(0.f).withLayer();
        }
    };
    /**
     * Created with the activity on the UI thread, so menuRunnable, posted from the Timer's thread,
     * runs where views may be touched.
     */
    final Handler menuHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.log("onCreate");

        if (master != null) {
        }

        // Window features must be requested before any content is added, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        Config.autoMaintainAspectRatio = true;

        Config.glDebugLevel = 0;
        Intent intent = getIntent();
        // The serialized object is read only when the file is not local; its "url" string is then
        // the source.
        ParseProxyObject ppo = (ParseProxyObject) intent.getSerializableExtra("parseObject");
        Boolean exists = intent.getBooleanExtra("exists", false);
        String path = intent.getStringExtra("local_path");

        if(exists) {
            uri = Uri.parse(path);
        }
        else {
            uri = Uri.parse(ppo.getString("url"));
        }


        // Create a new GLSurfaceView instance and set it
        // as the ContentView for this Activity
        mGLView = new GLSurfaceView(this);

        // Must be set before setRenderer, which starts the GL thread with this context version.
        mGLView.setEGLContextClientVersion(2);


        // Create our renderer
        renderer = new MyRenderer();
        // Gives the renderer a direct reference to this instance, which onSurfaceCreated uses to
        // call loadPlayer and read isDistroyed.
        renderer.scope = this;

        // Tell the surface view we want to create an OpenGL ES 2.0-compatible
        // context, and set an OpenGL ES 2.0-compatible renderer
        mGLView.setRenderer(renderer);

        // The GL view becomes the base layer; setupUI then stacks the progress and control
        // overlays on top with addContentView.
        setContentView(mGLView);

        mGLView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        gestureDec = new ScaleGestureDetector(getApplicationContext(), this);

        Clock clock = new Clock() {

            @Override
            public long nanoTime() {
                return System.nanoTime();
            }

        };

        // Tracking starts in onResume and stops in onPause and onDestroy; onDrawFrame reads only
        // its latest head view.
        mHeadTracker = HeadTracker.createFromContext(this);
        mHeadTransform = new HeadTransform();
        setupUI();

        // Keeps the screen awake during playback; onBackPressed clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    public void setupUI(){
        LayoutInflater inflater = getLayoutInflater();
        // Added first, so the spinner sits under the controls; onInfo and onPrepared toggle its
        // visibility.
        View progressView = inflater.inflate(R.layout.player_progress, null);
        addContentView(progressView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        view = inflater.inflate(R.layout.player_controls, null);
        // A hardware layer keeps the repeated alpha fades of the controls cheap.
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        this.timeTextView = (TextView) view.findViewById(R.id.timestamp);
        this.mSeekBar = (SeekBar) view.findViewById(R.id.seekbar);
        this.play_btn = (ImageView) view.findViewById(R.id.play_btn);
        this.pause_btn = (ImageView) view.findViewById(R.id.pause_btn);
        this.vrmode_on_btn = (ImageView) view.findViewById(R.id.vrmode_on);
        this.vrmode_off_btn = (ImageView) view.findViewById(R.id.vrmode_off);

        progressBar = (ProgressBar) progressView.findViewById(R.id.progressBar);

        // Play and pause swap their two buttons. onResume treats a visible pause button as the
        // sign that the video was playing.
        play_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (mMediaPlayer != null) {
                    mMediaPlayer.start();
                    VRActivity.this.play_btn.setVisibility(View.GONE);
                    VRActivity.this.pause_btn.setVisibility(View.VISIBLE);
                }
            }
        });

        pause_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (mMediaPlayer != null) {
                    mMediaPlayer.pause();
                    VRActivity.this.play_btn.setVisibility(View.VISIBLE);
                    VRActivity.this.pause_btn.setVisibility(View.GONE);
                }
            }
        });

        vrmode_on_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                vrModeOn = false;
                vrModeChanged = true;
                vrmode_on_btn.setVisibility(View.GONE);
                vrmode_off_btn.setVisibility(View.VISIBLE);
            }
        });

        vrmode_off_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                vrModeOn = true;
                vrModeChanged = true;
                vrmode_on_btn.setVisibility(View.VISIBLE);
                vrmode_off_btn.setVisibility(View.GONE);
            }
        });

        Button backButton = (Button) view.findViewById(R.id.player_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onBackPressed();

            }
        });

        // Seeking happens only when the thumb is released; the progress unit is milliseconds,
        // because onPrepared sets the maximum to the duration.
        this.mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mMediaPlayer != null) {
                    mMediaPlayer.seekTo(seekBar.getProgress());
                    isSeeking = false;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (mMediaPlayer != null) {
                    isSeeking = true;
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

        // Starts in the playing state, since playback begins by itself once the player is prepared
        // and the size is known.
        this.play_btn.setVisibility(View.GONE);
        this.pause_btn.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        Log.d("VRonCompletion", "onBackPressed");
        // Releasing here and setting the field to null lets onDestroy skip a second release and
        // stops onCompletion from touching the player.
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        isDistroyed = true;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.finish();
    }


    @Override
    public void onDestroy(){
        Log.d("VRonCompletion", "onDestroy");
        // Teardown runs on every destroy; a recreated activity builds its own player and GL state.
        isDistroyed = true;
        Log.d("VRonCompletion", "destroy");


        // The tracker's sensors are stopped here as well as in onPause.
        mHeadTracker.stopTracking();


        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // The GL view's parent is the content FrameLayout that setContentView placed it in;
        // detaching it ends its drawing.
        FrameLayout layout = (FrameLayout) mGLView.getParent();
        layout.removeView(mGLView);
        mGLView = null;

        // Frees the jPCT buffer; world and fb are then set to null, so touch rotation (which
        // checks world) stops.
        fb.flush();
        fb.clear();

        fb = null;

        world = null;

        //Clear the runnable timer.
        mHandler.removeCallbacks(mRunnable);
        super.onDestroy();
        Log.d("onDestroy", "2");
    }

    @Override
    protected void onPause() {
        Logger.log("onPause");
        if (mGLView != null) {
            // Pausing the GL view may destroy the GL context, and the next onSurfaceCreated then
            // calls loadPlayer again to give the same player a new surface.
            mGLView.onPause();
        }
        if(mMediaPlayer != null){
            mMediaPlayer.pause();
        }
        mHeadTracker.stopTracking();
        super.onPause();
    }

    @Override
    protected void onResume() {
        Logger.log("onResume");
        super.onResume();
        // Only a video that was playing, and is prepared, plays on.
        if(mMediaPlayer != null && pause_btn.getVisibility() == View.VISIBLE){
            startVideoPlayback();
        }
        if (mGLView != null) {
            mGLView.onResume();
        }

        mHeadTracker.startTracking();
    }

    protected void onStop() {
        Logger.log("onStop");
        super.onStop();
    }

    /**
     * Uses reflection to copy each field declared by src's class onto this instance, private ones
     * included; any reflection failure is rethrown unchecked.
     */
    private void copy(Object src) {
        try {
            Logger.log("Copying data from master Activity!");
            Field[] fs = src.getClass().getDeclaredFields();
            for (Field f : fs) {
                f.setAccessible(true);
                f.set(this, f.get(src));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
    }

    /**
     * Exponential smoothing: each call moves output a quarter of the way to input. With output 0
     * and input 4 the result is 1, then 1.75. A null output returns the input array itself.
     */
    protected float[] lowPass(float input[], float output[]) {
        if (output == null) {
            return input;
        }
        for (int i = 0; i < input.length; i++) {
            output[i] = output[i] + ALPHA * (input[i] - output[i]);
        }
        return output;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Blends one new sample into the buffer as a root mean square that weighs the buffer 20 times
     * and the sample once. Both are shifted by +200 first so squaring keeps the sign, and both are
     * shifted back afterwards. Example: buffer 0, input 21 gives sqrt((200²×20 + 221²)/21) ≈
     * 201.05, which becomes about 1.05.
     */
    private void rootMeanSquareBuffer(float[] buffer, float[] input){
        float n = 20.0f;
        buffer[0] += 200.0f;
        buffer[1] += 200.0f;
        buffer[2] += 200.0f;

        input[0] += 200;
        input[1] += 200;
        input[2] += 200;

        buffer[0] = (float) Math.sqrt((buffer[0]*buffer[0]*n + input[0]*input[0])/(1+n));
        buffer[1] = (float) Math.sqrt((buffer[1]*buffer[1]*n + input[1]*input[1])/(1+n));
        buffer[2] = (float) Math.sqrt((buffer[2]*buffer[2]*n + input[2]*input[2])/(1+n));

        buffer[0] -= 200.0f;
        buffer[1] -= 200.0f;
        buffer[2] -= 200.0f;

        input[0] -= 200.0f;
        input[1] -= 200.0f;
        input[2] -= 200.0f;
    }

    // Stores a copy of the latest values for the sensor type of the event
    private void loadNewSensorData(SensorEvent event) {
        final int type = event.sensor.getType();

        if (type == Sensor.TYPE_ACCELEROMETER) {
            accelGData = event.values.clone();
        }

        if (type == Sensor.TYPE_MAGNETIC_FIELD) {
            magnetData = event.values.clone();
        }

        if (type == Sensor.TYPE_ORIENTATION) {
            orientationData = event.values.clone();
        }
    }

    //check touch
    @Override
    public boolean onTouchEvent(MotionEvent me) {

        // The detector sees every event first, so isScaling already reflects a pinch when the drag
        // logic below checks it.
        gestureDec.onTouchEvent(me);

        if(!isScaling) {

            final float x = me.getX();
            final float y = me.getY();
            switch (me.getAction()) {
                // A touch shows the controls again and cancels any pending fade; the lift
                // schedules a new fade through resetTimer.
                case MotionEvent.ACTION_DOWN:
                    touchedUp = false;
                    view.animate().alpha(1.0f).withLayer();
                    if (menuTimer != null) {
                        menuTimer.cancel();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (world != null) {
                        // Both touches are unprojected to unit view rays. The previous point still
                        // holds the last event's position, because it is updated only below.
                        float[] startcoords = get3DPoint(this.mPreviousX2, this.mPreviousY2);

                        float[] currentcoords = get3DPoint(me.getX(), me.getY());

                        // alpha is the change in polar angle (acos of the ray's y) and beta the
                        // change in azimuth in the x-z plane. Moving a ray from straight ahead
                        // (0,0,-1) to (1,0,0) gives beta = 0 - (-π/2) = π/2, so rotX falls by 90
                        // degrees.
                        double alpha = Math.acos(currentcoords[1]) - Math.acos(startcoords[1]);
                        double beta = Math
                                .atan2(currentcoords[2], currentcoords[0]) - Math
                                .atan2(startcoords[2], startcoords[0]);

                        this.rotX -= MathUtil.toDegrees((float) beta);
                        this.rotX = rotX % 360;

                        this.rotY -= MathUtil.toDegrees((float) alpha);
                        this.rotY = rotY % 360;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    touchedUp = true;
                    resetTimer();
                    break;
            }

            // Store mPreviousX/Y to drive the animation
            this.mPreviousX = x;
            this.mPreviousY = y;

            // Store mPreviousX/Y to drive the renderer off touch events
            mPreviousX2 = x;
            mPreviousY2 = y;

            // Request a redraw because we changed the mPreviousX/Y
            mGLView.requestRender();
        }
        return super.onTouchEvent(me);
    }

    /**
     * Cancels any pending fade so only the latest lift schedules one, 3000 ms later; the Timer's
     * thread hands it to the UI thread.
     */
    public void resetTimer(){
        if(menuTimer != null){
            menuTimer.cancel();
        }
        menuTimer = new Timer();
        menuTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                menuHandler.post(menuRunnable);
            }

        }, 3000);
    }

    /**
     * Divides all four components by the original w, so v[3] ends as 1; (2,4,6,2) becomes
     * (1,2,3,1). A w of 0 gives infinite or NaN components.
     */
    public static float[] fixW(float[] v) {
        final float w = v[3];
        for (int i = 0; i <= 3; i++) {
            v[i] = v[i] / w;
        }
        return v;
    }

    /**
     * Returns the unit direction of the view ray through a screen pixel. It uses the full screen
     * size as the viewport and the camera's back matrix as the modelview.
     */
    private float[] get3DPoint(float x, float y) {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        final int[] mViewport = new int[] { 0, 0, size.x, size.y };
        // Screen y grows downward and GL window y upward, so y is flipped against the viewport
        // height.
        y = mViewport[3] - y;

        float[] nearPos = { 0, 0, 0, 0 };
        float[] farPos = { 0, 0, 0, 0 };
        float[] dir = { 0, 0, 0 };

        // jPCT matrices are converted to GL layout before being dumped as the float arrays that
        // GLU expects.
        Matrix temp = world.getCamera().getProjectionMatrix(touchfb).cloneMatrix();
        temp.transformToGL();
        float[] mProjection = temp.getDump();
        temp = world.getCamera().getBack().cloneMatrix();
        temp.transformToGL();
        float[] mModelview = temp.getDump();

        GLU.gluUnProject(x, y, -1, mModelview, 0, mProjection, 0,
                mViewport, 0, nearPos, 0);
        GLU.gluUnProject(x, y, 1, mModelview, 0, mProjection, 0,
                mViewport, 0, farPos, 0);
        // The unprojected points are homogeneous and must be divided by w before they can be
        // subtracted as positions.
        nearPos = fixW(nearPos);
        farPos = fixW(farPos);
        dir[0] = farPos[0] - nearPos[0];
        dir[1] = farPos[1] - nearPos[1];
        dir[2] = farPos[2] - nearPos[2];
        float length = (float) Math.sqrt(dir[0] * dir[0] + dir[1] * dir[1]
                + dir[2] * dir[2]);
        dir[0] /= length;
        dir[1] /= length;
        dir[2] /= length;
        return dir;
    }

    // Scratch storage for gluUnProject
    private static final float[] _tempGluUnProjectData = new float[40];
    private static final int _temp_m = 0;
    private static final int _temp_A = 16;
    private static final int _temp_in = 32;
    private static final int _temp_out = 36;

    /**
     * Maps a window position back to object space by inverting projection × modelview. It writes
     * three components, already divided by w. It returns GL_FALSE only when that w is 0, and then
     * leaves xyz unchanged.
     */
    public static int gluUnProject(float winx, float winy, float winz, float[] model, int offsetM,
            float[] proj, int offsetP, int[] viewport, int offsetV, float[] xyz, int offset) {
        // Normalize to clip coords.
        final float[] uProjective = _tempGluUnProjectData;
        // Window to normalized device coordinates: with viewport (0,0,1080,1920), winx 540 gives
        // 2×540/1080 − 1 = 0, and winz 0.5 gives 0.
        uProjective[_temp_in] = (((2f) * (winx - viewport[offsetV])) / viewport[offsetV + 2]) - 1f;
        uProjective[_temp_in + 1] = (((2f) * (winy - viewport[offsetV + 1])) / viewport[offsetV + 3]) - 1f;
        uProjective[_temp_in + 2] = (2f) * winz - 1f;
        uProjective[_temp_in + 3] = 1f;

        android.opengl.Matrix.multiplyMM(uProjective, _temp_A, proj, offsetP, model, offsetM);
        android.opengl.Matrix.invertM(uProjective, _temp_m, uProjective, _temp_A);
        android.opengl.Matrix.multiplyMV(uProjective, _temp_out, uProjective, _temp_m, uProjective,
                _temp_in);

        if (uProjective[_temp_out + 3] == 0f) {
            return GLES20.GL_FALSE;
        }

        xyz[offset] = uProjective[_temp_out] / uProjective[_temp_out + 3];
        xyz[offset + 1] = uProjective[_temp_out + 1] / uProjective[_temp_out + 3];
        xyz[offset + 2] = uProjective[_temp_out + 2] / uProjective[_temp_out + 3];

        return GLES20.GL_TRUE;
    }

    protected boolean isFullscreenOpaque() {
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) { }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Rewinds without restarting and shows the play button, so the user restarts the video by
        // hand.
        if(this.mMediaPlayer != null && this.isDistroyed == false) {
            Log.d("VRonCompletion", "onCompletion");
            mMediaPlayer.seekTo(0);
            this.play_btn.setVisibility(View.VISIBLE);
            this.pause_btn.setVisibility(View.GONE);
        }
    }

    /** Called when MediaPlayer has a new error */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra){
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                Log.e("MEDIAPLAYER ERRORS", "Not Valid for Progressive Playback");
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Log.e("MEDIAPLAYER ERRORS", "Server Died");
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                Log.e("MEDIAPLAYER ERRORS", "Unknown");
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                Log.e("MEDIAPLAYER ERRORS", "MEDIA_ERROR_MALFORMED");
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                Log.e("MEDIAPLAYER ERRORS", "MEDIA_ERROR_TIMED_OUT");
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                Log.e("MEDIAPLAYER ERRORS", "MEDIA_ERROR_UNSUPPORTED");
                break;
            default:
                Log.e("MEDIAPLAYER ERRORS", "Something else");
                break;
        }
        // Returning false marks the error as unhandled, and MediaPlayer then calls onCompletion.
        return false;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture mSurface) {
        frameAvailable = true;
    }

    /**
     * Only the two buffering events are handled, by showing and hiding the spinner; other info
     * codes are ignored.
     */
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra){
        switch(what){
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                this.progressBar.setVisibility(View.VISIBLE);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                this.progressBar.setVisibility(View.GONE);
                break;
        }
        return false;
    }

    @Override

    public void onPrepared(MediaPlayer mediaPlayer) {
        // Playback needs both onPrepared and a nonzero video size. These can arrive in either
        // order, so both callbacks check both flags; a size that comes last calls this method.
        mIsVideoReadyToBePlayed = true;
        if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
            startVideoPlayback();
            mRunnable.run();
            this.mSeekBar.setMax(mediaPlayer.getDuration());
            this.progressBar.setVisibility(View.GONE);
            resetTimer();
        }
    }
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Logger.log("onVideoSizeChanged called");
        // A zero dimension leaves mIsVideoSizeKnown false, so playback waits for a later, valid
        // size.
        if (width == 0 || height == 0) {
            Logger.log("invalid video width(" + width + ") or height(" + height + ")");
            return;
        }
        mIsVideoSizeKnown = true;
        mVideoWidth = width;
        mVideoHeight = height;
        if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
            onPrepared(mp);
        }
    }

    private void startVideoPlayback() {
        Logger.log("startVideoPlayback");
        // Does nothing until the player is prepared; onResume relies on this when it calls here
        // early.
        if(!mMediaPlayer.isPlaying() && mIsVideoReadyToBePlayed){
            mMediaPlayer.start();
        }
    }

    public void loadVideo(Uri uri){
        try {
            // prepareAsync returns at once; on success the player later calls onPrepared.
            mMediaPlayer.setDataSource(this.getApplicationContext(), uri);
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
        }
    }

    /**
     * Runs on the GL thread from onSurfaceCreated, because glGenTextures needs the current
     * context. The generated id ends up in texId, which onSurfaceChanged needs for the cube's
     * texture.
     */
    public void loadPlayer() {
        // Media Player

        texturesOES = new int[1];
        GLES20.glGenTextures(1, texturesOES, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texturesOES[0]);
        texId = texturesOES[0];

        // Video frames decoded into this SurfaceTexture land in the external texture and are
        // reported to onFrameAvailable.
        mTexture = new SurfaceTexture(texId);
        mTexture.setOnFrameAvailableListener(this);

        surface = new Surface(mTexture);

        // A recreated GL context only needs the new surface; the player keeps playing.
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(surface);
            return;
        }
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setSurface(surface);

        // Every player callback goes to this activity, which ties the player's state to the UI
        // flags and controls.
        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnVideoSizeChangedListener(this);
        mMediaPlayer.setOnInfoListener(this);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        Logger.log("playing uri " + uri);
        loadVideo(uri);
    }

    /**
     * Cross product of the x, y, z parts, with w ignored: (1,0,0,·) × (0,1,0,·) gives (0,0,1).
     */
    public static Vector3 crossProduct(Vector4 v1, Vector4 v2) {
        return new Vector3(
                v1.y * v2.z - v1.z * v2.y,
                v1.z * v2.x - v1.x * v2.z,
                v1.x * v2.y - v1.y * v2.x);
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        this.isScaling = true;
        // Applies the first span change right away, so the zoom starts when the pinch is detected.
        this.onScale(detector);
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        this.isScaling = false;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // A span change of 4000 pixels moves currenScale by 1, and spreading the fingers lowers
        // it. At the 0.1 cap the FOV is defaultFOV × 0.1 × 10 = defaultFOV, and at the lower
        // bound it is the camera's minimum FOV.
        float div = (detector.getCurrentSpan() - detector.getPreviousSpan()) / 4000.0f;

        currenScale -= div;

        if(currenScale > 0.1f){
            currenScale = 0.1f;
        }

        // Lower bound: with minimum FOV 0.5 and defaultFOV 2.5 this is 0.5/25 = 0.02, which gives
        // FOV 0.5. A 400-pixel spread from 0.1 asks for 0.0 and is clamped to 0.02.
        if(world != null && currenScale < world.getCamera().getMinFOV() / (defaultFOV * 10.0f)){
            currenScale = world.getCamera().getMinFOV() / (defaultFOV * 10.0f);
        }

        if(world != null) {
            world.getCamera().setFOV(defaultFOV * currenScale * 10.0f);
        }
        return true;
    }

    /**
     * Maps the display's rotation constant to a label; any value other than 90, 180 or 270 degrees
     * is reported as portrait.
     */
    public String getRotation(Context context){
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final int rotation = windowManager.getDefaultDisplay().getOrientation();
        switch (rotation) {
            case Surface.ROTATION_90:
                return "landscape";
            case Surface.ROTATION_180:
                return "reverse portrait";
            case Surface.ROTATION_270:
                return "reverse landscape";
            default:
                return "portrait";
        }
    }

    /**
     * Formats milliseconds as mm:ss. Hours are computed but not added, so 3725000 ms (1 h 2 min 5
     * s) shows 02:05.
     */
    private String getTimeString(long millis) {
        StringBuffer buf = new StringBuffer();
        int hours = (int) millis / (1000 * 60 * 60);
        int minutes = (int) ( millis % (1000*60*60) ) / (1000*60);
        int seconds = (int) ( ( millis % (1000*60*60) ) % (1000*60) ) / 1000;
        buf
                .append(String.format("%02d", minutes))
                .append(":")
                .append(String.format("%02d", seconds));
        return buf.toString();
    }

    /**
     * Created on the UI thread with the activity, so mRunnable's UI updates run there.
     */
    private Handler mHandler = new Handler();
    // Updates the time label and seek bar once a second
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {

            // The loop reposts itself every second even without a player; only onDestroy's
            // removeCallbacks ends it.
            if( mMediaPlayer != null ) {
                long position = mMediaPlayer.getCurrentPosition();
                if (VRActivity.this.timeTextView != null) {
                    VRActivity.this.timeTextView.setText(getTimeString(mMediaPlayer.getCurrentPosition()) + "/" + getTimeString(mMediaPlayer.getDuration()));
                }
                if(!isSeeking) {
                    VRActivity.this.mSeekBar.setProgress((int) position);
                }
            }
            mHandler.postDelayed(this, 1000);
        }
    };

    /* ***** The Renderer definition ***** */
    class MyRenderer implements GLSurfaceView.Renderer {

        /**
         * The only rebuild trigger that the shown code sets is vrModeChanged; this flag stays
         * false.
         */
        private boolean hasToCreateBuffer = false;
        private GL10 lastInstance = null;
        private int w = 0;
        private int h = 0;
        private int fps = 0;
        private int lfps = 0;
        private Object3D cube = null;
        private long time = System.currentTimeMillis();

        public MyRenderer() {
            hasToCreateBuffer = false;
        }

        public VRActivity scope;
        /**
         * Runs after onSurfaceCreated, so texId already names the external texture from
         * loadPlayer. The world, both framebuffers and the cube are rebuilt on every size change.
         */
        public void onSurfaceChanged(GL10 gl, int w, int h) {
            Logger.log("onSurfaceChanged: " + fb + " - " + world + " - " + w + " x " + h);

            Resources res = getResources();

            Logger.log("Initializing buffer...");
            // Half the width, one eye's view; onDrawFrame switches to full width when stereo is
            // off.
            fb = new FrameBuffer(w/2, h);

            touchfb = new FrameBuffer(w, h);

            Logger.log("Initializing game...");
            // Create the world. The world is a special kind of object container...
            world = new World();

            this.w = w;
            this.h = h;

            // Binds the jPCT texture to the player's external texture instead of uploading pixels.
            // The manager is flushed first so the name "texture" can be added again after a
            // rebuild.
            Texture texture = new Texture(2048, 2048);
            texture.setExternalId(texId, GLES11Ext.GL_TEXTURE_EXTERNAL_OES);

                TextureManager tm = TextureManager.getInstance();
                tm.flush();
                tm.addTexture("texture", texture);

            shader =  new GLSLShader(
                    Loader.loadTextFile(res.openRawResource(R.raw.vertexshader)),
                    Loader.loadTextFile(res.openRawResource(R.raw.fragmentshader)));

            // The cube is inverted so its faces point inward and can be seen from the camera
            // inside. Spherical wrapping maps the video around that view, and strip plus build
            // finalizes the mesh.
            cube = Primitives.getCube(60f);

            cube.calcTextureWrapSpherical();
            cube.setTexture("texture");
            cube.invert();
            cube.strip();
            cube.build();

            cube.setShader(shader);

            world.addObject(cube);

            cam = world.getCamera();

            defaultFOV = 2.5f;

            // Stereo limits. The pinch code reads getMinFOV from these, and onDrawFrame swaps them
            // when the mode changes.
            world.getCamera().setFOVLimits(0.5f, 2.5f);
            world.getCamera().setFOV(defaultFOV);

            MemoryHelper.compact();

            if (master == null) {
                Logger.log("Saving master Activity!");
                master = VRActivity.this;
            }

            lastInstance = gl;
        }

        /**
         * The external texture, and the player the first time, are created here because
         * glGenTextures needs the GL context that exists only on this thread. Nothing is created
         * once the activity is shutting down.
         */
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            Logger.log("onSurfaceCreated");

            if(!scope.isDistroyed){
                scope.loadPlayer();
            }
        }
        private Camera cam = null;
        public void onDrawFrame(GL10 gl) {

            // Rebuilds the framebuffer and FOV setup on the GL thread after a button tap on the UI
            // thread: half width with FOV 0.5–2.5 for stereo, full width with FOV 1.5–3.5
            // otherwise.
            if (hasToCreateBuffer || vrModeChanged) {
                hasToCreateBuffer = false;
                if(vrModeOn){
                    fb = new FrameBuffer(w/2 , h);
                    lastScale = 1;

                    defaultFOV = 2.5f;
                    world.getCamera().setFOVLimits(0.5f, 2.5f);
                    world.getCamera().setFOV(defaultFOV);
                }
                else {
                    fb = new FrameBuffer(w, h);
                    lastScale = 1;

                    defaultFOV = 3.5f;
                    world.getCamera().setFOVLimits(1.5f, 3.5f);
                    world.getCamera().setFOV(defaultFOV);
                }
                vrModeChanged = false;
            }

            int err = GLES20.glGetError();
            if (err != GLES20.GL_NO_ERROR) {
                Log.e("GL error", "GL error " + err + ": " + GLU.gluErrorString(err));
            }

            // Latches at most one new video frame per draw; updateTexImage needs this thread's
            // current context.
            if (frameAvailable) {
                    frameAvailable = false;
                    mTexture.updateTexImage();
            }

            mRotationMatrix = new float[16];
            mHeadTracker.getLastHeadView(mHeadTransform.getHeadView(), 0);

            cam.setPosition(new SimpleVector(0.0,0.0,0.0));

            // The head view is remapped with Y negated into mTempRotationMatrix; the up vector
            // then comes from its elements 4–6.
            SensorManager.remapCoordinateSystem(mHeadTransform.getHeadView(), SensorManager.AXIS_X, SensorManager.AXIS_MINUS_Y, mTempRotationMatrix);
            float[] upAxisf = new float[3];
            getUpVector(upAxisf, mTempRotationMatrix, 0);

            float[] rightAxisf = new float[3];
            getRightVector(rightAxisf,mTempRotationMatrix, 0);

            Quaternion camera_quatX = new Quaternion();
            // Yaw from touch turns about the world Y axis; pitch turns about (-up.y, up.x, 0),
            // which lies in the x-y plane at right angles to the head's up vector.
            camera_quatX.setFromAxisRad(0, 1, 0, (float)Math.toRadians(rotX));

            Quaternion camera_quatY = new Quaternion();
            camera_quatY.setFromAxisRad(-upAxisf[1], upAxisf[0], 0, (float)Math.toRadians(rotY));

            Quaternion q2 = new Quaternion();
            Matrix4 m2 = new Matrix4();
            m2.set(mTempRotationMatrix);
            q2.setFromMatrix(m2);
            // In libGDX, mul multiplies on the right and mulLeft on the left, so the result is
            // pitch × head × yaw.
            q2 = q2.mul(camera_quatX);

            q2 = q2.mulLeft(camera_quatY);

            Matrix m = new Matrix();
            float[] rotOffset = new float[16];
            q2.toMatrix(rotOffset);

            Matrix4 offsetMatrix = new Matrix4();
            offsetMatrix.set(rotOffset);

            // Only the rotation part is kept: the 4×4 is reduced to its upper-left 3×3 and copied
            // into a jPCT matrix with zero translation.
            Matrix3 offsetMatrix3 = new Matrix3();
            offsetMatrix3.set(offsetMatrix);

            float[] offsetFloats = offsetMatrix3.getValues();
            copyMatrix(offsetFloats, m);

            cam.setBack(m);

            // Cleared once before both eyes, so the second eye's render does not erase the first.
            fb.clear(back);

            if(vrModeOn) {
                // Each eye sits one unit along the camera's X axis, -1 on the left and +1 on the
                // right. viewportOffsetX 0 and then 1 places the two half-width renders side by
                // side.
                SimpleVector xaxis = m.getXAxis();
                xaxis.scalarMul(-1);
                cam.setPosition(xaxis);

                Config.viewportOffsetX = 0.0f;
                world.renderScene(fb);
                world.draw(fb);

                xaxis = m.getXAxis();
                xaxis.scalarMul(1);
                cam.setPosition(xaxis);
                Config.viewportOffsetX = 1.0f;
                world.renderScene(fb);
                world.draw(fb);


            }else {
                // Single view resets the position and offset that stereo rendering may have left
                // behind.
                cam.setPosition(new SimpleVector());
                Config.viewportOffsetX = 0.0f;
                world.renderScene(fb);
                world.draw(fb);
            }
            fb.display();

        }

        /**
         * Reads elements row, row+4, row+8 and row+12, which form one row of a column-major 4×4
         * matrix.
         */
        private Vector4 getMatrixRow(float[] cameraMatrix, int row){
            Vector4 v  = new Vector4(cameraMatrix[row], cameraMatrix[row+4], cameraMatrix[row+8], cameraMatrix[row+12]);
            return v;
        }

        /**
         * Copies elements 0–2 of the source. Only the target's bounds are checked: offset + 3 must
         * not exceed its length.
         */
        public void getRightVector(float[] right, float[] source, int offset) {
            if (offset + 3 > right.length) {
                throw new IllegalArgumentException("Not enough space to write the result");
            }

            right[0 + offset] = source[0];
            right[1 + offset] = source[1];
            right[2 + offset] = source[2];
        }

        /**
         * Get the up vector of the camera transformation in world space.
         *
         * @param up     Array to receive the up vector.
         * @param source The camera transformation matrix.
         * @param offset An offset into the receiving array where the vector
         *               is written.
         */
        public void getUpVector(float[] up, float[] source, int offset) {
            if (offset + 3 > up.length) {
                throw new IllegalArgumentException("Not enough space to write the result");
            }
            up[0 + offset] = source[4];
            up[1 + offset] = source[5];
            up[2 + offset] = source[6];
        }

        /**
         * Writes the nine values row by row in array order, with zero translation and a 1 in the
         * bottom-right corner, so dest is a pure rotation.
         */
        private void copyMatrix(float[] cameraMatrix, Matrix dest){
            dest.setRow(0, cameraMatrix[0], cameraMatrix[1], cameraMatrix[2], 0.0f);
            dest.setRow(1, cameraMatrix[3], cameraMatrix[4], cameraMatrix[5], 0.0f);
            dest.setRow(2, cameraMatrix[6], cameraMatrix[7], cameraMatrix[8], 0.0f);
            dest.setRow(3, 0.0f, 0.0f, 0.0f, 1);
        }

    }

}
