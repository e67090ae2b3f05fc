/*
 * Reacts only to ACTION_BOOT_COMPLETED. It starts BootService with the isFromBoot extra set to
 * true and ignores every other action.
 */
package com.mellelia.eng.alwayshome.client.main.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Starts BootService, marked as started by the boot, when the device has booted.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Intent service = new Intent(context, BootService.class).putExtra("isFromBoot", true);
            // From Android O onward the service has to be started with startForegroundService,
            // which obliges it to call startForeground shortly afterwards; older versions use
            // startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(service);
            } else {
                context.startService(service);
            }
        }
    }
}
