package com.mellelia.eng.alwayshome.client.user.service;

import android.content.Context;
import android.util.Log;

import com.mellelia.eng.alwayshome.client.api.ApiClient;
import com.mellelia.eng.alwayshome.client.api.AuthRequest;
import com.mellelia.eng.alwayshome.client.api.AuthResponse;
import com.mellelia.eng.alwayshome.client.subscription.utils.SessionManager;
import com.mellelia.eng.alwayshome.client.utils.DeviceInfoHelper;

/**
 * Logs in to the subscription API with the account's credentials and keeps the session.
 */
public class LiveGoodAuthService {
    private static final String TAG = "LiveGoodAuthService";

    public static void authenticateWithLiveGood(Context context, String email, String password) {
        final SessionManager sessionManager = new SessionManager(context);
        AuthRequest request = new AuthRequest(email, password, DeviceInfoHelper.getDeviceInfo(context));
        new ApiClient(context).login(request, new ApiClient.ApiCallback<AuthResponse>() {
            @Override
            public void onSuccess(AuthResponse result) {
                Log.d(TAG, "Subscription login " + (sessionManager.saveSession(result) ? "saved" : "returned no token"));
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "Subscription login failed: " + error);
            }
        });
    }
}
