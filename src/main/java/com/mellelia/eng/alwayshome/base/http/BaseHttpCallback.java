/*
 * Base Retrofit callback that the app's HTTP calls go through: it dismisses any loading dialog,
 * switches to the next host on 404, 5xx or transport failure, captures session and CSRF cookies,
 * and routes each response to onSuccess or onFail through isPass. Subclasses implement onSuccess
 * and may override onFail and isPass. Captured cookies go to preferences and to AppConstant, which
 * HttpAdapter's interceptor adds to every request. A host switch updates baseURL and the saved
 * index, sets HttpExcutor's rebuild flags and rebuilds the Retrofit instance.
 */
package com.mellelia.eng.alwayshome.base.http;

import android.app.Dialog;
import android.util.Log;
import android.widget.Toast;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.application.AlwayshomeApplication;
import com.mellelia.eng.alwayshome.client.constant.AppConstant;
import com.mellelia.eng.alwayshome.client.main.MainActivity;
import com.mellelia.eng.alwayshome.client.user.UserManager;
import com.mellelia.eng.alwayshome.client.user.service.UserHttpManager;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;

import java.net.ConnectException;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class BaseHttpCallback<T extends BaseHttpResponse> implements Callback<T> {
    /**
     * Set through setLoadingDialog and set to null after it is dismissed, so it is dismissed at
     * most once.
     */
    private Dialog loading;

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        try {
            dismissDialog();

            // Status 404 or anything from 500 up switches hosts and fails at once; for example 503
            // switches, while 400 or 403 go on to isPass.
            if (404 == response.code() || 500 <= response.code()) {
                //出错换host 中枢ip
                changeHostIp(call.request().url().host());
                onFail(call, response);
                return;
            }

            //获取cookie
            List<String> set_cookie = response.headers().values("Set-Cookie");
            if (set_cookie != null && set_cookie.size() > 0) {
                String cookie = "";
                for (String s : set_cookie) {
                    // After "Path=/" is removed, each fragment between semicolons is checked by
                    // prefix, so "csrftoken=abc; Path=/" yields "csrftoken=abc" and a blank
                    // fragment; a name preceded by a space does not match.
                    String[] split = s.replace("Path=/", "").split(";");
                    for (String s1 : split) {
                        if (s1.startsWith("sessionid")) {
                            // Each part is put in front followed by "; ", in whatever order the
                            // parts arrive.
                            cookie = s1 + "; " + cookie;
                        } else if (s1.startsWith("csrftoken")) {
                            cookie = s1 + "; " + cookie;
                            // The bare token value is kept apart from the cookie string because
                            // the interceptor sends it as the X-CSRFTOKEN header.
                            String csrftoken = s1.replace("csrftoken=", "");
                            PreferencesUtils.putString(AlwayshomeApplication.getInstance(), R.string.csrftoken, csrftoken);
                            AppConstant.CSRFTOKEN = csrftoken;
                        }
                    }
                }
                // Only stored when one of the names matched, so other cookies keep the session.
                if (!cookie.isEmpty()) {
                    PreferencesUtils.putString(AlwayshomeApplication.getInstance(), R.string.cookie, cookie);
                    AppConstant.COOKIE = cookie;
                }
            }

            if (isPass(call, response))
                onSuccess(call, response);
            else
                onFail(call, response);

        } catch (Exception e) {
            // Any exception during handling shows a toast instead, and neither onSuccess nor
            // onFail runs.
            e.printStackTrace();
            Log.e("BaseHttpCallback", "unexpect Error");
            Toast.makeText(AlwayshomeApplication.getInstance(), "Server error,try again please", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        try {
            dismissDialog();
            // Connect errors are only logged differently; every transport failure switches hosts
            // and calls onFail with a null response.
            if (t instanceof ConnectException) {
                Log.d("BaseHttpCallBack", t.toString());
            }
            changeHostIp(call.request().url().host());//超时换host 中枢ip
            onFail(call, null);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("BaseHttpCallback", "unexpect Error");
            Toast.makeText(AlwayshomeApplication.getInstance(), "Server error,try again please", Toast.LENGTH_SHORT).show();
        }
    }


    public abstract void onSuccess(Call<T> call, Response<T> response);

    /**
     * Any code above 299 fails. A 403 while MainActivity exists logs the user out and picks the
     * toast by UserManager.isLogin as read after that logout call; other error codes have their
     * error body read and parsed, with parse errors swallowed.
     */
    public boolean isPass(Call<T> call, Response<T> response) {
        T body = response.body();
        if (response.code() > 299) {
            if (response.code() == 403 && MainActivity.instance != null) {
                UserHttpManager.getInstance().logout(MainActivity.instance);
                if (UserManager.isLogin) {
                    Toast.makeText(AlwayshomeApplication.getInstance(), "Session timeout or You may login in another device.", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(AlwayshomeApplication.getInstance(), "Login please.", Toast.LENGTH_SHORT).show();
                }
            } else {
                try {
                    String string = response.errorBody().string();
                    new JSONObject(string).optString("error");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return false;
        }
        // A 2xx response passes only when it has a body whose code is 0.
        return body != null && body.code == 0;
    }

    /**
     * Does nothing by default; subclasses override it to react to failures, and response is null
     * for transport failures.
     */
    public void onFail(Call<T> call, Response<T> response) {

    }

    public void setLoadingDialog(Dialog load) {
        this.loading = load;
    }

    /**
     * Does nothing when no dialog is set or it is already hidden; the reference is cleared even if
     * dismiss throws.
     */
    public void dismissDialog() {
        if (loading != null && loading.isShowing()) {
            try {
                loading.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                loading = null;
            }
        }
    }

    /**
     * 切换host中枢ip
     */
    protected void changeHostIp(String req_host) {
        // init_host is re-read first, since it may extend the list or reset the index. Hosts
        // rotate only when the failing host is the current entry, or the current entry is not IPv4
        // and matches the host in brackets, as for an IPv6 literal. A failure from an older host
        // therefore does not rotate again. For example, list "a,b,c", index 2 and failing host "c"
        // wrap to index 0.
        int last_host = AlwayshomeApplication.getInstance().init_host();
        String[] host_list = AppConstant.proxyURL.split(",");
        if (req_host.equals(host_list[last_host]) ||
                (!Pattern.matches(AppConstant.IPV4_PARTTEN, host_list[last_host])
                        && ("[" + req_host + "]").equals(host_list[last_host]))) {
            if (last_host + 1 >= host_list.length) {
                last_host = 0;
            } else {
                last_host++;
            }
            AppConstant.baseURL = AppConstant.protoType + host_list[last_host];
            PreferencesUtils.putInt(AlwayshomeApplication.getInstance(), "last_host_ip", last_host);
            // These flags make HttpExcutor rebuild the user, goods and device services on their
            // next get; the usage service has no flag.
            HttpExcutor.userChange = 1;
            HttpExcutor.goodsChange = 1;
            HttpExcutor.deviceChange = 1;
            // Services come from HttpAdapter.instance, so Retrofit is rebuilt for them to use the
            // new baseURL.
            HttpAdapter.init();
        }
    }
}
