/*
 * Keeps a Socket.IO connection to a backend open, authenticates it with the stored auth token and
 * device ID, and forces a logout when the server reports that the account was used on another
 * device. onCreate builds the socket and registers its listeners, or stops the service if the
 * token or device ID is missing, and onStartCommand connects it. Each connect sends "authenticate"
 * and restarts a 25 s heartbeat timer, and each disconnect stops that timer. A
 * "device_disconnected" event with reason ANOTHER_DEVICE_LOGIN runs a fixed sequence on the main
 * thread: toast, credential wipe, VPN stop, socket teardown, login screen and stopSelf.
 * isConnected and mSocket are shared between socket callbacks, the heartbeat Timer thread and
 * main-thread calls.
 */
package com.mellelia.eng.alwayshome.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.tornevo.service.AppxService;
import com.mellelia.eng.alwayshome.client.constant.AppConstant;
import com.mellelia.eng.alwayshome.client.user.activity.LoginActivity;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class WebSocketService extends Service {
    private static final String TAG = "WebSocketService";
    
    /** The device channel's server; a setting, so that a build or its host can point it elsewhere. */
    public static String WEBSOCKET_URL = "http://backend.example:8288";
    
    /**
     * Null after a failed initialization or after disconnectWebSocket; the start and heartbeat
     * paths check for that.
     */
    private Socket mSocket;
    private Handler mainHandler;
    private Timer heartbeatTimer;
    /**
     * Written by the connect, disconnect and error listeners; read by onStartCommand and the
     * heartbeat task.
     */
    private boolean isConnected = false;
    
    /**
     * Used as both the delay and the period, so the first heartbeat goes out 25 s after
     * connecting.
     */
    private static final int HEARTBEAT_INTERVAL = 25000; // 25 seconds
    
    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
        // The socket is built once per service instance; if this fails, mSocket stays null and
        // later start commands do nothing.
        initializeWebSocket();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "WebSocket service started");
        
        // Repeated start commands do not open extra connections while one is up.
        if (!isConnected && mSocket != null) {
            connectWebSocket();
        }
        
        return START_STICKY;
    }
    
    private void initializeWebSocket() {
        try {
            // Get auth token and device ID
            SharedPreferences prefs = getSharedPreferences("auth_prefs", MODE_PRIVATE);
            String authToken = prefs.getString("auth_token", null);
            String deviceId = AppConstant.deviceId.get("AndroidId");
            
            if (authToken == null || deviceId == null) {
                Log.e(TAG, "No auth token or device ID available");
                // Without credentials the service stops itself; a start command that still arrives
                // finds mSocket null and skips connecting.
                stopSelf();
                return;
            }
            
            // Configure Socket.IO options
            IO.Options options = new IO.Options();
            // forceNew gives this service its own connection manager instead of reusing one cached
            // for the same URL.
            options.forceNew = true;
            options.reconnection = true;
            // Reconnection is effectively unlimited, with waits between 1 s and 5 s; each
            // connection attempt times out after 20 s.
            options.reconnectionAttempts = Integer.MAX_VALUE;
            options.reconnectionDelay = 1000;
            options.reconnectionDelayMax = 5000;
            options.timeout = 20000;
            
            // Create socket
            mSocket = IO.socket(WEBSOCKET_URL, options);
            
            // Listeners are attached before any connect call, so no early event is missed.
            setupSocketListeners();
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize WebSocket", e);
        }
    }
    
    private void setupSocketListeners() {
        // Connection events
        mSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.d(TAG, "WebSocket connected");
                isConnected = true;
                
                // Send authentication
                try {
                    // The token is read again on each connect, so a reconnect sends the value
                    // currently stored, not the one from onCreate.
                    SharedPreferences prefs = getSharedPreferences("auth_prefs", MODE_PRIVATE);
                    String authToken = prefs.getString("auth_token", null);
                    String deviceId = AppConstant.deviceId.get("AndroidId");
                    
                    JSONObject authData = new JSONObject();
                    authData.put("token", authToken);
                    authData.put("deviceId", deviceId);
                    
                    mSocket.emit("authenticate", authData);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to send authentication", e);
                }
                
                // This runs on every reconnect too; startHeartbeat cancels any earlier timer
                // first, so only one heartbeat timer runs.
                startHeartbeat();
            }
        });
        
        mSocket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.d(TAG, "WebSocket disconnected");
                isConnected = false;
                // The Socket.IO reconnection options bring the connection back, and the connect
                // listener then restarts the heartbeat.
                stopHeartbeat();
            }
        });
        
        mSocket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.e(TAG, "WebSocket connection error: " + args[0]);
                isConnected = false;
            }
        });
        
        // Custom events
        mSocket.on("device_disconnected", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    // The payload must be a JSONObject with both "reason" and "message"; a missing
                    // field throws, is logged, and no logout happens.
                    JSONObject data = (JSONObject) args[0];
                    String reason = data.getString("reason");
                    String message = data.getString("message");
                    
                    Log.w(TAG, "Device disconnected: " + reason + " - " + message);
                    
                    // Any other reason is only logged.
                    if ("ANOTHER_DEVICE_LOGIN".equals(reason)) {
                        handleAnotherDeviceLogin(message);
                    }
                    
                } catch (Exception e) {
                    Log.e(TAG, "Error handling device disconnection", e);
                }
            }
        });
        
        mSocket.on("heartbeat_ack", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.v(TAG, "Heartbeat acknowledged");
            }
        });
        
        mSocket.on("connected", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    JSONObject data = (JSONObject) args[0];
                    Log.d(TAG, "Connection confirmed: " + data.toString());
                } catch (Exception e) {
                    Log.e(TAG, "Error handling connection confirmation", e);
                }
            }
        });
    }
    
    private void connectWebSocket() {
        if (mSocket != null && !mSocket.connected()) {
            Log.d(TAG, "Connecting to WebSocket server...");
            mSocket.connect();
        }
    }
    
    /**
     * Used both for forced logout and for destruction, so it must tolerate a null socket. off()
     * removes every listener so late events from the old socket cannot flip isConnected or restart
     * the heartbeat. Nulling makes later start commands do nothing until the service is recreated.
     */
    private void disconnectWebSocket() {
        stopHeartbeat();
        if (mSocket != null) {
            mSocket.disconnect();
            mSocket.off();
            mSocket = null;
        }
        isConnected = false;
    }
    
    private void startHeartbeat() {
        stopHeartbeat();
        
        heartbeatTimer = new Timer();
        heartbeatTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Conditions are checked on each tick because the connection can drop between
                // ticks; a skipped tick leaves the timer running.
                if (isConnected && mSocket != null && mSocket.connected()) {
                    Log.v(TAG, "Sending heartbeat");
                    mSocket.emit("heartbeat");
                }
            }
        }, HEARTBEAT_INTERVAL, HEARTBEAT_INTERVAL);
    }
    
    private void stopHeartbeat() {
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
    }
    
    private void handleAnotherDeviceLogin(String message) {
        // Toasts and activity launches need the main thread, while this is called from a socket
        // event thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Show message to user
                Toast.makeText(WebSocketService.this, 
                    message != null ? message : "Your account was accessed from another device", 
                    Toast.LENGTH_LONG).show();
                
                // Clear credentials
                clearCredentials();
                
                // Disconnect VPN
                disconnectVPN();
                
                // Force logout
                forceLogout();
            }
        });
    }
    
    private void clearCredentials() {
        // Clear auth credentials
        SharedPreferences prefs = getSharedPreferences("auth_prefs", MODE_PRIVATE);
        // Only these four keys leave auth_prefs, and other entries there remain; user_prefs is
        // emptied completely.
        prefs.edit()
            .remove("auth_token")
            .remove("refresh_token")
            .remove("user_id")
            .remove("user_email")
            .apply();
        
        // Clear user preferences
        SharedPreferences userPrefs = getSharedPreferences("user_prefs", MODE_PRIVATE);
        userPrefs.edit().clear().apply();
        
        Log.d(TAG, "All credentials cleared");
    }
    
    private void disconnectVPN() {
        try {
            // Ask the VPN to disconnect
            Intent vpnIntent = new Intent("com.mellelia.eng.alwayshome.DISCONNECT_VPN");
            // A failure in either stop route is logged and does not prevent forceLogout from
            // running.
            sendBroadcast(vpnIntent);
            
            // Stop VPN service
            Intent stopVpnIntent = new Intent(this, AppxService.class);
            stopVpnIntent.setAction("DISCONNECT");
            startService(stopVpnIntent);
            
            Log.d(TAG, "VPN disconnection initiated");
        } catch (Exception e) {
            Log.e(TAG, "Error disconnecting VPN", e);
        }
    }
    
    private void forceLogout() {
        // Disconnect WebSocket
        disconnectWebSocket();
        
        // Start login activity with flags to clear stack
        Intent loginIntent = new Intent(this, LoginActivity.class);
        // NEW_TASK is required when starting from a Service; CLEAR_TASK removes the signed-in
        // screens from the back stack.
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        loginIntent.putExtra("forced_logout", true);
        // This text is fixed and does not depend on the server's message, which was shown only in
        // the toast. The stopSelf below triggers onDestroy.
        loginIntent.putExtra("logout_reason", "Your account was accessed from another device");
        startActivity(loginIntent);
        
        // Stop this service
        stopSelf();
        
        Log.d(TAG, "Force logout completed");
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "WebSocket service destroyed");
        // After a forced logout this second call finds mSocket already null and only resets the
        // flag.
        disconnectWebSocket();
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service runs only through start commands.
        return null;
    }
}
