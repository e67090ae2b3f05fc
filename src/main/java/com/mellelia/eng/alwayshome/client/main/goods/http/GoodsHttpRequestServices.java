/*
 * Declares the account backend's plan endpoints as a Retrofit interface: the plan list and its _ts
 * variant, the package list, and a booking call for each plan list. Each method returns a Call
 * that the caller runs. The booking calls return a raw BaseHttpResponse, so their data field is
 * untyped.
 */
package com.mellelia.eng.alwayshome.client.main.goods.http;

import com.mellelia.eng.alwayshome.base.http.BaseHttpResponse;
import com.mellelia.eng.alwayshome.client.model.goods.PackageDetail;
import com.mellelia.eng.alwayshome.client.model.goods.PlanDetail;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * The account backend's plan calls.
 */
public interface GoodsHttpRequestServices {

    @GET("api/plans/")
    Call<BaseHttpResponse<List<PlanDetail>>> getPlanList();

    @GET("api/plans_ts/")
    Call<BaseHttpResponse<List<PlanDetail>>> getPlanList_ts();

    @GET("api/packages/")
    Call<BaseHttpResponse<List<PackageDetail>>> getPackageList();

    @FormUrlEncoded
    @POST("api/book_plan/")
    Call<BaseHttpResponse> bookPlan(@Field("device_type") String deviceType, @FieldMap Map<String, String> deviceId,
                                    @Field("plan_id") int planId, @Field("pid") String pid, @Field("pay_type") String payType);

    @FormUrlEncoded
    @POST("api/book_plan_ts/")
    Call<BaseHttpResponse> bookPlan_ts(@Field("device_type") String deviceType, @FieldMap Map<String, String> deviceId,
                                       @Field("plan_id") int planId, @Field("pid") String pid, @Field("pay_type") String payType);
}
