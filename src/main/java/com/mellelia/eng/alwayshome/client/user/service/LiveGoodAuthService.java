/*
 * Sends one login request built from the given credentials and the device's info, stores any
 * returned tokens through SessionManager, and reports the outcome to a
 * SecureAuthManager.AuthListener. The session is saved on the callback's own thread before
 * anything is posted. Only the listener call moves to the main thread, through ThreadUtil's shared
 * handler.
 */
package com.mellelia.eng.alwayshome.client.user.service;

import android.content.Context;
import android.util.Log;

import com.mellelia.eng.alwayshome.client.api.ApiClient;
import com.mellelia.eng.alwayshome.client.api.AuthRequest;
import com.mellelia.eng.alwayshome.client.api.AuthResponse;
import com.mellelia.eng.alwayshome.client.subscription.utils.SessionManager;
import com.mellelia.eng.alwayshome.client.utils.DeviceInfoHelper;
import com.mellelia.eng.alwayshome.client.utils.ThreadUtil;

/**
 * Logs in to the subscription API with the account's credentials and keeps the session; the
 * listener hears the outcome on the main thread.
 */
public class LiveGoodAuthService {
    private static final String TAG = "LiveGoodAuthService";

    public static void authenticateWithLiveGood(Context context, String email, String password,
                                                final SecureAuthManager.AuthListener listener) {
        // Built before the request so the anonymous callback can capture it as a final local.
        final SessionManager sessionManager = new SessionManager(context);
        AuthRequest request = new AuthRequest(email, password, DeviceInfoHelper.getDeviceInfo(context));
        new ApiClient(context).login(request, new ApiClient.ApiCallback<AuthResponse>() {
            @Override
            public void onSuccess(final AuthResponse result) {
                // Saving also starts the device channel when a token is stored; false means the
                // result was null or had no access token, and that is reported as a failure.
                final boolean saved = sessionManager.saveSession(result);
                Log.d(TAG, "Subscription login " + (saved ? "saved" : "returned no token"));
                ThreadUtil.getUiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (saved) {
                            listener.onAuthSuccess();
                        } else {
                            listener.onAuthFailure("No session was returned");
                        }
                    }
                });
            }

            @Override
            public void onError(final String error) {
                // The error text is logged and then passed unchanged to the listener.
                Log.e(TAG, "Subscription login failed: " + error);
                ThreadUtil.getUiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAuthFailure(error);
                    }
                });
            }
        });
    }
}
