/*
 * One static OpenCV routine that edits a saved photo in place, reading and writing the same path.
 */
package com.zentenia.camera;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.imgcodecs.Imgcodecs;

import java.io.IOException;

public class BaseCameraPreviewActivity {

    /**
     * Rewrites the JPEG at file: flipped left to right when mirror, turned clockwise by rotation
     * degrees (0, 90, 180 or 270), then centre-cropped to a square when isSquare. Throws when the
     * file can't be read or written.
     */
    public static void rotatePhotoOpenCVWrapper(String file, boolean mirror, int rotation,
                                                boolean isSquare, float cameraRatio) throws IOException {
        Mat image = Imgcodecs.imread(file);
        if (image.empty()) {
            throw new IOException("Can't read " + file);
        }
        if (mirror) {
            // Flip code 1 turns about the vertical axis, so left and right swap.
            Core.flip(image, image, 1);
        }
        // Any other value, 0 included, leaves the picture unturned.
        switch (rotation) {
            case 90: Core.rotate(image, image, Core.ROTATE_90_CLOCKWISE); break;
            case 180: Core.rotate(image, image, Core.ROTATE_180); break;
            case 270: Core.rotate(image, image, Core.ROTATE_90_COUNTERCLOCKWISE); break;
        }
        if (isSquare) {
            int side = Math.min(image.cols(), image.rows());
            // Example: a 1920x1080 picture gives side 1080 and a crop starting at column 420, row
            // 0. The crop is a view into the turned image, so only the square is written.
            image = image.submat(new Rect((image.cols() - side) / 2, (image.rows() - side) / 2, side, side));
        }
        if (!Imgcodecs.imwrite(file, image)) {
            throw new IOException("Can't write " + file);
        }
    }
}
