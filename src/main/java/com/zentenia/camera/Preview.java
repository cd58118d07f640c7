/*
 * Works out the camera's display orientation with CameraHelper, then sets it on the camera. For a
 * front camera the angle is reflected first.
 */
package com.zentenia.camera;

import android.app.Activity;
import android.hardware.Camera;

import com.zentenia.realtime.utils.CameraHelper;

public class Preview {

    /**
     * Turns the camera's preview to match the display. A front camera's preview is mirrored, so
     * its turn is taken the other way round.
     */
    public static void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
        CameraHelper helper = new CameraHelper(activity);
        CameraHelper.CameraInfo2 info = new CameraHelper.CameraInfo2();
        helper.getCameraInfo(cameraId, info);
        int result = helper.getCameraDisplayOrientation(activity, cameraId);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Example: 270 becomes 90 and 90 becomes 270, while 0 stays 0 because of the final %
            // 360.
            result = (360 - result) % 360;
        }
        camera.setDisplayOrientation(result);
    }
}
