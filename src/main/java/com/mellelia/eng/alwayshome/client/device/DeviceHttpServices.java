/*
 * Declares the account backend's device endpoints as a Retrofit interface. Each method returns a
 * Call that the caller has to execute or enqueue, and the paths resolve against the Retrofit base
 * URL. online, offline and usage post form fields. getConfiguration sends username and owner as
 * query parameters and returns UserConfigurationInfo inside the response envelope.
 */
package com.mellelia.eng.alwayshome.client.device;

import com.mellelia.eng.alwayshome.base.http.BaseHttpResponse;
import com.mellelia.eng.alwayshome.client.model.UserConfigurationInfo;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The account backend's device calls.
 */
public interface DeviceHttpServices {

    @FormUrlEncoded
    @POST("api/device/online/")
    Call<BaseHttpResponse> online(@Field("username") String username, @Field("device_id") String deviceId);

    @FormUrlEncoded
    @POST("api/device/offline/")
    Call<BaseHttpResponse> offline(@Field("username") String username, @Field("device_id") String deviceId);

    /**
     * Sends usage as an int form field next to the device_id.
     */
    @FormUrlEncoded
    @POST("api/device/usage/")
    Call<BaseHttpResponse> usage(@Field("usage") int usage, @Field("device_id") String deviceId);

    @GET("api/device/configuration/")
    Call<BaseHttpResponse<UserConfigurationInfo>> getConfiguration(@Query("username") String username, @Query("owner") String owner);
}
