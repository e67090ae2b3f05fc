/*
 * Process-wide singleton. One receiver, registered when the singleton is built, hears
 * AppxService's broadcasts and its end notice, keeps mWorking current and forwards each event to
 * the current listener. Starting runs from startVPN to startService, through the consent activity
 * and onActivityResult when consent is missing. startService picks the user and endpoint and
 * launches the service; success or failure arrives later through the receiver. stopVPN only
 * broadcasts a close request.
 */
package com.mellelia.eng.alwayshome.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;
import android.text.format.Formatter;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.application.AlwayshomeApplication;
import com.mellelia.eng.alwayshome.client.model.user.UserDetail;
import com.mellelia.eng.alwayshome.client.user.UserManager;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;
import com.mellelia.eng.alwayshome.client.utils.ToolUtils;
import com.tornevo.service.AppxBroadcast;
import com.tornevo.service.AppxService;


/**
 * Starts and stops AppxService for HomingSdk and turns the service's broadcasts into the
 * listener's calls. The VPN runs for the logged-in user with the user's cloud settings, or for
 * the name EntryActivity stored with the cloud endpoint saved under R.string.cloud.
 */
public class ServiceManage {
    /**
     * The consent activity must be started with this code; onActivityResult ignores results
     * carrying any other.
     */
    public static final int REQUEST_VPN_PERMISSION = 0x5650;
    /**
     * Passed to onStartVpnFail; failed logins reported by the service pass notice.ret through the
     * same parameter.
     */
    public static final int ERROR_NO_PERMISSION = 1;
    public static final int ERROR_NO_CLOUD = 2;

    /**
     * The manager holds only the application context, so onStartActivityForResult is how it gets
     * an activity to show the consent screen.
     */
    public interface OnVpnListenerCall {
        void onStartVpnPrepareComplete();

        void onStartVpn();

        void onStartVpnSuccess();

        void onStartVpnFail(int code, String msg);

        void onVpnClose();

        void onStartActivityForResult(Intent intent, int requestCode);
    }

