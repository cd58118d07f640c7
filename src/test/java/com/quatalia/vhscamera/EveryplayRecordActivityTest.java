/*
 * Robolectric tests that launch the VHS camera screen through Device and check what it does: the
 * camera it opens and how it sets it up, photos, zoom, recording, sound, errors and the GL filter.
 * Each test calls setUp, which registers the cameras and clears the log, and then start, which
 * creates the activity and runs its pending main-thread work. Results are read from views, log
 * messages, files under external storage and private fields or methods reached by reflection.
 * Three nested shadows take the place of the camera or GLES20, but only in tests that name them in
 * @Config.
 */
package com.quatalia.vhscamera;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.StateListDrawable;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.everyplay.Everyplay.Everyplay;
import com.zentenia.gpuimage.GPUImageRenderer;
import com.zentenia.gpuimage.filters.GPUImageFilter;
import com.zentenia.gpuimage.filters.GPUImageFilterTools;
import com.zentenia.gpuimage.filters.GPUImageVHSFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EveryplayRecordActivityTest {
    /**
     * Each start() sets controller and screen again, so after a second start() in the same test
     * they point to the new activity.
     */
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    /**
     * Built in setUp, before any activity exists, from the same string resource the screen uses
     * for its folder.
     */
    private File photoFolder;

    /** The device's camera, handing the screen a real JPEG of 64x48. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Ignores the shutter and raw callbacks and calls the JPEG callback at once, on the
         * calling thread, with a null camera.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback jpeg) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Wider than tall (64x48), so a quarter turn shows up in the saved file as 48x64.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }

    /** A device whose camera service can't be reached. */
    @Implements(Camera.class)
    public static class BrokenCamera extends ShadowCamera {
        /**
         * Fails for every id, so any camera the screen tries to open fails, and the screen has to
         * fall back to its error dialog.
         */
        @Implementation
        protected static Camera open(int id) {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    /** The GPU, keeping the last float sent to each uniform, whose location is its name's hash. */
    @Implements(GLES20.class)
    public static class UniformGL extends ShadowGLES20 {
        /**
         * Static and never cleared, so values stay for as long as the JVM runs; read it only after
         * a draw in the current test.
         */
        static final Map<Integer, Float> floats = new HashMap<>();

        @Implementation
        protected static int glGetUniformLocation(int program, String name) {
            // Using the name's hash lets a test find a uniform by "name".hashCode() without
            // knowing the program; all programs share one entry per name.
            return name.hashCode();
        }

        @Implementation
        protected static void glUniform1f(int location, float x) {
            floats.put(location, x);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Clearing the log makes logged() and the counts below see only this test's messages.
        Device.registerCameras();
        ShadowLog.clear();
        photoFolder = new File(Environment.getExternalStorageDirectory(),
                RuntimeEnvironment.getApplication().getString(R.string.photoFolder));
    }

    private void start() throws Exception {
        controller = Device.launch();
        screen = controller.get();
        // Runs main-thread work posted during launch, such as the Everyplay stub's
        // ready-for-recording call, before any assertion.
        ShadowLooper.idleMainLooper();
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private boolean logged(String message) {
        // Matches on a substring, so a message that only contains the text also counts.
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(message));
    }

    @Test
    public void startOpensStoredCameraAndShowsTheScreen() throws Exception {
        start();
        // Device.openCamera() is the camera the screen holds right now; after a pause it gives
        // null (see pauseReleasesCameraAndResumeReopensIt).
        Camera.Parameters parameters = Device.openCamera().getParameters();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(Device.openCamera()).isPreviewing());
        assertEquals("640x480", parameters.get("picture-size"));
        assertEquals("320x240", parameters.get("preview-size"));
        assertEquals("90", parameters.get("rotation"));
        assertEquals("auto", parameters.getFocusMode());
        assertEquals("auto", parameters.getFlashMode());
        assertTrue(photoFolder.isDirectory());
        for (int id : new int[]{R.id.btnEject, R.id.btnZoomMaxi, R.id.btnZoomMini, R.id.btnPhoto,
                R.id.btnSwitch, R.id.btnPlay, R.id.btnRec}) {
            // A StateListDrawable background means each button has drawables that change with its
            // state, such as pressed.
            assertTrue(view(id).getBackground() instanceof StateListDrawable);
        }
        assertTrue(((AnimationDrawable) view(R.id.ivRecIndicator).getBackground()).isRunning());
        assertEquals(View.INVISIBLE, view(R.id.ivRecIndicator).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.btnPlay).getVisibility());
        TextView date = (TextView) view(R.id.tvTimeDate);
        // The expected text is built the same way the label is meant to be: MMM.dd.yyyy in the US
        // locale, in upper case.
        assertEquals(new SimpleDateFormat("MMM.dd.yyyy", Locale.US).format(new Date()).toUpperCase(Locale.US),
                date.getText().toString());
        assertNotNull(date.getTypeface());
        // Ads are checked only through the messages they log, not through any ad view.
        assertTrue(logged("AdView.loadAd"));
        assertTrue(logged("InterstitialAd.loadAd(" + screen.getString(R.string.adUnitIdInterstitial)));
    }

    @Test
    @Config(shadows = JpegCamera.class)
    public void photoIsSavedRotatedAndScreenRestarts() throws Exception {
        start();
        // The device is held turned by 90 degrees.
        ((android.view.OrientationEventListener) ReflectionHelpers.getField(screen, "orientationEventListener"))
                .onOrientationChanged(85);
        view(R.id.btnPhoto).performClick();
        // Both buttons are off as soon as the click returns, before the save finishes, so a second
        // tap can't take another photo.
        assertFalse(view(R.id.btnPhoto).isEnabled());
        assertFalse(view(R.id.btnSwitch).isEnabled());
        // The photo is saved while the test polls, and the test goes on only once the screen has
        // started to close.
        Device.waitUntil(() -> screen.isFinishing());

        File[] photos = photoFolder.listFiles();
        assertEquals(1, photos.length);
        assertTrue(photos[0].getName().matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.jpg"));
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only the size is read: 48x64 shows that the 64x48 camera
        // JPEG was turned a quarter turn.
        BitmapFactory.decodeFile(photos[0].getPath(), size);
        assertEquals(48, size.outWidth);
        assertEquals(64, size.outHeight);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(photos[0].getAbsolutePath()));
        // After saving, the screen starts a new instance of itself, which is the restart.
        assertEquals(EveryplayRecordActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedSaveRestartsTheScreen() throws Exception {
        start();
        // The photo folder can't be made: a file stands in its place.
        photoFolder.delete();
        // start() made the folder, so deleting it and putting an empty file in its place makes the
        // save fail.
        photoFolder.createNewFile();
        view(R.id.btnPhoto).performClick();
        Device.waitUntil(() -> screen.isFinishing());
        assertTrue(screen.isFinishing());
        assertNotNull(shadowOf(screen).getNextStartedActivity());
        // The screen restarts anyway and leaves the file where it is.
        assertTrue(photoFolder.isFile());
    }

    @Test
    public void photoTapIsIgnoredWhileDisabledOrWithoutCamera() throws Exception {
        start();
        view(R.id.btnPhoto).setEnabled(false);
        // performClick calls the listener even on a disabled view, so a preview that keeps running
        // shows that the screen checks the button itself.
        view(R.id.btnPhoto).performClick();
        assertTrue(shadowOf(Device.openCamera()).isPreviewing());
        view(R.id.btnPhoto).setEnabled(true);
        controller.pause();
        // After a pause the camera has been released, so this tap must neither close the screen
        // nor write a file.
        view(R.id.btnPhoto).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(screen.isFinishing());
        assertEquals(0, photoFolder.listFiles().length);
    }

    @Test
    public void switchCyclesCamerasAndIsKeptOverPause() throws Exception {
        start();
        view(R.id.btnSwitch).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Camera front = Device.openCamera();
        assertTrue(shadowOf(front).isPreviewing());
        // The front camera, mounted at 270 degrees, is mirrored on screen.
        assertEquals(90, shadowOf(front).getDisplayOrientation());
        assertEquals("auto", front.getParameters().getFlashMode());
        assertTrue(view(R.id.btnPhoto).isEnabled() && view(R.id.btnRec).isEnabled());

        // The chosen camera survives a pause and resume, and with two cameras the next switch goes
        // back to 0.
        controller.pause().resume();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        view(R.id.btnSwitch).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    /**
     * Sends a down event, waits in real time while the screen's timer ticks, then runs the posted
     * main-thread work and lifts the finger; both events use the same time and point (1,1) inside
     * the button.
     */
    private void hold(int button, long millis) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        view(button).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Thread.sleep(millis);
        ShadowLooper.idleMainLooper();
        view(button).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void holdingZoomStepsUpToMaxAndDownToZero() throws Exception {
        start();
        Camera camera = Device.openCamera();
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "3");
        parameters.set("zoom", "0");
        // The default camera here has no zoom, so the test turns it on with a maximum of 3 by
        // writing the raw parameter strings.
        camera.setParameters(parameters);
        // Each hold lasts several 100 ms ticks.
        hold(R.id.btnZoomMaxi, 600);
        // 600 ms is about six 100 ms ticks, more than the 3 steps there are, so this also checks
        // that zoom stops at 3 and, below, at 0.
        assertEquals(3, camera.getParameters().getZoom());
        hold(R.id.btnZoomMini, 600);
        assertEquals(0, camera.getParameters().getZoom());
    }

    @Test
    public void zoomDoesNothingWithoutZoomSupport() throws Exception {
        start();
        hold(R.id.btnZoomMaxi, 300);
        // Without "zoom-supported", holding zoom-in leaves the zoom at 0.
        assertEquals(0, Device.openCamera().getParameters().getZoom());
    }

    @Test
    public void recordingIsCopiedToPhotoFolder() throws Exception {
        start();
        view(R.id.btnRec).performClick();
        ShadowLooper.idleMainLooper();
        // The stub's startRecording sets the flag and tells the listener, and the screen answers
        // by showing the red lamp.
        assertTrue(Everyplay.isRecording());
        assertEquals(View.VISIBLE, view(R.id.ivRecIndicator).getVisibility());

        File session = new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.quatalia.vhscamera/cache/sessions/session1");
        session.mkdirs();
        byte[] video = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};
        // The stub writes no video, so the test puts a 12-byte file where the screen looks for the
        // last session, under the app's cache on external storage.
        Files.write(new File(session, "video.mp4").toPath(), video);
        view(R.id.btnRec).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(Everyplay.isRecording());
        File[] copies = photoFolder.listFiles();
        assertEquals(1, copies.length);
        assertTrue(copies[0].getName().matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.mp4"));
        // On stop the screen copies the bytes unchanged into the photo folder, naming the copy
        // after the time it was made, with .mp4 at the end.
        assertArrayEquals(video, Files.readAllBytes(copies[0].toPath()));
        assertEquals(View.INVISIBLE, view(R.id.ivRecIndicator).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btnPlay).getVisibility());
    }

    @Test
    public void playShowsTheLastRecording() throws Exception {
        start();
        view(R.id.btnPlay).performClick();
        // The stub's playLastRecording calls onEveryplayShown, which the screen logs.
        assertTrue(logged("onEveryplayShown"));
    }

    @Test
    public void soundSessionStartsOnceWithPermission() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        start();
        // Here the message must match exactly, unlike logged(), which matches on a substring.
        Device.waitUntil(() -> ShadowLog.getLogs().stream()
                .filter(log -> log.msg.equals("onEveryplayFaceCamSessionStarted")).count() > 0);
        // The extra 1.3 s gives any later attempt to start a session time to run, so the count of
        // 1 below shows the session starts only once.
        Thread.sleep(1300);
        ShadowLooper.idleMainLooper();
        assertTrue(Everyplay.FaceCam.isSessionRunning());
        assertEquals(1, ShadowLog.getLogs().stream()
                .filter(log -> log.msg.equals("onEveryplayFaceCamSessionStarted")).count());
    }

    @Test
    public void soundAsksForPermissionWithoutIt() throws Exception {
        start();
        // Without the permission, the stub reports 0 and the screen logs that value.
        Device.waitUntil(() -> logged("onEveryplayFaceCamRecordingPermission: 0"));
        assertTrue(logged("onEveryplayFaceCamRecordingPermission: 0"));
    }

    @Test
    @Config(shadows = BrokenCamera.class)
    public void cameraErrorDialogClosesTheScreen() throws Exception {
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The failed open leads to a dialog whose title and message come from the string
        // resources.
        assertEquals(screen.getString(R.string.cameraErrorTitle), shadowOf(dialog).getTitle().toString());
        assertEquals(screen.getString(R.string.cameraErrorMessage), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());

        // A second start() builds a new activity; cancelling its dialog, as the back key would,
        // must also close the screen.
        start();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void ejectClosesTheScreen() throws Exception {
        start();
        view(R.id.btnEject).performClick();
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
        // Timer.schedule throws IllegalStateException once the timer is cancelled, so this shows
        // that the screen's teardown cancels myTimer.
        Timer timer = ReflectionHelpers.getField(screen, "myTimer");
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            public void run() {
            }
        }, 0));
    }

    @Test
    public void pauseReleasesCameraAndResumeReopensIt() throws Exception {
        start();
        Camera camera = Device.openCamera();
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        // After a pause the screen holds no camera at all; resume opens a new one and starts its
        // preview again.
        assertNull(Device.openCamera());
        controller.resume();
        assertTrue(shadowOf(Device.openCamera()).isPreviewing());
    }

    @Test
    @Config(shadows = UniformGL.class)
    public void vhsFilterIsBuiltWhenSurfaceIsCreatedAndDrawsFrames() throws Exception {
        // The factory has to return the VHS filter for FilterType.VHS.
        assertTrue(GPUImageFilterTools.createFilterForType(RuntimeEnvironment.getApplication(),
                GPUImageFilterTools.FilterType.VHS) instanceof GPUImageVHSFilter);
        start();
        GPUImageRenderer renderer = ReflectionHelpers.getField(view(R.id.surfaceView), "mRenderer");
        GPUImageVHSFilter filter = ReflectionHelpers.getField(screen, "VHSFilter");
        assertFalse(filter.isInitialized());
        // The filter is only built once the GL surface exists; the GL10 and config arguments are
        // passed as null.
        renderer.onSurfaceCreated(null, null);
        assertTrue(filter.isInitialized());
        assertNotEquals(0, filter.getProgram());
        renderer.onSurfaceChanged(null, 320, 470);
        renderer.onDrawFrame(null);
        // One NV21 frame of 320x240 is 320*240 bytes of Y plus half as many of V and U, 115200 in
        // all; the draw after it uploads the frame as a texture.
        shadowOf(Device.openCamera()).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
        renderer.onDrawFrame(null);
        assertNotEquals(GPUImageFilter.NO_TEXTURE, (int) ReflectionHelpers.getField(renderer, "mGLTextureId"));
        // The effect moves with iGlobalTime, in seconds.
        float time = UniformGL.floats.get("iGlobalTime".hashCode());
        // Idling the looper for 2 s moves the clock forward, so the next draw must send
        // iGlobalTime 2 greater (within 0.01); the time has to come from that clock.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        renderer.onDrawFrame(null);
        assertEquals(time + 2f, UniformGL.floats.get("iGlobalTime".hashCode()), 0.01f);
        filter.setScale(0.8f);
        assertEquals(0.8f, filter.getScale(), 0f);
    }

    // The rules behind the screen's actions.

    private Camera.Size best(String sizes, int width, int height) {
        // Puts the list of picture sizes on the camera the screen holds, then asks the screen's
        // public method for the best size for the target.
        Camera camera = Device.openCamera();
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("picture-size-values", sizes);
        camera.setParameters(parameters);
        return ((EveryplayRecordActivity) screen).getBestPictureSize(width, height);
    }

    @Test
    public void bestPictureSizePrefersLargeEnough4by3ThenClosest() throws Exception {
        start();
        // First pass: the closest 4:3 size that is large enough.
        assertEquals(2048, best("640x480,2048x1536,1920x1080", 1600, 1200).width);
        // Second pass: none is large enough, so the closest 4:3 size.
        assertEquals(800, best("320x240,800x600,1280x720", 1600, 1200).width);
        // A first size that isn't 4:3 scores 100000, so any 4:3 size beats it.
        assertEquals(2048, best("1280x720,2048x1536", 1280, 960).width);
        // No 4:3 size at all: the first one.
        assertEquals(1280, best("1280x720,1920x1080", 1600, 1200).width);
    }

    private Camera.Size optimal(List<Camera.Size> sizes, int width, int height) {
        // getOptimalPreviewSize is private, so it is called by reflection with its exact parameter
        // types.
        return ReflectionHelpers.callInstanceMethod(screen, "getOptimalPreviewSize",
                ClassParameter.from(List.class, sizes), ClassParameter.from(int.class, width),
                ClassParameter.from(int.class, height));
    }

    @Test
    public void optimalPreviewSizeTriesCloseRatioThenLooserThenHeight() throws Exception {
        start();
        Camera camera = Device.openCamera();
        List<Camera.Size> sizes = Arrays.asList(camera.new Size(1280, 720), camera.new Size(1920, 1080),
                camera.new Size(640, 480));
        // 1920x1080 has the same ratio and size as the target.
        assertEquals(1920, optimal(sizes, 1920, 1080).width);
        // The target ratio is 800/480 ≈ 1.67; both 16:9 sizes (≈ 1.78) are near it, and 720 is
        // nearer than 1080 to the target height of 480.
        assertEquals(1280, optimal(sizes, 800, 480).width);
        // The ratio 0.8 fits no size, so the height decides: 480 is the nearest to 500.
        assertEquals(640, optimal(sizes, 400, 500).width);
        assertNull(optimal(null, 800, 480));
    }

    @Test
    public void flashModesMapWithAutoForAnyOther() throws Exception {
        start();
        String[] modes = new String[4];
        for (int mode = 0; mode < modes.length; mode++) {
            modes[mode] = ReflectionHelpers.callInstanceMethod(screen, "getFlashMode",
                    ClassParameter.from(int.class, mode));
        }
        // 0 maps to auto, 1 to on and 2 to off, and 3, one past them, also gives auto.
        assertArrayEquals(new String[]{"auto", "on", "off", "auto"}, modes);
    }
}
