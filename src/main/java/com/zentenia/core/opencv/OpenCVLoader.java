/*
 * Catching Throwable also catches the link errors a failed native load raises, so callers get
 * false instead of a crash.
 */
package com.zentenia.core.opencv;

import android.util.Log;

public class OpenCVLoader {

    /** Loads OpenCV's native library; false when it can't be loaded. */
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            Log.e("OpenCVLoader", "OpenCV not loaded", e);
            return false;
        }
    }
}
