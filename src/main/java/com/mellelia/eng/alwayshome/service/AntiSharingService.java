/*
 * Polls a backend over HTTP to learn whether the signed-in account's device is still the active
 * one, and forces a logout when the server says another device has taken over. Each start command
 * restarts a Timer that runs checkDeviceStatus on the Timer's background thread. That method posts
 * the user's email and device ID as JSON and reads the verdict from either a 200 body or a 403
 * body. A logout verdict goes to handleAnotherDeviceLogin, which uses the mainHandler created in
 * onCreate to do UI and cleanup work on the main thread.
 */
package com.mellelia.eng.alwayshome.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.tornevo.service.AppxService;
import com.mellelia.eng.alwayshome.client.constant.AppConstant;
import com.mellelia.eng.alwayshome.client.user.UserManager;
import com.mellelia.eng.alwayshome.client.user.activity.LoginActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class AntiSharingService extends Service {
    private static final String TAG = "AntiSharingService";
    /** The device-status API; a setting, so that a build or its host can point it elsewhere. */
    public static String CHECK_URL = "http://backend.example:8288/api/device/check-status";
    /**
     * Period in ms between check starts; with the 5000 ms initial delay, checks begin at 5 s, 35
     * s, 65 s and so on.
     */
    private static final int CHECK_INTERVAL = 30000; // 30 seconds
    private Timer checkTimer;
    /**
     * Bound to the main looper so the Timer thread can hand toasts and activity launches to the
     * main thread.
     */
    private Handler mainHandler;
    
    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(getMainLooper());
        Log.d(TAG, "Anti-sharing service created");
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Anti-sharing service started");
        startDeviceCheck();
        // START_STICKY asks the system to recreate the service after it is killed; onStartCommand
        // then runs again and polling restarts.
        return START_STICKY;
    }
    
    private void startDeviceCheck() {
        // Cancelling the earlier timer keeps repeated start commands from stacking several
        // pollers.
        if (checkTimer != null) {
            checkTimer.cancel();
        }
        
        checkTimer = new Timer();
        // A Timer runs its tasks on one background thread, so checks never overlap and the
        // blocking network calls stay off the main thread.
        checkTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                checkDeviceStatus();
            }
        }, 5000, CHECK_INTERVAL); // Start after 5 seconds, then every 30 seconds
    }
    
    private void checkDeviceStatus() {
        HttpURLConnection conn = null;
        try {
            // With no logged-in user there is nothing to check; the finally block still runs but
            // finds no connection.
            if (UserManager.getUserData() == null || UserManager.getUserData().user == null) {
                Log.d(TAG, "No user logged in, skipping check");
                return;
            }
            
            String userEmail = UserManager.getUserData().user.email;
            String deviceId = AppConstant.deviceId.get("AndroidId");
            
            if (userEmail == null || deviceId == null) {
                Log.d(TAG, "Missing user email or device ID");
                return;
            }
            
            Log.d(TAG, "Checking device status for " + userEmail);
            
            URL url = new URL(CHECK_URL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            // Both 10 s limits make a stalled server raise an exception, which is caught below,
            // instead of blocking the Timer thread.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            
            JSONObject request = new JSONObject();
            request.put("email", userEmail);
            request.put("deviceId", deviceId);
            
            conn.getOutputStream().write(request.toString().getBytes("UTF-8"));
            
            int responseCode = conn.getResponseCode();
            // Non-200 replies carry their body on the error stream, which is why the stream is
            // chosen by status code.
            BufferedReader br = new BufferedReader(new InputStreamReader(
                responseCode == 200 ? conn.getInputStream() : conn.getErrorStream()
            ));
            
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                response.append(line);
            }
            br.close();
            
            // A body that is not a JSON object throws here; the exception is logged and this round
            // is skipped until the next tick.
            JSONObject jsonResponse = new JSONObject(response.toString());
            
            if (responseCode == 200) {
                // A missing "active" counts as true, so only an explicit false is acted on. Even
                // then, only reason ANOTHER_DEVICE_LOGIN logs out; other reasons are just logged.
                boolean isActive = jsonResponse.optBoolean("active", true);
                if (!isActive) {
                    String reason = jsonResponse.optString("reason", "UNKNOWN");
                    Log.w(TAG, "Device is no longer active! Reason: " + reason);
                    
                    if ("ANOTHER_DEVICE_LOGIN".equals(reason)) {
                        handleAnotherDeviceLogin();
                    }
                }
            } else if (responseCode == 403) {
                // On 403 the verdict is in "code" instead, and either of two codes forces logout.
                String code = jsonResponse.optString("code", "");
                if ("DEVICE_NOT_ACTIVE".equals(code) || "ANOTHER_DEVICE_LOGIN".equals(code)) {
                    Log.w(TAG, "Another device has logged in!");
                    handleAnotherDeviceLogin();
                }
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Error checking device status", e);
        } finally {
            // Runs on every path, including exceptions thrown after the connection was opened.
            if (conn != null) conn.disconnect();
        }
    }
    
    private void handleAnotherDeviceLogin() {
        // Toasts and startActivity must not run on the Timer thread, so the whole logout is posted
        // to the main looper.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Show toast
                Toast.makeText(AntiSharingService.this, 
                    "Your account was accessed from another device", 
                    Toast.LENGTH_LONG).show();
                
                // Clear user data
                UserManager.clear();
                
                // Clear SharedPreferences
                SharedPreferences prefs = getSharedPreferences("user_prefs", MODE_PRIVATE);
                prefs.edit().clear().apply();
                
                // Disconnect VPN
                Intent vpnIntent = new Intent("com.mellelia.eng.alwayshome.DISCONNECT_VPN");
                // The VPN is told to stop in two ways: a broadcast with this action, and an
                // explicit DISCONNECT command to AppxService.
                sendBroadcast(vpnIntent);
                
                // Stop VPN service
                Intent stopVpnIntent = new Intent(AntiSharingService.this, AppxService.class);
                stopVpnIntent.setAction("DISCONNECT");
                startService(stopVpnIntent);
                
                // Navigate to login
                Intent loginIntent = new Intent(AntiSharingService.this, LoginActivity.class);
                // NEW_TASK is needed to start an activity from a Service; CLEAR_TASK drops the
                // existing task so Back cannot return to signed-in screens. The stopSelf below
                // leads to onDestroy, which cancels the timer.
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                loginIntent.putExtra("forced_logout", true);
                startActivity(loginIntent);
                
                // Stop the service
                stopSelf();
                
                Log.d(TAG, "Force logout completed due to another device login");
            }
        });
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers destruction before any start command; nulling lets a later start
        // build a fresh timer.
        if (checkTimer != null) {
            checkTimer.cancel();
            checkTimer = null;
        }
        Log.d(TAG, "Anti-sharing service destroyed");
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start commands.
        return null;
    }
}
