package com.mellelia.eng.alwayshome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.mellelia.eng.alwayshome.client.api.ApiClient;
import com.mellelia.eng.alwayshome.client.api.AuthResponse;
import com.mellelia.eng.alwayshome.client.constant.AppConstant;
import com.mellelia.eng.alwayshome.client.device.AppFirebaseMessagingService;
import com.mellelia.eng.alwayshome.client.main.MainActivity;
import com.mellelia.eng.alwayshome.client.main.service.BootReceiver;
import com.mellelia.eng.alwayshome.client.model.user.UserDetail;
import com.mellelia.eng.alwayshome.client.subscription.utils.SessionManager;
import com.mellelia.eng.alwayshome.client.user.activity.LoginActivity;
import com.mellelia.eng.alwayshome.client.utils.JsonUtil;
import com.mellelia.eng.alwayshome.client.user.UserManager;
import com.mellelia.eng.alwayshome.service.AntiSharingService;
import com.mellelia.eng.alwayshome.service.WebSocketService;
import com.mellelia.eng.alwayshome.stubs.SubscriptionApi;
import com.mellelia.eng.alwayshome.stubs.AccountBackend;
import com.mellelia.eng.alwayshome.stubs.DeviceChannel;
import com.mellelia.eng.alwayshome.stubs.DeviceHost;
import com.mellelia.eng.alwayshome.tv.entry.EntryTvActivity;
import com.tornevo.service.AppxService;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The parts that run without the main screen, each started the way the system starts it. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundPartsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AccountBackend backend;
    private DeviceHost host;

    @Before
    public void setUp() throws Exception {
        backend = new AccountBackend();
        DeviceHost.useLoopbackBackend(backend.hostAndPort());
        host = new DeviceHost();
    }

    @After
    public void tearDown() {
        backend.close();
    }

    @Test
    public void aPushMessageShowsItsNotificationAndANewTokenReachesTheMainScreen() {
        AppFirebaseMessagingService messaging = Robolectric.setupService(AppFirebaseMessagingService.class);
        Bundle data = new Bundle();
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", "News");
        data.putString("gcm.n.body", "A new server is online~https://members.example/news");
        messaging.onMessageReceived(new RemoteMessage(data));
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("News", shadowOf(shown).getContentTitle().toString());
        assertEquals("A new server is online", shadowOf(shown).getContentText().toString());
        assertEquals("https://members.example/news", shadowOf(shown.contentIntent).getSavedIntent().getDataString());

        messaging.onNewToken("token-1");
        assertEquals("token-1", MainActivity.getFCMToken());
    }

    @Test
    public void theTvEntryStartsItsSessionAndGoesToLogin() {
        host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setClassName(app, EntryTvActivity.class.getName()));
        host.runUntil("the login screen", 10000, () -> host.top() instanceof LoginActivity);
    }

    @Test
    public void bootStartsBootServiceWhichOpensTheMainScreenForAHomeProxy() {
        backend.addAccount("member@example.com", "secret-1");
        Host.loginToBackend("member@example.com", "secret-1");

        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.startService(shadowOf(app).getNextStartedService());
        assertTrue(Host.awaitStartedActivity(MainActivity.class).getBooleanExtra("isFromBoot", false));
    }

    @Test
    public void antiSharingLogsOutWhenAnotherDeviceChecksIn() throws Exception {
        try (SubscriptionApi api = new SubscriptionApi()) {
            ApiClient.BASE_URL = api.apiUrl();
            AntiSharingService.CHECK_URL = api.apiUrl() + "/device/check-status";
            Host.registerSubscriptionAccount("member@example.com", "secret-1");
            UserManager.setUserData(JsonUtil.getGson().fromJson("{\"user\":{\"username\":\"member@example.com\",\"email\":\"member@example.com\"}}", UserDetail.class));
            AppConstant.deviceId.put("AndroidId", "android-1");

            host.startService(new Intent(app, AntiSharingService.class));
            Host.await("the first check", () -> api.deviceChecks.contains("member@example.com android-1"));
            // Another phone signs in to the same account and checks in.
            java.net.HttpURLConnection other = (java.net.HttpURLConnection) new java.net.URL(AntiSharingService.CHECK_URL).openConnection();
            other.setDoOutput(true);
            other.getOutputStream().write("{\"email\":\"member@example.com\",\"deviceId\":\"android-2\"}".getBytes("UTF-8"));
            assertEquals(200, other.getResponseCode());
            // The service's next timed check.
            java.lang.reflect.Method check = AntiSharingService.class.getDeclaredMethod("checkDeviceStatus");
            check.setAccessible(true);
            check.invoke(host.service(AntiSharingService.class));
            assertTrue(Host.awaitStartedActivity(LoginActivity.class).getBooleanExtra("forced_logout", false));
            assertFalse(UserManager.isLogin);
        }
    }

    @Test
    public void theDeviceChannelLogsOutWhenAnotherDeviceTakesTheAccount() throws Exception {
        try (DeviceChannel channel = new DeviceChannel()) {
            WebSocketService.WEBSOCKET_URL = channel.url();
            AppConstant.deviceId.put("AndroidId", "android-1");
            AuthResponse session = JsonUtil.getGson().fromJson(
                    "{\"user\":{\"id\":5,\"email\":\"member@example.com\"},\"tokens\":{\"accessToken\":\"token-5\"}}", AuthResponse.class);
            assertTrue(new SessionManager(app).saveSession(session));
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(WebSocketService.class.getName(), started.getComponent().getClassName());
            host.startService(started);
            Host.await("authentication", () -> channel.authenticated.contains("token-5 android-1"));

            channel.sendDeviceDisconnected("ANOTHER_DEVICE_LOGIN", "Signed in on another phone");
            assertTrue(Host.awaitStartedActivity(LoginActivity.class).getBooleanExtra("forced_logout", false));
            assertFalse(new SessionManager(app).isLoggedIn());
            Intent disconnect = shadowOf(app).getNextStartedService();
            assertEquals(AppxService.class.getName(), disconnect.getComponent().getClassName());
            assertEquals("DISCONNECT", disconnect.getAction());
        }
    }
}
