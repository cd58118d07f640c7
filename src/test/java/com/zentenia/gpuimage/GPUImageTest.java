/*
 * Robolectric tests for the GPUImage code that runs without a GL context: NV21 to RGBA conversion,
 * the texture coordinates for each turn and flip, and saving a filtered picture. Saving runs in
 * the background, so the test polls the main looper until the listener reports a path.
 */
package com.zentenia.gpuimage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zentenia.gpuimage.filters.GPUImageVHSFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class GPUImageTest {

    @Test
    public void nv21FrameTurnsIntoRgbaBytes() {
        // 2x2: Y 76, 150, 29, 128 (red, green, blue, grey) with no colour in the shared V and U.
        int[] rgba = new int[4];
        // A 2x2 NV21 frame has four Y bytes followed by one V,U pair shared by all four pixels; V
        // and U at 128 add no colour.
        GPUImageRenderer.nv21ToRgba(new byte[]{76, (byte) 150, 29, (byte) 128, (byte) 128, (byte) 128}, 2, 2, rgba);
        // Y 76 is 0x4c and comes out as grey 0x4c in every channel, with alpha 0xff in the top
        // byte.
        assertEquals(0xff4c4c4c, rgba[0]);
        assertEquals(0xff808080, rgba[3]);
        // Red: V well above the middle, U below it; R is the lowest byte, G and B clamp to 0.
        GPUImageRenderer.nv21ToRgba(new byte[]{76, 76, 76, 76, (byte) 255, 85}, 2, 2, rgba);
        // 0xff0000fe is read as alpha ff, B 00, G 00, R fe: red 254.
        assertEquals(0xff0000fe, rgba[0]);
    }

    @Test
    public void textureCoordinatesTurnClockwiseAndFlipOnScreen() {
        // Eight floats, an (x, y) pair for each of the four corners; NORMAL with no flip is the
        // base order.
        assertArrayEquals(new float[]{0, 1, 1, 1, 0, 0, 1, 0},
                GPUImageRenderer.textureCoordinates(Rotation.NORMAL, false, false), 0);
        assertArrayEquals(new float[]{1, 1, 1, 0, 0, 1, 0, 0},
                GPUImageRenderer.textureCoordinates(Rotation.ROTATION_90, false, false), 0);
        assertArrayEquals(new float[]{1, 1, 0, 1, 1, 0, 0, 0},
                GPUImageRenderer.textureCoordinates(Rotation.NORMAL, true, false), 0);
        assertArrayEquals(new float[]{0, 0, 1, 0, 0, 1, 1, 1},
                GPUImageRenderer.textureCoordinates(Rotation.NORMAL, false, true), 0);
    }

    @Test
    public void savedPictureIsJpegOfBitmapSize() throws Exception {
        GPUImage image = new GPUImage(RuntimeEnvironment.getApplication());
        image.setFilter(new GPUImageVHSFilter());
        File folder = Files.createTempDirectory("pictures").toFile();
        final String[] saved = new String[1];
        image.saveToPictures(Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888), folder.getPath(), "a.jpg",
                new GPUImage.OnPictureSavedListener() {
                    @Override
                    public void onPictureSaved(String path) {
                        saved[0] = path;
                    }

                    @Override
                    public void onPictureSaveFailed(Throwable e) {
                        throw new AssertionError(e);
                    }
                });
        // Polls for up to 500 × 20 ms, 10 s in all, running main-thread work each time so the
        // listener can be called.
        for (int i = 0; i < 500 && saved[0] == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(new File(folder, "a.jpg").getAbsolutePath(), saved[0]);
        Bitmap written = BitmapFactory.decodeFile(saved[0]);
        assertNotNull(written);
        assertEquals(30, written.getWidth());
        // The saved JPEG keeps the 30x20 size of the bitmap.
        assertEquals(20, written.getHeight());
    }
}
