/*
 * Two static helpers. One logs a Flurry event whose single parameter is named "value". The other
 * asks the media scanner to index one file, without waiting for the result.
 */
package com.zentenia.core;

import android.content.Context;
import android.media.MediaScannerConnection;

import com.flurry.android.FlurryAgent;

import java.util.Collections;

public class Utils {

    /** Logs a Flurry event that carries value. */
    public static void reportFlurryEvent(String event, String value) {
        FlurryAgent.logEvent(event, Collections.singletonMap("value", value));
    }

    /** Asks the media scanner to add the file, so the gallery shows it. */
    public static void addPhotoToGallery(Context context, String path) {
        // Null MIME types let the scanner work out the type from the file. The null callback means
        // nothing hears when the scan ends.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }
}
