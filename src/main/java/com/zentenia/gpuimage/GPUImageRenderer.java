/*
 * Acts both as the GLSurfaceView renderer and as the camera's preview callback. The camera thread
 * turns each frame into a queued task, and onDrawFrame runs every queued task in order before
 * drawing, so all GL work happens on the GL thread. The task list is the state shared between
 * threads and is guarded by its own lock. One texture holds the current picture, camera frame or
 * bitmap alike, and is rebuilt when the size changes. Rotation and flips are baked into the
 * texture coordinates; the quad never moves.
 */
package com.zentenia.gpuimage;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.zentenia.gpuimage.filters.GPUImageFilter;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.LinkedList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the newest camera frame, or a still image, through the filter. Work handed in from other
 * threads is queued and run on the GL thread at the start of the next frame.
 */
public class GPUImageRenderer implements GLSurfaceView.Renderer, Camera.PreviewCallback {
    /**
     * A full-screen quad for a triangle strip, in clip space: bottom-left, bottom-right, top-left,
     * top-right.
     */
    private static final float[] CUBE = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};

    /**
     * Tasks from any thread, run on the GL thread in the order they arrived.
     */
    private final LinkedList<Runnable> mRunOnDraw = new LinkedList<Runnable>();
    private final FloatBuffer mGLCubeBuffer;
    private final FloatBuffer mGLTextureBuffer;
    /**
     * Volatile because setFilter writes it from other threads while the GL thread reads it.
     */
    private volatile GPUImageFilter mFilter;
    /**
     * Stays NO_TEXTURE until a picture is loaded. Until then the filter draws without a bound
     * texture.
     */
    private int mGLTextureId = GPUImageFilter.NO_TEXTURE;
    /**
     * Size of the current texture. loadTexture compares against it to choose between updating the
     * texture and rebuilding it.
     */
    private int mImageWidth;
    private int mImageHeight;
    private int mOutputWidth;
    private int mOutputHeight;
    /**
     * Pixel buffer for camera frames, reused between frames and touched only on the GL thread.
     */
    private int[] mGLRgba;

    public GPUImageRenderer() {
        // glVertexAttribPointer needs direct buffers in native byte order. Each holds 8 floats of
        // 4 bytes.
        mGLCubeBuffer = ByteBuffer.allocateDirect(CUBE.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mGLCubeBuffer.put(CUBE).position(0);
        mGLTextureBuffer = ByteBuffer.allocateDirect(CUBE.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mGLTextureBuffer.put(textureCoordinates(Rotation.NORMAL, false, false)).position(0);
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        // A new surface comes with a new context, so the old texture id no longer names anything.
        // The next picture makes a fresh texture.
        mGLTextureId = GPUImageFilter.NO_TEXTURE;
        if (mFilter != null) {
            // Builds the filter for the new context. A setFilter task queued earlier then finds it
            // built and skips init.
            mFilter.init();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        mOutputWidth = width;
        mOutputHeight = height;
        GLES20.glViewport(0, 0, width, height);
        if (mFilter != null) {
            // The program must be current before the filter sets uniforms that depend on the size.
            GLES20.glUseProgram(mFilter.getProgram());
            mFilter.onOutputSizeChanged(width, height);
        }
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // The lock is held while the tasks run, so threads queueing work wait until the queue is
        // empty.
        synchronized (mRunOnDraw) {
            while (!mRunOnDraw.isEmpty()) {
                mRunOnDraw.removeFirst().run();
            }
        }
        if (mFilter != null) {
            mFilter.onDraw(mGLTextureId, mGLCubeBuffer, mGLTextureBuffer);
        }
    }

    /** A frame that comes while the last one still waits for the GL thread is dropped. */
    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // The size is captured on the camera's thread and used later on the GL thread.
        final Camera.Size size = camera.getParameters().getPreviewSize();
        synchronized (mRunOnDraw) {
            // Any queued task counts, not just a frame, so a pending filter or rotation change
            // also makes this frame be dropped.
            if (!mRunOnDraw.isEmpty()) {
                return;
            }
        }
        // The task keeps data and size by reference until the GL thread runs it.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // Reallocated only when the preview size changes.
                if (mGLRgba == null || mGLRgba.length != size.width * size.height) {
                    mGLRgba = new int[size.width * size.height];
                }
                nv21ToRgba(data, size.width, size.height, mGLRgba);
                // Wraps the int array without copying. On a little-endian device each int's bytes
                // read as R, G, B, A, which matches GL_RGBA.
                loadTexture(IntBuffer.wrap(mGLRgba), size.width, size.height);
            }
        });
    }

    /**
     * Turns an NV21 frame (the Y plane, then V and U interleaved at half resolution) into pixels
     * whose bytes lie in memory as R, G, B, A on a little-endian device.
     */
    static void nv21ToRgba(byte[] nv21, int width, int height, int[] rgba) {
        // The Y plane takes width*height bytes. The VU plane after it has one row of width bytes
        // for every two picture rows.
        int frameSize = width * height;
        for (int row = 0; row < height; row++) {
            // Example: with width 640, row 5 uses VU row 2, which starts at frameSize + 1280.
            int uvRow = frameSize + (row >> 1) * width;
            for (int col = 0; col < width; col++) {
                int y = nv21[row * width + col] & 0xff;
                // col & ~1 rounds down to even, so each pair of pixels shares one V,U pair. In
                // NV21 the V byte comes first.
                int v = (nv21[uvRow + (col & ~1)] & 0xff) - 128;
                int u = (nv21[uvRow + (col & ~1) + 1] & 0xff) - 128;
                // The factors are scaled by 256 and shifted back down. Example: y 100 and v 50
                // give r = 100 + (17950 >> 8) = 170.
                int r = clamp(y + ((359 * v) >> 8));
                int g = clamp(y - ((88 * u + 183 * v) >> 8));
                int b = clamp(y + ((454 * u) >> 8));
                // Example: r 170, g 80 and b 20 pack as 0xff1450aa.
                rgba[row * width + col] = 0xff000000 | (b << 16) | (g << 8) | r;
            }
        }
    }

    /**
     * Keeps each channel within 0..255 when the fixed-point sums overshoot.
     */
    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }

    /**
     * The old filter is destroyed and the new one built on the GL thread before the next draw; a
     * filter that is already built, or that the surface's creation builds first, is kept as it is.
     */
    public void setFilter(final GPUImageFilter filter) {
        final GPUImageFilter oldFilter = mFilter;
        // Stored at once, so a surface created before the task runs builds this filter.
        mFilter = filter;
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                if (oldFilter != null && oldFilter != filter) {
                    oldFilter.destroy();
                }
                // A filter whose flag was cleared by destroy, as after a save, is built again
                // here.
                if (!filter.isInitialized()) {
                    filter.init();
                }
                GLES20.glUseProgram(filter.getProgram());
                // Uses the sizes from the last onSurfaceChanged. They are 0 by 0 if no surface has
                // been sized yet.
                filter.onOutputSizeChanged(mOutputWidth, mOutputHeight);
            }
        });
    }

    public void setImageBitmap(final Bitmap bitmap) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // loadTexture reads these bytes as RGBA at four bytes per pixel, so the bitmap's
                // layout must match that.
                ByteBuffer pixels = ByteBuffer.allocateDirect(bitmap.getByteCount());
                bitmap.copyPixelsToBuffer(pixels);
                // copyPixelsToBuffer advances the position. Rewinding it lets GL read from the
                // start.
                pixels.position(0);
                loadTexture(pixels, bitmap.getWidth(), bitmap.getHeight());
            }
        });
    }

    public void deleteImage() {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glDeleteTextures(1, new int[]{mGLTextureId}, 0);
                // Resetting the id makes the next picture build a new texture instead of updating
                // a deleted one.
                mGLTextureId = GPUImageFilter.NO_TEXTURE;
            }
        });
    }

    public void setRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        // The coordinates are worked out on the calling thread. Only the copy into the shared
        // buffer waits for the GL thread.
        final float[] coordinates = textureCoordinates(rotation, flipHorizontal, flipVertical);
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                mGLTextureBuffer.put(coordinates).position(0);
            }
        });
    }

    /**
     * For each corner of the quad, the point of the texture it shows: the picture turned clockwise
     * by rotation, then flipped on the screen's axes.
     */
    static float[] textureCoordinates(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        float[] coordinates = new float[CUBE.length];
        for (int i = 0; i < CUBE.length; i += 2) {
            // Maps the quad corner from -1..1 to 0..1.
            float x = (CUBE[i] + 1) / 2;
            float y = (CUBE[i + 1] + 1) / 2;
            if (flipHorizontal) x = 1 - x;
            if (flipVertical) y = 1 - y;
            // The texture's first row is the picture's top, while the quad's y grows upwards.
            float u = x;
            float v = 1 - y;
            // Each turn maps (u, v) to (v, 1 - u). Example: the bottom-left corner starts at (0,
            // 1), and one turn gives (1, 1).
            for (int turn = 0; turn < rotation.ordinal(); turn++) {
                float t = u;
                u = v;
                v = 1 - t;
            }
            coordinates[i] = u;
            coordinates[i + 1] = v;
        }
        return coordinates;
    }

    private void loadTexture(Buffer pixels, int width, int height) {
        // A texture is made when none exists or the size has changed. Otherwise the existing one
        // is overwritten in place.
        if (mGLTextureId == GPUImageFilter.NO_TEXTURE || width != mImageWidth || height != mImageHeight) {
            if (mGLTextureId != GPUImageFilter.NO_TEXTURE) {
                GLES20.glDeleteTextures(1, new int[]{mGLTextureId}, 0);
            }
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
            // Linear filtering with clamping to the edge. Clamping also lets sizes that are not
            // powers of two work on GLES 2.
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
            mGLTextureId = textures[0];
            mImageWidth = width;
            mImageHeight = height;
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mGLTextureId);
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        }
    }

    private void runOnDraw(Runnable runnable) {
        synchronized (mRunOnDraw) {
            mRunOnDraw.addLast(runnable);
        }
    }
}
