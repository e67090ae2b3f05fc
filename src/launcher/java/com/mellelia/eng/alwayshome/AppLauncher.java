package com.mellelia.eng.alwayshome;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.VpnService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mellelia.eng.alwayshome.client.api.ApiClient;
import com.mellelia.eng.alwayshome.client.entry.EntryActivity;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;
import com.mellelia.eng.alwayshome.stubs.CloudStub;
import com.mellelia.eng.alwayshome.stubs.SubscriptionApi;
import com.mellelia.eng.alwayshome.stubs.TunDevice;
import com.tornevo.service.AppxService;

import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Starts the app under Robolectric as a device would: the servers' stand-ins on loopback, the
 * launcher intent, the system's part (permission and VPN consent dialogs answered yes, services
 * and activities started when the app asks) and a user who signs up and pays when asked. Prints
 * each screen it reaches. Run with the README's start command; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TunDevice.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final List<String> printed = new ArrayList<>();
    private String lastScreen = "";
    private ShadowActivity.PermissionsRequest answered;
    private ServiceController<AppxService> vpn;
    private final java.util.Set<Activity> forResult = new java.util.HashSet<>();

    @Test
    public void start() throws Exception {
        try (CloudStub cloud = new CloudStub(); SubscriptionApi api = new SubscriptionApi()) {
            ApiClient.BASE_URL = api.apiUrl();
            PreferencesUtils.putString(app, R.string.cloud, cloud.endpoint());
            System.out.println("== stand-ins: cloud " + cloud.endpoint() + ", subscription API " + api.apiUrl());

            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(app, EntryActivity.class.getName());
            open(launch);
            long end = System.currentTimeMillis() + 60000;
            while (System.currentTimeMillis() < end && !stack.isEmpty()) {
                step();
            }
            save();
        }
    }

    /** One turn of the host: run the app a little, then do what it asked for. */
    private void step() throws Exception {
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            print(stack.peek().get());
        }
        Activity top = stack.peek().get();
        ShadowActivity shadow = shadowOf(top);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request != null && request != answered) {
            answered = request;
            String[] asked = request.requestedPermissions;
            System.out.println("== permission dialog: granted " + String.join(", ", asked));
            shadowOf(app).grantPermissions(asked);
            int code = request.requestCode;
            int[] results = new int[asked.length];
            java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            top.onRequestPermissionsResult(code, asked, results);
        }
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null && AppxService.class.getName().equals(service.getComponent().getClassName())) {
            if (vpn == null || shadowOf(vpn.get()).isStoppedBySelf()) {
                System.out.println("== system: starts AppxService");
                vpn = Robolectric.buildService(AppxService.class, service).create();
            }
            vpn.withIntent(service).startCommand(0, 1);
        }
        ShadowActivity.IntentForResult started;
        while ((started = shadow.getNextStartedActivityForResult()) != null) {
            handle(stack.peek().get(), started.intent, started.requestCode);
        }
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            Activity done = c.get();
            if (done.isFinishing()) {
                stack.remove(c);
                if (forResult.remove(done) && !stack.isEmpty()) {
                    shadowOf(stack.peek().get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                }
                if (!stack.isEmpty() && stack.peek().get() != top) {
                    stack.peek().resume();
                }
            }
        }
        if (!stack.isEmpty()) {
            actAsUser(stack.peek().get());
            print(stack.peek().get());
        }
    }

    private void handle(Activity from, Intent intent, int requestCode) {
        String cls = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        Intent consent = VpnService.prepare(app);
        if (consent != null && consent.filterEquals(intent)) {
            System.out.println("== VPN consent dialog: allowed");
            ShadowVpnService.setPrepareResult(null);
            shadowOf(from).receiveResult(intent, Activity.RESULT_OK, null);
        } else if (cls != null && cls.startsWith(app.getPackageName().replace(".auto", ""))) {
            if (stack.stream().anyMatch(c -> c.get().getClass().getName().equals(cls))
                    && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                return;
            }
            stack.peek().pause();
            open(intent);
            if (requestCode >= 0) {
                forResult.add(stack.peek().get());
            }
        } else if (Intent.ACTION_VIEW.equals(intent.getAction()) && String.valueOf(intent.getData()).contains("/pay/")) {
            String paymentId = intent.getData().getLastPathSegment();
            System.out.println("== browser: payment page " + intent.getData() + "; the user pays");
            new ApiClient(app).testCompletePayment(paymentId, new ApiClient.ApiCallback<ApiClient.PaymentCompletionResponse>() {
                public void onSuccess(ApiClient.PaymentCompletionResponse result) {
                    System.out.println("== payment: " + result.getMessage());
                }

                public void onError(String error) {
                    System.out.println("== payment failed: " + error);
                }
            });
        } else if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            System.out.println("== outside the app: " + intent + " " + intent.getComponent());
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            stack.push(controller);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user's part: sign up on the login screen, buy on the subscription screen. */
    private void actAsUser(Activity activity) {
        String name = activity.getClass().getSimpleName();
        if (activity instanceof com.mellelia.eng.alwayshome.client.subscription.activity.LoginActivity && !printed.contains("typed")) {
            printed.add("typed");
            ((EditText) activity.findViewById(R.id.email)).setText("member@example.com");
            ((EditText) activity.findViewById(R.id.password)).setText("secret-1");
            System.out.println("== user: types member@example.com and taps Create account");
            activity.findViewById(R.id.register).performClick();
        } else if (name.equals("SubscriptionActivity") && !printed.contains("bought")) {
            View buy = activity.findViewById(R.id.buttonSubscribe);
            if (buy.isShown() && buy.isEnabled()) {
                printed.add("bought");
                System.out.println("== user: taps " + ((TextView) buy).getText());
                buy.performClick();
            }
        }
    }

    private void print(Activity activity) {
        StringBuilder sb = new StringBuilder();
        texts(activity.getWindow().getDecorView(), sb);
        String screen = "== screen " + activity.getClass().getSimpleName() + ":" + sb;
        if (!screen.equals(lastScreen)) {
            lastScreen = screen;
            System.out.println(screen);
        }
    }

    private static void texts(View v, StringBuilder sb) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(" [").append(((TextView) v).getText().toString().replace('\n', ' ')).append(']');
        }
        if (v instanceof android.webkit.WebView && shadowOf((android.webkit.WebView) v).getLastLoadedUrl() != null) {
            sb.append(" [web page ").append(shadowOf((android.webkit.WebView) v).getLastLoadedUrl()).append(']');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    private void save() {
        if (stack.isEmpty()) {
            return;
        }
        try {
            View root = stack.peek().get().getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== saved target/screen.png");
        } catch (Throwable e) {
            System.out.println("== no screenshot: " + e);
        }
    }
}
