/*
 * Stand-in for the VPN cloud endpoint that AppxService logs in to (a server that commands other
 * machines is not rebuilt). UDP on loopback, in the app's backtick text form: it answers a login
 * with a tunnel address (refusing an empty user name), acknowledges keep-alives, counts the tunnel
 * datagrams it receives and sends each one back, as a peer on the far side of the tunnel would.
 */
package com.mellelia.eng.alwayshome.stubs;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class CloudStub implements Closeable {
    private final DatagramSocket socket;
    private final AtomicInteger tunnelDatagrams = new AtomicInteger();
    private final Map<String, String> addresses = new ConcurrentHashMap<>();

    public CloudStub() throws IOException {
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "cloud-stub");
        thread.setDaemon(true);
        thread.start();
    }

    /** The value the app's cloud setting takes: host:port. */
    public String endpoint() {
        return "127.0.0.1:" + socket.getLocalPort();
    }

    public int tunnelDatagrams() {
        return tunnelDatagrams.get();
    }

    public Map<String, String> loggedIn() {
        return addresses;
    }

    private void serve() {
        byte[] buf = new byte[2048];
        while (!socket.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                socket.receive(in);
                String text = new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8);
                String[] f = text.split("`", -1);
                byte[] reply;
                if (f[0].equals("DATA")) {
                    tunnelDatagrams.incrementAndGet();
                    reply = java.util.Arrays.copyOf(in.getData(), in.getLength());
                } else if (f[0].equals("LOGIN")) {
                    String user = f.length > 1 ? f[1] : "";
                    if (user.isEmpty() || user.equals("null")) {
                        reply = bytes("ACK`Login`Fail`Empty username");
                    } else {
                        String address = addresses.computeIfAbsent(user, u -> "10.7.0." + (addresses.size() + 2));
                        reply = bytes("ACK`Login`Ok`" + address);
                    }
                } else if (f[0].equals("KEEPALIVE")) {
                    reply = bytes("ACK`Keepalive`Ok");
                } else {
                    continue;
                }
                socket.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        socket.close();
    }
}
