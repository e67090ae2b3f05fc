/*
 * Wraps sign-in for regular and trial accounts behind one callback interface, AuthListener. A
 * trial sign-in first gets an email and password from TrialUserManager, then takes the same path
 * as a regular sign-in. On success, that path starts the anti-sharing service, opens MainActivity
 * and only then calls the caller's onAuthSuccess. On failure, it passes the error string through
 * unchanged. The OAuth entry point does no network work.
 */
package com.mellelia.eng.alwayshome.client.user.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.mellelia.eng.alwayshome.client.main.MainActivity;
import com.mellelia.eng.alwayshome.client.utils.PageUtil;
import com.mellelia.eng.alwayshome.service.AntiSharingService;

public class SecureAuthManager {
    private static final String TAG = "SecureAuthManager";
    
    public interface AuthListener {
        void onAuthSuccess();
        void onAuthFailure(String error);
    }
    
    // Authenticate regular user
    public static void authenticateUser(final Context context, String email, String password, final AuthListener listener) {
        Log.d(TAG, "Authenticating user with LiveGood backend: " + email);
        
        // Use the LiveGood authentication service; the rest waits for its answer
        LiveGoodAuthService.authenticateWithLiveGood(context, email, password, new AuthListener() {
            @Override
            public void onAuthSuccess() {
                // Start anti-sharing service
                Intent antiSharingIntent = new Intent(context, AntiSharingService.class);
                // The service is requested before MainActivity is opened, and the caller's
                // listener is notified only after both steps.
                context.startService(antiSharingIntent);
                
                // Go to main activity
                PageUtil.gotoActivity(context, MainActivity.class);
                listener.onAuthSuccess();
            }

            @Override
            public void onAuthFailure(String error) {
                // On failure the service and navigation are skipped entirely, and the error text
                // is forwarded as received.
                listener.onAuthFailure(error);
            }
        });
    }
    
    // Authenticate trial user (simplified)
    public static void authenticateTrialUser(final Context context, final String deviceId, final AuthListener listener) {
        Log.d(TAG, "Starting secure trial authentication for device: " + deviceId);
        
        // TrialUserManager answers from its single background thread, so both callbacks below, and
        // the authenticateUser call they start, run off the caller's thread.
        TrialUserManager.getTrialCredentials(context, deviceId, new TrialUserManager.TrialAuthListener() {
            @Override
            public void onTrialAuthSuccess(String email, String password) {
                // Once we have trial credentials, proceed with normal authentication
                authenticateUser(context, email, password, listener);
            }
            
            @Override
            public void onTrialAuthFailure(String error) {
                Log.e(TAG, "Trial authentication failed: " + error);
                // authenticateUser is never reached here, so nothing is started or opened before
                // the caller hears of the error.
                listener.onAuthFailure(error);
            }
        });
    }
    
    // OAuth authentication is not implemented; always reports failure
    public static void authenticateOAuthUser(Context context, String email, String token, String accountType, AuthListener listener) {
        Log.w(TAG, "OAuth authentication not yet implemented - treating as regular auth");
        Log.w(TAG, "Account type: " + accountType);
        
        listener.onAuthFailure("OAuth authentication not yet implemented");
    }
}
