/*
 * Launches the screen as EveryplayRecordActivityTest does, then prints a report to standard
 * output: the date label, each button and the record lamp with its visibility, the open camera's
 * settings and whether the photo folder exists. No output depends on what the test runner checks.
 */
package com.quatalia.vhscamera;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, with Robolectric as its host: the device's cameras, then the launcher activity
 * from the manifest taken to resumed, then what its screen shows. Not a test: it asserts nothing,
 * and the test command leaves it out (README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Device.registerCameras();
        Activity screen = Device.launch().get();
        // Runs the main-thread work posted at launch, so the report shows the screen after it has
        // settled.
        ShadowLooper.idleMainLooper();
        View root = screen.findViewById(android.R.id.content);
        System.out.println("== " + screen.getClass().getSimpleName() + " resumed");
        System.out.println("date: " + ((TextView) screen.findViewById(R.id.tvTimeDate)).getText());
        printViews(root);
        Camera camera = Device.openCamera();
        // There is no camera when the screen failed to open one or has released it.
        if (camera == null) {
            System.out.println("camera: none open");
        } else {
            Camera.Parameters parameters = camera.getParameters();
            System.out.println("camera " + ShadowCamera.getLastOpenedCameraId() + " open, preview "
                    + (shadowOf(camera).isPreviewing() ? "running" : "stopped")
                    + ", preview size " + size(parameters.getPreviewSize())
                    + ", picture size " + size(parameters.getPictureSize())
                    + ", focus " + parameters.getFocusMode() + ", flash " + parameters.getFlashMode());
        }
        File folder = new File(Environment.getExternalStorageDirectory(), screen.getString(R.string.photoFolder));
        System.out.println("photo folder: " + folder + (folder.isDirectory() ? " (exists)" : " (missing)"));
    }

    /**
     * Walks the view tree depth first: every TextView except the date is printed as a button with
     * its text, the record lamp is printed under its own label, and groups are searched through
     * their children.
     */
    private static void printViews(View view) {
        if (view instanceof TextView && view.getId() != R.id.tvTimeDate) {
            System.out.println("button " + ((TextView) view).getText() + ": "
                    + (view.getVisibility() == View.VISIBLE ? "visible" : "hidden"));
        } else if (view.getId() == R.id.ivRecIndicator) {
            System.out.println("record lamp: " + (view.getVisibility() == View.VISIBLE ? "visible" : "hidden"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static String size(Camera.Size size) {
        return size.width + "x" + size.height;
    }
}
