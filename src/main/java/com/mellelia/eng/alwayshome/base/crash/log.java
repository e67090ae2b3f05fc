/*
 * Each of i, d, w and e passes tag and message to the android.util.Log method of the same level.
 * The flag is read on every call, and the calls return nothing, so callers cannot tell whether a
 * line was written.
 */
package com.mellelia.eng.alwayshome.base.crash;

import android.util.Log;

import com.mellelia.eng.alwayshome.BuildConfig;

/**
 * Log front end: writes to logcat only while BuildConfig.LOG_DEBUG is on.
 */
public class log {

    public static void i(String tag, String msg) {
        if (BuildConfig.LOG_DEBUG) Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (BuildConfig.LOG_DEBUG) Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (BuildConfig.LOG_DEBUG) Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (BuildConfig.LOG_DEBUG) Log.e(tag, msg);
    }
}
