/*
 * Holds mutable static settings shared across the client: screen size, server address parts, the
 * saved session cookie and CSRF token, input patterns and the device identifier map. Other classes
 * read and assign these fields directly.
 */
package com.mellelia.eng.alwayshome.client.constant;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.application.AlwayshomeApplication;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;

import java.util.HashMap;
import java.util.Map;

public class AppConstant {

    public static int SCREEN_WIDTH;
    public static int SCREEN_HEIGHT;


    // Host name
    public static String host = "www.vendor-portal.example";

    public static String DEVICD_ID;

    public static String proxyURL = "203.0.113.1,203.0.113.2,203.0.113.3,203.0.113.4,203.0.113.5,[2001:db8::5]";


    public static String protoType = "https://";

    //BaseURL
    public static String baseURL;

    /**
     * Both values are read from preferences once, when the class is first loaded, so the
     * application instance must exist by then. Later changes to the stored values are not seen
     * here unless these fields are reassigned.
     */
    public static String COOKIE =  PreferencesUtils.getString(AlwayshomeApplication.getInstance(), R.string.cookie);
    public static String CSRFTOKEN =  PreferencesUtils.getString(AlwayshomeApplication.getInstance(), R.string.csrftoken);

    public final static String EMAIL_PARTTEN = ".+@.+\\.[a-z]+";
    public final static String IPV4_PARTTEN = "^(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}$";


    /**
     * Filled by EntryActivity.getUniqueDeviceID under the keys Imei, AndroidId and Serial, and
     * sent with the trial login.
     */
    public static Map<String, String> deviceId = new HashMap<String, String>();
    public final static String device_type = "Android";
    public static String device_id  = "";

    public static String[] imageUrls;

}
