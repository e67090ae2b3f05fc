package com.mellelia.eng.alwayshome.client.subscription.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.mellelia.eng.alwayshome.client.api.AuthResponse;
import com.mellelia.eng.alwayshome.service.WebSocketService;

/**
 * The subscription account's session: the tokens and user of the last login, kept in "auth_prefs"
 * where WebSocketService reads the token. Saving a session starts that device channel.
 */
public class SessionManager {
    public static final String PREFS_NAME = "auth_prefs";
    private static final String KEY_AUTH_TOKEN = "auth_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_EMAIL = "user_email";
    private static final String KEY_HAS_SUBSCRIPTION = "has_active_subscription";

    private final Context context;
    private final SharedPreferences prefs;

    public SessionManager(Context context) {
        // The application context is kept, so the manager holds no activity; startDeviceChannel
        // starts the service with it.
        this.context = context.getApplicationContext();
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Saves what a successful login or registration returned; an answer without an access token
     * saves nothing and returns false.
     */
    public boolean saveSession(AuthResponse response) {
        if (response == null || response.getTokens() == null || response.getTokens().getAccessToken() == null) {
            return false;
        }
        // The tokens and the subscription flag are written together. The user's id and email are
        // written only when a user came back, so without one the previous values stay.
        SharedPreferences.Editor editor = prefs.edit()
                .putString(KEY_AUTH_TOKEN, response.getTokens().getAccessToken())
                .putString(KEY_REFRESH_TOKEN, response.getTokens().getRefreshToken())
                .putBoolean(KEY_HAS_SUBSCRIPTION, response.isHasActiveSubscription());
        if (response.getUser() != null) {
            editor.putInt(KEY_USER_ID, response.getUser().getId())
                    .putString(KEY_USER_EMAIL, response.getUser().getEmail());
        }
        // commit writes before it returns, so the new token is stored before the device channel
        // starts and reads it.
        editor.commit();
        startDeviceChannel();
        return true;
    }

    /** Starts the device channel while a session is saved; the channel reads its token from here. */
    public void startDeviceChannel() {
        // Without a stored access token this does nothing.
        if (isLoggedIn()) {
            context.startService(new Intent(context, WebSocketService.class));
        }
    }

    public boolean isLoggedIn() {
        // Only the access token decides this; the refresh token is not checked.
        return getAccessToken() != null;
    }

    public String getAccessToken() {
        return prefs.getString(KEY_AUTH_TOKEN, null);
    }

    public String getUserEmail() {
        return prefs.getString(KEY_USER_EMAIL, null);
    }

    public int getUserId() {
        // -1 when no user id has been saved.
        return prefs.getInt(KEY_USER_ID, -1);
    }

    public void clearSession() {
        // Leaves the subscription flag; clearSubscriptionCache removes that separately.
        prefs.edit().remove(KEY_AUTH_TOKEN).remove(KEY_REFRESH_TOKEN).remove(KEY_USER_ID).remove(KEY_USER_EMAIL).apply();
    }

    public void clearSubscriptionCache() {
        prefs.edit().remove(KEY_HAS_SUBSCRIPTION).apply();
    }

    /** Clears the session, the subscription cache and the website's cookies and storage. */
    public void logout() {
        new LogoutManager(context, this).performLogout(null);
    }
}
