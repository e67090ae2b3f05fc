/*
 * Holds the email, password and device details sent to /auth/register and /auth/login. The fields
 * are private and have no getters, so after construction nothing in this class reads or changes
 * them.
 */
package com.mellelia.eng.alwayshome.client.api;

/**
 * Request body of /auth/register and /auth/login.
 */
public class AuthRequest {
    private String email;
    private String password;
    private DeviceInfo deviceInfo;

    public AuthRequest(String email, String password, DeviceInfo deviceInfo) {
        this.email = email;
        this.password = password;
        this.deviceInfo = deviceInfo;
    }

    /**
     * A separate class from client.model.DeviceInfo; it carries only the id, the name and the OS
     * string of the device.
     */
    public static class DeviceInfo {
        public String deviceId;
        public String deviceName;
        public String deviceOS;

        public DeviceInfo(String deviceId, String deviceName, String deviceOS) {
            this.deviceId = deviceId;
            this.deviceName = deviceName;
            this.deviceOS = deviceOS;
        }
    }
}
