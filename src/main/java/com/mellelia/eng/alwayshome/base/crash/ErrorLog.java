package com.mellelia.eng.alwayshome.base.crash;

import android.util.Log;

/**
 * Installs an uncaught-exception handler that logs the crash, then hands it to the handler that
 * was installed before.
 */
public class ErrorLog implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "ErrorLog";
    private final Thread.UncaughtExceptionHandler mDefault;

    public ErrorLog() {
        // The previous handler is captured before this one replaces it, so crashes still reach it
        // after logging.
        mDefault = Thread.getDefaultUncaughtExceptionHandler();
        // If an ErrorLog is already the default, it is not replaced.
        if (!(mDefault instanceof ErrorLog)) {
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.e(TAG, "Uncaught exception in " + t.getName(), e);
        // This is null when no handler was installed before; the crash is then only logged.
        if (mDefault != null) {
            mDefault.uncaughtException(t, e);
        }
    }
}
