/*
 * Does all its work in the constructor, so creating an instance is the report itself. A throwable
 * with no message reaches Flurry as the text "null", not as a null.
 */
package com.smsbackupandroid.lib;

import android.util.Log;

import com.flurry.android.FlurryAgent;

/**
 * Reports an error as soon as it is made: logs it and hands it to Flurry under the name of the
 * place where it happened.
 */
public class ExceptionHandler {

    public ExceptionHandler(Throwable e, String where) {
        Log.e("ExceptionHandler", where, e);
        FlurryAgent.onError(where, String.valueOf(e.getMessage()), e);
    }
}
