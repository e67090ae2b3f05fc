/*
 * The registration body: the nested user credentials plus remark, from_code, device type, a device
 * id map and trial_email.
 */
package com.mellelia.eng.alwayshome.client.model.user;

import java.util.Map;

public class RegistRequest {
    public User user = new User();
    public String remark;
    public String from_code;
    public String device_type;
    public Map<String, String> deviceId;
    public String trial_email;

    public static class User {
        public String username;
        public String password;
    }
}
