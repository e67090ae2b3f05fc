package com.mellelia.eng.alwayshome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;
import com.mellelia.eng.alwayshome.sdk.HomingSdk;
import com.mellelia.eng.alwayshome.stubs.CloudStub;
import com.mellelia.eng.alwayshome.stubs.TunDevice;
import com.tornevo.service.AppxBroadcast;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TunDevice.class)
public class VpnServiceTest {
    private final List<String> events = new CopyOnWriteArrayList<>();
    private CloudStub cloud;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cloud = new CloudStub();
        ShadowVpnService.setPrepareResult(null);
        PreferencesUtils.putString(app, R.string.cloud, cloud.endpoint());
        PreferencesUtils.putString(app, R.string.last_user_name, "user-1@$livegood");
        HomingSdk.init(app);
        HomingSdk.setVPNListenerCall(new HomingSdk.OnVPNListenerCall() {
            public void onStartVpnPrepareComplete() { events.add("prepared"); }
            public void onStartVpn() { events.add("starting"); }
            public void onStartVpnSuccess() { events.add("success"); }
            public void onStartVpnFail(int code, String msg) { events.add("fail " + msg); }
            public void onVpnClose() { events.add("close"); }
            public void onStartActivityForResult(Intent intent, int requestCode) { events.add("consent"); }
        });
    }

    @After
    public void tearDown() {
        HomingSdk.stopVPN();
        cloud.close();
    }

    @Test
    public void startConnectsAndRelaysPacketsBothWays() throws Exception {
        PreferencesUtils.putBoolean(app, R.string.app_is_allow, true);
        PreferencesUtils.putString(app, R.string.app_allow_list, app.getPackageName() + ",");
        TunDevice.apps.clear();
        HomingSdk.startVPN();
        Host.startRequestedVpnService();
        Host.await("VPN success", () -> events.contains("success"));
        assertTrue(HomingSdk.isVpnWorking());
        assertEquals("10.7.0.2", cloud.loggedIn().get("user-1@$livegood"));
        assertEquals(List.of("+" + app.getPackageName()), TunDevice.apps);
        String before = HomingSdk.getFlowInfo();

        TunDevice.peer().write(ByteBuffer.wrap(new byte[]{0x45, 0, 0, 20, 1, 2, 3, 4}));
        Host.await("the cloud received the packet", () -> cloud.tunnelDatagrams() == 1);
        ByteBuffer echoed = ByteBuffer.allocate(64);
        TunDevice.peer().read(echoed);
        assertEquals(8, echoed.position());
        Host.await("traffic counted", () -> HomingSdk.getFlowInfo().equals("Download 8 B, Upload 8 B"));
        assertNotEquals(before, HomingSdk.getFlowInfo());
    }

    @Test
    public void refusedLoginReportsFailure() {
        PreferencesUtils.putString(app, R.string.last_user_name, "");
        HomingSdk.startVPN();
        Host.startRequestedVpnService();
        Host.await("VPN failure", () -> events.contains("fail Empty username"));
        assertFalse(HomingSdk.isVpnWorking());
    }

    @Test
    public void aSilentCloudTimesTheLoginOut() throws Exception {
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
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> AppxBroadcast.APPX_NOTIFY_SERVICE_END.equals(i.getAction())));
    }

    @Test
    public void missingConsentIsAskedForFirst() {
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
        HomingSdk.startVPN();
        assertEquals(List.of("consent"), events);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
