/*
 * Read-only accessors that look each value up afresh on every call, so a change saved elsewhere is
 * seen on the next read. When a key is missing the defaults apply: 640 by 480, resolution 0, and
 * saving to the gallery on.
 */
package com.zentenia.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The user's camera choices, read from the app's default SharedPreferences.
 */
public class AppSettings {

    /**
     * Every getter goes through this one lookup, so all settings share the same preferences file.
     */
    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Wanted picture width in pixels. */
    public static int getWidth(Context context) {
        return prefs(context).getInt("width", 640);
    }

    /** Wanted picture height in pixels. */
    public static int getHeight(Context context) {
        return prefs(context).getInt("height", 480);
    }

    /** 0, 1 or 2: 720p, 1080p or 3264x1836, read on Nexus 4 and 7. */
    public static int getResolution(Context context) {
        return prefs(context).getInt("resolution", 0);
    }

    /** Whether a saved photo is also handed to the gallery. */
    public static boolean isSaveOriginal(Context context) {
        return prefs(context).getBoolean("saveOriginal", true);
    }
}
