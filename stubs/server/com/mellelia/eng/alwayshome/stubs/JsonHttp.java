/*
 * Part of the servers' stand-ins: a small JSON-over-HTTP server on loopback (the JDK's own
 * com.sun.net.httpserver), shared by the stand-ins of the app's HTTP servers.
 */
package com.mellelia.eng.alwayshome.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public abstract class JsonHttp implements Closeable {
    protected static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();
    protected final HttpServer server;
    /** Members' salted password hashes by lower-case name, shared with the stand-ins built from this one. */
    protected final Map<String, String> passwords;
    private volatile boolean closed;

    /** An answer: HTTP status and JSON body. */
    protected static final class Answer {
        final int status;
        final Object body;
        final java.util.List<String[]> headers = new java.util.ArrayList<>();

        Answer(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    protected JsonHttp() throws IOException {
        this(null);
    }

    /** A server that shares its members' accounts with another stand-in, or has its own when null. */
    protected JsonHttp(JsonHttp members) throws IOException {
        passwords = members == null ? new java.util.concurrent.ConcurrentHashMap<>() : members.passwords;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                Answer a = handle(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), exchange);
                byte[] out = a.body instanceof byte[] ? (byte[]) a.body
                        : (a.body instanceof String ? (String) a.body : GSON.toJson(a.body)).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", a.body instanceof byte[] ? "application/octet-stream"
                        : a.body instanceof String ? "text/html" : "application/json");
                a.headers.forEach(h -> exchange.getResponseHeaders().add(h[0], h[1]));
                exchange.sendResponseHeaders(a.status, out.length == 0 ? -1 : out.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(out);
                } catch (IOException e) {
                    // The client went away in the middle of the answer (a paused download): not an error here.
                }
            } catch (Exception e) {
                if (closed) {
                    return; // stopped with this request still open: nobody reads the answer
                }
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    protected abstract Answer handle(String method, String path, HttpExchange exchange) throws IOException;

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String hostAndPort() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    protected static Answer ok(Object body) {
        return new Answer(200, body);
    }

    protected static JsonObject error(String error, String code, String action) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("code", code);
        o.addProperty("action", action);
        return o;
    }

    protected static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    protected static JsonObject json(HttpExchange exchange) throws IOException {
        String text = body(exchange);
        return text.isEmpty() ? new JsonObject() : new JsonParser().parse(text).getAsJsonObject();
    }

    /** Form fields of a POST body, or the query of a GET. */
    protected static Map<String, String> form(HttpExchange exchange) throws IOException {
        String text = "GET".equals(exchange.getRequestMethod()) ? exchange.getRequestURI().getRawQuery() : body(exchange);
        Map<String, String> fields = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    protected static String token() {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** Salted SHA-256 of a password, as "salt:hash". */
    protected static String hash(String password, String salt) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8));
            return salt + ":" + Base64.getEncoder().encodeToString(d);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    protected static boolean matches(String password, String stored) {
        // The salt comes from token(), which is URL-safe Base64 and has no ':', so the first ':'
        // always ends the salt; a name with no stored entry gives false before any hashing.
        return stored != null && stored.equals(hash(password, stored.substring(0, stored.indexOf(':'))));
    }

    @Override
    public void close() {
        closed = true;
        server.stop(0);
    }
}
