/*
 * Stand-in for the account and plan backend behind the Retrofit services (HttpAdapter's base
 * URL), on in-memory data. It serves api/regist/ and api/regist_ts/, api/login/ and
 * api/login_ts/ (session cookie and CSRF token; a provider token signs in the e-mail's account,
 * made if new), api/reset_password/ and
 * api/reset_password_ts/, api/host_list/, api/startup/ (guide pages), api/plans/, api/plans_ts/
 * and api/packages/, api/update/ and api/update_ts/, the release download /download/app.apk (byte
 * ranges, 416 past the end), and with a session: api/logout/, api/user_info/ (the detail with the
 * VPN cloud value), api/device/configuration/, api/device/online/ and offline/, api/fcm_key/,
 * api/log_receiver/, api/vpn_event/, api/device/usage/, api/book_plan/ and api/book_plan_ts/,
 * api/day_free_plan/ (GET and POST), api/app_message/ and api/share_url/. Answers use the app's
 * envelope {code, error, data}; code 0 is success, 3 a refused login or unknown e-mail, 5 an
 * unpaid booking, 6 a taken name. Calls that need a login answer 403 without a session. A new
 * account has no plan ("NoPlan", no expiry) until it books a free plan or the day-free plan; a
 * paid plan needs a payment this stand-in cannot see, so it stays unbooked. Each account keeps
 * its role ("homeproxy" unless an operator gives another). The accounts can be shared with the
 * subscription API, so that one list stands behind both logins.
 */
