/*
 * Builds the device identity placed in AuthRequest.DeviceInfo: an ID, a display name and an OS
 * string. The ID joins the Android ID with the build serial when both look usable. Otherwise it
 * uses a random UUID stored once in private shared preferences, so it stays the same across
 * launches. Every form of the ID starts with "id-".
 */
package com.mellelia.eng.alwayshome.client.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.mellelia.eng.alwayshome.client.api.AuthRequest;

import java.util.UUID;

/**
 * 设备信息辅助类
 * 用于生成唯一的设备ID和收集设备信息
 */
public class DeviceInfoHelper {

    private static final String TAG = "DeviceInfoHelper";
    private static final String PREFS_NAME = "device_info_prefs";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_DEVICE_UUID = "device_uuid";

    /**
     * 获取设备信息
     * @param context 上下文
     * @return 设备信息对象
     */
    public static AuthRequest.DeviceInfo getDeviceInfo(Context context) {
        String deviceId = getDeviceId(context);
        String deviceName = getDeviceName();
        String deviceOS = getDeviceOS();
        
        Log.d(TAG, "Generated device info - ID: " + deviceId + ", Name: " + deviceName + ", OS: " + deviceOS);
        return new AuthRequest.DeviceInfo(deviceId, deviceName, deviceOS);
    }

    /**
     * 获取设备唯一ID
     * 优先使用Android ID + Build.SERIAL，如果获取失败则使用UUID
     * @param context 上下文
     * @return 设备ID（带"id-"前缀）
     */
    private static String getDeviceId(Context context) {
        String deviceId = null;

        try {
            // 尝试获取Android ID
            String androidId = Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.ANDROID_ID
            );

            // 尝试获取设备序列号
            String serial = Build.SERIAL;

            // 如果Android ID和序列号都可用，使用它们组合
            if (androidId != null && !androidId.equals("9774d56d682e549c") &&
                serial != null && !serial.equals("unknown") && !serial.equals("Unknown")) {
                deviceId = "id-" + androidId + "-" + serial;
                Log.d(TAG, "Using Android ID + Serial: " + deviceId);
                return deviceId;
            }

        } catch (Exception e) {
            Log.w(TAG, "Could not get Android ID or Serial: " + e.getMessage());
        }

        // 如果前面的方法失败了，使用本地生成的UUID
        return getOrCreateUUID(context);
    }

    /**
     * 获取或创建UUID
     * 这个方法会检查SharedPreferences中是否已有缓存的UUID，如果没有则生成新的
     * @param context 上下文
     * @return UUID（带"id-"前缀）
     */
    private static String getOrCreateUUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String uuid = prefs.getString(KEY_DEVICE_UUID, null);

        if (uuid != null) {
            // 已存在UUID，直接使用
            String deviceId = "id-" + uuid;
            Log.d(TAG, "Using existing UUID: " + deviceId);
            return deviceId;
        }

        // 生成新的UUID并保存
        uuid = UUID.randomUUID().toString();
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so a
        // second call in the same process returns this same UUID.
        prefs.edit().putString(KEY_DEVICE_UUID, uuid).apply();

        String deviceId = "id-" + uuid;
        Log.d(TAG, "Generated new UUID: " + deviceId);

        return deviceId;
    }

    /**
     * 获取设备名称
     * 格式：制造商 + 型号
     * @return 设备名称
     */
    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        // 如果型号已经包含制造商名称，就不重复添加
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        }

        return capitalize(manufacturer) + " " + model;
    }

    /**
     * 获取设备操作系统信息
     * 格式：Android + 版本号 (API级别)
     * @return 操作系统信息
     */
    private static String getDeviceOS() {
        // Example: release "10" on API 29 gives "Android 10 (API 29)".
        return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    /**
     * 首字母大写
     * @param str 输入字符串
     * @return 首字母大写的字符串
     */
    private static String capitalize(String str) {
        if (str == null || str.length() == 0) {
            return str;
        }
        // Lowercases everything after the first character, so "SAMSUNG" becomes "Samsung".
        return str.substring(0, 1).toUpperCase() + str.substring(1).toLowerCase();
    }

    /**
     * 获取设备ID（带"id-"前缀）
     * @param context 上下文
     * @return 设备ID
     */
    public static String getRawDeviceId(Context context) {
        return getDeviceId(context); // 返回的是带"id-"前缀的版本
    }
}
