/*
 * Writes debug and error messages to the Android log, always under the tag infoc.
 */
package com.cm.base.infoc.util;

import android.util.Log;

public final class Logger {

    private static final String TAG = "infoc";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
