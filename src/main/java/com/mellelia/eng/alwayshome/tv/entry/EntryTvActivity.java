/*
 * Launch screen for the TV entry. It starts a Branch session and keeps the first referral data. On
 * each start it either jumps straight to the main screen while sharing, or asks for basic
 * permissions and, a second after they are granted, requests the startup guide pages. The startup
 * reply picks the next screen: with no pages the user goes to the main or login screen depending
 * on UserManager.isLogin, otherwise AppConstant.imageUrls is filled and the splash screen is
 * shown. Device identifiers are stored in AppConstant.deviceId before each startup request, and
 * the activity finishes once the reply or failure arrives.
 */
package com.mellelia.eng.alwayshome.tv.entry;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.crash.log;
import com.mellelia.eng.alwayshome.base.http.BaseHttpCallback;
import com.mellelia.eng.alwayshome.base.http.BaseHttpResponse;
import com.mellelia.eng.alwayshome.client.constant.AppConstant;
import com.mellelia.eng.alwayshome.client.main.MainActivity;
import com.mellelia.eng.alwayshome.client.model.GuidPage;
import com.mellelia.eng.alwayshome.client.splash.SplashActivity;
import com.mellelia.eng.alwayshome.client.subscription.utils.SessionManager;
import com.mellelia.eng.alwayshome.client.user.UserManager;
import com.mellelia.eng.alwayshome.client.user.activity.LoginActivity;
import com.mellelia.eng.alwayshome.client.user.service.UserHttpManager;
import com.mellelia.eng.alwayshome.client.utils.AppBasicPermissionUtils;
import com.mellelia.eng.alwayshome.client.utils.PageUtil;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;
import com.mellelia.eng.alwayshome.client.utils.ThreadUtil;
import com.mellelia.eng.alwayshome.client.utils.ToolUtils;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONObject;

import java.lang.reflect.Field;

import retrofit2.Call;
import retrofit2.Response;

