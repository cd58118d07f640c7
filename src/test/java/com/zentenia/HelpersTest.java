/*
 * Robolectric tests for the helper code behind the camera screen: turning and mirroring a saved
 * JPEG with OpenCV, snapping sensor readings to quarter turns, and the display orientation for
 * each camera. The pictures are built in memory with known colours and checked through file round
 * trips; the orientation cases use the cameras Device registers, together with a display turned by
 * 180.
 */
package com.zentenia;

import android.app.Activity;
import android.hardware.Camera;
import android.view.OrientationEventListener;
import android.view.Surface;

import com.quatalia.vhscamera.Device;
import com.zentenia.camera.BaseCameraPreviewActivity;
import com.zentenia.camera.Preview;
import com.zentenia.core.OrientationListener;
import com.zentenia.core.opencv.OpenCVLoader;
import com.zentenia.realtime.utils.CameraHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void photoIsMirroredThenTurnedClockwiseOrCropped() throws Exception {
        // OpenCV's native library has to load before any Mat is made.
        assertTrue(OpenCVLoader.initDebug());
        // 40x20: red on the left, blue on the right (OpenCV's colours are BGR).
        Mat picture = new Mat(20, 40, CvType.CV_8UC3, new Scalar(0, 0, 255));
        picture.submat(0, 20, 20, 40).setTo(new Scalar(255, 0, 0));
        String file = File.createTempFile("photo", ".jpg").getPath();
        Imgcodecs.imwrite(file, picture);
        // Mirrored and turned 90 degrees with crop off: 40 columns by 20 rows becomes 20 columns
        // by 40 rows.
        BaseCameraPreviewActivity.rotatePhotoOpenCVWrapper(file, true, 90, false, 4f / 3);
        // Mirrored, blue is on the left; turned clockwise, the left side is on top.
        Mat turned = Imgcodecs.imread(file);
        assertEquals(20, turned.cols());
        assertEquals(40, turned.rows());
        // The pixel thresholds are loose because JPEG compression shifts the colours; row 5 is at
        // the top and row 35 at the bottom.
        assertTrue(turned.get(5, 10)[0] > 200 && turned.get(5, 10)[2] < 60);
        assertTrue(turned.get(35, 10)[2] > 200 && turned.get(35, 10)[0] < 60);

        // With the crop flag set and no turn, the 40 rows are cut to 20.
        BaseCameraPreviewActivity.rotatePhotoOpenCVWrapper(file, false, 0, true, 4f / 3);
        assertEquals(20, Imgcodecs.imread(file).rows());
        try {
            // A file that doesn't exist has to give IOException.
            BaseCameraPreviewActivity.rotatePhotoOpenCVWrapper(file + ".none", false, 0, false, 1);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void orientationSnapsToNearestQuarterTurn() {
        OrientationListener listener = new OrientationListener(Robolectric.buildActivity(Activity.class).get(), 3);
        int[] readings = {44, 46, 200, 300, 350, OrientationEventListener.ORIENTATION_UNKNOWN};
        // 44 snaps to 0 and 46 to 90, with 45 as the dividing line; 350 wraps round to 0, and an
        // unknown reading gives 0.
        int[] snapped = {0, 90, 180, 270, 0, 0};
        for (int i = 0; i < readings.length; i++) {
            listener.onOrientationChanged(readings[i]);
            assertEquals(snapped[i], listener.getRotationDegrees());
        }
    }

    @Test
    public void displayOrientationForBackAndFrontCameras() {
        Device.registerCameras();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With the display at 180 degrees, the back camera gives (90 - 180 + 360) % 360 = 270 and
        // the front camera (270 + 180) % 360 = 90.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_180);
        CameraHelper helper = new CameraHelper(activity);
        // Back, mounted at 90: 90 - 180. Front, mounted at 270: 270 + 180.
        assertEquals(270, helper.getCameraDisplayOrientation(activity, 0));
        assertEquals(90, helper.getCameraDisplayOrientation(activity, 1));
        Camera front = Camera.open(1);
        // Mirroring turns the front camera's 90 into (360 - 90) % 360 = 270.
        Preview.setCameraDisplayOrientation(activity, 1, front);
        // The front preview is mirrored, so it turns the other way.
        assertEquals(270, shadowOf(front).getDisplayOrientation());
    }
}