package com.mellelia.eng.alwayshome.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AccountBackend extends JsonHttp {
    private static final class Account {
        /** The end of the booked plan, or null while none is booked. */
        String expire;
        boolean dayFreeUsed;
        String role = "homeproxy";
        final List<String> devicesOnline = new ArrayList<>();
    }

    /** id, name, price and days of each plan. */
    private static final String[][] PLANS = {{"1", "Monthly", "9.90", "30"}, {"2", "Yearly", "99.00", "365"}, {"3", "Free Trial", "0.00", "1"}};
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** The cloud value each user's detail carries, host:port. */
    public volatile String cloud = "";
    /** The newest release and the oldest still supported, with the download URL. */
    public volatile String latestVersion = "4.0.0.1";
    public volatile String compatibleVersion = "4.0.0.1";
    public volatile String downloadUrl = "";
    /** The release package served at /download/app.apk, with byte ranges. */
    public volatile byte[] release = new byte[0];
    /** The Range header of the last download request, or null. */
    public volatile String lastRange;
    /** The number of download requests. */
    public volatile int downloads;

    public AccountBackend() throws IOException {
        super();
    }

    /** A backend with the same accounts as the subscription API. */
    public AccountBackend(SubscriptionApi members) throws IOException {
        super(members);
    }

    /** An account as an operator would create it. */
    public void addAccount(String username, String password) {
        addAccount(username, password, "homeproxy");
    }

    public void addAccount(String username, String password, String role) {
        passwords.put(username.toLowerCase(), hash(password, token()));
        account(username.toLowerCase()).role = role;
    }

    /** The plan record of an account from the shared list, made when it first comes here. */
    private Account account(String username) {
        return accounts.computeIfAbsent(username, u -> new Account());
    }

    private static JsonObject envelope(int code, String error, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("error", error);
        o.add("data", data);
        return o;
    }

    private static Answer done(JsonElement data) {
        return ok(envelope(0, null, data));
    }

    private static Answer refused(int code, String error) {
        return ok(envelope(code, error, null));
    }

    private JsonObject detail(String username) {
        Account a = account(username);
        boolean booked = a.expire != null;
        JsonObject user = new JsonObject();
        user.addProperty("username", username);
        user.addProperty("email", username);
        JsonObject o = new JsonObject();
        o.add("user", user);
        o.addProperty("expire_time", booked ? a.expire : "");
        o.addProperty("start_time", Instant.now().toString().replace("Z", ""));
        o.addProperty("plan_status", booked ? "Normal" : "NoPlan");
        o.addProperty("service_in_use", "false");
        o.addProperty("cloud", cloud);
        o.addProperty("maintain", "false");
        o.addProperty("ntsf", "false");
        o.addProperty("upgrade", "false");
        o.addProperty("cloud_use_https", "false");
        o.add("configuration", envelope(0, null, configuration(username)));
        return o;
    }

    private JsonObject configuration(String username) {
        Account a = account(username);
        JsonObject c = new JsonObject();
        c.addProperty("MaxDeviceNum", 3);
        c.addProperty("CurrentDeviceNum", a.devicesOnline.size());
        c.addProperty("role", a.role);
        c.addProperty("status", a.devicesOnline.isEmpty() ? "offline" : "online");
        return c;
    }

    private String session(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                if (part.trim().startsWith("sessionid=")) {
                    return sessions.get(part.trim().substring("sessionid=".length()));
                }
            }
        }
        return null;
    }

    @Override
    protected Answer handle(String method, String path, HttpExchange ex) throws IOException {
        if (path.equals("/download/app.apk")) {
            downloads++;
            lastRange = ex.getRequestHeaders().getFirst("Range");
            java.util.regex.Matcher range = java.util.regex.Pattern.compile("bytes=(\\d+)-").matcher(String.valueOf(lastRange));
            int from = range.matches() ? Integer.parseInt(range.group(1)) : 0;
            if (from > 0 && from >= release.length) {
                Answer a = new Answer(416, new byte[0]);
                a.headers.add(new String[]{"Content-Range", "bytes */" + release.length});
                return a;
            }
            Answer a = new Answer(from > 0 ? 206 : 200, java.util.Arrays.copyOfRange(release, from, release.length));
            if (from > 0) {
                a.headers.add(new String[]{"Content-Range", "bytes " + from + "-" + (release.length - 1) + "/" + release.length});
            }
            return a;
        }
        switch (path) {
            case "/api/regist/":
            case "/api/regist_ts/": {
                JsonObject in = json(ex);
                JsonObject user = in.getAsJsonObject("user");
                String name = user.get("username").getAsString().toLowerCase();
                String password = user.get("password").getAsString();
                if (!name.matches(".+@.+\\.[a-z]+") || password.length() < 6) {
                    return refused(2, "Invalid email or password too short");
                }
                if (passwords.putIfAbsent(name, hash(password, token())) != null) {
                    return refused(6, "User already exists");
                }
                return done(null);
            }
            case "/api/login/":
            case "/api/login_ts/": {
                Map<String, String> f = form(ex);
                String name = f.getOrDefault("username", "").toLowerCase();
                boolean social = !f.getOrDefault("token", "").isEmpty();
                if (!passwords.containsKey(name) && social) {
                    addAccount(name, token());
                } else if (!social && !matches(f.getOrDefault("password", ""), passwords.get(name))) {
                    return refused(3, "Wrong username or password");
                }
                String sid = token();
                sessions.put(sid, name);
                JsonObject body = detail(name);
                body.addProperty("code", 0);
                Answer answer = ok(body);
                answer.headers.add(new String[]{"Set-Cookie", "csrftoken=" + token() + "; Path=/"});
                answer.headers.add(new String[]{"Set-Cookie", "sessionid=" + sid + "; Path=/"});
                return answer;
            }
            case "/api/reset_password/":
            case "/api/reset_password_ts/": {
                String email = form(ex).getOrDefault("email", "").toLowerCase();
                return passwords.containsKey(email) ? done(null) : refused(3, "No account with this email");
            }
            case "/api/host_list/": {
                JsonObject o = new JsonObject();
                o.addProperty("ip", "");
                return done(o);
            }
            case "/api/startup/": {
                JsonObject o = new JsonObject();
                o.addProperty("total_pages", "0");
                for (int i = 1; i <= 4; i++) {
                    o.addProperty("page" + i, "");
                }
                return done(o);
            }
            case "/api/plans/":
            case "/api/plans_ts/":
            case "/api/packages/": {
                JsonArray list = new JsonArray();
                for (String[] p : PLANS) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", Integer.parseInt(p[0]));
                    o.addProperty("name", p[1]);
                    o.addProperty("remark", p[1] + " access");
                    o.addProperty("price", Double.parseDouble(p[2]));
                    o.addProperty("plan_scope", "All");
                    o.addProperty("pid", "plan-" + p[0]);
                    list.add(o);
                }
                return done(list);
            }
            case "/api/update/":
            case "/api/update_ts/": {
                JsonObject o = new JsonObject();
                o.addProperty("code", 0);
                o.add("current", version(latestVersion));
                o.add("latest_compatible", version(compatibleVersion));
                return done(o);
            }
            default:
                break;
        }
        String user = session(ex);
        if (user == null) {
            return new Answer(403, envelope(4, "Login required", null));
        }
        Account account = account(user);
        Map<String, String> f = form(ex);
        switch (path) {
            case "/api/logout/":
                sessions.values().remove(user);
                return done(null);
            case "/api/user_info/":
                return done(detail(user));
            case "/api/device/configuration/":
                return done(configuration(user));
            case "/api/device/online/":
                account.devicesOnline.add(f.get("device_id"));
                return done(null);
            case "/api/device/offline/":
                account.devicesOnline.remove(f.get("device_id"));
                return done(null);
            case "/api/log_receiver/":
                return ok(envelope(0, null, new com.google.gson.JsonPrimitive("True")));
            case "/api/fcm_key/":
            case "/api/vpn_event/":
            case "/api/device/usage/":
                return done(null);
            case "/api/book_plan/":
            case "/api/book_plan_ts/":
                for (String[] p : PLANS) {
                    if (p[0].equals(f.get("plan_id")) && Double.parseDouble(p[2]) == 0) {
                        account.expire = Instant.now().plus(Integer.parseInt(p[3]), ChronoUnit.DAYS).toString().replace("Z", "");
                        return done(null);
                    }
                }
                return refused(5, "Payment not completed");
            case "/api/day_free_plan/": {
                if (method.equals("POST")) {
                    account.dayFreeUsed = true;
                    account.expire = Instant.now().plus(1, ChronoUnit.HOURS).toString().replace("Z", "");
                    return done(null);
                }
                JsonObject o = new JsonObject();
                o.addProperty("used", account.dayFreeUsed);
                o.addProperty("free_hours", 1);
                o.addProperty("plan_id", "day-free");
                return done(o);
            }
            case "/api/app_message/":
                return ok(envelope(0, null, new com.google.gson.JsonPrimitive("")));
            case "/api/share_url/":
                return ok(envelope(0, null, new com.google.gson.JsonPrimitive(baseUrl() + "/share/" + user)));
            default:
                return new Answer(404, envelope(1, "Not found", null));
        }
    }

    private JsonObject version(String number) {
        JsonObject o = new JsonObject();
        o.addProperty("number", number);
        o.addProperty("url", downloadUrl);
        return o;
    }
}
