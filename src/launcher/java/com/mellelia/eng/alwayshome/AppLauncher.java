/*
 * Drives the whole app inside Robolectric, from the launcher intent through sign-up and a pending
 * purchase to every drawer entry, and prints the visible text of each new screen. start points the
 * app's static URL fields at the loopback services opened in its try-with-resources, then gives
 * DeviceHost two hooks: outside receives intents that leave the app, and onTurn runs print and
 * then actAsUser on the current activity. The done set and lastScreen are shared by the hooks and
 * by the runUntil conditions. Through them each scripted user step happens once, and the first
 * wait ends only after the back tap from the pending payment.
 */
package com.mellelia.eng.alwayshome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.mellelia.eng.alwayshome.client.api.ApiClient;
import com.mellelia.eng.alwayshome.client.entry.EntryActivity;
import com.mellelia.eng.alwayshome.client.subscription.activity.LoginActivity;
import com.mellelia.eng.alwayshome.client.subscription.activity.SubscriptionActivity;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;
import com.mellelia.eng.alwayshome.client.user.service.TrialUserManager;
import com.mellelia.eng.alwayshome.service.AntiSharingService;
import com.mellelia.eng.alwayshome.stubs.AccountBackend;
import com.mellelia.eng.alwayshome.stubs.CloudStub;
import com.mellelia.eng.alwayshome.service.WebSocketService;
import com.mellelia.eng.alwayshome.stubs.DeviceChannel;
import com.mellelia.eng.alwayshome.stubs.DeviceHost;
import com.mellelia.eng.alwayshome.stubs.SubscriptionApi;
import com.mellelia.eng.alwayshome.stubs.TunDevice;

