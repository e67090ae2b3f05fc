/*
 * Stand-in for the device channel's socket.io server (WebSocketService), on loopback. No served
 * package provides a socket.io server that fits this client, so this speaks the small part of
 * the protocol the client uses: Engine.IO 3 over HTTP long-polling (no upgrade), the root
 * namespace, and event packets. "authenticate" is checked against the subscription API's access
 * tokens: a valid one is answered "connected", any other closes the namespace ("41"). When a
 * second device of the same account authenticates, the device that held the account before, and
 * only that one, gets "device_disconnected" with ANOTHER_DEVICE_LOGIN. "heartbeat" is acknowledged.
 */
package com.mellelia.eng.alwayshome.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class DeviceChannel extends JsonHttp {
    private final Map<String, BlockingQueue<String>> outboxes = new ConcurrentHashMap<>();
    /** The account and device id of each accepted authenticate, in order. */
    public final List<String> authenticated = new CopyOnWriteArrayList<>();
    /** The session and device id that hold each account. */
    private final Map<String, String[]> holders = new ConcurrentHashMap<>();
    private final SubscriptionApi api;

    public DeviceChannel(SubscriptionApi api) throws IOException {
        super();
        this.api = api;
    }

    private void event(String sid, String name, JsonObject data) {
        JsonArray packet = new JsonArray();
        packet.add(name);
        packet.add(data);
        outboxes.get(sid).add("42" + packet);
    }

    @Override
    protected Answer handle(String method, String path, HttpExchange ex) throws IOException {
        if (!path.startsWith("/socket.io")) {
            return new Answer(404, "");
        }
        String sid = query(ex.getRequestURI().getRawQuery()).get("sid");
        if (sid == null) {
            sid = token();
            BlockingQueue<String> outbox = new LinkedBlockingQueue<>();
            outbox.add("40");
            outboxes.put(sid, outbox);
            return new Answer(200, payload("0{\"sid\":\"" + sid + "\",\"upgrades\":[],\"pingInterval\":25000,\"pingTimeout\":60000}"));
        }
        BlockingQueue<String> outbox = outboxes.get(sid);
        if (outbox == null) {
            return new Answer(400, "unknown session");
        }
        if (method.equals("POST")) {
            String body = body(ex);
            int i = 0;
            while (i < body.length()) {
                int colon = body.indexOf(':', i);
                int length = Integer.parseInt(body.substring(i, colon));
                receive(sid, body.substring(colon + 1, colon + 1 + length));
                i = colon + 1 + length;
            }
            return new Answer(200, "ok");
        }
        StringBuilder out = new StringBuilder();
        try {
            // An empty poll ends after one second with a noop, whereas an Engine.IO server holds
            // it until a packet is ready.
            String first = outbox.poll(1, TimeUnit.SECONDS);
            if (first == null) {
                return new Answer(200, payload("6"));
            }
            out.append(payload(first));
            String more;
            while ((more = outbox.poll()) != null) {
                out.append(payload(more));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return new Answer(200, out.toString());
    }

    private void receive(String sid, String packet) {
        if (packet.equals("2")) {
            outboxes.get(sid).add("3");
        } else if (packet.startsWith("42")) {
            JsonArray event = new JsonParser().parse(packet.substring(2)).getAsJsonArray();
            String name = event.get(0).getAsString();
            if (name.equals("authenticate")) {
                JsonObject data = event.size() > 1 ? event.get(1).getAsJsonObject() : new JsonObject();
                String device = data.has("deviceId") ? data.get("deviceId").getAsString() : "";
                String email = api.emailForToken(data.has("token") ? data.get("token").getAsString() : null);
                if (email == null) {
                    outboxes.get(sid).add("41");
                    return;
                }
                authenticated.add(email + " " + device);
                String[] before = holders.put(email, new String[]{sid, device});
                if (before != null && !before[1].equals(device) && outboxes.containsKey(before[0])) {
                    JsonObject notice = new JsonObject();
                    notice.addProperty("reason", "ANOTHER_DEVICE_LOGIN");
                    notice.addProperty("message", "Your account was signed in on another device");
                    event(before[0], "device_disconnected", notice);
                }
                JsonObject ok = new JsonObject();
                ok.addProperty("deviceId", device);
                event(sid, "connected", ok);
            } else if (name.equals("heartbeat")) {
                event(sid, "heartbeat_ack", new JsonObject());
            }
        } else if (packet.equals("1") || packet.startsWith("41")) {
            holders.values().removeIf(h -> h[0].equals(sid));
        }
    }

    private static String payload(String packet) {
        return packet.length() + ":" + packet;
    }

    /** The fields of a request's query. */
    private static Map<String, String> query(String query) {
        Map<String, String> fields = new java.util.HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return fields;
    }

    /** The URL WebSocketService.WEBSOCKET_URL takes. */
    public String url() {
        return baseUrl();
    }
}
