/*
 * Builds and sends user-account requests through HttpExcutor's user service. regist, regist_ts and
 * startup only assemble a request body and return the Retrofit Call for the caller to run. logout,
 * the two login methods and the static helpers enqueue their own requests and handle the answer:
 * login results go into UserManager and the preferences store, and the host list and log switch go
 * into preferences. login and getUserInfo pick their endpoint or an argument from the same
 * ToolUtils flag, and the static helpers write results back without notifying any caller.
 */
package com.mellelia.eng.alwayshome.client.user.service;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Toast;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.application.AlwayshomeApplication;
import com.mellelia.eng.alwayshome.base.http.BaseHttpCallback;
import com.mellelia.eng.alwayshome.base.http.BaseHttpResponse;
import com.mellelia.eng.alwayshome.base.http.HttpExcutor;
import com.mellelia.eng.alwayshome.base.http.HttpRequest;
import com.mellelia.eng.alwayshome.client.constant.AppConstant;
import com.mellelia.eng.alwayshome.client.main.MainActivity;
import com.mellelia.eng.alwayshome.client.model.GuidPage;
import com.mellelia.eng.alwayshome.client.model.GuidRequest;
import com.mellelia.eng.alwayshome.client.model.HostList;
import com.mellelia.eng.alwayshome.client.model.user.RegistRequest;
import com.mellelia.eng.alwayshome.client.model.user.UserDetail;
import com.mellelia.eng.alwayshome.client.user.UserManager;
import com.mellelia.eng.alwayshome.client.user.activity.LoginActivity;
import com.mellelia.eng.alwayshome.client.utils.PageUtil;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;
import com.mellelia.eng.alwayshome.client.utils.ToolUtils;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class UserHttpManager {
    private static UserHttpManager instance = null;

    /**
     * Lazily creates the shared instance; the second null check inside the synchronized block
     * keeps two threads that both passed the first check from each building one.
     */
    public static UserHttpManager getInstance() {
        if (instance == null) {
            synchronized ("lock") {
                if (instance == null) {
                    instance = new UserHttpManager();
                }
            }
        }
        return instance;
    }

    private UserHttpManager() {

    }

    /*
     * 用户注册获取服务器信息
     */
    public Call<BaseHttpResponse> regist(String username, String psw, String email, String code) {

        // Every registration is tagged as Android with the app-wide device id. The email goes into
        // remark, and trial_email is left empty, unlike regist_ts.
        RegistRequest registRequest = new RegistRequest();
        registRequest.user.password = psw;
        registRequest.user.username = username;
        registRequest.remark = email;
        registRequest.from_code = code;
        registRequest.device_type = "Android";
        registRequest.deviceId = AppConstant.deviceId;
        registRequest.trial_email = "";

        return HttpExcutor.getInstance().getUserSerivces()
                .regist(registRequest);
    }

    /*
     * 用户注册获取服务器信息
     */
    public Call<BaseHttpResponse> regist_ts(String username, String psw, String email, String code, String trialEmail) {

        // Same body as regist, except trial_email carries the given value and the call targets the
        // regist_ts endpoint. Nothing is sent until the caller executes or enqueues the returned
        // Call.
        RegistRequest registRequest = new RegistRequest();
        registRequest.user.password = psw;
        registRequest.user.username = username;
        registRequest.remark = email;
        registRequest.from_code = code;
        registRequest.device_type = "Android";
        registRequest.deviceId = AppConstant.deviceId;
        registRequest.trial_email = trialEmail;

        return HttpExcutor.getInstance().getUserSerivces()
                .regist_ts(registRequest);
    }

    /*
     * 获取启动页的服务器信息
     */
    public Call<BaseHttpResponse<GuidPage>> startup(String username) {
        // Only the username varies; device type and id are filled the same way as in registration.
        GuidRequest guidRequest = new GuidRequest();
        guidRequest.username = username;
        guidRequest.device_type = "Android";
        guidRequest.deviceId = AppConstant.deviceId;
        return HttpExcutor.getInstance().
                getUserSerivces().startup(guidRequest);
    }

    public void logout(final Activity activity) {
        // The server's answer is ignored: onSuccess is empty, and any other outcome is left to the
        // base callback.
        BaseHttpCallback<BaseHttpResponse> baseHttpCallback = new BaseHttpCallback<BaseHttpResponse>() {
            @Override
            public void onSuccess(Call<BaseHttpResponse> call, Response<BaseHttpResponse> response) {
            }
            
        };
        HttpExcutor.getInstance().getUserSerivces().logout().enqueue(
                baseHttpCallback);
        // Local state is cleared and the login screen opened right after enqueueing, without
        // waiting for the logout request. The user is therefore signed out locally even when the
        // server cannot be reached.
        UserManager.clear();
        activity.startActivity(new Intent(activity, LoginActivity.class));
        // Finishing the calling activity means Back from the login screen does not return to it.
        activity.finish();
    }

    /**
     * deviceId is a map passed straight to the service. isInLoginPage changes only failure
     * handling, and isRemember changes only what is saved on success.
     */
    public void login(final Map<String, String> deviceId, final String username, final String password, 
                      final boolean isInLoginPage, final boolean isRemember, 
                      final String trial_email, OnLoginSuccessListener l, Dialog loading) {

        Call<UserDetail> login;
        
        // When the ToolUtils flag is set, the trial-capable endpoint is used with an empty account
        // type and token. Otherwise the plain login endpoint is used, and it takes no trial email.
        if (ToolUtils.isThunderSurf()) {
            login = HttpExcutor.getInstance().getUserSerivces()
                    .login_ts("Android", deviceId, username, password, "", "", trial_email);

        } else {
            login = HttpExcutor.getInstance().getUserSerivces()
                    .login("Android", deviceId, username, password);
        }

        // If the service returns no Call, nothing is sent and no listener callback fires.
        if (login != null) {
            BaseHttpCallback<UserDetail> baseHttpCallback = new BaseHttpCallback<UserDetail>() {
                @Override
                public void onSuccess(Call<UserDetail> call, Response<UserDetail> response) {
                    UserDetail body = response.body();
                    // Save password only if remember is checked  
                    if (isRemember) {
                        PreferencesUtils.putString(AlwayshomeApplication.getInstance(), R.string.last_user_psw, password);
                    } else {
                        PreferencesUtils.putString(AlwayshomeApplication.getInstance(), R.string.last_user_psw, "");
                    }
                    UserManager.setUserData(body);
                    // is_login, last_auto_login and last_remember_psw all follow the single
                    // isRemember flag, e.g. false resets all three even if a previous login set
                    // them.
                    PreferencesUtils.putBoolean(AlwayshomeApplication.getInstance(), R.string.is_login, isRemember);
                    // Auto-enable both auto_login and remember_password based on UI choice
                    PreferencesUtils.putBoolean(AlwayshomeApplication.getInstance(), R.string.last_auto_login, isRemember);
                    PreferencesUtils.putBoolean(AlwayshomeApplication.getInstance(), R.string.last_remember_psw, isRemember);
                    // Always save the username
                    PreferencesUtils.putString(AlwayshomeApplication.getInstance(), R.string.last_user_name, username);
                    // The username is written under both last_user_name and saved_user_name,
                    // whatever isRemember is.
                    PreferencesUtils.putString(AlwayshomeApplication.getInstance(), R.string.saved_user_name, username);
                    // The listener is optional and is told only after UserManager and every
                    // preference above are updated.
                    if (l != null) {
                        l.onLoginSuccess(body);
                    }
                }

                @Override
                public void onResponse(Call<UserDetail> call, Response<UserDetail> response) {
                    // The base handling runs first. Afterwards a toast appears only for a body
                    // with an error text and code 3; other non-zero codes show nothing here.
                    super.onResponse(call, response);
                    UserDetail userInfo = response.body();
                    if (userInfo != null && userInfo.code != 0 && userInfo.error != null) {
                        if (userInfo.code == 3) // show the server's error message for code 3
                            Toast.makeText(AlwayshomeApplication.getInstance(), userInfo.error, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<UserDetail> call, Throwable t) {
                    // Outside the login page, with a live MainActivity, a failure sends the user
                    // to LoginActivity instead of running the base failure handling. On the login
                    // page, or with no MainActivity, the base handling runs, and onLoginFail
                    // follows in both cases.
                    if (!isInLoginPage && MainActivity.instance != null) {
                        PageUtil.gotoActivity(MainActivity.instance, LoginActivity.class, true);
                    } else {
                        super.onFailure(call, t);

                    }
                    if (l != null) {
                        l.onLoginFail();
                    }
                }
            };
            // The dialog is handed to the callback before enqueueing, so the callback holds it for
            // the whole request.
            baseHttpCallback.setLoadingDialog(loading);
            login.enqueue(baseHttpCallback);

        }
    }


    private void do_login(Call<UserDetail> login, final Map<String, String> map_deviceId, 
                         final String username, final String password, 
                         final String account_type, String token, 
                         final boolean isInLoginPage, final boolean isRemember, 
                         final OnLoginSuccessListener l, Dialog loading) {
    }

    /**
     * Always uses the trial-capable endpoint and, unlike login, passes the caller's account type
     * and token through.
     */
    public void login_ts(final Map<String, String> map_deviceId, 
                         final String username, final String password, 
                         final String account_type, String token, final String trial_email,
                         OnLoginSuccessListener l, Dialog loading) {

        Call<UserDetail> login = HttpExcutor.getInstance().getUserSerivces()
                .login_ts("Android", map_deviceId, username, password,
                        account_type, token, trial_email);

        if (login != null) {
            BaseHttpCallback<UserDetail> baseHttpCallback = new BaseHttpCallback<UserDetail>() {
                @Override
                public void onSuccess(Call<UserDetail> call, Response<UserDetail> response) {
                    UserDetail body = response.body();
                    // Only the username is saved here; the stored password and the remember,
                    // auto-login and is_login flags are left as they were.
                    UserManager.setUserData(body);
                    // Save the logged-in user's name
                    PreferencesUtils.putString(AlwayshomeApplication.getInstance(), R.string.last_user_name, username);

                    if (l != null) {
                        l.onLoginSuccess(body);
                    }
                }

                @Override
                public void onResponse(Call<UserDetail> call, Response<UserDetail> response) {
                    super.onResponse(call, response);
                    UserDetail userInfo = response.body();
                    if (userInfo != null && userInfo.code != 0 && userInfo.error != null) {
                        if (userInfo.code == 3) // show the server's error message for code 3
                            Toast.makeText(AlwayshomeApplication.getInstance(), userInfo.error, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<UserDetail> call, Throwable t) {
                    // Always runs the base failure handling, with no redirect to the login screen,
                    // then tells the listener.
                    super.onFailure(call, t);
                    if (l != null) {
                        l.onLoginFail();
                    }
                }
            };


            baseHttpCallback.setLoadingDialog(loading);
            login.enqueue(baseHttpCallback);

        }
    }

    /**
     * In this class onLoginFail is called only from the onFailure paths of login and login_ts.
     */
    public interface OnLoginSuccessListener {
        /**
         * 在登录成功之后回调该方法
         * @param userDetail
         */
        public void onLoginSuccess(UserDetail userDetail);
        public void onLoginFail();
    }

    public static void getUserInfo(final String username, final String device_type, final String device_mata) {
        // The request builds its Call in creatCall. On success the response's data replaces
        // UserManager's user data, and on failure showException receives the error.
        new HttpRequest<BaseHttpResponse<UserDetail>>(0, 1000, 3) {
            @Override
            public void onHttpSuccess(Call<BaseHttpResponse<UserDetail>> call, Response<BaseHttpResponse<UserDetail>> response) {
                UserManager.setUserData(response.body().data);
            }

            @Override
            public void onHttpFailure(Call<BaseHttpResponse<UserDetail>> call, Throwable t) {
                showException(t);
            }

            @Override
            public Call<BaseHttpResponse<UserDetail>> creatCall() {
                // The fourth argument is a fixed marker when the ToolUtils flag is set and an
                // empty string otherwise; every other argument is the same.
                if (ToolUtils.isThunderSurf()) {
                    return HttpExcutor.getInstance().getUserSerivces().getUserInfo(username, device_type, device_mata, "thundersurf", AppConstant.device_id);
                } else {
                    return HttpExcutor.getInstance().getUserSerivces().getUserInfo(username, device_type, device_mata, "", AppConstant.device_id);
                }
            }
        };
    }

    public static void getHostList() {
        new HttpRequest<BaseHttpResponse<HostList>>(0, 1000, 3) {
            @Override
            public void onHttpSuccess(Call<BaseHttpResponse<HostList>> call, Response<BaseHttpResponse<HostList>> response) {
                HostList hostList = response.body().data;
                // Only the ip string of the host list is kept, replacing the previous host_list
                // value.
                String ip_list = hostList.ip;
                PreferencesUtils.putString(AlwayshomeApplication.getInstance(), R.string.host_list, ip_list);
            }

            @Override
            public void onHttpFailure(Call<BaseHttpResponse<HostList>> call, Throwable t) {
                showException(t);
            }

            @Override
            public Call<BaseHttpResponse<HostList>> creatCall() {
                    return HttpExcutor.getInstance().getUserSerivces().getHostList();
            }
        };
    }


    public static void log_receiver(final String username, final String log_entry) {
        // Sending is skipped when the stored log_info value is exactly False; the comparison is
        // case-sensitive, so false or FALSE still sends.
        if ( PreferencesUtils.getString(AlwayshomeApplication.getInstance(), R.string.log_info).equals("False") ) {
            return;
        }

        new HttpRequest<BaseHttpResponse<String>>(0, 1000, 3) {
                @Override
                public void onHttpSuccess(Call<BaseHttpResponse<String>> call, Response<BaseHttpResponse<String>> response) {
                    // The server's reply becomes the new switch: if data comes back as False,
                    // every later call returns early until log_info changes again.
                    PreferencesUtils.putString(AlwayshomeApplication.getInstance(), R.string.log_info, response.body().data);
                }

                @Override
                public void onHttpFailure(Call<BaseHttpResponse<String>> call, Throwable t) {
                    showException(t);
                }

                @Override
                public Call<BaseHttpResponse<String>> creatCall() {
                    // username and log_entry are sent exactly as given.
                    return HttpExcutor.getInstance().getUserSerivces().log_receiver(username, log_entry);
                }
            };
    }

}
