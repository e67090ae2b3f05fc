/*
 * Application subclass that stores itself in a static field for global access and does the network
 * setup when a process starts. Setup runs only in the main process or the BootService process:
 * init_host picks the saved host index, baseURL is built from the protocol plus that entry of the
 * comma-separated proxy list, and then the HTTP adapter and user manager are initialized before
 * the device id and screen size are filled in. init_host also merges a saved host list into the
 * proxy list and keeps the stored index in range; BaseHttpCallback calls it again when it switches
 * hosts. A shutdown hook tries to report a disconnect for a logged-in user.
 */
package com.mellelia.eng.alwayshome.base.application;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.tornevo.service.AppxService;
import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.crash.ErrorLog;
import com.mellelia.eng.alwayshome.base.http.HttpAdapter;
import com.mellelia.eng.alwayshome.base.http.HttpExcutor;
import com.mellelia.eng.alwayshome.client.constant.AppConstant;
import com.mellelia.eng.alwayshome.client.model.DeviceInfo;
import com.mellelia.eng.alwayshome.client.user.UserManager;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;
import com.mellelia.eng.alwayshome.sdk.HomingSdk;

import java.util.List;

public class AlwayshomeApplication extends Application {
    /**
     * Set at the start of onCreate; getInstance returns null before that, and BaseAnalytics and
     * the preference calls below rely on it being set.
     */
    private static AlwayshomeApplication self;
    private static final String MAIN_PROCESS = "com.mellelia.eng.alwayshome.auto";
    /**
     * Read by HttpAdapter.init to decide whether full request and response bodies are logged;
     * false unless changed elsewhere.
     */
    public static boolean isDebug = false;

    public static AlwayshomeApplication getInstance() {
        return self;
    }

    /**
     * 应用内广播
     */
    public void sendInnerBroadcast(Intent intent) {
        // Limiting the intent to this package means only this app's receivers get the broadcast.
        intent.setPackage(getPackageName());
        super.sendBroadcast(intent);
    }

