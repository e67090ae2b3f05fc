package com.mellelia.eng.alwayshome.client.model;

/**
 * The account's device configuration: how many devices may use it, and which device is the home
 * proxy ("homeproxy" role) and whether that one is online.
 */
public class UserConfigurationInfo {
    public int MaxDeviceNum;
    public int CurrentDeviceNum;
    public String DeviceIdentifier;
    public String DeviceName;
    public String DeviceModel;
    public String role;
    public String status;

    public boolean isHomeproxy() {
        // The constant comes first, so a null role gives false.
        return "homeproxy".equals(role);
    }

    public boolean isHomeproxyOffline() {
        // Only the exact value "offline" counts; null or any other status does not.
        return "offline".equals(status);
    }
}
