/*
 * Retrofit interface for the user endpoints. Every path is relative, so it resolves against the
 * base URL of the Retrofit instance that creates the service. FormUrlEncoded calls send their
 * arguments as form fields, Body calls serialize the request object with the converter, and GET
 * calls put arguments in the query string. Most calls return the BaseHttpResponse wrapper; login
 * and login_ts return UserDetail directly.
 */
package com.mellelia.eng.alwayshome.client.user.service;

import com.mellelia.eng.alwayshome.base.http.BaseHttpResponse;
import com.mellelia.eng.alwayshome.client.model.DayFreePlan;
import com.mellelia.eng.alwayshome.client.model.GuidPage;
import com.mellelia.eng.alwayshome.client.model.GuidRequest;
import com.mellelia.eng.alwayshome.client.model.HostList;
import com.mellelia.eng.alwayshome.client.model.user.RegistRequest;
import com.mellelia.eng.alwayshome.client.model.user.UserDetail;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The account backend's user calls.
 */
public interface UserHttpRequestServices {

    /**
     * Byte counts travel as strings, so the caller formats them; Retrofit leaves out a Field whose
     * value is null.
     */
    @FormUrlEncoded
    @POST("api/vpn_event/")
    Call<BaseHttpResponse> use_vpn_event(@Field("event") String event, @Field("read_bytes") String readBytes,
                                         @Field("write_bytes") String writeBytes, @Field("product") String product,
                                         @Field("username") String username, @Field("device_identifier") String deviceIdentifier);

    /**
     * Same path as use_day_free_plan: GET reads the plan for this user and product.
     */
    @GET("api/day_free_plan/")
    Call<BaseHttpResponse<DayFreePlan>> get_day_free_plan(@Query("username") String username, @Query("trial_email") String trialEmail,
                                                          @Query("product") String product);

    /**
     * POST on the same path redeems the plan identified by plan_id.
     */
    @FormUrlEncoded
    @POST("api/day_free_plan/")
    Call<BaseHttpResponse> use_day_free_plan(@Field("plan_id") String planId, @Field("username") String username,
                                             @Field("trial_email") String trialEmail, @Field("product") String product);

    /**
     * The device's type, meta and id all go in the query string alongside the username.
     */
    @GET("api/user_info/")
    Call<BaseHttpResponse<UserDetail>> getUserInfo(@Query("username") String username, @Query("device_type") String deviceType,
                                                   @Query("device_meta") String deviceMeta, @Query("product") String product,
                                                   @Query("device_id") String deviceId);

    @GET("api/app_message/")
    Call<BaseHttpResponse<String>> getAppMessage(@Query("username") String username);

    /**
     * Registers one device's FCM key under the username, product and device id.
     */
    @FormUrlEncoded
    @POST("api/fcm_key/")
    Call<BaseHttpResponse> upload_fcm_key(@Field("username") String username, @Field("device_type") String deviceType,
                                          @Field("product") String product, @Field("device_id") String deviceId,
                                          @Field("fcm_key") String fcmKey);

    /**
     * Sends one log entry as a form field.
     */
    @FormUrlEncoded
    @POST("api/log_receiver/")
    Call<BaseHttpResponse<String>> log_receiver(@Field("username") String username, @Field("log") String logEntry);

    /**
     * regist and regist_ts take the same body and differ only in path.
     */
    @POST("api/regist/")
    Call<BaseHttpResponse> regist(@Body RegistRequest body);

    @POST("api/regist_ts/")
    Call<BaseHttpResponse> regist_ts(@Body RegistRequest body);

    @POST("api/startup/")
    Call<BaseHttpResponse<GuidPage>> startup(@Body GuidRequest body);

    /**
     * Carries no arguments and no body.
     */
    @POST("api/logout/")
    Call<BaseHttpResponse> logout();

    /**
     * FieldMap adds each map entry as its own form field, so any set of device identifier keys
     * goes beside device_type; Retrofit refuses a map with null keys or values.
     */
    @FormUrlEncoded
    @POST("api/login/")
    Call<UserDetail> login(@Field("device_type") String deviceType, @FieldMap Map<String, String> deviceId,
                           @Field("username") String username, @Field("password") String password);

    /**
     * Same fields as login, plus account_type, token and trial_email.
     */
    @FormUrlEncoded
    @POST("api/login_ts/")
    Call<UserDetail> login_ts(@Field("device_type") String deviceType, @FieldMap Map<String, String> deviceId,
                              @Field("username") String username, @Field("password") String password,
                              @Field("account_type") String accountType, @Field("token") String token,
                              @Field("trial_email") String trialEmail);

    @GET("api/host_list/")
    Call<BaseHttpResponse<HostList>> getHostList();

    @GET("api/share_url/")
    Call<BaseHttpResponse<String>> getShareUrl();

    /**
     * Only the email is sent; resetPsw_ts posts the same field to its own path.
     */
    @FormUrlEncoded
    @POST("api/reset_password/")
    Call<BaseHttpResponse> resetPsw(@Field("email") String email);

    @FormUrlEncoded
    @POST("api/reset_password_ts/")
    Call<BaseHttpResponse> resetPsw_ts(@Field("email") String email);
}
