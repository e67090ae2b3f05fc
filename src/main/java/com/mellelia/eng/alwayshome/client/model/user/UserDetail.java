package com.mellelia.eng.alwayshome.client.model.user;

import com.mellelia.eng.alwayshome.base.http.BaseHttpResponse;
import com.mellelia.eng.alwayshome.client.model.UserConfigurationInfo;

/**
 * The logged-in user as the backend returns it, with the plan and the VPN cloud settings.
 */
public class UserDetail extends BaseHttpResponse {
    public User user;
    public String expire_time;
    public String start_time;
    /**
     * plan stays an Object, so it accepts any JSON shape.
     */
    public Object plan;
    public String plan_status;
    public String service_in_use;
    public String cloud;
    public String maintain;
    public String ntsf;
    public String upgrade;
    /**
     * Flags such as cloud_use_https arrive as strings, not booleans.
     */
    public String cloud_use_https;
    /**
     * The nested configuration carries its own code and error.
     */
    public BaseHttpResponse<UserConfigurationInfo> configuration;

    public static class User {
        public String username;
        public String email;
    }
}
