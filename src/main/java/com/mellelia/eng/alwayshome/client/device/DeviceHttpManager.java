/*
 * Lazily created singleton that builds Retrofit calls reporting device online, offline and usage
 * state. It attaches AppConstant.device_id to each call and leaves enqueueing or executing the
 * Call to the caller.
 */
package com.mellelia.eng.alwayshome.client.device;

import com.mellelia.eng.alwayshome.base.http.BaseHttpResponse;
import com.mellelia.eng.alwayshome.base.http.HttpExcutor;
import com.mellelia.eng.alwayshome.client.constant.AppConstant;

import retrofit2.Call;

public class DeviceHttpManager {

    private static DeviceHttpManager instance;

    public static DeviceHttpManager getInstance() {
        if (instance == null) {
            // The null check is repeated inside the lock because another thread may create the
            // instance while this one waits, which would otherwise produce two instances.
            synchronized ("lock") {
                if (instance == null) {
                    instance = new DeviceHttpManager();
                }
            }
        }
        return instance;
    }

    private DeviceHttpManager() {
    }


    /**
     * device_id is read each time a call is built, so it must be assigned before reporting.
     * Otherwise its empty default is sent.
     */
    public Call<BaseHttpResponse> online(String username) {
        return HttpExcutor.getInstance().getDeviceServices().online(username, AppConstant.device_id);
    }

    public Call<BaseHttpResponse> offline(String username) {
        return HttpExcutor.getInstance().getDeviceServices().offline(username, AppConstant.device_id);
    }

    public Call<BaseHttpResponse> usage(int usage) {
        return HttpExcutor.getInstance().getDeviceServices().usage(usage, AppConstant.device_id);
    }
}
