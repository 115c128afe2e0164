/*
 * Static shorthands over android.util.Log: d logs at debug level, with or without a throwable, and
 * e logs errors.
 */
package com.safedk.android.utils;

import android.util.Log;

public class Logger {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        Log.d(tag, msg, tr);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
