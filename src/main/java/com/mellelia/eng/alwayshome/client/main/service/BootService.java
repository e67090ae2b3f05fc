/*
 * Runs as a started service that acts only when its intent carries isFromBoot set to true. In that
 * case it goes to the foreground with a silent notification, reads the last user name from
 * preferences and, depending on the sharing and registration flags, schedules
 * configurationPollTask on the UI handler one second later. The task requests the user's
 * configuration. After a successful reply it may open HpVpnActivity or MainActivity and then stops
 * the service. After a failed reply it reschedules itself every 20 seconds.
 */
package com.mellelia.eng.alwayshome.client.main.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.application.AlwayshomeApplication;
import com.mellelia.eng.alwayshome.base.http.BaseHttpCallback;
import com.mellelia.eng.alwayshome.base.http.BaseHttpResponse;
import com.mellelia.eng.alwayshome.base.http.HttpExcutor;
import com.mellelia.eng.alwayshome.client.main.MainActivity;
import com.mellelia.eng.alwayshome.client.main.activity.HpVpnActivity;
import com.mellelia.eng.alwayshome.client.model.UserConfigurationInfo;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;
import com.mellelia.eng.alwayshome.client.utils.ThreadUtil;
import com.mellelia.eng.alwayshome.client.utils.ToolUtils;

import retrofit2.Call;
import retrofit2.Response;

public class BootService extends Service {

    private String username;
    private boolean mIsFromBoot;
    private Context mContext;
    private boolean isHomeproxy;

    @Override
    public void onCreate() {
        mContext = getApplication();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("BootService", "Start");
        // When this extra is false, the service only logs and returns.
        mIsFromBoot = intent.getBooleanExtra("isFromBoot", false);

        if (mIsFromBoot) {
            String NOTIFICATION_CHANNEL_ID = "com.tornevo.service.BootService000";
            // On Android O and later, a notification must name an existing channel;
            // IMPORTANCE_NONE keeps this one silent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, ToolUtils.getProductName(), NotificationManager.IMPORTANCE_NONE);
                chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                manager.createNotificationChannel(chan);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            Notification notification = builder.setCategory(NotificationCompat.CATEGORY_SERVICE).build();
            // startForeground requires a non-zero id; the notification sets nothing beyond the
            // service category.
            startForeground(1, notification);

            username = PreferencesUtils.getString(AlwayshomeApplication.getInstance(), R.string.last_user_name);
            // Polling is scheduled when not sharing Hp and not ThunderSurf, or when sharing Hp and
            // the is_register preference is true; in every other case no request is made.
            if (!ToolUtils.isSharingHp()) {
                if (!ToolUtils.isThunderSurf()) {
                    ThreadUtil.getUiHandler().postDelayed(configurationPollTask, 1000);
                }
            } else {
                if (PreferencesUtils.getBoolean(AlwayshomeApplication.getInstance(), R.string.is_register)) {
                    ThreadUtil.getUiHandler().postDelayed(configurationPollTask, 1000);
                }
            }

        }
        Log.d("BootService", "Start OK");
        // If the process is killed, the system restarts the service and delivers the same intent
        // again, so isFromBoot is read again.
        return START_REDELIVER_INTENT;
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    private Runnable configurationPollTask = new Runnable() {
        // Holds the Runnable itself, because inside the nested callback "this" would refer to the
        // callback, not to the task.
        Runnable my = this;

        BaseHttpCallback<BaseHttpResponse<UserConfigurationInfo>> baseHttpCallbackGetConfiguration
                = new BaseHttpCallback<BaseHttpResponse<UserConfigurationInfo>>() {
            @Override
            public void onSuccess(Call<BaseHttpResponse<UserConfigurationInfo>> call,
                                  Response<BaseHttpResponse<UserConfigurationInfo>> response) {
                // A success clears any pending retry, and no further polls are scheduled; the
                // service, and its foreground notification, end after this answer.
                ThreadUtil.getUiHandler().removeCallbacks(my);
                BaseHttpResponse<UserConfigurationInfo> body = response.body();
                // An app is opened when the reply has code 0 and homeproxy data, or on an S905
                // device whatever the reply says.
                if ((body != null && body.code == 0 &&body.data.isHomeproxy()) || ToolUtils.isS905()) {
                    if(ToolUtils.isSharingHp()) {
                        Intent hpVpnIntent = new Intent(BootService.this.mContext, HpVpnActivity.class);
                        hpVpnIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        BootService.this.startActivity(hpVpnIntent);
                    }else{
                        Intent mainIntent = new Intent(BootService.this.mContext, MainActivity.class);
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Passes the boot flag on so MainActivity can tell that it was started
                        // from boot.
                        mainIntent.putExtra("isFromBoot", mIsFromBoot);
                        BootService.this.mContext.startActivity(mainIntent);
                    }
                }
                // Reached after every successful reply, whether or not an activity was started.
                stopSelf();
            }

            @Override
            public void onFail(Call<BaseHttpResponse<UserConfigurationInfo>> call, Response<BaseHttpResponse<UserConfigurationInfo>> response) {
                super.onFail(call, response);
                ThreadUtil.getUiHandler().removeCallbacks(my);
                // Removing first keeps no more than one pending retry, which runs again after
                // 20000 ms until a success arrives.
                ThreadUtil.getUiHandler().postDelayed(my, 20 * 1000);
            }
        };

        // The stored user name is passed as both arguments of getConfiguration.
        public void run() {
            HttpExcutor.getInstance()
                    .getDeviceServices()
                    .getConfiguration(username, username)
                    .enqueue(baseHttpCallbackGetConfiguration);
        }


    };
}
