package com.ralnonex.ralnonex;

import android.util.Log;

/**
 * Debug trace: each call logs the class, method and line it was called from, with an optional
 * message.
 */
public class logger {
    private static final String TAG = "Ralnonex";

    public static void d() {
        Log.d(TAG, caller());
    }

    public static void d(String message) {
        Log.d(TAG, caller() + ": " + message);
    }

    private static String caller() {
        StackTraceElement e = new Throwable().getStackTrace()[2];
        return e.getClassName() + "." + e.getMethodName() + ":" + e.getLineNumber();
    }
}
