/*
 * Stand-in for the TUN device, which is the host's part: the JVM has none, and Robolectric's
 * VpnService.Builder.establish() returns null. The system's per-app rules are recorded, not
 * enforced. This shadow hands the app one end of a connected
 * Unix socket as the tunnel's file descriptor; the test or launcher holds the other end, reads
 * what the app sends into the tunnel and writes what comes out of it.
 */
package com.mellelia.eng.alwayshome.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@Implements(VpnService.Builder.class)
public class TunDevice {
    private static volatile SocketChannel peer;
    private static volatile SocketChannel appEnd;
    /** The apps the tunnel was limited to ("+name") or kept from ("-name"), as the system saw them. */
    public static final List<String> apps = new CopyOnWriteArrayList<>();
    @RealObject
    private VpnService.Builder builder;

    /** The far end of the last tunnel the app opened, or null. */
    public static SocketChannel peer() {
        return peer;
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
        Path path = Files.createTempFile("tun", ".sock");
        Files.delete(path);
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(UnixDomainSocketAddress.of(path));
            SocketChannel app = SocketChannel.open(UnixDomainSocketAddress.of(path));
            appEnd = app;
            peer = server.accept();
            // The system now reports a VPN on the active network.
            ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
            // The socket's own descriptor (JDK internal, opened to tests by surefire's argLine).
            FileDescriptor fd = (FileDescriptor) Class.forName("sun.nio.ch.SelChImpl").getMethod("getFD").invoke(app);
            return ParcelFileDescriptor.class.getConstructor(FileDescriptor.class).newInstance(fd);
        } finally {
            Files.deleteIfExists(path);
        }
    }
}
