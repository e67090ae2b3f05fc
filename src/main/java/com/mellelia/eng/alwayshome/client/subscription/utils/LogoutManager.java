package com.mellelia.eng.alwayshome.client.subscription.utils;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebStorage;

import com.mellelia.eng.alwayshome.client.api.ApiClient;

public class LogoutManager {

    private static final String TAG = "LogoutManager";
    private final Context context;
    private final SessionManager sessionManager;
    private final ApiClient apiClient;

    public interface LogoutCallback {
        void onLogoutComplete();
        void onLogoutError(String error);
    }

    public LogoutManager(Context context, SessionManager sessionManager) {
        this.context = context;
        this.sessionManager = sessionManager;
        this.apiClient = new ApiClient(context);
    }

    /**
     * Perform logout - clears local data and calls API
     * NOTE: This does NOT disconnect from VPN/proxy
     */
    public void performLogout(LogoutCallback callback) {
        // Only subscription and WebView data is cleared. Proxy or VPN settings are not touched.
        Log.d(TAG, "Starting logout process (VPN will remain connected)");

        // Clear local subscription data (NOT VPN/proxy settings)
        clearLocalData();

        // Call logout API (currently skipped)
        callLogoutApi();

        // Callback immediately
        if (callback != null) {
            // The callback runs synchronously on the caller's thread once local clearing returns.
            // onLogoutError is never called from here, even if clearing the WebView data failed.
            callback.onLogoutComplete();
        }

    }

    /**
     * The session is cleared before the WebView data and the subscription cache.
     */
    private void clearLocalData() {
        Log.d(TAG, "Clearing local subscription data");

        // Clear session data
        sessionManager.clearSession();

        // Clear WebView data
        clearWebViewData();

        // Clear subscription cache
        sessionManager.clearSubscriptionCache();

        Log.d(TAG, "Local subscription data cleared (VPN data preserved)");
    }

    /**
     * Failures are logged and swallowed, so a logout still reports completion.
     */
    private void clearWebViewData() {
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            // With a null callback, cookie removal happens asynchronously; flush then persists the
            // cookie store.
            cookieManager.removeAllCookies(null);
            cookieManager.flush();

            WebStorage.getInstance().deleteAllData();

            // These calls delete the app's own databases with these names, if they exist.
            context.deleteDatabase("webview.db");
            context.deleteDatabase("webviewCache.db");

            Log.d(TAG, "WebView data cleared");

        } catch (Exception e) {
            Log.e(TAG, "Error clearing WebView data: " + e.getMessage());
        }
    }

    private void callLogoutApi() {
        // Directly skip the logout API call.
        Log.d(TAG, "Logout API call skipped - endpoint not implemented");
    }
}
