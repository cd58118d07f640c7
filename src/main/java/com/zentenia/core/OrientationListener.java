/*
 * Keeps the last snapped rotation so it can be read at any time. It reports 0 until the first
 * known reading arrives.
 */
package com.zentenia.core;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Keeps the device's last orientation, snapped to the nearest of 0, 90, 180 and 270 degrees.
 */
public class OrientationListener extends OrientationEventListener {
    private int rotationDegrees = 0;

    public OrientationListener(Context context, int rate) {
        super(context, rate);
    }

    @Override
    public void onOrientationChanged(int orientation) {
        if (orientation == ORIENTATION_UNKNOWN) {
            // An unknown reading keeps the previous value instead of resetting it.
            return;
        }
        // Adding 45 rounds to the nearest quarter turn. For example, 44 gives 0 and 46 gives 90,
        // while 350 gives 395 / 90 = 4, which % 4 wraps to 0.
        rotationDegrees = ((orientation + 45) / 90 % 4) * 90;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }
}
