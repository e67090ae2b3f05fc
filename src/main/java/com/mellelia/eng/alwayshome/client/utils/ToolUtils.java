/*
 * Groups small app-wide helpers: a duration formatter, device and platform checks, and build
 * flavor checks that steer text and colors elsewhere. Each flavor check compares the fixed literal
 * "autoVpn" with one flavor name. With this literal all five return false, and getProductName
 * falls back to the app_name string resource.
 */
package com.mellelia.eng.alwayshome.client.utils;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.application.AlwayshomeApplication;

public class ToolUtils {
    private static final int PERMISSION_BASIC_REQUEST = 123;

    /**
     * Formats as H:MM:SS. Hours are not padded, so 3723000 ms gives "1:02:03"; zero hours give
     * "00:".
     */
    public static String formatMillis(long ms){
        String time = "";

        //get hours from millis
        long hr = ms / (3600000L);
        //get remain millis
        ms = ms % (3600000L);
        //get minutes from millis
        long min = ms / (60000L);
        //get secondes from millis
        ms = ms % (60000L);
        long ss =  ms/1000;

        if(hr>0){
            time += hr +":";
        }
        else {
            time += "00:";
        }

        if(min>=0){
            if(min>9){
                time += min+":";
            }
            else {
                time += "0"+ min +":";
            }
        }
        else {
            time += "00:";
        }
        if(ss>9){
            time +=ss;
        }
        else {
            time +="0"+ss ;
        }

        return time;
    }

    public static boolean isTelevision() {
        UiModeManager uiModeManager = (UiModeManager) AlwayshomeApplication.getInstance().getSystemService(Context.UI_MODE_SERVICE);
        // Reads the application's UI mode service, so it reflects the device's current mode rather
        // than any one activity.
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }


    /**
     * in order to be compatible with Android_O contants
     */
    public static boolean isAndroid_O() {
        // Both the device's API level and the app's targetSdkVersion must be O or higher; an older
        // target on a newer device returns false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                AlwayshomeApplication.getInstance().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O;
    }


    public static boolean isS905() {
        // CPU_ABI: armeabi-v7a; BRAND:Amlogic; MODEL:u211
        return Build.MODEL.equals("u211") &&
                Build.BRAND.equals("Amlogic") &&
                Build.CPU_ABI.equals("armeabi-v7a");
    }


    // the build flavor of this app is "autoVpn"
    public static boolean isSharingHp() {
        return "autoVpn".equals("sharingHp");
    }

    public static boolean isThunderSurf() {
        return "autoVpn".equals("thunderSurf");
    }

    public static boolean isRocket() {
        return "autoVpn".equals("SpeedSnail");
    }

    public static boolean isFireTv() {
        return "autoVpn".equals("fireTv");
    }

    public static boolean isLiveGood() {
        return "autoVpn".equals("livegood");
    }

    public static String getProductName() {
        String productName = "";
        if (isThunderSurf()) {
            productName = "ThunderSurf";
        } else {
            productName = AlwayshomeApplication.getInstance().getResources().getString(R.string.app_name);
        }

        return productName;
    }

}
