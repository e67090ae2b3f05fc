/*
 * Builds the shared OkHttp client and Retrofit instance from AppConstant values. init runs at
 * startup and after each host switch and replaces the static instance that HttpExcutor creates
 * services from. The interceptor reads the cookie, token and host each time a request is sent, so
 * changes to those apply without a rebuild, while baseURL is read only when init runs.
 */
package com.mellelia.eng.alwayshome.base.http;

import com.mellelia.eng.alwayshome.base.application.AlwayshomeApplication;
import com.mellelia.eng.alwayshome.client.constant.AppConstant;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class HttpAdapter {

    private static OkHttpClient mOkHttpClient;

    public static Retrofit instance;

    public static void init() {
        try {

            // Connect and read time out after 20 seconds and writes after 25.
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(25, TimeUnit.SECONDS).addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {

                            String host = AppConstant.host;
                            String referer = AppConstant.protoType + AppConstant.host;
                            // The Host and Referer headers come from AppConstant.host, not the
                            // request URL; a host containing a colon, such as an IPv6 literal or
                            // host with a port, is replaced by a fixed name in both headers.
                            if (host.contains(":")) {
                                referer = AppConstant.protoType + "www.vendor-site.example";
                                host = "www.vendor-site.example";
                            }

                            // Headers are added to a copy of the request with values read at send
                            // time, so a cookie stored by BaseHttpCallback is used on the next
                            // request.
                            Request newRequest = chain.request().
                                    newBuilder().
                                    addHeader("Cookie", AppConstant.COOKIE).
                                    addHeader("X-CSRFTOKEN", AppConstant.CSRFTOKEN).
                                    addHeader("Referer", referer).
                                    addHeader("Host", host).
                                    build();
                            return chain.proceed(newRequest);
                        }
                    });

            // Body logging includes cookies and tokens, so only in debug
            if (AlwayshomeApplication.isDebug) {
                HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
                loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
                builder.addInterceptor(loggingInterceptor);
            }

            mOkHttpClient = builder.build();

            // Retrofit tries converters in order, so the scalars converter handles String and
            // primitive bodies and Gson handles the rest.
            instance = new Retrofit.Builder()
                    .baseUrl(AppConstant.baseURL)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .client(mOkHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        } catch (Exception e) {
            // If building fails, instance keeps its previous value, or null on the first call.
            e.printStackTrace();
        }
    }
}
