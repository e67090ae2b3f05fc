package com.mellelia.eng.alwayshome.client.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings in the "user_prefs" file. String and boolean keys are string resources, the
 * int keys plain names. Missing strings read as "", missing booleans as false, missing ints as -1.
 */
public class PreferencesUtils {
    public static final String PREFS_NAME = "user_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, int key) {
        // The key is the resource's text, not its id, so changing that text leaves the old stored
        // value unreachable.
        return prefs(context).getString(context.getString(key), "");
    }

    public static void putString(Context context, int key, String value) {
        // apply writes to disk in the background; the new value can be read at once in this
        // process.
        prefs(context).edit().putString(context.getString(key), value).apply();
    }

    public static boolean getBoolean(Context context, int key) {
        return prefs(context).getBoolean(context.getString(key), false);
    }

    public static void putBoolean(Context context, int key, boolean value) {
        prefs(context).edit().putBoolean(context.getString(key), value).apply();
    }

    /**
     * Int keys are plain names, not resource ids.
     */
    public static int getInt(Context context, String key) {
        // A stored -1 cannot be told apart from a missing key.
        return prefs(context).getInt(key, -1);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }
}
