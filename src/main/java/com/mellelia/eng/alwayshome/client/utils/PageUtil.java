/*
 * Starts an activity by class with no extras or flags, optionally followed by a session-timeout
 * toast.
 */
package com.mellelia.eng.alwayshome.client.utils;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.mellelia.eng.alwayshome.base.application.AlwayshomeApplication;

public class PageUtil {
    public static void gotoActivity(Context context, Class clazz){
        gotoActivity(context, clazz, false);
    }

    public static void gotoActivity(Context context, Class clazz, boolean isSessionOut){
        Intent intent = new Intent(context,clazz);
        context.startActivity(intent);
        if (isSessionOut){
            // The toast uses the application context, so it does not depend on the context passed
            // in; it is shown after startActivity is called.
            Toast.makeText(AlwayshomeApplication.getInstance(), "Login timeout.Please login again.", Toast.LENGTH_SHORT).show();
        }
    }
}
