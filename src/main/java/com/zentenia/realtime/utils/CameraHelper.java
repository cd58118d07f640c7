/*
 * Wraps static Camera API calls in instance methods. getCameraInfo copies a camera's facing and
 * mounting angle into a CameraInfo2, and getCameraDisplayOrientation combines those with the
 * display's current rotation.
 */
package com.zentenia.realtime.utils;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;

public class CameraHelper {

    public CameraHelper(Context context) {
    }

    public int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    public Camera openCamera(int id) {
        // Camera.open throws a RuntimeException when the camera cannot be opened.
        return Camera.open(id);
    }

    public void getCameraInfo(int cameraId, CameraInfo2 cameraInfo) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        cameraInfo.facing = info.facing;
        cameraInfo.orientation = info.orientation;
    }

    /**
     * How far the camera's picture is turned for the display's current rotation: the mounting
     * angle plus the display's turn for a front camera, less it for a back camera.
     */
    public int getCameraDisplayOrientation(Activity activity, int cameraId) {
        int degrees = 0;
        // Any other value, ROTATION_0, leaves degrees at 0.
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        CameraInfo2 info = new CameraInfo2();
        getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Example: a front camera at 270 with the display at 90 gives (270 + 90) % 360 = 0.
            return (info.orientation + degrees) % 360;
        }
        // Adding 360 keeps the value non-negative before the %. Example: a back camera at 90 with
        // the display at 180 gives (90 - 180 + 360) % 360 = 270.
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * Holds facing and orientation as Camera.CameraInfo gives them: a CAMERA_FACING_* value, and
     * the mounting angle in degrees.
     */
    public static class CameraInfo2 {
        public int facing;
        public int orientation;
    }
}
