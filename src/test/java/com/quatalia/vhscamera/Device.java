/*
 * Robolectric helpers. registerCameras refills the camera shadow's list, launch starts whatever
 * activity the manifest names as launcher, waitUntil pumps the main looper while background work
 * finishes, and openCamera reads what the screen published to StaticCameraHolder. Because
 * registerCameras clears the list first, calling it again still leaves exactly these two cameras.
 */
package com.quatalia.vhscamera;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;

import com.zentenia.realtime.StaticCameraHolder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's part, for the start and the tests: two cameras registered through Robolectric's
 * camera shadow, and the app's launcher activity started as Android would.
 */
public class Device {

    /** A back camera (id 0, mounted at 90 degrees) and a front one (id 1, at 270). */
    public static void registerCameras() {
        // Clears earlier registrations so that repeated setups do not add more cameras.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
    }

    /** The manifest's MAIN/LAUNCHER activity, taken to resumed. */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        // The intent is null when the manifest declares no launcher activity, and the next line
        // then throws.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, post-create, resume and visible.
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    /** Runs the main thread's work until done() holds, for at most ten seconds. */
    public static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // 500 rounds of about 20 ms give the ten seconds. On time-out it returns without throwing,
        // so the call alone cannot tell the caller whether done() held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            // Runs the tasks posted to the main looper, such as an AsyncTask's onPostExecute. The
            // sleep gives background threads time to run.
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** The camera that the screen has open now, as it publishes it; null when none is. */
    public static Camera openCamera() {
        // Read by reflection because the holder has no getter.
        return ReflectionHelpers.getStaticField(StaticCameraHolder.class, "camera");
    }
}
