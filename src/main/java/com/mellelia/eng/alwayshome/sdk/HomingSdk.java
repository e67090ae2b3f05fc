/*
 * Static facade that sets up app-wide state and passes VPN control calls to one ServiceManage
 * instance. init must run first: it stores the context, fills the shared AppConstant.deviceId map
 * with device identifiers, saves a version string in preferences, and builds the base URL. It then
 * initialises HttpAdapter and UserManager and obtains the ServiceManage. Each VPN method
 * dereferences serviceManage, so calling one before init throws a NullPointerException. All fields
 * are static, so this state is shared across the whole process.
 */
package com.mellelia.eng.alwayshome.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.tornevo.service.AppxService;
import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.http.HttpAdapter;
import com.mellelia.eng.alwayshome.client.constant.AppConstant;
import com.mellelia.eng.alwayshome.client.user.UserManager;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

public class HomingSdk {
    private static final String version = "";

    private static Context mContext;
    private static AppxService mService;
    private static ServiceManage serviceManage; //vpn服务
    private static String mPartnerId;
    private static Map<String, String> mDeviceId;
    public static final String TAG = "HomingSdk";

    public static void setContext(Context context) {
        HomingSdk.mContext = context;
    }

    public static Context getContext() {
        return mContext;
    }

    public static AppxService getService() {
        return mService;
    }

    public static void setService(AppxService service) {
        System.out.println("AppxApplication.setService OK");
        HomingSdk.mService = service;
    }

     public static void init(Context context) {
        mContext = context;
        // getUniqueDeviceID reads mContext, so the context must be assigned on the line above
        // before this call.
        getUniqueDeviceID();

        // This assigns a reference to the same map that getUniqueDeviceID just filled, so later
        // changes to AppConstant.deviceId also show through mDeviceId.
        mDeviceId = AppConstant.deviceId;
        PreferencesUtils.putString(getContext(), R.string.version_name, "Android-3.4.1.1");
        // baseURL is composed before HttpAdapter.init and UserManager.init run, so any of their
        // code that reads it sees the full value.
        AppConstant.baseURL = AppConstant.protoType + AppConstant.host;
        HttpAdapter.init();
        UserManager.init();
        serviceManage = ServiceManage.getInstance();
    }

    public static String getUsername() {
        // Returns null when no user is logged in; otherwise it reads the username from the stored
        // user data.
        return UserManager.isLogin ? UserManager.getUserData().user.username : null;
    }

    public static String getExpireTime() {
        return UserManager.isLogin ? UserManager.getUserData().expire_time : null;
    }

    public interface OnListenerCall {
        void onCall(int code, String error);
    }

    /**开始vpn连接*/
    public static void startVPN() {
        serviceManage.startVPN();
    }

    /**停止vpn服务*/
    public static void stopVPN() {
        serviceManage.stopVPN();
    }

    public interface OnVPNListenerCall extends ServiceManage.OnVpnListenerCall {}

    /**设置vpn连接监听回调*/
    public static void setVPNListenerCall(OnVPNListenerCall call) {
        serviceManage.setVpnListenerCall(call);
    }

    /**vpn服务请求回调*/
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The host Activity must pass its own onActivityResult arguments here so that
        // ServiceManage receives the outcome of the VPN request.
        serviceManage.onActivityResult(requestCode, resultCode, data);
    }

    /**当前vpn是否正在连接*/
    public static boolean isVpnWorking() {
        return serviceManage.isVpnWorking();
    }

    /**当前是否为homeproxy模式*/
    public static boolean isHomeproxy() {
        return serviceManage.isHomeproxy();
    }

    /*获取流量信息*/
    public static String getFlowInfo() {
        return serviceManage.getTrafficData();
    }

    /*获取当前vpn运行时间*/
    public static String getVpnRunningTime() {
        return serviceManage.getVpnRunningTime();
    }

    /**暂未实现，始终返回null*/
    public static List<String> getAvailableHomeproxy() {
        return null;
    }

    /**暂未实现*/
    public static void setConfig(String country, OnListenerCall call) {}

    /**暂未实现*/
    public static void setConfigHomeproxy(boolean isHomeproxy, OnListenerCall call) {}

    /**
     * set deviceId as Imei/AndroidId/Serial ...
     */
    private static void getUniqueDeviceID() {
        String imei = "";
        String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        String serialId = "";
        try {
            // SERIAL is a static field, so get(null) reads it without an instance; any exception
            // leaves serialId as the empty string.
            Field field = Build.class.getField("SERIAL");
            serialId = field.get(null).toString();
        } catch (Exception e) {
        }
        androidId = androidId !=null ? androidId : "";
        serialId = serialId !=null ? serialId : "";

        // Each call overwrites these three keys; the Imei entry is always stored as an empty
        // string.
        AppConstant.deviceId.put("Imei", imei);
        AppConstant.deviceId.put("AndroidId", androidId);
        AppConstant.deviceId.put("Serial", serialId);

        Log.d("AppConstant.deviceId", AppConstant.deviceId +"");
    }
}
