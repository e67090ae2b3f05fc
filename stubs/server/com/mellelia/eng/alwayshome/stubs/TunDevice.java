/*
 * Stand-in for the TUN device, which is the host's part: the JVM has none, and Robolectric's
 * VpnService.Builder.establish() returns null. The system's per-app rules are recorded, not
 * enforced. This shadow hands the app one end of a connected pair of loopback datagram sockets as
 * the tunnel's file descriptor, so that one read gives one packet; the test or launcher is the
 * other end (send, receive). While the tunnel is open the system reports a VPN network; when the
 * app closes the tunnel, the far end is closed too and the VPN network is withdrawn. The app's
 * traffic counters (TrafficStats, shadowed by Counters) count the bytes that passed the tunnel.
 */
package com.mellelia.eng.alwayshome.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.os.Process;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@Implements(VpnService.Builder.class)
public class TunDevice {
    private static volatile DatagramChannel peer;
    private static final AtomicLong intoTunnel = new AtomicLong();
    private static final AtomicLong outOfTunnel = new AtomicLong();
    /** The apps the tunnel was limited to ("+name") or kept from ("-name"), as the system saw them. */
    public static final List<String> apps = new CopyOnWriteArrayList<>();
    @RealObject
    private VpnService.Builder builder;

    /** The system's traffic counters: the app's uid has sent and received what passed the tunnel. */
    @Implements(TrafficStats.class)
    public static class Counters {
        @Implementation
        protected static long getUidTxBytes(int uid) {
            return uid == Process.myUid() ? intoTunnel.get() : TrafficStats.UNSUPPORTED;
        }

        @Implementation
        protected static long getUidRxBytes(int uid) {
            return uid == Process.myUid() ? outOfTunnel.get() : TrafficStats.UNSUPPORTED;
        }
    }

    /** A packet from the device into the tunnel, for the app to read. */
    public static void send(byte[] packet) throws IOException {
        peer.write(ByteBuffer.wrap(packet));
        intoTunnel.addAndGet(packet.length);
    }

    /** The next packet the app wrote into the tunnel; fails after 5 s or once the tunnel is closed. */
    public static byte[] receive() throws IOException {
        DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
        peer.socket().setSoTimeout(5000);
        peer.socket().receive(packet);
        outOfTunnel.addAndGet(packet.getLength());
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        apps.add("+" + packageName);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        apps.add("-" + packageName);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        DatagramChannel app = DatagramChannel.open().bind(loopback);
        DatagramChannel far = DatagramChannel.open().bind(loopback);
        app.connect(far.getLocalAddress());
        far.connect(app.getLocalAddress());
        peer = far;
        // The system now reports a VPN on the active network.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        Network network = cm.getActiveNetwork();
        NetworkCapabilities before = cm.getNetworkCapabilities(network);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(cm).setNetworkCapabilities(network, caps);
        // The socket's own descriptor (JDK internal, opened to tests by surefire's argLine).
        FileDescriptor fd = (FileDescriptor) Class.forName("sun.nio.ch.SelChImpl").getMethod("getFD").invoke(app);
        return new ParcelFileDescriptor(ParcelFileDescriptor.class.getConstructor(FileDescriptor.class).newInstance(fd)) {
            @Override
            public void close() throws IOException {
                super.close();
                shadowOf(cm).setNetworkCapabilities(network, before);
                far.close();
                try {
                    app.close();
                } catch (IOException e) {
                    // The app closed the descriptor itself already.
                }
            }
        };
    }
}
