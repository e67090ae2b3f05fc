/*
 * Tests the VPN path through HomingSdk and AppxService under Robolectric with the TunDevice
 * shadows. It covers starting and consent, packets relayed through a CloudStub, traffic counting
 * into the usage files and charts, revocation, tunnel rebuilds when the app lists change, failures
 * and stopping. setUp records every SDK callback as a string in events, and tests wait on that
 * list. Most tests call startVPN, then Host.startRequestedVpnService, then wait for an event.
 * tearDown stops the VPN and idles the main looper before closing the cloud.
 */
package com.mellelia.eng.alwayshome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Environment;
import android.text.format.Formatter;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.mellelia.eng.alwayshome.base.application.AlwayshomeApplication;
import com.mellelia.eng.alwayshome.client.main.EnhancedMainActivity;
import com.mellelia.eng.alwayshome.client.subscription.activity.ConnectionStatusActivity;
import com.mellelia.eng.alwayshome.client.subscription.activity.LoginActivity;
import com.mellelia.eng.alwayshome.client.usage.activity.UsageActivity;

import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;
import com.mellelia.eng.alwayshome.sdk.HomingSdk;
import com.mellelia.eng.alwayshome.stubs.CloudStub;
import com.mellelia.eng.alwayshome.stubs.TunDevice;
import com.mellelia.eng.alwayshome.stubs.DeviceHost;
import com.tornevo.service.AppxBroadcast;
import com.tornevo.service.AppxService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TunDevice.class, TunDevice.Counters.class})
public class VpnServiceTest {
    // A copy-on-write list, so it can be read safely while a wait is checking it and a callback is
    // adding to it.
    private final List<String> events = new CopyOnWriteArrayList<>();
    private CloudStub cloud;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cloud = new CloudStub();
        // A null prepare result means consent is already given, so startVPN goes ahead.
        // missingConsentIsAskedForFirst and the revoke test set a consent intent instead.
        ShadowVpnService.setPrepareResult(null);
        PreferencesUtils.putString(app, R.string.cloud, cloud.endpoint());
        // The cloud logs this user in; refusedLoginReportsFailure overwrites it with an empty
        // name.
        PreferencesUtils.putString(app, R.string.last_user_name, "user-1@$livegood");
        HomingSdk.init(app);
        HomingSdk.setVPNListenerCall(new HomingSdk.OnVPNListenerCall() {
            public void onStartVpnPrepareComplete() { events.add("prepared"); }
            public void onStartVpn() { events.add("starting"); }
            public void onStartVpnSuccess() { events.add("success"); }
            public void onStartVpnFail(int code, String msg) { events.add("fail " + msg); }
            public void onVpnClose() { events.add("close"); }
            // A consent request is only recorded here; nothing is launched in response.
            public void onStartActivityForResult(Intent intent, int requestCode) { events.add("consent"); }
        });
    }

    @After
    public void tearDown() {
        HomingSdk.stopVPN();
        ShadowLooper.idleMainLooper();
        cloud.close();
    }

    @Test
    public void startConnectsAndRelaysPacketsBothWays() throws Exception {
        // Allow mode, with a comma-terminated list holding only this package. Clearing
        // TunDevice.apps keeps only this start's entries.
        PreferencesUtils.putBoolean(app, R.string.app_is_allow, true);
        PreferencesUtils.putString(app, R.string.app_allow_list, app.getPackageName() + ",");
        TunDevice.apps.clear();
        HomingSdk.startVPN();
        Host.startRequestedVpnService();
        Host.await("VPN success", () -> events.contains("success"));
        assertTrue(HomingSdk.isVpnWorking());
        // The cloud's record of the login maps the user name to the address it handed out.
        assertEquals("10.7.0.2", cloud.loggedIn().get("user-1@$livegood"));
        // Allowed apps appear with a "+" prefix.
        assertEquals(List.of("+" + app.getPackageName()), TunDevice.apps);
        String before = HomingSdk.getFlowInfo();

        // A burst: each packet comes back whole, in its own read.
        Random random = new Random(7);
        // 40 packets of 1000 random bytes each; the seed 7 makes the run repeatable.
        byte[][] burst = new byte[40][1000];
        for (byte[] packet : burst) {
            random.nextBytes(packet);
            TunDevice.send(packet);
        }
        for (byte[] packet : burst) {
            assertArrayEquals(packet, TunDevice.receive());
        }
        // The cloud saw 40 datagrams, one per packet, so packets were neither merged nor split.
        assertEquals(40, cloud.tunnelDatagrams());
        // 40 × 1000 = 40000 bytes each way. The expected string is built with Formatter so its
        // units match the SDK's text.
        String counted = "Download " + Formatter.formatFileSize(app, 40000) + ", Upload " + Formatter.formatFileSize(app, 40000);
        Host.await("traffic counted", () -> HomingSdk.getFlowInfo().equals(counted));
        assertNotEquals(before, HomingSdk.getFlowInfo());

        // The status screen, left open, follows the VPN going down.
        ConnectionStatusActivity status = Robolectric.buildActivity(ConnectionStatusActivity.class).setup().get();
        TextView vpn = status.findViewById(R.id.vpn_status_text);
        assertEquals("Connected", vpn.getText().toString());
        HomingSdk.stopVPN();
        Host.await("the close", () -> events.contains("close"));
        // Idles the main looper for 1000 ms so status updates posted with a delay run before the
        // text is read.
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("Disconnected", vpn.getText().toString());
    }

    @Test
    public void usageCountsTheTunnelsTrafficIntoTheCharts() throws Exception {
        HomingSdk.startVPN();
        Host.startRequestedVpnService();
        Host.await("VPN success", () -> events.contains("success"));
        // 100 round trips of 1300 bytes give 130000 bytes each way.
        for (int i = 0; i < 100; i++) {
            TunDevice.send(new byte[1300]);
            TunDevice.receive();
        }
        // The keep-alive (every 15 s) samples the traffic into the day's file.
        File dir = new File(Environment.getExternalStorageDirectory(), "AppX-Traffic");
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        File samples = new File(dir, day + "-data.txt");
        Host.await("the keep-alive sample", () -> samples.length() > 0);
        HomingSdk.stopVPN();
        // The stop writes a second sample. It reads 0.00 because the keep-alive sample had already
        // taken all the traffic.
        Host.await("the sample at the stop", () -> events.contains("close"));
        List<String> lines = Files.readAllLines(samples.toPath());
        // The first five characters of the first sample line prefix every expected line. The
        // characters from index 3 onward give the x index on the chart.
        String hour = lines.get(0).substring(0, 5);
        // 130,000 bytes each way: 0.124 MiB, divided by 2.6.
        assertEquals(List.of(hour + " 0.05 0.05", hour + " 0.00 0.00"), lines);

        // The daily alarm the service set sums the day; the chart shows it.
        ShadowAlarmManager.ScheduledAlarm daily = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        daily.operation.send();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(hour + " 0.05 0.05"), Files.readAllLines(new File(dir, day + ".txt").toPath()));
        // The week file is named with the week-year (YYYY) and the week number. The month file is
        // named yyyy-MM, and its lines start with MM-dd.
        String weekLine = Files.readAllLines(new File(dir, new SimpleDateFormat("YYYY-w").format(new Date()) + ".txt").toPath()).get(0);
        assertTrue(weekLine, weekLine.endsWith(" 0.05 0.05"));
        assertEquals(List.of(day.substring(5) + " 0.05 0.05"), Files.readAllLines(new File(dir, day.substring(0, 7) + ".txt").toPath()));
        UsageActivity usage = Robolectric.buildActivity(UsageActivity.class).setup().get();
        LineChart chart = usage.findViewById(R.id.chart);
        assertEquals(0.05f, chart.getData().getDataSetByIndex(0).getValues().get(Integer.parseInt(hour.substring(3))).getY(), 0.001);

        // A second connection the same day; back from the monthly tab, the daily chart shows both lines' new totals.
        HomingSdk.startVPN();
        Host.startRequestedVpnService();
        Host.await("VPN success again", () -> events.stream().filter("success"::equals).count() == 2);
        for (int i = 0; i < 100; i++) {
            TunDevice.send(new byte[1300]);
            TunDevice.receive();
        }
        HomingSdk.stopVPN();
        Host.await("the second close", () -> events.stream().filter("close"::equals).count() == 2);
        daily.operation.send();
        ShadowLooper.idleMainLooper();
        ViewPager pager = usage.findViewById(R.id.pager);
        pager.setCurrentItem(2, false);
        ShadowLooper.idleMainLooper();
        pager.setCurrentItem(0, false);
        ShadowLooper.idleMainLooper();
        // 0.10 is the two sessions' 0.05 each, on both data sets.
        assertEquals(0.10f, chart.getData().getDataSetByIndex(0).getValues().get(Integer.parseInt(hour.substring(3))).getY(), 0.001);
        assertEquals(0.10f, chart.getData().getDataSetByIndex(1).getValues().get(Integer.parseInt(hour.substring(3))).getY(), 0.001);
    }

    @Test
    public void theMainScreenRetriesARevokedVpnThroughTheSdksConsent() throws Exception {
        // Uses the same loopback address as SubscriptionFlowTest, with the real main screen. The
        // main screen starts the VPN and then shows login, and finishing login returns to it.
        DeviceHost.useLoopbackBackend("127.0.0.1:9");
        DeviceHost host = new DeviceHost();
        host.launch(new Intent().setClassName(app, EnhancedMainActivity.class.getName()));
        host.runUntil("the VPN and the login", 10000, () -> HomingSdk.isVpnWorking() && host.top() instanceof LoginActivity);
        host.top().finish();
        host.runUntil("the main screen", 10000, () -> host.top() instanceof EnhancedMainActivity);
        // The first service instance is kept, so the retry can be shown to create a new one.
        AppxService first = host.service(AppxService.class);
        assertTrue(vpnReported());

        // Another VPN app takes the consent: the system revokes this one.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
        first.onRevoke();
        assertFalse(vpnReported());
        // After the revoke, the network no longer reports a VPN and the tun device's reads fail.
        assertThrows(IOException.class, TunDevice::receive);
        // The main screen retries; the SDK asks for consent, and the allowed consent starts the VPN.
        host.runUntil("the consent", 10000, () -> VpnService.prepare(app) == null);
        assertEquals(AppxService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        host.runUntil("the VPN again", 10000, () -> host.service(AppxService.class) != first && HomingSdk.isVpnWorking());
        assertTrue(vpnReported());
    }

    @Test
    public void aChangedAppListRebuildsTheTunnelInEachModeWithOneReader() {
        DeviceHost.useLoopbackBackend("127.0.0.1:9");
        DeviceHost host = new DeviceHost();
        host.launch(new Intent().setClassName(app, EnhancedMainActivity.class.getName()));
        host.runUntil("the VPN", 10000, () -> host.service(AppxService.class) != null && HomingSdk.isVpnWorking());
        String self = app.getPackageName();
        assertEquals(List.of("+" + self), TunDevice.apps);

        // Two apps added in allow mode, as the exclude list's adapter appends them.
        String allowed = PreferencesUtils.getString(app, R.string.app_allow_list) + "org.example.browser,org.example.mail,";
        PreferencesUtils.putString(app, R.string.app_allow_list, allowed);
        // Allow mode keeps the app's own package first, followed by the two added apps.
        assertEquals(List.of("+" + self, "+org.example.browser", "+org.example.mail"), restartTunnel(host));
        assertEquals(1, tunnelReaders());

        PreferencesUtils.putBoolean(app, R.string.app_is_allow, false);
        PreferencesUtils.putString(app, R.string.app_disallow_list, "org.example.browser,org.example.mail,");
        // Disallow mode lists only the excluded apps, with "-", and the app's own package does not
        // appear.
        assertEquals(List.of("-org.example.browser", "-org.example.mail"), restartTunnel(host));
        assertEquals(1, tunnelReaders());
    }

    // Clears the recorded apps, sends the restart broadcast, turns the host, and waits until
    // exactly one tunnel reader thread is alive. It then returns the apps the rebuilt tunnel
    // added.
    private List<String> restartTunnel(DeviceHost host) {
        TunDevice.apps.clear();
        AlwayshomeApplication.getInstance().sendInnerBroadcast(new Intent(AppxService.BROADCAST_RESTART_ACTION));
        host.turn();
        Host.await("the old reader to end", () -> tunnelReaders() == 1);
        return TunDevice.apps;
    }

    // Counts live threads named "appx-tun" across the whole JVM, using getAllStackTraces.
    private static long tunnelReaders() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("appx-tun") && t.isAlive()).count();
    }

    // True only when the active network's capabilities include VPN transport; null capabilities
    // give false.
    private boolean vpnReported() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    @Test
    public void refusedLoginReportsFailure() {
        PreferencesUtils.putString(app, R.string.last_user_name, "");
        HomingSdk.startVPN();
        Host.startRequestedVpnService();
        // An empty user name fails the start with the message "Empty username".
        Host.await("VPN failure", () -> events.contains("fail Empty username"));
        assertFalse(HomingSdk.isVpnWorking());
    }

    @Test
    public void aSilentCloudTimesTheLoginOut() throws Exception {
        // Binding to port 0 gets a free loopback port. Nothing reads from it, so the login gets no
        // answer. Both waits run inside the try, so the socket stays open until the VPN has
        // closed.
        try (java.net.DatagramSocket silent = new java.net.DatagramSocket(0, java.net.InetAddress.getLoopbackAddress())) {
            PreferencesUtils.putString(app, R.string.cloud, "127.0.0.1:" + silent.getLocalPort());
            HomingSdk.startVPN();
            Host.startRequestedVpnService();
            Host.await("the login timeout", () -> events.contains("fail Login timeout"));
            Host.await("VPN close", () -> events.contains("close"));
        }
    }

    @Test
    public void stopClosesTheServiceAndTellsTheApp() {
        HomingSdk.startVPN();
        Host.startRequestedVpnService();
        Host.await("VPN success", () -> events.contains("success"));
        HomingSdk.stopVPN();
        Host.await("VPN close", () -> events.contains("close"));
        assertFalse(HomingSdk.isVpnWorking());
        // The service's end is also announced as a broadcast with APPX_NOTIFY_SERVICE_END.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> AppxBroadcast.APPX_NOTIFY_SERVICE_END.equals(i.getAction())));
    }

    @Test
    public void missingConsentIsAskedForFirst() {
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
        HomingSdk.startVPN();
        // Checked without any wait: startVPN reports the consent request at once and starts no
        // service.
        assertEquals(List.of("consent"), events);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
