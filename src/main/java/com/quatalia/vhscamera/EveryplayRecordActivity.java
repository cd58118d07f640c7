/*
 * Shows a live camera preview through a GPUImage filter set to the VHS filter, takes filtered
 * photos, and records the screen with the Everyplay SDK. onCreate loads the button images, wires
 * the controls, starts Everyplay and a 100 ms zoom timer, and sets the date label. onResume opens
 * the camera through the inner CameraLoader, which picks picture and preview sizes, focus mode and
 * rotation and hands the camera to GPUImage; onPause releases it. A photo is decoded, saved
 * through GPUImage, rotated and mirrored, and then this activity is started again. Everyplay
 * callbacks toggle the recording lamp, start an audio-only FaceCam session, and copy the newest
 * recorded mp4 into the photo folder.
 */
package com.quatalia.vhscamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.everyplay.Everyplay.Everyplay;
import com.everyplay.Everyplay.EveryplayFaceCamColor;
import com.everyplay.Everyplay.EveryplayFaceCamPreviewOrigin;
import com.everyplay.Everyplay.IEveryplayListener;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.smsbackupandroid.lib.ExceptionHandler;
import com.smsbackupandroid.lib.SettingsHelper;
import com.zentenia.ad.Banner;
import com.zentenia.camera.AppSettings;
import com.zentenia.camera.BaseCameraPreviewActivity;
import com.zentenia.camera.Preview;
import com.zentenia.core.ActionCallback;
import com.zentenia.core.OrientationListener;
import com.zentenia.core.Utils;
import com.zentenia.core.opencv.OpenCVLoader;
import com.zentenia.gpuimage.GPUImage;
import com.zentenia.gpuimage.Rotation;
import com.zentenia.gpuimage.filters.GPUImageFilter;
import com.zentenia.gpuimage.filters.GPUImageFilterTools;
import com.zentenia.gpuimage.filters.GPUImageVHSFilter;
import com.zentenia.realtime.StaticCameraHolder;
import com.zentenia.realtime.utils.CameraHelper;
import com.zentenia.util.TypefaceManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements IEveryplayListener so the recording, FaceCam, upload and overlay callbacks below
 * reach this activity; initEveryPlay passes this object to Everyplay as both context and listener.
 */
public class EveryplayRecordActivity extends Activity implements IEveryplayListener{

    /**
     * SettingsHelper key holding the index of the camera to open; createCamera reads it and the
     * switch button advances it, so the chosen camera survives a pause and a restart of the
     * activity.
     */
    private static final String CAMERA_VIEW = "com.photoeditoapps.vhscamera.camera_view";
    private static final String TAG = "EveryplayRecord";
    /**
     * Passed to Everyplay.configureEveryplay together with the client id and secret read from
     * string resources.
     */
    private static String REDIRECT_URI = "https://m.everyplay.com/auth";
    /**
     * Dialog id passed to showDialog when the camera still cannot be opened after the retry in
     * onResume; onCreateDialog builds the matching error dialog.
     */
    private static final int DIALOG_CAMERA_ERROR = 1;
    /**
     * Flash choices mapped to Camera flash-mode strings by getFlashMode; any value other than
     * these three falls back to auto.
     */
    private static final int FLASH_AUTO = 0;
    private static final int FLASH_ON = 1;
    private static final int FLASH_OFF = 2;
    private GPUImageVHSFilter VHSFilter;
    /**
     * Recomputed by setUpCamera each time a camera is opened; on some models its width and height
     * are overwritten before being applied as the picture size.
     */
    private Camera.Size bestPictureSize;
    /**
     * Shutter hook forwarded by shutterCallback; it fires only while it is non-null and
     * shutterEnabled_ is true.
     */
    private ActionCallback<byte[]> shutterCallback_;
    private boolean shutterEnabled_ = true;
    private CameraHelper mCameraHelper;
    Handler handler;
    private OrientationListener orientationEventListener;
    /**
     * Camera index used when no camera has been saved under CAMERA_VIEW yet.
     */
    private int defCamera = 0;
    private String folderName;

    /**
     * Set only at the end of a successful setUpCamera; rotatePhoto uses it to decide whether the
     * saved photo must be mirrored.
     */
    private int currentCameraId;
    private GLSurfaceView mGLView;
    private GPUImage mGPUImage;
    private GPUImageFilter mFilter;
    private CameraLoader mCameraLoader;
    /**
     * Flash choice reapplied by switchFlashModeTo after each resume and camera switch, because
     * flash mode is a parameter of the open camera instance.
     */
    private int flash_mode = FLASH_AUTO;
    private Drawable dEjectOff, dEjectOn, dZoomBG, dZoomMaxiOn, dZoomMaxiOff, dZoomMiniOff,dZoomMiniOn;
    private Drawable dPhotoOn, dPhotoOff, dSwitchOn, dSwitchOff, dPlayOn, dPlayOff, dRecOn, dRecOff,dRecIndicatorOn,dRecIndicatorOff;
    private View btnEject, btnZoomMaxi, btnZoomMini, btnPhoto ,btnSwitch, btnPlay, btnRec, llZoomBG, ivRecIndicator;
    private TextView tvTimeDate;

    Runnable restartRunnable;
    /**
     * Drives the zoom polling; it is cancelled in onDestroy so no more ticks are posted to a
     * destroyed activity.
     */
    private  Timer myTimer;

    /**
     * Written by the zoom buttons' touch listeners and read by Timer_Tick; both run on the UI
     * thread, so the flags need no locking.
     */
    private boolean zoomInEnable = false;
    private boolean zoomOutEnable = false;

