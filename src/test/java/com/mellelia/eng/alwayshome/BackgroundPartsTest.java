/*
 * Robolectric tests that start the app's background parts the way the system would: the push
 * messaging service, the TV entry, the boot receiver and its service, the anti-sharing check and
 * the WebSocket device channel. Each test talks to local stub servers. setUp points the app's
 * static endpoint fields at those stubs, and tearDown closes them. Work that answers on other
 * threads is waited for through Host, which pumps the main looper while it polls. Several tests
 * also change shared static state, such as AppConstant.deviceId and
 * WebSocketService.WEBSOCKET_URL, and each of them sets that state before the call that reads it.
 */
package com.mellelia.eng.alwayshome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.google.firebase.messaging.RemoteMessage;
import com.mellelia.eng.alwayshome.client.api.ApiClient;
import com.mellelia.eng.alwayshome.client.api.AuthRequest;
import com.mellelia.eng.alwayshome.client.api.AuthResponse;
import com.mellelia.eng.alwayshome.client.constant.AppConstant;
import com.mellelia.eng.alwayshome.client.device.AppFirebaseMessagingService;
import com.mellelia.eng.alwayshome.client.entry.EntryActivity;
import com.mellelia.eng.alwayshome.client.main.MainActivity;
import com.mellelia.eng.alwayshome.client.main.service.BootReceiver;
import com.mellelia.eng.alwayshome.client.subscription.utils.SessionManager;
import com.mellelia.eng.alwayshome.client.user.activity.LoginActivity;
import com.mellelia.eng.alwayshome.client.user.UserManager;
import com.mellelia.eng.alwayshome.service.AntiSharingService;
import com.mellelia.eng.alwayshome.service.WebSocketService;
import com.mellelia.eng.alwayshome.stubs.SubscriptionApi;
import com.mellelia.eng.alwayshome.stubs.AccountBackend;
import com.mellelia.eng.alwayshome.stubs.DeviceChannel;
import com.mellelia.eng.alwayshome.stubs.DeviceHost;
import com.mellelia.eng.alwayshome.tv.entry.EntryTvActivity;
import com.tornevo.service.AppxService;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The parts that run without the main screen, each started the way the system starts it. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundPartsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SubscriptionApi api;
    private AccountBackend backend;
    private DeviceHost host;

    @Before
    public void setUp() throws Exception {
        api = new SubscriptionApi();
        // The account backend is built on top of the subscription stub, and tearDown closes them
        // in the reverse order.
        backend = new AccountBackend(api);
        // These are static fields, so they are set again for every test; any client created
        // afterwards sends to this test's stubs and not to the previous test's closed ones.
        ApiClient.BASE_URL = api.apiUrl();
        AntiSharingService.CHECK_URL = api.apiUrl() + "/device/check-status";
        DeviceHost.useLoopbackBackend(backend.hostAndPort());
        // The host is created only after useLoopbackBackend, so it starts with the stub's host and
        // port already set.
        host = new DeviceHost();
    }

    @After
    public void tearDown() {
        backend.close();
        api.close();
    }

    /** The app's own login to the subscription API, as a second device would make it. */
    private AuthResponse logInOnAnotherDevice(String email, String password) {
        // The callback may run off the test thread; the AtomicReference carries the result across,
        // and Host.await polls it while pumping the main looper.
        AtomicReference<AuthResponse> done = new AtomicReference<>();
        new ApiClient(app).login(new AuthRequest(email, password, null), new ApiClient.ApiCallback<AuthResponse>() {
            public void onSuccess(AuthResponse result) { done.set(result); }
            public void onError(String error) { throw new AssertionError(error); }
        });
        Host.await("the other device's login", () -> done.get() != null);
        return done.get();
    }

    /** The device's own check-in with the device-status API, as its AntiSharingService makes it. */
    private void checkIn(AntiSharingService service, String androidId) throws Exception {
        // The service reads the device id from the shared AppConstant.deviceId map, so each call
        // sets it first; this is how one process plays the phone and the tablet in turn.
        AppConstant.deviceId.put("AndroidId", androidId);
        // checkDeviceStatus is private, so reflection runs exactly one of the service's timed
        // checks when the test chooses, with no timer involved.
        java.lang.reflect.Method check = AntiSharingService.class.getDeclaredMethod("checkDeviceStatus");
        check.setAccessible(true);
        check.invoke(service);
    }

    @Test
    public void aPushMessageShowsItsNotificationAndANewTokenReachesTheMainScreen() {
        AppFirebaseMessagingService messaging = Robolectric.setupService(AppFirebaseMessagingService.class);
        Bundle data = new Bundle();
        // The gcm.n.* keys are the notification fields that RemoteMessage reads from its bundle.
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", "News");
        // The body holds text and a link separated by "~"; the assertions below expect "A new
        // server is online" as the content text and the part after "~" as the data of the
        // notification's content intent.
        data.putString("gcm.n.body", "A new server is online~https://members.example/news");
        messaging.onMessageReceived(new RemoteMessage(data));
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("News", shadowOf(shown).getContentTitle().toString());
        assertEquals("A new server is online", shadowOf(shown).getContentText().toString());
        assertEquals("https://members.example/news", shadowOf(shown.contentIntent).getSavedIntent().getDataString());

        // The new token must land where MainActivity.getFCMToken reads it.
        messaging.onNewToken("token-1");
        assertEquals("token-1", MainActivity.getFCMToken());
    }

    @Test
    public void theTvEntryStartsItsSessionAndGoesToLogin() {
        // A TV launcher starts the TV entry with the leanback category, so the intent is built
        // that way here.
        host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setClassName(app, EntryTvActivity.class.getName()));
        host.runUntil("the login screen", 10000, () -> host.top() instanceof LoginActivity);
    }

    @Test
    public void bootStartsBootServiceWhichOpensTheMainScreenOnlyForAHomeProxy() {
        // The first account is created with a "viewer" third argument, and its boot must start no
        // activity; the second account, created without it, must open the main screen.
        backend.addAccount("viewer@example.com", "secret-1", "viewer");
        Host.loginToBackend("viewer@example.com", "secret-1");
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // BootReceiver only asks for a service, so the test starts the requested service itself,
        // as the system would.
        host.startService(shadowOf(app).getNextStartedService());
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // A fixed 1.5 second wait gives the service's configuration request time to be answered;
        // Host.await keeps pumping the looper until then, so a late activity start would still be
        // caught.
        long answered = System.currentTimeMillis() + 1500;
        Host.await("the configuration's answer", () -> System.currentTimeMillis() > answered);
        assertNull(shadowOf(app).getNextStartedActivity());

        backend.addAccount("member@example.com", "secret-1");
        Host.loginToBackend("member@example.com", "secret-1");
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.startService(shadowOf(app).getNextStartedService());
        // awaitStartedActivity skips started activities of other classes until a MainActivity
        // intent appears; the boot path marks it with isFromBoot.
        assertTrue(Host.awaitStartedActivity(MainActivity.class).getBooleanExtra("isFromBoot", false));
    }

    @Test
    public void antiSharingLogsOutTheDisplacedDeviceUntilItLogsInAgain() throws Exception {
        Host.registerSubscriptionAccount("member@example.com", "secret-1");
        Host.loginToBackend("member@example.com", "secret-1");
        // Each device's service, its timed checks made here one by one.
        AntiSharingService phone = Robolectric.buildService(AntiSharingService.class).create().get();
        AntiSharingService tablet = Robolectric.buildService(AntiSharingService.class).create().get();
        // Phone and tablet check in one after the other, with no activity started yet; the tablet
        // is now the latest device on the account.
        checkIn(phone, "android-1");
        checkIn(tablet, "android-2");
        assertNull(shadowOf(app).getNextStartedActivity());
        // The phone's next check: the tablet holds the account now.
        checkIn(phone, "android-1");
        assertTrue(Host.awaitStartedActivity(LoginActivity.class).getBooleanExtra("forced_logout", false));
        assertFalse(UserManager.isLogin);

        // The phone logs in again and checks in: it holds the account, and the tablet is told.
        Host.loginToBackend("member@example.com", "secret-1");
        // After logging in again the phone checks in and stays logged in; the tablet's next check
        // then forces the tablet out in the same way.
        checkIn(phone, "android-1");
        assertTrue(UserManager.isLogin);
        checkIn(tablet, "android-2");
        assertTrue(Host.awaitStartedActivity(LoginActivity.class).getBooleanExtra("forced_logout", false));
    }

    @Test
    public void aSavedSessionOpensTheDeviceChannelWhenTheAppIsOpenedAgain() throws Exception {
        // The channel stub closes at the end of the try block, and its URL is set before anything
        // creates WebSocketService.
        try (DeviceChannel channel = new DeviceChannel(api)) {
            WebSocketService.WEBSOCKET_URL = channel.url();
            // Yesterday's login is saved; the process that made it is gone, and with it the device ids.
            String token = Host.registerSubscriptionAccount("member@example.com", "secret-1").getTokens().getAccessToken();
            // A saved access token under "auth_token" in the session preferences is the only trace
            // of the earlier login.
            app.getSharedPreferences(SessionManager.PREFS_NAME, 0).edit().putString("auth_token", token).commit();
            // Clearing the device id map and setting ANDROID_ID means the launch must read the id
            // again from system settings; the assertions check that it comes back as "android-7".
            AppConstant.deviceId.clear();
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-7");

            host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, EntryActivity.class.getName()));
            host.runUntil("the device channel", 10000, () -> !channel.authenticated.isEmpty());
            assertEquals("android-7", AppConstant.deviceId.get("AndroidId"));
            // The stub records each authenticated channel as "email androidId".
            assertEquals("[member@example.com android-7]", channel.authenticated.toString());
        }
    }

    @Test
    public void theDeviceChannelLogsOutOnlyTheDeviceASecondLoginDisplaces() throws Exception {
        try (DeviceChannel channel = new DeviceChannel(api)) {
            WebSocketService.WEBSOCKET_URL = channel.url();
            AppConstant.deviceId.put("AndroidId", "android-1");
            // Saving the session asks for the WebSocket service; the next started service is that
            // request, and the host starts it for the phone.
            assertTrue(new SessionManager(app).saveSession(Host.registerSubscriptionAccount("member@example.com", "secret-1")));
            host.startService(shadowOf(app).getNextStartedService());
            Host.await("the phone's channel", () -> channel.authenticated.contains("member@example.com android-1"));

            // The same account logs in on a tablet, which opens its own channel.
            AppConstant.deviceId.put("AndroidId", "android-2");
            assertTrue(new SessionManager(app).saveSession(logInOnAnotherDevice("member@example.com", "secret-1")));
            // The tablet's service is built straight from its requested intent, with start id 1,
            // because the phone's service already holds the host's place.
            Robolectric.buildService(WebSocketService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            Host.await("the tablet's channel", () -> channel.authenticated.contains("member@example.com android-2"));

            assertTrue(Host.awaitStartedActivity(LoginActivity.class).getBooleanExtra("forced_logout", false));
            // After the forced logout the app also asks AppxService to DISCONNECT, and that
            // request is the next started service.
            Intent disconnect = shadowOf(app).getNextStartedService();
            assertEquals(AppxService.class.getName(), disconnect.getComponent().getClassName());
            assertEquals("DISCONNECT", disconnect.getAction());
            // Only the phone was told: no second forced logout follows.
            long settled = System.currentTimeMillis() + 1500;
            Host.await("the channel to settle", () -> System.currentTimeMillis() > settled);
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }
}
