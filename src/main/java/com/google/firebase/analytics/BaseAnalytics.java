/*
 * Wraps one shared analytics instance in static helpers that set the user id and log named events
 * with small string-parameter bundles. The public event methods put a username, remember flag,
 * content type or item id into a bundle and pass it to that instance; the private logEvent
 * overloads do the bundle work for select, share and click. The shared instance is read from the
 * application singleton when the class is first loaded, so that load has to come after the
 * application's onCreate has set the singleton.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import com.mellelia.eng.alwayshome.base.application.AlwayshomeApplication;

public class BaseAnalytics {
    public static final String EVENT_APP_OPEN = "app_open";
    public static final String EVENT_LOGIN = "login";
    public static final String EVENT_LOGOUT = "logout";
    public static final String EVENT_SELECT_CONTENT = "select_content";
    public static final String EVENT_SHARE = "share";
    public static final String EVENT_CLICK = "click";
    public static final String EVENT_ACTION = "action";

    public static final String PARAM_ITEME_ID = "item_id";
    public static final String PARAM_ITEME_NAME = "item_name";
    public static final String PARAM_CONTENT_TYPE = "content_type";
    public static final String PARAM_USERNAME = "username";
    public static final String PARAM_LOGON_REMENBER = "is_remember";
    /**
     * Built once at class load from the application singleton; every method here except the
     * two-argument setUserId logs through it.
     */
    private static FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(AlwayshomeApplication.getInstance());

    public static void setUserId(String id) {
        mFirebaseAnalytics.setUserId(id);
    }

    /**
     * Gets an instance for the given context on each call instead of using the cached field, so it
     * does not depend on when this class was loaded.
     */
    public static void setUserId(Context context, String id) {
        FirebaseAnalytics.getInstance(context).setUserId(id);
    }

    public static void setUserProperty(String key, String value) {
        mFirebaseAnalytics.setUserProperty(key, value);
    }

    /**
     * Logs the bare event name with no parameter bundle.
     */
    private static void logEvent(String key) {
        mFirebaseAnalytics.logEvent(key, null);
    }

    private static void logEvent(String key, String content_type) {
        Bundle bundle = new Bundle();
        bundle.putString(PARAM_CONTENT_TYPE, content_type);
        mFirebaseAnalytics.logEvent(key, bundle);
    }

    private static void logEvent(String key, String content_type, String item_id) {
        Bundle bundle = new Bundle();
        bundle.putString(PARAM_CONTENT_TYPE, content_type);
        bundle.putString(PARAM_ITEME_ID, item_id);
        mFirebaseAnalytics.logEvent(key, bundle);
    }

    /**
     * The user id is set to the account first, and the account is also sent as the username
     * parameter of the app_open event.
     */
    public static void open(String account) {
        setUserId(account);
        Bundle b = new Bundle();
        b.putString(PARAM_USERNAME, account);
        mFirebaseAnalytics.logEvent(EVENT_APP_OPEN, b);
    }

    public static void login(String username, boolean remember) {
        setUserId(username);
        Bundle b = new Bundle();
        // The flag travels as the string "true" or "false", not as a boolean parameter.
        b.putString(PARAM_LOGON_REMENBER, String.valueOf(remember));
        mFirebaseAnalytics.logEvent(EVENT_LOGIN, b);
    }

    public static void logout(String username) {
        // The user id is cleared before the logout event is logged; the username argument is not
        // sent.
        setUserId(null);
        mFirebaseAnalytics.logEvent(EVENT_LOGOUT, null);
    }

    public static void selectContent(String content_type, String item_id) {
        logEvent(EVENT_SELECT_CONTENT, content_type, item_id);
    }

    public static void share(String content_type) {
        logEvent(EVENT_SHARE, content_type);
    }

    public static void click(String content_type) {
        logEvent(EVENT_CLICK, content_type);
        // Exactly "StartService" or "StopService" also logs a second, parameterless event, so
        // those clicks produce two events; other content types produce only the click event.
        if ("StartService".equals(content_type)) {
            mFirebaseAnalytics.logEvent("start_service", null);
        } else if ("StopService".equals(content_type)) {
            mFirebaseAnalytics.logEvent("stop_service", null);
        }
    }
}
