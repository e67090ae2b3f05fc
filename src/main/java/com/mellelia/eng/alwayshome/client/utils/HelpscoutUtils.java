/*
 * Keeps a static flag that initHelpscout sets, logout clears and getHasInit reports; the flag
 * starts as false whenever the process starts.
 */
package com.mellelia.eng.alwayshome.client.utils;

import android.content.Context;

public class HelpscoutUtils {
    private static boolean hasInit = false;


    public static void openChat(Context context) {

    }

    public static void openChat(Context context, final String email) {

    }

    public static void initHelpscout() {
        hasInit = true;
    }

    public static boolean getHasInit() {
        return hasInit;
    }

    public static void logout() {
        hasInit = false;
    }
}
