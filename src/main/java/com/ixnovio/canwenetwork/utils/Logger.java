package com.ixnovio.canwenetwork.utils;

import android.util.Log;

/**
 * Writes the app's debug and error messages to the system log.
 */
public class Logger {

    private static final String TAG = "CanWeNetwork";

    public static void debug(String msg) {
        // valueOf turns a null message into "null", because Log.d refuses null text.
        Log.d(TAG, String.valueOf(msg));
    }

    public static void error(String method, Throwable e) {
        Log.e(TAG, method, e);
    }
}
