/*
 * Lazily created singleton that caches Retrofit service proxies built from HttpAdapter.instance,
 * so HttpAdapter.init must have run before any getter. The static change flags, set by
 * BaseHttpCallback after a host switch, make the next getter rebuild its proxy from the rebuilt
 * Retrofit and clear the flag. The usage service has no flag and is built only once.
 */
package com.mellelia.eng.alwayshome.base.http;

import com.mellelia.eng.alwayshome.client.device.DeviceHttpServices;
import com.mellelia.eng.alwayshome.client.main.goods.http.GoodsHttpRequestServices;
import com.mellelia.eng.alwayshome.client.usage.http.UsageHttpService;
import com.mellelia.eng.alwayshome.client.user.service.UserHttpRequestServices;

public class HttpExcutor {
    private static HttpExcutor instance;
    private UserHttpRequestServices userSerives;
    private GoodsHttpRequestServices planSerives;
    private UsageHttpService usageHttpService;
    public static int userChange = 0;
    public static int goodsChange = 0;
    public static int deviceChange = 0;
    private DeviceHttpServices deviceSerives;


    /**
     * Checks for null again inside the lock so that two threads racing past the first check create
     * only one executor.
     */
    public static HttpExcutor getInstance() {
        if (instance == null)
            synchronized ("lock") {
                if (instance == null)
                    instance = new HttpExcutor();
            }
        return instance;
    }

    public UserHttpRequestServices getUserSerivces() {
        // For example, after a host switch userChange is 1, so a new proxy is created and the flag
        // goes back to 0 until the next switch.
        if (userSerives == null || userChange == 1) {
            userSerives = HttpAdapter.instance.create(UserHttpRequestServices.class);
            userChange = 0;
        }
        return userSerives;
    }


    public GoodsHttpRequestServices getGoodsServices() {
        if (planSerives == null || goodsChange == 1 ) {
            planSerives = HttpAdapter.instance.create(GoodsHttpRequestServices.class);
            goodsChange = 0;
        }
        return planSerives;
    }

    public DeviceHttpServices getDeviceServices() {
        if (deviceSerives == null || deviceChange == 1 ) {
            deviceSerives = HttpAdapter.instance.create(DeviceHttpServices.class);
            deviceChange = 0;
        }
        return deviceSerives;
    }


    public UsageHttpService getUsageService() {
        if (usageHttpService == null ) {
            usageHttpService = HttpAdapter.instance.create(UsageHttpService.class);
        }
        return usageHttpService;
    }

    private HttpExcutor() {

    }
}
