package com.mellelia.eng.alwayshome.client.user.activity;

import android.graphics.drawable.Drawable;

/**
 * An installed app in the exclude list, and whether it goes through the VPN list.
 */
class App {
    String packageName;
    Drawable appIcon;
    String appName;
    /**
     * The choice the user sets for this app in the list.
     */
    boolean isAllow;
}
