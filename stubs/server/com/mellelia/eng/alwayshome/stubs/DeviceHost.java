/*
 * The host's part under Robolectric, which has no system to run the app: it starts the
 * activities and services the app asks for, answers the permission and VPN consent dialogs yes,
 * delivers activity results, and hands intents meant for other apps to a callback.
 */
package com.mellelia.eng.alwayshome.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;

import com.mellelia.eng.alwayshome.base.http.HttpAdapter;
import com.mellelia.eng.alwayshome.base.http.HttpExcutor;
import com.mellelia.eng.alwayshome.client.constant.AppConstant;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

public class DeviceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Set<Activity> forResult = new HashSet<>();
    private ShadowActivity.PermissionsRequest answered;
    private final java.util.Map<String, ServiceController<? extends android.app.Service>> services = new java.util.HashMap<>();
    /** Gets intents meant for other apps (a browser, a mail app). */
    public Consumer<Intent> outside = intent -> System.out.println("== outside the app: " + intent);
    /** Called after every turn with the activity on top. */
    public Consumer<Activity> onTurn = activity -> { };

    /**
     * Points the app's backend host fields at this machine, so that no call goes to the fixed
     * hosts the code names; without a stand-in, port 9 refuses at once.
     */
    public static void useLoopbackBackend(String hostAndPort) {
        AppConstant.protoType = "http://";
        AppConstant.host = hostAndPort;
        AppConstant.proxyURL = hostAndPort;
        AppConstant.baseURL = AppConstant.protoType + hostAndPort;
        HttpAdapter.init();
        HttpExcutor.userChange = 1;
        HttpExcutor.goodsChange = 1;
        HttpExcutor.deviceChange = 1;
    }

    /**
     * The installed app's signing certificate, which Robolectric leaves out: a development
     * certificate, not the release one.
     */
    public static void signInstalledApp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new android.content.pm.Signature[]{new android.content.pm.Signature("0123456789abcdef")};
    }

    public DeviceHost() {
        signInstalledApp();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** The app's running service of that class, or null. */
    public <T extends android.app.Service> T service(Class<T> cls) {
        ServiceController<? extends android.app.Service> running = services.get(cls.getName());
        return running == null ? null : cls.cast(running.get());
    }

    public void launch(Intent intent) {
        open(intent);
    }

    /** Turns the device: the top screen is made again from its saved state. */
    public void rotate() {
        stack.peek().recreate();
    }

    /** Runs turns until the condition holds; fails after the time limit. */
    public void runUntil(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end || stack.isEmpty()) {
                throw new AssertionError("timed out waiting for " + what + "; on " + top());
            }
            turn();
        }
    }

    /** One turn: run the app a little, then do what it asked the system for. */
    public void turn() {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        Activity top = top();
        ShadowActivity shadow = shadowOf(top);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request != null && request != answered) {
            answered = request;
            System.out.println("== permission dialog: granted " + String.join(", ", request.requestedPermissions));
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            startService(service);
        }
        ShadowActivity.IntentForResult started;
        while ((started = shadow.getNextStartedActivityForResult()) != null) {
            handle(started.intent, started.requestCode);
        }
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            Activity done = c.get();
            if (done.isFinishing()) {
                stack.remove(c);
                c.pause().stop().destroy();
                if (forResult.remove(done) && !stack.isEmpty()) {
                    shadowOf(top()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                }
                if (!stack.isEmpty() && top() != top) {
                    stack.peek().resume();
                }
            }
        }
        if (!stack.isEmpty()) {
            onTurn.accept(top());
        }
    }

    private void handle(Intent intent, int requestCode) {
        String cls = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        Intent consent = VpnService.prepare(app);
        if (consent != null && consent.filterEquals(intent)) {
            System.out.println("== VPN consent dialog: allowed");
            ShadowVpnService.setPrepareResult(null);
            shadowOf(top()).receiveResult(intent, Activity.RESULT_OK, null);
        } else if (cls != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
            boolean open = stack.stream().anyMatch(c -> c.get().getClass().getName().equals(cls));
            // A screen that is already open and named with FLAG_ACTIVITY_CLEAR_TOP is left as it
            // is in this stub: nothing above it is finished and it gets no new intent. Android
            // instead finishes the screens above it and hands it the intent, or makes it anew.
            if (open && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                return;
            }
            stack.peek().pause();
            open(intent);
            if (requestCode >= 0) {
                forResult.add(top());
            }
        } else if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            outside.accept(intent);
        }
    }

    /** Delivers a start to the app's service, creating it first when it is not running. */
    @SuppressWarnings("unchecked")
    public void startService(Intent service) {
        String name = service.getComponent().getClassName();
        ServiceController<? extends android.app.Service> running = services.get(name);
        if (running == null || shadowOf(running.get()).isStoppedBySelf()) {
            System.out.println("== system: starts " + service.getComponent().getShortClassName());
            try {
                running = Robolectric.buildService((Class<? extends android.app.Service>) Class.forName(name), service).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, running);
        }
        // Every start gets start id 1 in this stub. Android gives each start of a service a new,
        // rising id, which stopSelfResult(int) compares with the latest one.
        running.withIntent(service).startCommand(0, 1);
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            stack.push(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
