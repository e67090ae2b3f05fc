/*
 * Keeps the signed-in user in static fields and mirrors it in preferences as a JSON string plus an
 * is_login flag. setUserData caches and saves the user, sets isLogin, calls each registered
 * listener and, when MainActivity.instance exists, sends the login-state broadcast. clear drops
 * the cache, resets both stored values and sends the same broadcast. init and getUserData rebuild
 * the cached user from the stored JSON, accepting it only when it parses with a non-empty
 * username.
 */
package com.mellelia.eng.alwayshome.client.user;

import android.content.Intent;
import android.text.TextUtils;

import com.google.firebase.analytics.BaseAnalytics;
import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.application.AlwayshomeApplication;
import com.mellelia.eng.alwayshome.client.main.MainActivity;
import com.mellelia.eng.alwayshome.client.model.user.UserDetail;
import com.mellelia.eng.alwayshome.client.utils.JsonUtil;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;

import java.util.HashMap;
import java.util.Map;

public class UserManager {

    private static UserDetail userInfo;
    /**
     * Read from preferences when the class loads; init reads it again.
     */
    public static boolean isLogin = PreferencesUtils.getBoolean(AlwayshomeApplication.getInstance(), R.string.is_login);

    public static interface OnLoginListener {
        void onLogin();
    }

    /**
     * Adding with a key that is already present replaces the earlier listener, and HashMap gives
     * no fixed call order.
     */
    private static Map<String, OnLoginListener> listeners = new HashMap<String, OnLoginListener>();

    public static void addOnLoginListener(String key, OnLoginListener listener) {
        listeners.put(key, listener);
    }

    public static void removeOnLoginListener(String key) {
        listeners.remove(key);
    }

    public static void setUserData(UserDetail user) {
        // A null user is ignored: nothing is saved, and no listener or broadcast fires.
        if (user != null) {
            userInfo = user;
            String userInfoJson = JsonUtil.objectToJsonString(user);
            PreferencesUtils.putString(AlwayshomeApplication.getInstance(), R.string.user_json, userInfoJson);

            isLogin = true;
            for (Map.Entry<String, OnLoginListener> listener : listeners.entrySet()) {
                listener.getValue().onLogin();
            }

            if (MainActivity.instance != null) {
                Intent notifyIntent = new Intent(LOGIN_STATE_CHANGE_BROADCAST);
                AlwayshomeApplication.getInstance().sendInnerBroadcast(notifyIntent);
            }
        }
    }

    public static UserDetail getUserData() {

        // The lazy restore runs only while nothing is cached and isLogin is true. A stored record
        // with an empty username is not cached, so the method then returns null.
        if (userInfo == null && isLogin) {
            String userJson = PreferencesUtils.getString(AlwayshomeApplication.getInstance(), R.string.user_json);
            UserDetail user = JsonUtil.getGson().fromJson(userJson, UserDetail.class);
            if (user != null && !TextUtils.isEmpty(user.user.username)) {
                userInfo = user;
            }
        }
        return userInfo;
    }

    public static void clear() {
        userInfo = null;
        isLogin = false;
        PreferencesUtils.putString(AlwayshomeApplication.getInstance(), R.string.user_json, "");
        PreferencesUtils.putBoolean(AlwayshomeApplication.getInstance(), R.string.is_login, false);
        if (MainActivity.instance != null) {
            Intent notifyIntent = new Intent(LOGIN_STATE_CHANGE_BROADCAST);
            AlwayshomeApplication.getInstance().sendInnerBroadcast(notifyIntent);
        }
    }

    public static void init() {
        isLogin = PreferencesUtils.getBoolean(AlwayshomeApplication.getInstance(), R.string.is_login);
        if (isLogin) {
            String userJson = PreferencesUtils.getString(AlwayshomeApplication.getInstance(), R.string.user_json);
            UserDetail user = JsonUtil.getGson().fromJson(userJson, UserDetail.class);
            if (user != null && !TextUtils.isEmpty(user.user.username)) {
                userInfo = user;
                BaseAnalytics.open(user.user.username);
            } else {
                // A login flag with no usable stored user is reset to false in preferences, so the
                // check below then opens analytics with null.
                isLogin = false;
                PreferencesUtils.putBoolean(AlwayshomeApplication.getInstance(), R.string.is_login, false);
            }
        }
        if (!isLogin) {
            BaseAnalytics.open(null);
        }
    }

    public static final String LOGIN_STATE_CHANGE_BROADCAST = "ahm_login_state_change";
}
