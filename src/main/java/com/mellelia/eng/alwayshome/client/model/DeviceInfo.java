/*
 * Gives this device's identity from DeviceInfoHelper and the trial account email built from it. A
 * separate preferences file keeps the flag that says whether the trial has ended.
 */
package com.mellelia.eng.alwayshome.client.model;

import android.content.Context;

import com.mellelia.eng.alwayshome.client.utils.DeviceInfoHelper;

/**
 * This device's identity as the backend sees it: the identifier from DeviceInfoHelper and the
 * trial account derived from it.
 */
public class DeviceInfo {
    private static final String PREFS_NAME = "device_info_prefs";
    private static final String KEY_TRIAL_ENDED = "trial_is_ended";
    public static final String TRIAL_EMAIL_SUFFIX = "@trial.ts";

    public String DeviceIdentifier;

    public static DeviceInfo getDeviceInfo(Context context) {
        DeviceInfo info = new DeviceInfo();
        // Only the deviceId is copied from DeviceInfoHelper's result; the other device details are
        // not kept.
        info.DeviceIdentifier = DeviceInfoHelper.getDeviceInfo(context).deviceId;
        return info;
    }

    public static boolean getTrialIsEnded(Context context) {
        // Returns false if the flag was never written.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_TRIAL_ENDED, false);
    }

    public static void setTrialIsEnded(Context context, boolean ended) {
        // apply writes the value to disk in the background, but a read made right after the call
        // already sees the new value.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_TRIAL_ENDED, ended).apply();
    }

    public String getTrialUserEmail() {
        return DeviceIdentifier + TRIAL_EMAIL_SUFFIX;
    }
}
