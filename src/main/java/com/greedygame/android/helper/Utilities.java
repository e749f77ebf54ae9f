/*
 * Writes the SDK's log under one tag. LogD writes only after setDebug(true); LogE always writes,
 * with the throwable when one is given and null otherwise.
 */
package com.greedygame.android.helper;

import android.util.Log;

public class Utilities {
    private static final String TAG = "GreedyGame";
    private static boolean debug = false;

    public static void setDebug(boolean _debug) {
        debug = _debug;
    }

    public static void LogD(String msg) {
        if (debug) {
            Log.d(TAG, msg);
        }
    }

    public static void LogE(String msg) {
        LogE(msg, null);
    }

    public static void LogE(String msg, Throwable e) {
        Log.e(TAG, msg, e);
    }
}