import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric as a device would: the servers' stand-ins on loopback, the
 * launcher intent, the system's part (DeviceHost), and a user who signs up and taps Buy. Nobody
 * pays: the payment stays pending, the user goes back to the main screen and opens each drawer
 * entry. Prints each screen it reaches. Run with the README's start command; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TunDevice.class, TunDevice.Counters.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    // Supplies the package for the launcher intent's class name and the context for writing
    // preferences before launch.
    private final Application app = RuntimeEnvironment.getApplication();
    // One-shot markers for the user's steps ("signed up", "bought", "left"). Set.add returns false
    // on a repeat, so each action fires once even though onTurn is called on every turn.
    private final Set<String> done = new HashSet<>();
    // Text of the last printed screen. It starts empty, so the first screen always prints, and
    // actAsUser and the first wait condition read it to tell where the app is.
    private String lastScreen = "";

    @Test
    public void start() throws Exception {
        // All four services stay open through the drawer walk and close when the try ends;
        // AccountBackend and DeviceChannel are both built on the same SubscriptionApi instance.
        try (CloudStub cloud = new CloudStub(); SubscriptionApi api = new SubscriptionApi(); AccountBackend backend = new AccountBackend(api);
             DeviceChannel channel = new DeviceChannel(api)) {
            // These static URLs are assigned before the launch, so the app's first requests
            // already go to the loopback services.
            WebSocketService.WEBSOCKET_URL = channel.url();
            ApiClient.BASE_URL = api.apiUrl();
            TrialUserManager.LIVEGOOD_REGISTER_URL = api.apiUrl() + "/auth/register";
            AntiSharingService.CHECK_URL = api.apiUrl() + "/device/check-status";
            DeviceHost.useLoopbackBackend(backend.hostAndPort());
            backend.cloud = cloud.endpoint();
            // Stored under R.string.cloud before launch so the cloud endpoint is already in the
            // app's preferences when the first activity starts.
            PreferencesUtils.putString(app, R.string.cloud, cloud.endpoint());
            System.out.println("== stand-ins: cloud " + cloud.endpoint() + ", subscription API " + api.apiUrl()
                    + ", account backend " + backend.baseUrl() + ", device channel " + channel.url());

            DeviceHost host = new DeviceHost();
            host.outside = this::browse;
            // print runs before actAsUser, so the user's decision reads lastScreen for the screen
            // shown now, for example the "Payment Pending" text.
            host.onTurn = activity -> {
                print(activity);
                actAsUser(activity);
            };
            host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(app, EntryActivity.class.getName()));
            // Waits, with 60000 as the limit, until the back tap from the pending payment has
            // happened and the last printed screen contains "Subscription required".
            host.runUntil("the main screen after the pending payment", 60000,
                    () -> done.contains("left") && lastScreen.contains("Subscription required"));
            // Later checks compare host.top() against this instance by identity to know when the
            // main screen is back on top.
            Activity main = host.top();
            save(main);
            // The drawer entries are tapped in this order. Each id must be a TextView in main's
            // layout, because its text is printed through a cast before the click.
            int[] entries = {R.id.menu_connection_status, R.id.menu_subscription, R.id.menu_account, R.id.menu_about,
                    R.id.exclude_apps, R.id.usage, R.id.referrals, R.id.help, R.id.network_settings};
            for (int entry : entries) {
                System.out.println("== user: opens the drawer and taps " + ((TextView) main.findViewById(entry)).getText());
                main.findViewById(entry).performClick();
                // Fifteen turns give the click time to open another screen; no condition is
                // checked during them.
                for (int i = 0; i < 15; i++) {
                    host.turn();
                }
                // If the tap opened another screen, that screen is finished and the loop waits up
                // to 10000 for main to be on top again before the next tap; entries that stay on
                // main skip this step.
                if (host.top() != main) {
                    host.top().finish();
                    host.runUntil("the main screen", 10000, () -> host.top() == main);
                }
            }
        }
    }

    /** The browser: it shows the payment page; nobody pays here. */
    private void browse(Intent intent) {
        // Only ACTION_VIEW intents whose data contains "/pay/" are fetched; anything else is
        // printed and dropped. String.valueOf turns a missing data URI into "null" instead of
        // throwing.
        if (!Intent.ACTION_VIEW.equals(intent.getAction()) || !String.valueOf(intent.getData()).contains("/pay/")) {
            System.out.println("== outside the app: " + intent);
            return;
        }
        // Reads the page through a plain URL stream and prints its body with the tags removed by
        // the regex, so "<h1>Pay</h1>" prints as "Pay". An IOException is printed rather than
        // thrown, so a failing page does not stop the run.
        try (java.io.InputStream in = new java.net.URL(intent.getData().toString()).openStream()) {
            System.out.println("== browser: " + intent.getData() + " shows "
                    + new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).replaceAll("<[^>]+>", ""));
        } catch (java.io.IOException e) {
            System.out.println("== browser: " + intent.getData() + " fails: " + e);
        }
    }

    /**
     * The user's part: sign up on the login screen, buy on the subscription screen, and go back
     * while the payment is pending.
     */
    private void actAsUser(Activity activity) {
        // The done.add check makes sign-up happen only on the first turn that shows LoginActivity.
        if (activity instanceof LoginActivity && done.add("signed up")) {
            ((EditText) activity.findViewById(R.id.email)).setText("member@example.com");
            ((EditText) activity.findViewById(R.id.password)).setText("secret-1");
            System.out.println("== user: types member@example.com and taps Create account");
            activity.findViewById(R.id.register).performClick();
        } else if (activity instanceof SubscriptionActivity) {
            View buy = activity.findViewById(R.id.buttonSubscribe);
            // Buy is tapped once, and only while the button is shown and enabled. On later turns
            // on this screen control falls to the back branch, which waits until the printed
            // screen contains "Payment Pending".
            if (buy.isShown() && buy.isEnabled() && done.add("bought")) {
                System.out.println("== user: taps " + ((TextView) buy).getText());
                buy.performClick();
            } else if (lastScreen.contains("Payment Pending") && done.add("left")) {
                System.out.println("== user: leaves the pending payment and taps back");
                activity.findViewById(R.id.back_button).performClick();
            }
        }
    }

    // Prints a screen only when its text differs from lastScreen, so repeated turns on an
    // unchanged screen stay silent. Because the activity name is part of the string, the same text
    // in another activity still prints.
    private void print(Activity activity) {
        StringBuilder sb = new StringBuilder();
        texts(activity.getWindow().getDecorView(), sb);
        String screen = "== screen " + activity.getClass().getSimpleName() + ":" + sb;
        if (!screen.equals(lastScreen)) {
            lastScreen = screen;
            System.out.println(screen);
        }
    }

    // Walks the view tree depth-first. A hidden view is skipped together with all its children,
    // newlines are replaced so each screen stays on one line, and a WebView contributes the last
    // URL that Robolectric's shadow saw it load.
    private static void texts(View v, StringBuilder sb) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(" [").append(((TextView) v).getText().toString().replace('\n', ' ')).append(']');
        }
        if (v instanceof WebView && shadowOf((WebView) v).getLastLoadedUrl() != null) {
            sb.append(" [web page ").append(shadowOf((WebView) v).getLastLoadedUrl()).append(']');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /** A PNG of the last screen, where Robolectric's native graphics runs. */
    private static void save(Activity activity) {
        // host.top() can return null, and then no screenshot is taken.
        if (activity == null) {
            return;
        }
        try {
            View root = activity.getWindow().getDecorView();
            // Measures and lays out the decor view at exactly 480 by 800, so the drawing fills the
            // bitmap of the same size.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Writes target/screen.png relative to the working directory and overwrites an earlier
            // file. If the directory is missing, the exception is caught below and printed like
            // any other Throwable, so a failed screenshot never ends the run.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== saved target/screen.png");
        } catch (Throwable e) {
            System.out.println("== no screenshot: " + e);
        }
    }
}
