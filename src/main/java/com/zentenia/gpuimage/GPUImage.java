/*
 * Ties a GLSurfaceView, a camera and a filter to one GPUImageRenderer for the live preview.
 * setGLSurfaceView gives the view its renderer, setFilter and setUpCamera queue their work for the
 * GL thread, and camera frames reach the renderer directly as its preview callback. Saving runs in
 * an AsyncTask that builds its own EGL context and renderer, draws the bitmap through the same
 * filter object, reads the pixels back and writes a JPEG. Because the filter object is shared, the
 * save destroys it and hands it back to the screen renderer, which builds it again on the screen's
 * context.
 */
package com.zentenia.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;

import com.zentenia.gpuimage.filters.GPUImageFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Shows the camera's preview through a filter on a GLSurfaceView, and saves still pictures drawn
 * through the same filter.
 */
public class GPUImage {
    /**
     * The renderer for the screen. Saving makes its own renderer so this one's texture and queue
     * are untouched.
     */
    private final GPUImageRenderer mRenderer = new GPUImageRenderer();
    private GLSurfaceView mGlSurfaceView;
    private GPUImageFilter mFilter;
    private Camera mCamera;
    private SurfaceTexture mSurfaceTexture;

    public GPUImage(Context context) {
    }

    public void setGLSurfaceView(GLSurfaceView view) {
        mGlSurfaceView = view;
        // Must come before setRenderer, which fixes the EGL setup. Version 2 matches the GLES20
        // calls the filters make.
        mGlSurfaceView.setEGLContextClientVersion(2);
        mGlSurfaceView.setRenderer(mRenderer);
    }

    public void setFilter(GPUImageFilter filter) {
        mFilter = filter;
        // The renderer destroys the previous filter on its GL thread. mFilter is kept so that a
        // save draws with the same filter.
        mRenderer.setFilter(mFilter);
    }

    /**
     * Starts the camera's preview into the renderer, its picture turned by degrees and then by
     * rotation, and flipped as asked.
     */
    public void setUpCamera(Camera camera, int degrees, boolean flipHorizontal, boolean flipVertical,
                            Rotation rotation) {
        // Only a sink for the preview stream: frames reach the renderer through the callback.
        mSurfaceTexture = new SurfaceTexture(0);
        try {
            // A failure to attach the texture is rethrown unchecked, so callers of setUpCamera
            // handle no checked exception.
            camera.setPreviewTexture(mSurfaceTexture);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Set before startPreview so that the very first frames reach the renderer.
        camera.setPreviewCallback(mRenderer);
        camera.startPreview();
        // Recorded only after startPreview returns, so isPreviewStarted stays false if any step
        // above throws.
        mCamera = camera;
        // Example: degrees 270 with ROTATION_90 gives (3 + 1) % 4 = 0, which is NORMAL. Degrees
        // that are not a multiple of 90 are rounded down by the division.
        int turns = (degrees / 90 + rotation.ordinal()) % 4;
        mRenderer.setRotation(Rotation.values()[turns], flipHorizontal, flipVertical);
    }

    public boolean isPreviewStarted() {
        return mCamera != null;
    }

    /** Detaches the renderer from the camera; stopping and releasing it is the caller's. */
    public void releaseCamera() {
        // Clearing the callback stops frames from reaching the renderer. Afterwards
        // isPreviewStarted returns false.
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera = null;
        }
    }

    /**
     * The texture's deletion is queued for the GL thread, and a frame is requested so the queued
     * task runs and the view is cleared.
     */
    public void deleteImage() {
        mRenderer.deleteImage();
        if (mGlSurfaceView != null) {
            mGlSurfaceView.requestRender();
        }
    }

    /**
     * In the background, draws bitmap through the filter and writes it to folderPath/fileName as a
     * JPEG; the listener hears the result on the main thread.
     */
    public void saveToPictures(final Bitmap bitmap, final String folderPath, final String fileName,
                               final OnPictureSavedListener listener) {
        // The result is either the saved path or the Throwable, so one type carries both outcomes
        // back to the main thread.
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    Bitmap result = drawOffscreen(bitmap);
                    File file = new File(folderPath, fileName);
                    // Creates any missing folders. If that fails, the FileOutputStream below
                    // throws and the listener hears it.
                    file.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        result.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    } finally {
                        // Closed even when compress throws, so the file is not left open.
                        out.close();
                    }
                    return file.getAbsolutePath();
                } catch (Throwable e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result instanceof Throwable) {
                    listener.onPictureSaveFailed((Throwable) result);
                } else {
                    listener.onPictureSaved((String) result);
                }
            }
        }.execute();
    }

    /**
     * Draws bitmap through the filter in a pbuffer of its size on this thread, then hands the
     * filter back to the screen's renderer, which builds it again on its own context.
     */
    private Bitmap drawOffscreen(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // Both parts of the version land in the one array: major at index 0, minor at index 1.
        EGL14.eglInitialize(display, version, 0, version, 1);
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Asks for one RGBA8888 config that can draw GLES 2 into a pbuffer. Only configs[0] is
        // used after this.
        EGL14.eglChooseConfig(display, new int[]{
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE}, 0, configs, 0, 1, numConfigs, 0);
        EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        // The pbuffer matches the bitmap's size, so a single glReadPixels takes the whole picture.
        EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                new int[]{EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE}, 0);
        // Makes the new context current on this background thread, so every GL call below goes to
        // it.
        EGL14.eglMakeCurrent(display, surface, surface, context);
        try {
            GPUImageRenderer renderer = new GPUImageRenderer();
            renderer.setFilter(mFilter);
            // glReadPixels gives the bottom row first, so the picture is drawn upside down.
            renderer.setRotation(Rotation.NORMAL, false, true);
            renderer.setImageBitmap(bitmap);
            // The callbacks are called by hand in the order a GLSurfaceView uses: create, size,
            // draw. The queued filter, rotation and bitmap tasks run at the start of onDrawFrame,
            // after onSurfaceCreated has built the filter on this context.
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, width, height);
            renderer.onDrawFrame(null);
            // Four bytes per pixel. Example: 1000 by 750 needs 3,000,000 bytes.
            ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
            Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // An ARGB_8888 bitmap keeps its bytes as R, G, B, A, the same order glReadPixels
            // wrote, so the copy needs no reordering.
            result.copyPixelsFromBuffer(pixels);
            // Deletes the program built on this context and clears the filter's initialized flag.
            mFilter.destroy();
            return result;
        } finally {
            // Runs even when drawing throws: the context is unbound first, then the surface and
            // context are destroyed.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surface);
            EGL14.eglDestroyContext(display, context);
            // Queues the filter on the screen's GL thread. There it is built again because destroy
            // cleared its flag, while being the same object keeps it from being destroyed.
            mRenderer.setFilter(mFilter);
        }
    }

    /**
     * Both methods are called on the main thread: one with the saved file's absolute path, the
     * other with whatever was thrown.
     */
    public interface OnPictureSavedListener {
        void onPictureSaved(String path);

        void onPictureSaveFailed(Throwable e);
    }
}