    private static ServiceManage sInstance;
    private final AlwayshomeApplication mApp = AlwayshomeApplication.getInstance();
    private OnVpnListenerCall mListener;
    /**
     * Written by the receiver and read by isVpnWorking and getVpnRunningTime from callers'
     * threads.
     */
    private volatile boolean mWorking;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Read once, so that a concurrent setVpnListenerCall cannot change it between the null
            // check and the call.
            OnVpnListenerCall listener = mListener;
            // The end notice is handled by its action alone, without parsing any extra.
            if (AppxBroadcast.APPX_NOTIFY_SERVICE_END.equals(intent.getAction())) {
                mWorking = false;
                if (listener != null) {
                    listener.onVpnClose();
                }
                return;
            }
            // String.valueOf passes the text "null" when the extra is missing, so the constructor
            // never receives null.
            AppxBroadcast notice = new AppxBroadcast(String.valueOf(intent.getStringExtra(AppxService.EXTRA_APPXLIB)));
            // Only valid login acknowledgements go on; every other broadcast is dropped here.
            if (!notice.valid || notice.type != AppxBroadcast.ACK || notice.cmd != AppxBroadcast.ACK_Login) {
                return;
            }
            if (notice.ret == AppxBroadcast.ACK_Ok) {
                mWorking = true;
                if (listener != null) {
                    listener.onStartVpnSuccess();
                }
            } else if (listener != null) {
                // A failed login leaves mWorking as it was; a null info is reported as "Login
                // timeout".
                listener.onStartVpnFail(notice.ret, notice.info == null ? "Login timeout" : notice.info);
            }
        }
    };

    private ServiceManage() {
        IntentFilter filter = new IntentFilter(AppxService.BROADCAST_ACTION);
        filter.addAction(AppxBroadcast.APPX_NOTIFY_SERVICE_END);
        AlwayshomeApplication.registerInnerReceiver(mApp, mReceiver, filter);
    }

    public static synchronized ServiceManage getInstance() {
        // A new application instance (a restarted process) gets a manager registered with it.
        if (sInstance == null || sInstance.mApp != AlwayshomeApplication.getInstance()) {
            sInstance = new ServiceManage();
        }
        return sInstance;
    }

    /**
     * One listener at a time: a new one replaces the old, and null detaches.
     */
    public void setVpnListenerCall(OnVpnListenerCall listener) {
        mListener = listener;
    }

    /**
     * Asks for the user's VPN consent first when it is missing; otherwise starts the service.
     */
    public void startVPN() {
        Context context = mApp;
        // VpnService.prepare returns null once the user has consented, and otherwise returns the
        // intent to ask.
        Intent consent = VpnService.prepare(context);
        if (consent != null) {
            if (mListener != null) {
                // With no listener, no consent screen is shown and the call ends here.
                mListener.onStartActivityForResult(consent, REQUEST_VPN_PERMISSION);
            }
            return;
        }
        if (mListener != null) {
            mListener.onStartVpnPrepareComplete();
        }
        startService(context);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_VPN_PERMISSION) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            // Re-enters startVPN so that prepare is checked again; after consent it returns null
            // and the service starts.
            startVPN();
        } else if (mListener != null) {
            mListener.onStartVpnFail(ERROR_NO_PERMISSION, "VPN permission denied");
        }
    }

    private void startService(Context context) {
        // A logged-in user's data wins; otherwise the values EntryActivity saved in preferences
        // are used.
        UserDetail user = UserManager.isLogin ? UserManager.getUserData() : null;
        // A logged-in user with an empty cloud fails with ERROR_NO_CLOUD without falling back to
        // preferences; a missing preference reads as "", which the check also catches.
        String cloud = user != null ? user.cloud : PreferencesUtils.getString(context, R.string.cloud);
        if (cloud == null || cloud.isEmpty()) {
            if (mListener != null) {
                mListener.onStartVpnFail(ERROR_NO_CLOUD, "No VPN endpoint configured");
            }
            return;
        }
        String pkg = context.getPackageName();
        Intent intent = new Intent(context, AppxService.class);
        // Extras are keyed with the package name as prefix, such as "<package>.USERNAME"; without
        // a user, the stored last name is sent, or "" if none was stored.
        intent.putExtra(pkg + ".USERNAME", user != null ? user.user.username
                : PreferencesUtils.getString(context, R.string.last_user_name));
        intent.putExtra(pkg + ".CLOUD", cloud);
        // These four flags exist only for a logged-in user; otherwise the service gets no such
        // extras.
        if (user != null) {
            intent.putExtra(pkg + ".MAINTAIN", user.maintain);
            intent.putExtra(pkg + ".UPGRADE", user.upgrade);
            intent.putExtra(pkg + ".NTSF", user.ntsf);
            intent.putExtra(pkg + ".CLOUDUSEHTTPS", user.cloud_use_https);
        }
        // From Android 8, a service started from the background must be started with
        // startForegroundService and must call startForeground soon after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        if (mListener != null) {
            // Means the start was requested; success or failure comes later through the receiver.
            mListener.onStartVpn();
        }
    }

    public void stopVPN() {
        // Only a request: mWorking and onVpnClose change when the service's end notice arrives.
        mApp.sendInnerBroadcast(new Intent(AppxService.BROADCAST_CLOSE_ACTION));
    }

    public boolean isVpnWorking() {
        return mWorking;
    }

    public boolean isHomeproxy() {
        UserDetail user = UserManager.isLogin ? UserManager.getUserData() : null;
        // Each link of the chain is null-checked, so a partial configuration reads as false.
        return user != null && user.configuration != null && user.configuration.data != null
                && user.configuration.data.isHomeproxy();
    }

    public String getTrafficData() {
        return "Download " + Formatter.formatFileSize(mApp, AppxService.getBytesIn())
                + ", Upload " + Formatter.formatFileSize(mApp, AppxService.getBytesOut());
    }

    public String getVpnRunningTime() {
        long start = AppxService.getStartTime();
        // Elapsed time since the service's start time, or 0 while not working or when no start
        // time is known; a start 10 000 ms ago gives formatMillis(10000).
        return ToolUtils.formatMillis(mWorking && start > 0 ? System.currentTimeMillis() - start : 0);
    }
}
