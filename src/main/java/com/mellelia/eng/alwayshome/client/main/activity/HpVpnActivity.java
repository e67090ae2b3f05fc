package com.mellelia.eng.alwayshome.client.main.activity;

import com.mellelia.eng.alwayshome.client.main.MainActivity;

/**
 * The main screen of the sharing build, opened by BootService after a boot.
 */
public class HpVpnActivity extends MainActivity {
}
