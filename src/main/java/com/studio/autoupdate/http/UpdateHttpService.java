/*
 * Retrofit GET declarations for two endpoints, resolved against the client's base URL, each
 * answering with an UpdateInfo inside BaseHttpResponse.
 */
package com.studio.autoupdate.http;

import com.mellelia.eng.alwayshome.base.http.BaseHttpResponse;
import com.mellelia.eng.alwayshome.client.model.UpdateInfo;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * The update server's version check.
 */
public interface UpdateHttpService {
    @GET("api/update/")
    Call<BaseHttpResponse<UpdateInfo>> update();

    @GET("api/update_ts/")
    Call<BaseHttpResponse<UpdateInfo>> update_ts();
}
