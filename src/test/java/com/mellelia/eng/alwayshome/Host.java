/*
 * Shared helpers for these Robolectric tests. await pumps the main looper while background threads
 * answer, so network callbacks and posted work can run. The login, registration and activity
 * helpers are built on await, and they fail the test with an AssertionError when it times out.
 * startRequestedVpnService checks that the app asked for AppxService and then starts it the way
 * the system would.
 */
package com.mellelia.eng.alwayshome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.mellelia.eng.alwayshome.client.api.ApiClient;
import com.mellelia.eng.alwayshome.client.api.AuthRequest;
import com.mellelia.eng.alwayshome.client.api.AuthResponse;
import com.mellelia.eng.alwayshome.client.constant.AppConstant;
import com.mellelia.eng.alwayshome.client.model.user.UserDetail;
import com.mellelia.eng.alwayshome.client.user.service.UserHttpManager;
import com.tornevo.service.AppxService;

import java.util.concurrent.atomic.AtomicReference;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part in tests: runs the main looper while background threads answer, and starts a
 * service the app asked for, as the system would.
 */
public final class Host {
    private Host() {
    }

    /**
     * Polls the condition for up to 15 seconds. Each round runs 20 ms of main looper time and then
     * sleeps 20 ms, so posted callbacks run and other threads get time to answer. A final idle
     * runs whatever is still queued, and a timeout fails with the given description.
     */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Logs in to the account backend through the app's own UserHttpManager, remembering the user. */
    public static UserDetail loginToBackend(String username, String password) {
        AtomicReference<UserDetail> user = new AtomicReference<>();
        // The login sends the shared AppConstant.deviceId map, so the backend sees whichever
        // device id the test set last.
        UserHttpManager.getInstance().login(AppConstant.deviceId, username, password, true, true, "",
                new UserHttpManager.OnLoginSuccessListener() {
                    public void onLoginSuccess(UserDetail d) { user.set(d); }
                    public void onLoginFail() { throw new AssertionError("login failed"); }
                }, null);
        // A failed login throws inside the listener; if that listener runs off the test thread,
        // the test fails here through the timeout.
        await("the login", () -> user.get() != null);
        return user.get();
    }

    /** Creates an account on the subscription API through the app's own ApiClient. */
    public static AuthResponse registerSubscriptionAccount(String email, String password) {
        AtomicReference<AuthResponse> done = new AtomicReference<>();
        new ApiClient(RuntimeEnvironment.getApplication()).register(new AuthRequest(email, password, null),
                new ApiClient.ApiCallback<AuthResponse>() {
                    public void onSuccess(AuthResponse result) { done.set(result); }
                    public void onError(String error) { throw new AssertionError(error); }
                });
        await("registration", () -> done.get() != null);
        return done.get();
    }

    /** Waits until the app starts an activity of that class, and returns its intent. */
    public static Intent awaitStartedActivity(Class<?> screen) {
        AtomicReference<Intent> found = new AtomicReference<>();
        // Each poll removes one started activity from the queue, and intents of other classes are
        // thrown away, so earlier starts cannot satisfy a later wait.
        await(screen.getSimpleName(), () -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName())) {
                found.set(next);
            }
            return found.get() != null;
        });
        return found.get();
    }

    /** Starts the AppxService that the app asked the system for. */
    public static AppxService startRequestedVpnService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedService();
        // Only the next started service is checked, so it must be the AppxService request and not
        // some other service started before it.
        if (intent == null || !AppxService.class.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("the app did not start AppxService: " + intent);
        }
        // Builds the service with that intent and delivers onStartCommand with flags 0 and start
        // id 1.
        return Robolectric.buildService(AppxService.class, intent).create().startCommand(0, 1).get();
    }
}
