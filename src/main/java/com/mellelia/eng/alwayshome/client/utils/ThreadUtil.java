package com.mellelia.eng.alwayshome.client.utils;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtil {
    private static Handler sUiHandler;

    /**
     * One Handler on the main looper, shared by every caller.
     */
    public static synchronized Handler getUiHandler() {
        // Created on first use; synchronized so concurrent first calls still share a single
        // Handler.
        if (sUiHandler == null) {
            sUiHandler = new Handler(Looper.getMainLooper());
        }
        return sUiHandler;
    }
}