public class EntryTvActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Branch branch = Branch.getInstance(this.getApplicationContext());

        // The intent's data URI is passed so that a deep link that opened the activity can be
        // resolved, and the listener receives either the referring parameters or an error.
        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                try {
                    if (error == null) {
                        String refer_info = PreferencesUtils.getString(EntryTvActivity.this, R.string.refer_info);

                        // Only the first successful referral is saved: once refer_info holds a
                        // value, later sessions leave it unchanged, so opening the app through
                        // another link does not overwrite it.
                        if (TextUtils.isEmpty(refer_info)) {
                            PreferencesUtils.putString(EntryTvActivity.this, R.string.refer_info, referringParams.toString());
                        }
                    } else {
                        log.i("MyApp", error.getMessage());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, this.getIntent().getData(), this);

        // When the launcher icon is tapped while the app already has a task, this activity is
        // started on top of it and is not the task root. Finishing here returns the user to the
        // existing task instead of restarting the entry flow.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            if (intent != null) {
                final String intentAction = intent.getAction();
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(intentAction)) {
                    finish();
                    return;
                }
            }
        }
        setContentView(R.layout.activity_entry);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // While sharing, the permission and guide-page flow is skipped and the main screen opens
        // directly, in place of this screen.
        if (ToolUtils.isSharingHp()) {
            PageUtil.gotoActivity(EntryTvActivity.this, MainActivity.class);
            finish();
            return;
        }

        // Without the basic permissions, the request is made and the flow continues in
        // onRequestPermissionsResult. Otherwise the guide-page request runs after a 1000 ms delay
        // on the UI handler, which leaves the entry layout shown for a second. Because onStart
        // runs on every start, returning to this activity repeats the flow.
        if (!AppBasicPermissionUtils.haveEnoughBasicPermissions(this)) {
            AppBasicPermissionUtils.requestBasicPermission(this);
        } else {
            ThreadUtil.getUiHandler().postDelayed(new Runnable() {
                public void run() {
                    getGuidePage();
                }
            }, 1000);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Sharing mode opens the main screen without looking at the grant results.
        if (ToolUtils.isSharingHp()) {
            PageUtil.gotoActivity(EntryTvActivity.this, MainActivity.class);
            return;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The utility decides whether the grants are enough. Only then is the guide-page request
        // scheduled with the same one-second delay; otherwise the activity stays as it is.
        if (AppBasicPermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults)) {
            ThreadUtil.getUiHandler().postDelayed(new Runnable() {
                public void run() {
                    getGuidePage();
                }
            }, 1000);
        }
    }

    /**
     * Sends the startup request for the last user name saved in preferences and routes to the next
     * screen from the reply. Device identifiers are stored first, so AppConstant.deviceId is
     * filled before the request is built. If the manager returns no call, nothing is sent and this
     * screen stays open.
     */
    public void getGuidePage() {
        String username = PreferencesUtils.getString(EntryTvActivity.this, R.string.last_user_name);
        getUniqueDeviceID();
        Call<BaseHttpResponse<GuidPage>> call = UserHttpManager.getInstance().startup(username);

        if (call != null) {
            BaseHttpCallback<BaseHttpResponse<GuidPage>> callback = new BaseHttpCallback<BaseHttpResponse<GuidPage>>() {

                @Override
                public void onSuccess(Call<BaseHttpResponse<GuidPage>> call, Response<BaseHttpResponse<GuidPage>> response) {

                    // The entry screen is finished before the next one is opened, so back
                    // navigation does not return here.
                    finish();

                    GuidPage guidPage = response.body().data;

                    // total_pages is a count held as a string, and "0" means there are no guide
                    // pages. In that case the user goes to the main screen when already logged in
                    // and to login otherwise.
                    if (guidPage.total_pages.equals("0")) {
                        if (UserManager.isLogin) {
                            PageUtil.gotoActivity(EntryTvActivity.this, MainActivity.class);
                        } else {
                            PageUtil.gotoActivity(EntryTvActivity.this, LoginActivity.class);
                        }
                    } else {
                        // The array is sized from total_pages, and slot n is set from page n+1
                        // when that page string is non-empty; otherwise the slot stays null. For
                        // example, total_pages "2" with page1 and page2 set gives two URLs, while
                        // an empty page3 and page4 write nothing.
                        AppConstant.imageUrls = new String[Integer.parseInt(guidPage.total_pages)];

                        if (!guidPage.page1.isEmpty()) {
                            AppConstant.imageUrls[0] = guidPage.page1;
                        }

                        if (!guidPage.page2.isEmpty()) {
                            AppConstant.imageUrls[1] = guidPage.page2;
                        }

                        if (!guidPage.page3.isEmpty()) {
                            AppConstant.imageUrls[2] = guidPage.page3;
                        }

                        if (!guidPage.page4.isEmpty()) {
                            AppConstant.imageUrls[3] = guidPage.page4;
                        }

                        PageUtil.gotoActivity(EntryTvActivity.this, SplashActivity.class);
                    }
                }

                @Override
                public void onFailure(Call<BaseHttpResponse<GuidPage>> call, Throwable t) {
                    // A failed request routes like a reply with zero pages: the main screen if
                    // logged in, the login screen otherwise.
                    finish();
                    if (UserManager.isLogin) {
                        PageUtil.gotoActivity(EntryTvActivity.this, MainActivity.class);
                    } else {
                        PageUtil.gotoActivity(EntryTvActivity.this, LoginActivity.class);
                    }
                }
            };

            call.enqueue(callback);
        }
    }

    /**
     * Collects device identifiers into the shared AppConstant.deviceId map under Imei, AndroidId
     * and Serial, using empty strings where a value is missing, and then starts the session
     * manager's device channel. Imei is always written as an empty string here.
     */
    public void getUniqueDeviceID() {
        String imei = "";
        String androidId = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        String serial = "";
        try {
            // Build.SERIAL is read through reflection, and any failure leaves serial empty.
            Field field = Build.class.getField("SERIAL");
            serial = field.get(null).toString();
        } catch (Exception e) {
            serial = "";
        }

        // ANDROID_ID can be null, so it is replaced with an empty string before being stored in
        // the map.
        if (androidId == null) {
            androidId = "";
        }

        if (serial == null) {
            serial = "";
        }

        AppConstant.deviceId.put("Imei", imei);
        AppConstant.deviceId.put("AndroidId", androidId);
        AppConstant.deviceId.put("Serial", serial);
        // A member who logged in earlier gets the device channel again, now that its id is known.
        new SessionManager(this).startDeviceChannel();
    }
}