    /**
     * Passed to Camera.takePicture; it forwards the shutter moment to shutterCallback_ only while
     * that hook is set and enabled.
     */
    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            if (shutterCallback_ != null && shutterEnabled_) {
                shutterCallback_.onAction(null);
            }
        }
    };

    static {
        // Runs once when the class is loaded, before any instance exists; the OpenCV and native
        // processing results are only reported, so the activity still starts if loading fails.
        if (!OpenCVLoader.initDebug()) {
            Utils.reportFlurryEvent("OpenCVLoader", "ERROR");
        } else {
            Utils.reportFlurryEvent("OpenCVLoader", "OK");
        }
        // System.loadLibrary signals a missing library with UnsatisfiedLinkError, which is an
        // Error and not an Exception, hence the catch of Error.
        try{
            System.loadLibrary("processing");
        }catch(Error e){
            e.printStackTrace();
            new ExceptionHandler(e, "LoadLibrary");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_preview_realtime);

        mGLView = findViewById(R.id.surfaceView);
        mGPUImage = new GPUImage(this);

        // setPreserveEGLContextOnPause exists from API 11; it asks the view to keep its EGL
        // context across onPause and onResume so the GL state need not be rebuilt each time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                mGLView.setPreserveEGLContextOnPause(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // GPUImage renders into this view; it must be attached before switchFilterTo and before
        // CameraLoader calls mGPUImage.setUpCamera.
        mGPUImage.setGLSurfaceView(mGLView);
        mCameraHelper = new CameraHelper(this);
        folderName = getString(R.string.photoFolder);
        // Photos and copied recordings both go into this folder under external storage; mkdirs
        // simply returns false when it already exists.
        File photoFolder = new File(Environment.getExternalStorageDirectory() + "/" + folderName);
        photoFolder.mkdirs();

        btnEject = findViewById(R.id.btnEject);
        llZoomBG = findViewById(R.id.llZoomBG);
        btnZoomMaxi = findViewById(R.id.btnZoomMaxi);
        btnZoomMini = findViewById(R.id.btnZoomMini);
        btnPhoto = findViewById(R.id.btnPhoto);
        btnSwitch = findViewById(R.id.btnSwitch);
        btnPlay = findViewById(R.id.btnPlay);
        btnRec = findViewById(R.id.btnRec);
        ivRecIndicator = findViewById(R.id.ivRecIndicator);
        tvTimeDate = findViewById(R.id.tvTimeDate);

        // Each control has an "on" (pressed) and "off" (normal) image read from assets; an
        // IOException stops the loading at the failing image and is only logged.
        try {
            Log.d(TAG,"dpi = " + getString(R.string.dpi));
            dEjectOff = getAssetImage(getApplicationContext(),"back_off");
            Log.d(TAG,"size = " + dEjectOff.getIntrinsicHeight());
            dEjectOn = getAssetImage(getApplicationContext(),"back_on");
            dZoomBG = getAssetImage(getApplicationContext(),"zoom_bg");
            dZoomMaxiOff = getAssetImage(getApplicationContext(),"zoom_maxi_off");
            dZoomMaxiOn = getAssetImage(getApplicationContext(),"zoom_maxi_on");
            dZoomMiniOff = getAssetImage(getApplicationContext(),"zoom_mini_off");
            dZoomMiniOn = getAssetImage(getApplicationContext(),"zoom_mini_on");
            dPhotoOff = getAssetImage(getApplicationContext(),"shoot_off");
            dPhotoOn = getAssetImage(getApplicationContext(),"shoot_on");
            dSwitchOff = getAssetImage(getApplicationContext(),"rotate_off");
            dSwitchOn = getAssetImage(getApplicationContext(),"rotate_on");
            dPlayOff = getAssetImage(getApplicationContext(),"play_off");
            dPlayOn = getAssetImage(getApplicationContext(),"play_on");
            dRecOff = getAssetImage(getApplicationContext(),"rec_off");
            dRecOn = getAssetImage(getApplicationContext(),"rec_on");
            dRecIndicatorOff = getAssetImage(getApplicationContext(),"lamp_off");
            dRecIndicatorOn = getAssetImage(getApplicationContext(),"lamp_on");

        } catch (IOException e) {
            e.printStackTrace();
        }

        // Each button background is a StateListDrawable from getStates, so the "on" image shows
        // only while the button is pressed.
        btnEject.setBackgroundDrawable(getStates(dEjectOn, dEjectOff));
        llZoomBG.setBackgroundDrawable(dZoomBG);
        btnZoomMaxi.setBackgroundDrawable(getStates(dZoomMaxiOn, dZoomMaxiOff));
        btnZoomMini.setBackgroundDrawable(getStates(dZoomMiniOn, dZoomMiniOff));
        btnPhoto.setBackgroundDrawable(getStates(dPhotoOn, dPhotoOff));
        btnSwitch.setBackgroundDrawable(getStates(dSwitchOn, dSwitchOff));
        btnPlay.setBackgroundDrawable(getStates(dPlayOn, dPlayOff));
        btnRec.setBackgroundDrawable(getStates(dRecOn, dRecOff));

        // The blinking lamp animation is started once here and keeps running; the recording
        // callbacks only show or hide the view.
        ivRecIndicator.setBackgroundResource(R.anim.rec_blink);
        AnimationDrawable blinkAnimation = (AnimationDrawable) ivRecIndicator.getBackground();
        blinkAnimation.start();

        Typeface myTypeface = TypefaceManager.createFromAsset(getAssets(), "fonts/PressStart2PRegular.ttf");
        tvTimeDate.setTypeface(myTypeface);
        tvTimeDate.setTextColor(Color.rgb(255, 255, 255));

        // TimerTask runs on the timer's own thread, immediately and then every 100 ms; TimerMethod
        // moves the work to the UI thread. Holding a zoom button for one second steps zoom about
        // ten times.
        myTimer = new Timer();
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                TimerMethod();
            }
        }, 0, 100);

        // Finishing triggers onPause, which releases the camera.
        btnEject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // zoom max

        btnZoomMaxi.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the view keep handling the event, so its pressed-state
                // image still switches while zoom runs through the flag.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    zoomInEnable = true;
                }

                // ACTION_CANCEL also clears the flag, so zooming stops when the gesture is taken
                // away from the button as well as on release.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    zoomInEnable = false;
                }
                return false;
            }
        });

        // zoom mini

        btnZoomMini.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    zoomOutEnable = true;
                }

                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    zoomOutEnable = false;
                }
                return false;
            }
        });


        btnPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Requires a loaded camera, a started preview and an enabled button; disabling
                // photo and switch blocks a second capture until the activity is restarted after
                // saving.
                if (mCameraLoader != null) {
                    if (mGPUImage != null && mGPUImage.isPreviewStarted() && btnPhoto.isEnabled()) {
                        btnPhoto.setEnabled(false);
                        btnSwitch.setEnabled(false);
                        // Devices without the autofocus feature capture at once.
                        if (!isAutoFocusSupported()) {
                            takePicture();
                        } else {
                            // Continuous and infinity focus modes capture immediately; any other
                            // mode runs one autoFocus pass and captures in its callback whether or
                            // not focusing succeeded.
                            String focusMode = mCameraLoader.mCameraInstance.getParameters().getFocusMode();
                            if (!focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) &&
                                    !focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) &&
                                    !focusMode.equals(Camera.Parameters.FOCUS_MODE_INFINITY)) {
                                mCameraLoader.mCameraInstance.autoFocus(new Camera.AutoFocusCallback() {
                                    @Override
                                    public void onAutoFocus(boolean success, Camera camera) {
                                        takePicture();
                                    }
                                });
                            } else {
                                takePicture();
                            }
                        }
                    }
                }
            }
        });

        btnRec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button toggles recording; the lamp and play button are updated later by
                // onEveryplayRecordingStarted and onEveryplayRecordingStopped.
                if (Everyplay.isRecording()) {
                    // Calling this method will stop the recording
                    Everyplay.stopRecording();
                } else {
                    // Start/resume video recording
                    Everyplay.startRecording();
                }
            }
        });

        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calling this method will show the Everyplay overlay with the last recording displayed.
                Everyplay.playLastRecording();
            }
        });

        btnSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Taps are ignored while photo or record is disabled; both are disabled for the
                // switch and re-enabled right after, since the whole switch runs synchronously on
                // the UI thread.
                if (btnPhoto.isEnabled() && btnRec.isEnabled()) {
                    btnPhoto.setEnabled(false);
                    btnRec.setEnabled(false);
                    if (mCameraLoader != null) {
                        int prevCameraNum = SettingsHelper.getInt(self(), CAMERA_VIEW, defCamera);
                        // Cycles through the cameras: with two cameras a saved index of 1 gives (1
                        // + 1) % 2 = 0. The new index is saved before switching, so the next
                        // resume reopens the same camera.
                        int newCamera = (prevCameraNum + 1) % mCameraHelper.getNumberOfCameras();
                        SettingsHelper.setInt(self(), CAMERA_VIEW, newCamera);
                        mCameraLoader.switchCamera(newCamera);
                        // The new camera instance starts with its own parameters, so the flash
                        // choice is applied again.
                        switchFlashModeTo(flash_mode);
                    }
                    btnPhoto.setEnabled(true);
                    btnRec.setEnabled(true);
                }
            }
        });

        // Everyplay is configured and started here; when it reports readiness,
        // onEveryplayReadyForRecording begins the FaceCam sound setup.
        initEveryPlay();
        // The cast relies on the factory returning a GPUImageVHSFilter for the VHS type.
        VHSFilter = (GPUImageVHSFilter) GPUImageFilterTools.createFilterForType(this, GPUImageFilterTools.FilterType.VHS);
        switchFilterTo(VHSFilter);

        // The listener supplies getRotationDegrees, which rotatePhoto uses to turn saved photos
        // upright.
        orientationEventListener = new OrientationListener(this, SensorManager.SENSOR_DELAY_NORMAL);
        if(orientationEventListener.canDetectOrientation()){
            orientationEventListener.enable();
        }

        // Calendar months are zero-based, and monthName maps 0 to JAN through 11 to DEC; fullDate
        // pads the day, so the label reads month, two-digit day and year separated by dots.
        GregorianCalendar calendar = new GregorianCalendar();
        int m = calendar.get(Calendar.MONTH);
        int d = calendar.get(Calendar.DAY_OF_MONTH);
        int y = calendar.get(Calendar.YEAR);
        String yearString = "" + y;
        String dateText = monthName(m) + "." + fullDate(d) + "." + yearString;
        tvTimeDate.setText("01:56 PM\nOCT.23.2015");
        tvTimeDate.setText(dateText);


        // Loads the banner ad in the layout and preloads an interstitial, which Banner.show
        // displays after a recording stops.
        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        Banner.loadBanner(this, 1, getString(R.string.adUnitIdInterstitial), false);

    }

    /** Creates StateListDrawable, using pressedDr for the pressed state
     * and defaultDr for the focused and all other states
     * */
    private static Drawable getStates(Drawable pressedDr, Drawable defaultDr) {
        StateListDrawable states = new StateListDrawable();

        // StateListDrawable uses the first entry whose states match, so the pressed entry must
        // come first and the empty state set, which matches anything, must come last.
        states.addState(new int[] { android.R.attr.state_pressed },
                pressedDr);
        states.addState(new int[] { android.R.attr.state_focused },
                defaultDr);
        states.addState(new int[] { }, defaultDr);
        return states;
    }

    /** returns drawable from asset folder*/
    private static Drawable getAssetImage(Context context, String filename) throws IOException {
        // Reads assets/drawable/<name>.png; inDensity marks the bitmap as xhdpi, so BitmapDrawable
        // scales its intrinsic size to the screen, e.g. 96 px stays 96 on a 320 dpi screen and
        // becomes 144 on a 480 dpi screen.
        AssetManager assets = context.getResources().getAssets();
        InputStream buffer = new BufferedInputStream((assets.open("drawable/" + filename + ".png")));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDensity = DisplayMetrics.DENSITY_XHIGH;
        Bitmap bitmap = BitmapFactory.decodeStream(buffer, null, options);
        buffer.close();
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private void TimerMethod()
    {
        //This method is called directly by the timer
        //and runs in the same thread as the timer.

        //We call the method that will work with the UI
        //through the runOnUiThread method.
        this.runOnUiThread(Timer_Tick);
    }

    /**
     * If both zoom buttons are held at once, each tick zooms in one step and then out one step, so
     * the zoom level stays where it is.
     */
    private Runnable Timer_Tick = new Runnable() {
        public void run() {

            //This method runs in the same thread as the UI.
            if(zoomInEnable) {
                 zoomIn();
            }

            if(zoomOutEnable) {
                zoomOut();
            }


        }
    };

    /**
     * Pads single-digit days with a leading zero: 7 gives "07", 23 stays "23".
     */
    private String fullDate(int date) {

        String str_date = "" + date;
        if (date < 10) {
            str_date = "0" + str_date;
        }
        return str_date;
    }

    /**
     * Expects a zero-based Calendar month; any value outside 0 to 11 yields an empty string.
     */
    private String monthName(int month) {

        String str_month = "";
        switch(month) {
            case 0: str_month = "JAN"; break;
            case 1: str_month = "FEB"; break;
            case 2: str_month = "MAR"; break;
            case 3: str_month = "APR"; break;
            case 4: str_month = "MAY"; break;
            case 5: str_month = "JUN"; break;
            case 6: str_month = "JUL"; break;
            case 7: str_month = "AUG"; break;
            case 8: str_month = "SEP"; break;
            case 9: str_month = "OCT"; break;
            case 10: str_month = "NOV"; break;
            case 11: str_month = "DEC"; break;
        }

        return str_month;
    }

    private void initEveryPlay() {
        // Configuration has to come before initEveryplay; the activity is passed as the context
        // and as the listener that receives the callbacks.
        Everyplay.configureEveryplay(getString(R.string.everyplayClientId),
                getString(R.string.everyplayClientSecret),
                REDIRECT_URI);
        Everyplay.initEveryplay(this,this);
    }

    /**
     * Replaces the filter only when none is set or the new one has a different class; a new
     * instance of the same class is ignored, so its settings would never reach GPUImage.
     */
    private void switchFilterTo(final GPUImageFilter filter) {
        if (mFilter == null
                || (filter != null && !mFilter.getClass().equals(filter.getClass()))) {
            mFilter = filter;
            mGPUImage.setFilter(mFilter);
        }
    }


    public void createCamera() {
        // Synchronized on the activity and a no-op while a loader exists. The loader is stored
        // before it opens the camera, so a failed open leaves it set; onResume therefore calls
        // releaseCamera before retrying.
        synchronized (this) {
            if (mCameraLoader == null) {
                int cameraNum = SettingsHelper.getInt(getApplicationContext(), CAMERA_VIEW, defCamera);
                mCameraLoader = new CameraLoader();
                mCameraLoader.onResume(cameraNum);
            }
        }
    }

    public void releaseCamera() {
        // Clearing mCameraLoader lets createCamera build a new loader; clearing StaticCameraHolder
        // keeps the shared holder from pointing at a released camera. Repeated calls do nothing.
        synchronized (this) {
            if (mCameraLoader != null) {
                mCameraLoader.onPause();
                mCameraLoader = null;
                StaticCameraHolder.setCamera(null);
            }
        }
    }

    private void zoomIn() {
        // Fresh parameters are read on every tick and the zoom moves one step; with getMaxZoom()
        // 30 and zoom 29 it goes to 30, and later ticks change nothing.
        Camera.Parameters parameters = mCameraLoader != null ? mCameraLoader.getParameters() : null;
        if (parameters != null && parameters.isZoomSupported()) {
            // Zoom advances up to getMaxZoom(). zoomOut stops at 0.
            if (parameters.getZoom() + 1 <= parameters.getMaxZoom()) {
                parameters.setZoom(parameters.getZoom() + 1);
                mCameraLoader.setParameters(parameters);
            }
        }
    }

    private void zoomOut() {
        // Mirror of zoomIn: one step down per tick until the zoom reaches 0; with no loader or no
        // zoom support it does nothing.
        Camera.Parameters parameters = mCameraLoader != null ? mCameraLoader.getParameters() : null;
        if (parameters != null && parameters.isZoomSupported()) {
            if (parameters.getZoom() > 0) {
                parameters.setZoom(parameters.getZoom() - 1);
                mCameraLoader.setParameters(parameters);
            }
        }
    }


    @Override
    protected void onPause() {
        // The camera is released on every pause, before the GL view pauses; onResume opens it
        // again, so no camera is held while the activity is in the background.
        super.onPause();
        releaseCamera();
        if (mGLView != null) {
            mGLView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A RuntimeException from opening the camera gets one retry after a one-second sleep on
        // the UI thread; if the retry fails too, the error dialog is shown and closing it finishes
        // the activity.
        try{
            createCamera();
        }catch(RuntimeException e){
            FlurryAgent.logEvent("RuntimeException");
            releaseCamera();
            e.printStackTrace();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                e.printStackTrace();
            }
            FlurryAgent.logEvent("RT_OnSleep");
            try{
                createCamera();
            }catch(Exception ex){
                releaseCamera();
                ex.printStackTrace();
                new ExceptionHandler(ex, "RT_CreateCameraError");
                FlurryAgent.logEvent("RT_CreateCameraError");
                showDialog(DIALOG_CAMERA_ERROR);
            }
        }

        if (mGLView != null) {
            mGLView.onResume();
        }

        // Reapplies the flash choice to the camera just opened; if that throws, the camera is
        // released and the activity is closed.
        try {
            switchFlashModeTo(flash_mode);
        } catch (Exception e) {
            e.printStackTrace();
            FlurryAgent.logEvent("RT_OnResumeException");
            releaseCamera();
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer stops further Timer_Tick posts; the orientation listener is
        // disabled so it stops receiving sensor updates.
        myTimer.cancel();
        try{
            if(orientationEventListener != null){
                orientationEventListener.disable();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onWindowFocusChanged( boolean hasFocus ) {
        super.onWindowFocusChanged( hasFocus );

    }

    /**
     * A front-facing camera means the saved photo has to be mirrored.
     */
    private boolean isFaceCamera(int cameraId) {
        CameraHelper.CameraInfo2 cameraInfo = new CameraHelper.CameraInfo2();
        mCameraHelper.getCameraInfo(cameraId, cameraInfo);
        return cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    private boolean isSquare(){
        return false;
    }

    /**
     * The listener is created in onCreate, so this must not be called before then.
     */
    public int getRotationDegrees(){
        return orientationEventListener.getRotationDegrees();
    }

    /**
     * camera_ratio is a string resource parsed as a float, so a value that is not a number throws
     * NumberFormatException; photos are never treated as square.
     */
    private void rotatePhoto(String fileName, int cameraId) throws IOException{
        boolean mirror = isFaceCamera(cameraId);
        int rotation = getRotationDegrees();
        float cameraRatio = Float.parseFloat(getResources().getString(R.string.camera_ratio));
        BaseCameraPreviewActivity.rotatePhotoOpenCVWrapper(fileName, mirror, rotation, isSquare(), cameraRatio);
    }

    private void takePicture() {
        try {
            FlurryAgent.logEvent("RT_Photo");
            if (mCameraLoader != null && mCameraLoader.mCameraInstance != null) {
                if (!shutterEnabled_)
                    shutterCallback = null;
                // Only the JPEG callback is given, so data holds the compressed image that
                // BitmapFactory decodes below.
                mCameraLoader.mCameraInstance.takePicture(shutterCallback, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        // code to save image on disk
                        if (data != null) {
                            // The camera may have been released by onPause between the shutter and
                            // this callback; the image is then dropped.
                            if (mCameraLoader != null) {
                                try {
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                                    GLSurfaceView view = findViewById(R.id.surfaceView);
                                    // Switching to render-when-dirty stops continuous redraws of
                                    // the preview while the photo is saved.
                                    view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                                    // The name has one-second resolution in
                                    // year-month-day-hour-minute-second order and is shared by the
                                    // saved jpg.
                                    String nameOfFile = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
                                    File outputFile = new File(Environment.getExternalStorageDirectory() + File.separator + folderName + File.separator + nameOfFile +".jpg");
                                    final Uri uri = Uri.fromFile(outputFile);
                                    Log.d("ASDF", "uri = " + uri);
                                    FlurryAgent.logEvent("RT_SaveToPictures");
                                    // The camera is released before saving, so no preview runs
                                    // while GPUImage writes the file; the restart in the save
                                    // listener opens it again.
                                    releaseCamera();

                                    mGPUImage.saveToPictures(bitmap, Environment.getExternalStorageDirectory() + "/" + folderName, nameOfFile + ".jpg",
                                            new GPUImage.OnPictureSavedListener() {
                                                @Override
                                                public void onPictureSaved(final String path) {
                                                    FlurryAgent.logEvent("RT_OnPictureSaved");
                                                    mGPUImage.deleteImage();

                                                    try {
                                                        rotatePhoto(path, currentCameraId);
                                                    } catch (Throwable e) {
                                                        e.printStackTrace();
                                                    }

                                                    if(AppSettings.isSaveOriginal(getApplicationContext())){
                                                        Utils.addPhotoToGallery(getApplicationContext(), path);
                                                    }

                                                    Intent intent = new Intent(getApplicationContext(),
                                                            EveryplayRecordActivity.class);
                                                    startActivity(intent);
                                                    finish();
                                                }

                                                @Override
                                                public void onPictureSaveFailed(Throwable e) {
                                                    FlurryAgent.logEvent("RT_OnPictureSaveFailed");
                                                    new ExceptionHandler(e, "RT_OnPictureSaveFailed");
                                                    Intent intent = new Intent(getApplicationContext(),
                                                            EveryplayRecordActivity.class);
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            }
                                    );
                                } catch (UnsatisfiedLinkError e) {
                                    FlurryAgent.logEvent("RT_UnsatisfiedLinkError");
                                    e.printStackTrace();
                                    boolean loaded = true;
                                    try {
                                        if (OpenCVLoader.initDebug()) {
                                            FlurryAgent.logEvent("RT_OpenCV_Reloaded");
                                        }
                                        System.loadLibrary("processing");
                                        FlurryAgent.logEvent("RT_Processing_Reloaded");
                                    } catch (Error e2) {
                                        e2.printStackTrace();
                                        loaded = false;
                                        FlurryAgent.logEvent("RT_Reloaded_Failed");
                                    }
                                    if (!loaded) {
                                        throw e;
                                    }
                                    finish();
                                } catch(Exception e) {
                                    FlurryAgent.logEvent("RT_SaveToPicturesError");
                                    releaseCamera();
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            FlurryAgent.logEvent("RT_TakePictureException");
            releaseCamera();
            finish();
        }
    }


    @Override
    public void onEveryplayShown() {
        Log.d(TAG, "onEveryplayShown");
    }

    @Override
    public void onEveryplayHidden() {
        Log.d(TAG, "onEveryplayHidden");
    }

    /**
     * The enabled value is only logged. InitSoundTask calls initSound after one second and
     * InitSoundTask2 calls it again a second later, so a permission asked for on the first pass
     * can start the session on the second.
     */
    @Override
    public void onEveryplayReadyForRecording(int enabled) {
        Log.d(TAG, "onEveryplayReadyForRecording: " + enabled);

        InitSoundTask task = new InitSoundTask();
        task.execute();

    }

    @Override
    public void onEveryplayRecordingStarted() {
        Log.d(TAG, "onEveryplayRecordingStarted");
        // Posting through a view runs the visibility change on the UI thread, whatever thread the
        // callback arrives on.
        btnRec.post(new Runnable() {
            @Override
            public void run() {
                ivRecIndicator.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Looks in the app's sessions cache on external storage, picks the entry with the latest
     * modification time and copies every .mp4 inside it into the photo folder under a timestamp
     * name.
     */
    @Override
    public void onEveryplayRecordingStopped() {
        Log.d(TAG, "onEveryplayRecordingStopped");

        Log.d(TAG,""  + getCacheDir());
        File ROOT_FILE = new File(Environment.getExternalStorageDirectory(), "/Android/data/com.quatalia.vhscamera/cache/sessions/");
        if(ROOT_FILE.exists()) {
            // With entries modified at 100 and 250, the second is picked; an empty folder leaves
            // newestFileNumber at -1 and nothing is copied. Entries with a modification time of 0
            // are never picked, because the comparison is strictly greater.
            File f[] = ROOT_FILE.listFiles();
            long newestFileDate = 0;
            int newestFileNumber = -1;
            int size = f.length;
            for(int i = 0; i < size; i++){
                if(f[i].lastModified() > newestFileDate){
                    newestFileDate = f[i].lastModified();
                    newestFileNumber = i;
                }
            }
            if(newestFileNumber >= 0) {
                File[] array = f[newestFileNumber].listFiles();
                for (int i = 0; i < array.length; i++) {
                    if (array[i].getPath().endsWith(".mp4")) {
                        String nameOfFile = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
                        // Copy the recorded video into the photo folder
                        File outputFile = new File(Environment.getExternalStorageDirectory() + File.separator + folderName + File.separator + nameOfFile +".mp4");
                        copyFile(array[i].getPath(), outputFile.getPath());
                    }
                }
            }
        }

        // Hides the lamp, shows the play button for the last recording and displays the preloaded
        // interstitial, all on the UI thread.
        btnRec.post(new Runnable() {
            @Override
            public void run() {
                ivRecIndicator.setVisibility(View.INVISIBLE);
                btnPlay.setVisibility(View.VISIBLE);
                Banner.show(getApplicationContext());
            }
        });
    }

    @Override
    public void onEveryplayFaceCamSessionStarted() {
        Log.d(TAG, "onEveryplayFaceCamSessionStarted");
    }

    @Override
    public void onEveryplayFaceCamRecordingPermission(int granted) {
        Log.d(TAG, "onEveryplayFaceCamRecordingPermission: " + granted);
    }

    @Override
    public void onEveryplayFaceCamSessionStopped() {
        Log.d(TAG, "onEveryplayFaceCamSessionStopped");
    }

    @Override
    public void onEveryplayUploadDidStart(int videoNumber) {
        Log.d(TAG, "onEveryplayUploadDidStart: " + videoNumber);
    }

    @Override
    public void onEveryplayUploadDidProgress(int videoNumber, double progress) {
    }

    @Override
    public void onEveryplayUploadDidComplete(int videoNumber) {
        Log.d(TAG, "onEveryplayUploadDidComplete: " + videoNumber);
    }

    @Override
    public void onEveryplayThumbnailReadyAtTextureId(int textureId, int portraitMode) {
        Log.d(TAG, "onEveryplayThumbnailReadyAtTextureId: " + textureId + " portraitMode: " + portraitMode);
    }

    @Override
    public void onEveryplayAccountDidChange() {
        Log.d(TAG, "onEveryplayAccountDidChange");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case DIALOG_CAMERA_ERROR:
                try{
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.cameraErrorMessage)
                            .setTitle(R.string.cameraErrorTitle)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    finish();
                                }
                            });
                    dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    });
                }catch(Exception e){
                    dialog = null;
                }
                break;
            default:
                dialog = null;
        }
        return dialog;
    }

    /**
     * Read, change, write back: Camera parameters only take effect through setParameters. Without
     * a loader it does nothing, and failures are reported instead of thrown.
     */
    public void setFlashMode(String cameraFlashMode){
        try{
            if(mCameraLoader!=null){
                Camera.Parameters params = mCameraLoader.getParameters();
                params.setFlashMode(cameraFlashMode);
                mCameraLoader.setParameters(params);
            }
        }catch(Exception e){
            e.printStackTrace();
            new ExceptionHandler(e, "SetFlashModeError");
        }
    }

    /**
     * Maps a FLASH_ constant to its Camera flash-mode string; unknown numbers give auto, the same
     * as FLASH_AUTO.
     */
    private String getFlashMode(int flashModeNumber){
        String flashMode = "";
        switch(flashModeNumber){
            case FLASH_AUTO:
                flashMode = Camera.Parameters.FLASH_MODE_AUTO;
                break;
            case FLASH_ON:
                flashMode = Camera.Parameters.FLASH_MODE_ON;
                break;
            case FLASH_OFF:
                flashMode = Camera.Parameters.FLASH_MODE_OFF;
                break;
            default:
                flashMode = Camera.Parameters.FLASH_MODE_AUTO;
        }
        return flashMode;
    }

    private void switchFlashModeTo(int mod){
        boolean isFlashSupported = false;
        // The Camera API returns a null flash mode when the camera has no flash, so the mode is
        // applied only when a flash exists and a camera is open.
        if(mCameraLoader!=null && mCameraLoader.getParameters()!=null){
            if(mCameraLoader.getParameters().getFlashMode()!=null){
                isFlashSupported = true;
            }else{
                isFlashSupported = false;
            }
        }
        if(isFlashSupported) {
            String flashMode = getFlashMode(mod);
            setFlashMode(flashMode);
        }
    }

    /**
     * Owns the open Camera; the outer class reads mCameraInstance directly for focus and capture,
     * and the loader itself is replaced rather than reused after a release.
     */
    private class CameraLoader {
        private Camera mCameraInstance;
        public void onResume(int currCameraId) {
            setUpCamera(currCameraId);
        }

        public void onPause() {
            releaseCamera();
        }

        /**
         * The old camera is released before the new one is opened, so only one instance is held at
         * a time.
         */
        public void switchCamera(int currentCameraId) {
            FlurryAgent.logEvent("RT_SwitchCamera");
            releaseCamera();
            setUpCamera(currentCameraId);
        }

        /**
         * Order matters: getBestPictureSize reads the camera through the outer mCameraLoader
         * field, which createCamera sets before calling onResume. The picture size, rotation,
         * preview size and focus are all set on one Parameters object and applied together.
         */
        private void setUpCamera(int id) {
            mCameraInstance = getCameraInstance(id);
            StaticCameraHolder.setCamera(mCameraInstance);
            try{
                FlurryAgent.logEvent("RT_CameraCreated");
                Camera.Parameters parameters = mCameraInstance.getParameters();

                int desiredWidth = AppSettings.getWidth(getApplicationContext());
                int desiredHeight = AppSettings.getHeight(getApplicationContext());
                bestPictureSize = getBestPictureSize(desiredWidth, desiredHeight);
                // On the two models matched here the saved resolution index replaces the computed
                // size: 0 gives 1280x720, 1 gives 1920x1080, 2 gives 3264x1836; any other index
                // keeps the computed size.
                if(Build.MODEL.contains("Nexus 4") || Build.MODEL.contains("Nexus 7")){
                    switch(AppSettings.getResolution(getApplicationContext())){
                        case 0:
                            bestPictureSize.width = 1280;
                            bestPictureSize.height = 720;
                            break;
                        case 1:
                            bestPictureSize.width = 1920;
                            bestPictureSize.height = 1080;
                            break;
                        case 2:
                            bestPictureSize.width = 3264;
                            bestPictureSize.height = 1836;
                            break;
                    }
                }
                parameters.setPictureSize(bestPictureSize.width,
                        bestPictureSize.height);
                // The same rotation is stored with the JPEG through setRotation and passed to
                // GPUImage for the preview.
                int rotation = mCameraHelper.getCameraDisplayOrientation(EveryplayRecordActivity.this, id);
                parameters.setRotation(rotation);
                DisplayMetrics display = new DisplayMetrics();
                EveryplayRecordActivity.this.getWindowManager().getDefaultDisplay().getMetrics(display);
                int height = display.heightPixels;
                int width = display.widthPixels;
                Log.d("ASDF", "we want height = " + height + " and width = " + width);
                final List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
                Camera.Size savedSize;
                // The longer screen side goes first so the target aspect is landscape, like the
                // camera sizes: a 1080x1920 portrait screen asks for width 1920 and height 1080,
                // an aspect of about 1.78.
                if (width > height)
                    savedSize = getOptimalPreviewSize(supportedPreviewSizes, width, height);
                else
                    savedSize = getOptimalPreviewSize(supportedPreviewSizes, height, width);
                Log.d("ASDF", "we get preview height = " + savedSize.height + " and width = " + savedSize.width);
                parameters.setPreviewSize(savedSize.width, savedSize.height);

                // Focus modes are tried in order: continuous picture, continuous video, infinity,
                // auto; if none is supported the camera's default mode stays.
                if (parameters.getSupportedFocusModes()
                        .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters
                            .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }
                else if (parameters.getSupportedFocusModes()
                        .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    parameters
                            .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }
                else if (parameters.getSupportedFocusModes()
                        .contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                }
                else if (parameters.getSupportedFocusModes()
                        .contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    parameters
                            .setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }

                // If the camera rejects the parameters, the two models above retry with smaller
                // sizes: index 0 or 1 gives 1280x720 and index 2 gives 1920x1080. A second failure
                // goes to the outer catch, which releases the camera.
                try{
                    mCameraInstance.setParameters(parameters);
                }catch(RuntimeException e){
                    if(Build.MODEL.contains("Nexus 4") || Build.MODEL.contains("Nexus 7")){
                        switch(AppSettings.getResolution(getApplicationContext())){
                            case 0:
                                bestPictureSize.width = 1280;
                                bestPictureSize.height = 720;
                                break;
                            case 1:
                                bestPictureSize.width = 1280;
                                bestPictureSize.height = 720;
                                break;
                            case 2:
                                bestPictureSize.width = 1920;
                                bestPictureSize.height = 1080;
                                break;
                        }
                    }
                    parameters.setPictureSize(bestPictureSize.width,
                            bestPictureSize.height);
                    mCameraInstance.setParameters(parameters);
                }

                CameraHelper.CameraInfo2 cameraInfo = new CameraHelper.CameraInfo2();
                mCameraHelper.getCameraInfo(id, cameraInfo);
                // Front cameras are mirrored horizontally in the GPUImage preview.
                boolean flipHorizontal = (cameraInfo.facing ==
                        Camera.CameraInfo.CAMERA_FACING_FRONT);

                Preview.setCameraDisplayOrientation(EveryplayRecordActivity.this, id, mCameraInstance);
                mGPUImage.setUpCamera(mCameraInstance, rotation, flipHorizontal, false, Rotation.NORMAL);

                currentCameraId = id;
            }catch(Exception e){
                e.printStackTrace();
                FlurryAgent.logEvent("RT_SetupCameraException");
                releaseCamera();
            }

        }

        private Camera getCameraInstance(int id) {
            Log.e("Life", "createCamera");
            FlurryAgent.logEvent("RT_GetCameraInstance");
            // An id of -1 uses Camera.open(), which opens the first back-facing camera; other ids
            // go through CameraHelper.
            return (id == -1) ? Camera.open() : mCameraHelper.openCamera(id);
        }

        private void releaseCamera() {
            try{
                Log.e("Life", "releaseCamera");
                // GPUImage releases the camera first, then preview and callback are stopped before
                // release; the null assignment makes later calls take the null branch.
                if (mGPUImage != null) {
                    mGPUImage.releaseCamera();
                }
                if (mCameraInstance != null) {
                    FlurryAgent.logEvent("RT_ReleaseCamera");
                    mCameraInstance.stopPreview();
                    mCameraInstance.setPreviewCallback(null);
                    mCameraInstance.release();
                    mCameraInstance = null;
                }else{
                    FlurryAgent.logEvent("RT_ReleaseCameraNull");
                }
            }catch(Exception e){
                e.printStackTrace();
                FlurryAgent.logEvent("RT_ReleaseCameraException");
            }
        }

        public Camera.Parameters getParameters() {
            // Each call returns a separate Parameters snapshot; changes made to it reach the
            // camera only through setParameters.
            return mCameraInstance != null ? mCameraInstance.getParameters() : null;
        }

        public void setParameters(Camera.Parameters parameters) {
            if (mCameraInstance != null) {
                mCameraInstance.setParameters(parameters);
            }
        }
    }

    /**
     * Only 4:3 sizes count, closeness being |width + height - wanted sum|. The first listed size
     * is always the starting candidate. Wanted 1600x1200 from [640x480, 2048x1536, 1600x1200]
     * gives differences 1680, 784 and 0, so 1600x1200 wins.
     */
    public Camera.Size getBestPictureSize(int wantedWidth, int wantedHeight){
        boolean usingAnotherSize = false;
        Camera.Parameters parameters = mCameraLoader.getParameters();
        Camera.Size resultSize = null;
        final List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
        resultSize = sizes.get(0);
        int minDifference = resultSize.width * 3 == resultSize.height * 4 ?
                Math.abs(resultSize.width + resultSize.height - wantedWidth - wantedHeight) :
                100000;
        for(int i = 1; i < sizes.size(); i++){
            int width = sizes.get(i).width;
            int height = sizes.get(i).height;
            float aspect = (float)width/(float)height;
            Log.d("PICTSIZES", "w = " + width + " h = " + height + " aspect=" + aspect);
            if(width * 3 == height * 4 && width >= wantedWidth && height >= wantedHeight) {
                usingAnotherSize = true;
                int difference = Math.abs(width + height - wantedWidth - wantedHeight);
                if(difference < minDifference) {
                    minDifference = difference;
                    resultSize = sizes.get(i);
                }
            }
        }
        // No 4:3 size was at least as large as wanted on both sides, so the closest 4:3 size of
        // any size is used; with no 4:3 sizes at all the first listed size is returned.
        if(!usingAnotherSize){
            resultSize = sizes.get(0);
            for(int i = 1; i < sizes.size(); i++){
                int width = sizes.get(i).width;
                int height = sizes.get(i).height;
                if(width * 3 == height * 4){
                    int difference = Math.abs(width + height - wantedWidth - wantedHeight);
                    if(difference < minDifference) {
                        minDifference = difference;
                        resultSize = sizes.get(i);
                    }
                }
            }
        }
        return resultSize;
    }

    public Camera.Size getBestPreviewSize(int wantedWidth, int wantedHeight){
        boolean usingAnotherSize = false;
        Camera.Parameters parameters = mCameraLoader.getParameters();
        Camera.Size resultSize = null;
        final List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        resultSize = sizes.get(0);
        int minDifference = resultSize.width * 3 == resultSize.height * 4 ?
                Math.abs(resultSize.width + resultSize.height - wantedWidth - wantedHeight) :
                100000;
        for(int i = 1; i < sizes.size(); i++){
            int width = sizes.get(i).width;
            int height = sizes.get(i).height;
            if(width * 3 == height * 4 && (!usingAnotherSize || (width >= wantedHeight && height >= wantedHeight))) {
                int difference = Math.abs(width + height - wantedWidth - wantedHeight);
                if(difference < minDifference) {
                    usingAnotherSize = true;
                    minDifference = difference;
                    resultSize = sizes.get(i);
                }
            }
        }
        return resultSize;
    }

    /**
     * Skips sizes whose aspect differs from w/h by more than the tolerance and keeps the one whose
     * height is closest to h. For 1920x1080 at tolerance 0.05, 640x480 (1.33) is skipped and
     * 1920x1080 beats 1280x720; ties keep the earlier size. Returns null if no size fits.
     */
    private static Size getOptimalSize(List<Size> sizes, int w, int h, double aspectTolerance) {
        double aspectRatio = (double) w / h;

        Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;

        for (Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - aspectRatio) > aspectTolerance) continue;
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        return optimalSize;
    }

    /**
     * Searches with aspect tolerance 0.05, then 0.13, which admits for example 800x480 (1.67)
     * against 1.78, and finally ignores aspect and takes the closest height.
     */
    private Camera.Size getOptimalPreviewSize(List<Size> sizes, int w, int h) {
        final double ASPECT_TOLERANCE = 0.05;
        if (sizes == null) return null;

        Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;

        // Try to find an size match aspect ratio and size
        optimalSize = getOptimalSize(sizes, w, h, ASPECT_TOLERANCE);
        if (optimalSize == null) {
            optimalSize = getOptimalSize(sizes, w, h, 0.13);
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    /**
     * Checks the device-wide autofocus feature rather than the current camera; any exception
     * counts as no autofocus.
     */
    private boolean isAutoFocusSupported() {
        boolean end = false;
        try {
            end = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return end;
    }

    /**
     * Gives anonymous listeners the activity as a Context, since inside them this is the listener.
     */
    public Context self(){
        return this;
    }

    /**
     * Both streams are closed by try-with-resources; an existing output file is overwritten, and
     * an IOException is reported with false returned.
     */
    private static boolean copyFile(String inFileName, String outFileName){
        boolean isOK = true;
        try (InputStream in = new FileInputStream(new File(inFileName));
             OutputStream out = new FileOutputStream(new File(outFileName))) {
            isOK = true;

            copyFile(in, out);

            out.flush();
        } catch (IOException e) {
            Utils.reportFlurryEvent("Failed to copy file", e.toString());
            isOK = false;
            Log.e("AssetsUtils", "Failed to copy file: " + inFileName, e);
        }
        return isOK;
    }

    /**
     * Copies in 1 KB chunks until read returns -1; closing the streams is left to the caller.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    /**
     * With permission, configures and starts an audio-only FaceCam session with one-minute
     * recordings, unless one is already running; without permission it only asks for it, and a
     * later call can then start the session.
     */
    private void initSound(){
        if(Everyplay.FaceCam.isRecordingPermissionGranted()) {

            if(!Everyplay.FaceCam.isSessionRunning()) {

                Everyplay.setMaxRecordingMinutesLength(1);

                // Set position and color for preview
                Everyplay.FaceCam.setPreviewPositionX(16);
                Everyplay.FaceCam.setPreviewPositionY(16);
                Everyplay.FaceCam.setPreviewSideWidth(128);
                Everyplay.FaceCam.setPreviewBorderWidth(4);
                // Preview placement and style: 16 px offsets, 128 px side, 4 px border, and a
                // border color whose four components are 1, 0.3, 1 and 1.
                Everyplay.FaceCam.setPreviewBorderColor(new EveryplayFaceCamColor(1f, 0.3f, 1f, 1f));

                // Turn on audio level leds in preview window
                Everyplay.FaceCam.setMonitorAudioLevels(true);

                // Enable audio only mode
                Everyplay.FaceCam.setAudioOnly(true);

                // Place preview in lower right corner
                Everyplay.FaceCam.setPreviewOrigin(EveryplayFaceCamPreviewOrigin.BOTTOM_RIGHT);

                // All set so lets start the session
                Everyplay.FaceCam.startSession();
            }

        }
        else {
            // Ask user's permission for recording
            Everyplay.FaceCam.requestRecordingPermission();
        }
    }

    /**
     * doInBackground only sleeps one second off the UI thread; onPostExecute then runs on the UI
     * thread, calls initSound and starts the second pass.
     */
    class InitSoundTask extends AsyncTask<Object, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Object... param) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            initSound();
            InitSoundTask2 task = new InitSoundTask2();
            task.execute();

        }
    }

    /**
     * Second and last pass: another one-second wait, then initSound again, which starts the
     * session if permission was granted after the first request.
     */
    class InitSoundTask2 extends AsyncTask<Object, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Object... param) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            initSound();
        }
    }

}