    /**
     * Registers a receiver on the context that only this app's broadcasts reach: not exported from
     * API 33, and below it senders need the app's signature permission.
     */
    public static void registerInnerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter, context.getPackageName() + ".permission.INNER_BROADCAST", null);
        }
    }

    public AppxService getService() {
        return mService;
    }

    /**
     * Null until setService is called, so getService callers must handle null.
     */
    private AppxService mService;

    public void setService(AppxService service) {
        System.out.println("AppxApplication.setService OK");
        mService = service;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before any other setup because init_host and the preference helpers fetch the
        // context through getInstance.
        self = this;

        // Add shutdown hook to detect app termination
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("AppShutdown", "App being terminated - sending disconnect event");
                // Any exception is caught inside sendEmergencyDisconnectEvent, so a failed report
                // only logs.
                sendEmergencyDisconnectEvent();
            }
        }));

        /**
         * 如果应用内有多个进程，只在主进程中初始化
         */
        String currentProcess = getCurrentProcessName();
        // Every other process skips all setup, including one whose name could not be found, since
        // getCurrentProcessName then returns an empty string.
        if (MAIN_PROCESS.equals(currentProcess) || "alwayshome.BootService".equals(currentProcess)) {
            // init_host must run before the split because it may append saved hosts to proxyURL
            // and reset an out-of-range index; for example "a.com,b.com" with index 1 gives
            // protoType + "b.com".
            int last_host = init_host();
            String[] host_list = AppConstant.proxyURL.split(",");
            AppConstant.baseURL = AppConstant.protoType + host_list[last_host];
            // Comes after baseURL is set because HttpAdapter.init reads baseURL into the Retrofit
            // builder.
            HttpAdapter.init();
            UserManager.init();

            // The device id is computed only when nothing is already stored, so an existing id is
            // kept.
            if (AppConstant.device_id == null || AppConstant.device_id.isEmpty()) {

                DeviceInfo di = DeviceInfo.getDeviceInfo(getInstance());

                AppConstant.device_id = di.DeviceIdentifier;
            }
            DisplayMetrics dm = getResources().getDisplayMetrics();
            AppConstant.SCREEN_WIDTH = dm.widthPixels;
            AppConstant.SCREEN_HEIGHT = dm.heightPixels;

            new ErrorLog();
        }

    }

    /**
     * Matches this process id against the running process list and returns an empty string when
     * the list is null or has no match.
     */
    public String getCurrentProcessName() {
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> infos = mActivityManager.getRunningAppProcesses();
        if (infos != null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : infos) {
                if (appProcess.pid == pid) {
                    return appProcess.processName;
                }
            }
        }
        return "";
    }

    /**
     * Returns an index into AppConstant.proxyURL, also saving it whenever it is reset. A stored -1
     * becomes 0. When the stored version name equals the installed one, each saved host not
     * already contained as a substring of proxyURL is appended; for example proxyURL "a,b" and
     * saved "b,c" give "a,b,c". An index at or past the list length, such as 3 for two entries, is
     * reset to 0.
     */
    public int init_host() {
        int last_host = PreferencesUtils.getInt(getInstance(), "last_host_ip");
        if (last_host == -1) {
            last_host = 0;
            PreferencesUtils.putInt(getInstance(), "last_host_ip", last_host);
        }
        String host_list = PreferencesUtils.getString(getInstance(), R.string.host_list);
        String version_name_old = PreferencesUtils.getString(getInstance(), R.string.version_name);

        String version_name_current = null;
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            version_name_current = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // After a version change, or when the version name could not be read, the saved hosts are
        // ignored and only the built-in proxy list is used.
        if (!host_list.isEmpty() && version_name_old.equals(version_name_current)) {
            String[] li = host_list.split(",");
            for (int i = 0; i < li.length; i++) {
                if (!AppConstant.proxyURL.contains(li[i])) {
                    AppConstant.proxyURL += "," + li[i];
                }
            }
        }
        String[] li = AppConstant.proxyURL.split(",");
        if (last_host >= li.length) {
            last_host = 0;
            PreferencesUtils.putInt(getInstance(), "last_host_ip", last_host);

        }
        return last_host;
    }

    /**
     * Send emergency disconnect event to server
     */
    private void sendEmergencyDisconnectEvent() {
        // Runs on the shutdown hook thread and uses execute, so the thread waits for the server
        // call; any failure, including missing user data, is only logged.
        try {
            if (UserManager.isLogin) {
                String username = UserManager.getUserData().user.username;
                DeviceInfo deviceInfo = DeviceInfo.getDeviceInfo(this);

                // Send disconnect event to server
                HttpExcutor.getInstance()
                    .getUserSerivces()
                    .use_vpn_event("disconnect", "0", "0", "LiveGood", username, deviceInfo.DeviceIdentifier)
                    .execute();

                Log.d("AppShutdown", "Emergency disconnect event sent");
            }
        } catch (Exception e) {
            Log.e("AppShutdown", "Failed to send emergency disconnect: " + e.getMessage());
        }
    }

    /**
     * Stop VPN when app goes to background
     */
    private void stopVpnOnBackground() {
        // Runs only for a logged-in user: it stops the VPN through HomingSdk and then also sends
        // the close action as an in-app broadcast.
        try {
            Log.d("VPNLifecycle", "stopVpnOnBackground: Attempting to stop VPN");

            if (UserManager.isLogin) {
                Log.d("VPNLifecycle", "Using HomingSdk.stopVPN()");
                HomingSdk.stopVPN();

                // Also send broadcast as backup
                Log.d("VPNLifecycle", "Sending BROADCAST_CLOSE_ACTION as backup");
                sendInnerBroadcast(new Intent("com.mellelia.eng.alwayshome.autoAppX.Broadcast.close"));
            } else {
                Log.d("VPNLifecycle", "User not logged in, cannot stop VPN");
            }
        } catch (Exception e) {
            Log.e("VPNLifecycle", "Error stopping VPN: " + e.getMessage());
        }
    }

    /**
     * Start VPN when app comes to foreground
     */
    private void startVpnOnForeground() {
        try {
            Log.d("VPNLifecycle", "startVpnOnForeground: Attempting to start VPN");

            if (UserManager.isLogin) {
                Log.d("VPNLifecycle", "Using HomingSdk.startVPN()");
                // The SDK is initialized with the application context just before each start.
                HomingSdk.init(getApplicationContext());
                HomingSdk.startVPN();
            } else {
                Log.d("VPNLifecycle", "User not logged in, cannot start VPN");
            }
        } catch (Exception e) {
            Log.e("VPNLifecycle", "Error starting VPN: " + e.getMessage());
        }
    }
}
