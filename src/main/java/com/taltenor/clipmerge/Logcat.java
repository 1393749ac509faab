/*
 * Logs an exception at error level with its stack trace; a missing message is printed as null.
 */
package com.taltenor.clipmerge;

import android.util.Log;

/**
 * Logs caught exceptions under one tag.
 */
public class Logcat {
    private static final String TAG = "ClipMerge";

    public static void Error(Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
