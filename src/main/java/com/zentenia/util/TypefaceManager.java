/*
 * Caches Typeface objects by asset path in a static map that lasts as long as the process. The
 * method is synchronized, so two threads asking for the same path make it only once.
 */
package com.zentenia.util;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes each asset font once and hands the same Typeface out after that.
 */
public class TypefaceManager {
    private static final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

    public static synchronized Typeface createFromAsset(AssetManager assets, String path) {
        Typeface typeface = typefaces.get(path);
        if (typeface == null) {
            // If createFromAsset throws, nothing is stored, and the next call for that path tries
            // again.
            typeface = Typeface.createFromAsset(assets, path);
            typefaces.put(path, typeface);
        }
        return typeface;
    }
}
