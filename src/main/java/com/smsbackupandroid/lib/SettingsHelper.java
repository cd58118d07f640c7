/*
 * Static int accessors over the default SharedPreferences. A read gives defValue when the key was
 * never set. A write goes through apply(), so it is seen at once in memory and reaches disk in the
 * background.
 */
package com.smsbackupandroid.lib;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Integer settings kept in the app's default SharedPreferences, so they outlive the activity.
 */
public class SettingsHelper {

    public static int getInt(Context context, String key, int defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defValue);
    }

    public static void setInt(Context context, String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
    }
}
