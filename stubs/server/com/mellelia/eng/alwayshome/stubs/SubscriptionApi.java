/*
 * Stand-in for the subscription API behind ApiClient (BASE_URL): auth register and login with
 * hashed passwords, subscription access check and creation, payments (create, status,
 * test-complete), the payment page /pay/{id} (shows the payment, pays nothing) and pricing, on
 * in-memory data. Subscriptions and payments are charged at the plan's price from pricing, not at
 * the amount the client sends. A new account has no access; access comes only from a payment
 * completed through test-complete. The accounts can be shared with the account backend
 * (AccountBackend(SubscriptionApi)). It also serves the trial backend (the same register call)
 * and the device-status API: a device's first check-in for an account makes it the active one;
 * the one it displaced is told ANOTHER_DEVICE_LOGIN on its next check, and its check-in after
 * that (a new login there) makes it active again. The device channel checks its tokens here.
 */
package com.mellelia.eng.alwayshome.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class SubscriptionApi extends JsonHttp {
    private static final double ANNUAL_PRICE = 99.0;
    private static final double MONTHLY_PRICE = 9.9;

    private static final class User {
        int id;
        String email;
        String createdAt = Instant.now().toString();
    }

    private static final class Subscription {
        int id;
        int userId;
        String plan;
        double amount;
        String status = "pending";
        String start;
        String end;
    }

    private static final class Payment {
        String id;
        int subscriptionId;
        double amount;
        String status = "pending";
        String createdAt = Instant.now().toString();
        String completedAt;
    }

    private final AtomicInteger ids = new AtomicInteger(1);
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, User> tokens = new ConcurrentHashMap<>();
    private final Map<Integer, Subscription> subscriptions = new ConcurrentHashMap<>();
    private final Map<String, Payment> payments = new ConcurrentHashMap<>();
    private final Map<String, String> activeDevice = new ConcurrentHashMap<>();
    private final Map<String, java.util.Set<String>> seenDevices = new ConcurrentHashMap<>();
    /** The device-status checks received, as "email deviceId". */
    public final java.util.List<String> deviceChecks = new java.util.concurrent.CopyOnWriteArrayList<>();

    public SubscriptionApi() throws IOException {
        super();
    }

    /** The account of a valid access token, or null; the device channel checks its tokens here. */
    public String emailForToken(String token) {
        User user = token == null ? null : tokens.get(token);
        return user == null ? null : user.email;
    }

    /** The member's record, made when an account from the shared list first comes here. */
    private User user(String email) {
        return users.computeIfAbsent(email, e -> {
            User u = new User();
            u.id = ids.getAndIncrement();
            u.email = e;
            return u;
        });
    }

    /** The value of ApiClient.BASE_URL for this server. */
    public String apiUrl() {
        return baseUrl() + "/api";
    }

    @Override
    protected Answer handle(String method, String path, HttpExchange ex) throws IOException {
        String[] p = path.split("/");
        if (path.equals("/api/auth/register") && method.equals("POST")) {
            return register(json(ex));
        }
        if (path.equals("/api/auth/login") && method.equals("POST")) {
            return login(json(ex));
        }
        if (path.equals("/api/device/check-status") && method.equals("POST")) {
            JsonObject in = json(ex);
            String email = in.has("email") ? in.get("email").getAsString().toLowerCase() : "";
            String device = in.has("deviceId") ? in.get("deviceId").getAsString() : "";
            deviceChecks.add(email + " " + device);
            // Only accounts in the shared password map are answered, so an account registered
            // through the shared account backend counts here too, even before it has a User
            // record.
            if (!passwords.containsKey(email)) {
                return new Answer(404, error("Unknown account", "USER_NOT_FOUND", null));
            }
            java.util.Set<String> seen = seenDevices.computeIfAbsent(email, e -> ConcurrentHashMap.newKeySet());
            if (seen.add(device)) {
                activeDevice.put(email, device);
            }
            JsonObject o = new JsonObject();
            boolean active = device.equals(activeDevice.get(email));
            o.addProperty("active", active);
            if (!active) {
                o.addProperty("reason", "ANOTHER_DEVICE_LOGIN");
                // Told and logged out there: its next check-in is a new login, which makes it active again.
                seen.remove(device);
            }
            return ok(o);
        }
        if (path.equals("/api/pricing/current")) {
            JsonObject pricing = new JsonObject();
            pricing.add("annual", price(ANNUAL_PRICE));
            pricing.add("monthly", price(MONTHLY_PRICE));
            JsonObject o = new JsonObject();
            o.addProperty("success", true);
            o.add("pricing", pricing);
            return ok(o);
        }
        if (p.length == 3 && p[1].equals("pay")) {
            Payment payment = payments.get(p[2]);
            return new Answer(payment == null ? 404 : 200, "<html><body>Payment " + p[2] + ": "
                    + (payment == null ? "unknown" : String.format("%.2f USD, %s", payment.amount, payment.status)) + "</body></html>");
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        User user = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        if (user == null) {
            return new Answer(401, error("Invalid or expired token", "TOKEN_INVALID", "SHOW_LOGIN"));
        }
        if (path.equals("/api/subscriptions/check-access")) {
            return ok(access(user));
        }
        if (path.equals("/api/subscriptions") && method.equals("POST")) {
            JsonObject in = json(ex);
            Subscription s = new Subscription();
            s.id = ids.getAndIncrement();
            s.userId = user.id;
            // Any plan other than "monthly", or no plan at all, is charged the annual price: plan
            // "weekly" costs 99.0 and, once paid, lasts 365 days.
            s.plan = in.has("plan") ? in.get("plan").getAsString() : "annual";
            // The plan's own price, whatever amount the request holds.
            s.amount = s.plan.equals("monthly") ? MONTHLY_PRICE : ANNUAL_PRICE;
            subscriptions.put(s.id, s);
            JsonObject o = new JsonObject();
            o.addProperty("message", "Subscription created");
            o.add("subscription", subscription(s));
            o.addProperty("nextStep", "payment");
            return new Answer(201, o);
        }
        if (path.equals("/api/payments") && method.equals("POST")) {
            JsonObject in = json(ex);
            Subscription s = in.has("subscriptionId") && !in.get("subscriptionId").isJsonNull()
                    ? subscriptions.get(in.get("subscriptionId").getAsInt()) : null;
            if (s == null || s.userId != user.id) {
                return new Answer(404, error("Subscription not found", "SUBSCRIPTION_NOT_FOUND", null));
            }
            Payment pay = new Payment();
            pay.id = "pay_" + ids.getAndIncrement();
            pay.subscriptionId = s.id;
            pay.amount = s.amount;
            payments.put(pay.id, pay);
            JsonObject o = new JsonObject();
            o.addProperty("paymentId", pay.id);
            o.addProperty("paymentUrl", baseUrl() + "/pay/" + pay.id);
            o.addProperty("status", pay.status);
            o.addProperty("amount", pay.amount);
            return new Answer(201, o);
        }
        if (p.length == 5 && p[2].equals("payments")) {
            Payment pay = payments.get(p[3]);
            Subscription s = pay == null ? null : subscriptions.get(pay.subscriptionId);
            if (s == null || s.userId != user.id) {
                return new Answer(404, error("Payment not found", "PAYMENT_NOT_FOUND", null));
            }
            if (p[4].equals("test-complete") && method.equals("POST")) {
                pay.status = "completed";
                pay.completedAt = Instant.now().toString();
                s.status = "active";
                s.start = pay.completedAt;
                s.end = Instant.now().plus(s.plan.equals("monthly") ? 30 : 365, ChronoUnit.DAYS).toString();
                JsonObject o = new JsonObject();
                o.addProperty("success", true);
                o.addProperty("subscriptionId", String.valueOf(s.id));
                o.addProperty("message", "Payment completed");
                return ok(o);
            }
            if (p[4].equals("status")) {
                JsonObject o = new JsonObject();
                o.addProperty("paymentId", pay.id);
                o.addProperty("status", pay.status);
                o.addProperty("amount", pay.amount);
                o.addProperty("createdAt", pay.createdAt);
                o.addProperty("completedAt", pay.completedAt);
                return ok(o);
            }
        }
        return new Answer(404, error("Not found", "NOT_FOUND", null));
    }

    private Answer register(JsonObject in) {
        String email = in.has("email") ? in.get("email").getAsString().trim().toLowerCase() : "";
        String password = in.has("password") ? in.get("password").getAsString() : "";
        if (!email.matches(".+@.+\\..+") || password.length() < 6) {
            return new Answer(400, error("A valid email and a password of at least 6 characters are required", "VALIDATION_ERROR", null));
        }
        if (passwords.putIfAbsent(email, hash(password, token())) != null) {
            return new Answer(409, error("Email already registered", "EMAIL_EXISTS", "SHOW_LOGIN"));
        }
        return new Answer(201, session(user(email), "Registration successful"));
    }

    private Answer login(JsonObject in) {
        String email = in.has("email") ? in.get("email").getAsString().trim().toLowerCase() : "";
        if (!in.has("password") || !matches(in.get("password").getAsString(), passwords.get(email))) {
            return new Answer(401, error("Invalid email or password", "INVALID_CREDENTIALS", null));
        }
        return ok(session(user(email), "Login successful"));
    }

    private JsonObject session(User user, String message) {
        String access = token();
        tokens.put(access, user);
        JsonObject t = new JsonObject();
        t.addProperty("accessToken", access);
        t.addProperty("refreshToken", token());
        // The access token stays valid for as long as this server runs, whatever expiresIn says,
        // because nothing removes it from tokens; the refresh token is not stored, so no route
        // accepts it.
        t.addProperty("expiresIn", "3600");
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        o.add("user", user(user));
        o.add("tokens", t);
        o.addProperty("hasActiveSubscription", active(user) != null);
        return o;
    }

    private Subscription active(User user) {
        for (Subscription s : subscriptions.values()) {
            // Only test-complete sets status to "active", and it sets end in the same step, so
            // Instant.parse never gets a null end here.
            if (s.userId == user.id && s.status.equals("active") && Instant.parse(s.end).isAfter(Instant.now())) {
                return s;
            }
        }
        return null;
    }

    private JsonObject access(User user) {
        Subscription s = active(user);
        JsonObject o = new JsonObject();
        o.addProperty("hasAccess", s != null);
        o.addProperty("accessLevel", s != null ? "full" : "none");
        o.addProperty("message", s != null ? "Subscription active" : "No active subscription");
        o.add("user", user(user));
        if (s != null) {
            o.add("subscription", subscription(s));
        }
        return o;
    }

    private static JsonObject user(User user) {
        JsonObject u = new JsonObject();
        u.addProperty("id", user.id);
        u.addProperty("email", user.email);
        u.addProperty("is_verified", false);
        u.addProperty("created_at", user.createdAt);
        return u;
    }

    private static JsonObject subscription(Subscription s) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(s.id));
        o.addProperty("user_id", s.userId);
        o.addProperty("status", s.status);
        o.addProperty("start_date", s.start);
        o.addProperty("end_date", s.end);
        o.addProperty("amount", s.amount);
        o.addProperty("currency", "USD");
        o.addProperty("isActive", s.status.equals("active"));
        // Always false, even once end has passed; an expired subscription shows up only through
        // active() returning null.
        o.addProperty("isExpired", false);
        return o;
    }

    private static JsonObject price(double amount) {
        JsonObject o = new JsonObject();
        o.addProperty("amount", amount);
        o.addProperty("currency", "USD");
        o.addProperty("discount_percentage", 0);
        o.addProperty("original_amount", amount);
        return o;
    }
}
