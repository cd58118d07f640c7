/*
 * A single static slot with no getter, written without locking, so it holds whichever camera was
 * set last.
 */
package com.zentenia.realtime;

import android.hardware.Camera;

/**
 * The camera that is open now, null when none is.
 */
public class StaticCameraHolder {
    private static Camera camera;

    public static void setCamera(Camera camera) {
        StaticCameraHolder.camera = camera;
    }
}
