/*
 * Request fields for the guide pages: username, device type and a map of device ids.
 */
package com.mellelia.eng.alwayshome.client.model;

import java.util.Map;

public class GuidRequest {
    public String username;
    public String device_type;
    public Map<String, String> deviceId;
}
