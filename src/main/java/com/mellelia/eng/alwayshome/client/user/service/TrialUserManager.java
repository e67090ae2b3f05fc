/*
 * Supplies the email and password a trial device signs in with. getTrialCredentials runs on a
 * single background thread and returns the pair saved in the private preferences file when both
 * values exist. Otherwise it registers a new account by POSTing JSON to the registration URL, and
 * saves the pair only when the server answers 201. Because tasks run one at a time, a request
 * queued behind a registration finds the pair that registration saved. Every listener callback
 * runs on that worker thread, and clearTrialCredentials empties the file so the next request
 * registers again.
 */
package com.mellelia.eng.alwayshome.client.user.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class TrialUserManager {
    private static final String TAG = "TrialUserManager";
    private static final String TRIAL_PREFS = "trial_user_prefs";
    /** The trial backend's registration; a setting, so that a build or its host can point it elsewhere. */
    public static String LIVEGOOD_REGISTER_URL = "http://trial-backend.example:8288/api/auth/register";
    
    /**
     * One worker thread for the whole process: it orders every credential lookup and registration.
     * The network call in createTrialUser blocks it until the request ends or a 15-second timeout
     * fires.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    
    public interface TrialAuthListener {
        void onTrialAuthSuccess(String email, String password);
        void onTrialAuthFailure(String error);
    }
    
    public static void getTrialCredentials(final Context context, final String deviceId, final TrialAuthListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = context.getSharedPreferences(TRIAL_PREFS, Context.MODE_PRIVATE);
                
                // Check if we already have credentials for this device
                String storedEmail = prefs.getString("trial_email", null);
                String storedPassword = prefs.getString("trial_password", null);
                
                // Both values must be present; if only one survives, a new account is registered
                // and both keys are overwritten.
                if (storedEmail != null && storedPassword != null) {
                    Log.d(TAG, "Using existing trial credentials");
                    listener.onTrialAuthSuccess(storedEmail, storedPassword);
                } else {
                    // Try to create new secure trial user
                    createTrialUser(context, deviceId, listener);
                }
            }
        });
    }
    
    /**
     * Runs on the executor thread and blocks on the network. Every outcome, including any
     * exception from building JSON, connecting or reading, ends in a listener call.
     */
    private static void createTrialUser(final Context context, final String deviceId, final TrialAuthListener listener) {
        try {
            // Generate trial credentials using deviceId for consistency
            String email = deviceId + "@trial.ts";
            String securePassword = generateSecurePassword();
            
            Log.d(TAG, "Creating trial user: " + email);
            
            // Prepare registration request
            JSONObject registerData = new JSONObject();
            registerData.put("email", email);
            registerData.put("password", securePassword);
            registerData.put("phone", "+1000000000"); // Dummy phone for trial
            
            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("deviceId", deviceId);
            deviceInfo.put("deviceName", Build.MODEL);
            deviceInfo.put("deviceOS", "Android " + Build.VERSION.RELEASE);
            registerData.put("deviceInfo", deviceInfo);
            
            // Make registration request
            URL url = new URL(LIVEGOOD_REGISTER_URL);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setDoOutput(true);
            // Connecting and reading each give up after 15000 ms; the timeout then surfaces
            // through the catch as a network error.
            urlConnection.setConnectTimeout(15000);
            urlConnection.setReadTimeout(15000);
            
            // Send request
            OutputStream os = urlConnection.getOutputStream();
            os.write(registerData.toString().getBytes("UTF-8"));
            os.close();
            
            int responseCode = urlConnection.getResponseCode();
            // Only 201 counts as success; any other status reads the error stream, whose body is
            // parsed as JSON below.
            BufferedReader br = new BufferedReader(new InputStreamReader(
                responseCode == 201 ? urlConnection.getInputStream() : urlConnection.getErrorStream()
            ));
            
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                response.append(line);
            }
            br.close();
            
            // Credentials are saved before the listener is told, so a later getTrialCredentials
            // finds the pair even if signing in with it fails. apply() updates the in-memory
            // preferences at once and writes the file in the background.
            if (responseCode == 201) {
                // Registration successful - save credentials
                SharedPreferences prefs = context.getSharedPreferences(TRIAL_PREFS, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("trial_email", email);
                editor.putString("trial_password", securePassword);
                editor.putString("device_id", deviceId);
                editor.apply();
                
                Log.d(TAG, "Trial user created successfully");
                listener.onTrialAuthSuccess(email, securePassword);
            } else {
                // Registration failed - maybe user already exists
                JSONObject errorResponse = new JSONObject(response.toString());
                String error = errorResponse.optString("error", "Registration failed");
                
                // A 409 status, or error text containing "already exists", maps to one fixed
                // message that hides the server's wording. Any other status forwards the server's
                // error, or "Registration failed" when the body has no error field.
                if (error.contains("already exists") || responseCode == 409) {
                    // User already exists - this shouldn't happen with device ID generation
                    Log.w(TAG, "Trial user already exists - this shouldn't happen with device IDs");
                    listener.onTrialAuthFailure("Trial user setup failed");
                } else {
                    Log.e(TAG, "Trial user creation failed: " + error);
                    listener.onTrialAuthFailure(error);
                }
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Error creating trial user", e);
            listener.onTrialAuthFailure("Network error: " + e.getMessage());
        }
    }
    
    /**
     * Draws 16 random bytes and hex-encodes each as two lowercase digits, e.g. byte -1 masks to
     * 255 and gives ff, and byte 10 gives 0a. The 32-character result is cut to its first 16,
     * which cover the first 8 bytes.
     */
    private static String generateSecurePassword() {
        // Generate a secure random password for the trial user
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString().substring(0, 16); // 16 character password
    }
    
    /**
     * Removes every key in the trial file, including the saved device id, so the next
     * getTrialCredentials finds no pair and registers the same device-derived email again.
     */
    public static void clearTrialCredentials(Context context) {
        // Clear stored credentials
        SharedPreferences prefs = context.getSharedPreferences(TRIAL_PREFS, Context.MODE_PRIVATE);
        prefs.edit().clear().apply();
        Log.d(TAG, "Trial credentials cleared");
    }
}
