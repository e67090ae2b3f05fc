/*
 * Drives the login and subscription screens from the main screen under Robolectric, with the
 * TunDevice shadows installed. Each test gets a new CloudStub, whose endpoint goes into the cloud
 * preference, and a new SubscriptionApi, whose URL goes into ApiClient.BASE_URL. A DeviceHost
 * launches activities and reports which one is on top. Tests wait with runUntil on the top
 * activity or on a view's state instead of idling once, because login and purchase answer
 * asynchronously. tearDown stops the VPN, drains the main looper and closes both servers, in that
 * order.
 */
package com.mellelia.eng.alwayshome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.mellelia.eng.alwayshome.client.api.ApiClient;
import com.mellelia.eng.alwayshome.client.main.EnhancedMainActivity;
import com.mellelia.eng.alwayshome.client.subscription.activity.LoginActivity;
import com.mellelia.eng.alwayshome.client.subscription.activity.SubscriptionActivity;
import com.mellelia.eng.alwayshome.client.subscription.utils.SessionManager;
import com.mellelia.eng.alwayshome.client.user.UserManager;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;
import com.mellelia.eng.alwayshome.sdk.HomingSdk;
import com.mellelia.eng.alwayshome.stubs.CloudStub;
import com.mellelia.eng.alwayshome.stubs.DeviceHost;
import com.mellelia.eng.alwayshome.stubs.SubscriptionApi;
import com.mellelia.eng.alwayshome.stubs.TunDevice;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The always-on flow's subscription steps, run on the main screen against the API's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TunDevice.class, TunDevice.Counters.class})
public class SubscriptionFlowTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CloudStub cloud;
    private SubscriptionApi api;
    private DeviceHost host;

    @Before
    public void setUp() throws Exception {
        // Called first in setUp, before any server or DeviceHost is built; VpnServiceTest does the
        // same before building its own host.
        DeviceHost.useLoopbackBackend("127.0.0.1:9");
        cloud = new CloudStub();
        api = new SubscriptionApi();
        // BASE_URL is static, so every setUp reassigns it to point at this test's own
        // SubscriptionApi instance.
        ApiClient.BASE_URL = api.apiUrl();
        // Both preferences are written before any activity is launched, so the main screen finds
        // them already set when it starts.
        PreferencesUtils.putString(app, R.string.cloud, cloud.endpoint());
        PreferencesUtils.putString(app, R.string.last_user_name, "device-1@$livegood");
        host = new DeviceHost();
    }

    @After
    public void tearDown() {
        // The main looper is idled after stopVPN so the work the stop queued runs while the
        // servers are still open.
        HomingSdk.stopVPN();
        ShadowLooper.idleMainLooper();
        cloud.close();
        api.close();
    }

    private void openMainScreen() {
        host.launch(new Intent().setClassName(app, EnhancedMainActivity.class.getName()));
    }

    // Sets the text straight on the EditTexts and clicks the view with the given id; no key events
    // are sent.
    private void typeAndTap(Activity login, String email, String password, int button) {
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(button).performClick();
    }

    // Returns null while the WebView has loaded nothing, which the purchase test relies on before
    // it pays.
    private String loadedPage(Activity main) {
        return shadowOf((WebView) main.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    // Clearing the session after registering makes the test start logged out, whatever the
    // registration left stored.
    private void registerAccount(String email, String password) {
        Host.registerSubscriptionAccount(email, password);
        new SessionManager(app).clearSession();
    }

    @Test
    public void freshInstallIsSentToLoginAndEmptyFieldsAreNotSent() {
        openMainScreen();
        host.runUntil("the login screen", 10000, () -> host.top() instanceof LoginActivity);
        Activity login = host.top();
        typeAndTap(login, "", "", R.id.login_btn);
        TextView error = login.findViewById(R.id.error_text);
        // Checked right after the click, with no wait: the empty-field error must be set
        // synchronously, before any request could answer.
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("Please enter your email and password", error.getText().toString());
        assertFalse(login.isFinishing());
    }

    @Test
    public void wrongPasswordIsRefusedAndShown() {
        registerAccount("member@example.com", "right-pass");
        openMainScreen();
        host.runUntil("the login screen", 10000, () -> host.top() instanceof LoginActivity);
        Activity login = host.top();
        typeAndTap(login, "member@example.com", "wrong-pass", R.id.login_btn);
        TextView error = login.findViewById(R.id.error_text);
        // The refusal comes back from the API, so the test waits for the error to become visible
        // before reading its text.
        host.runUntil("the refusal", 10000, () -> error.getVisibility() == View.VISIBLE);
        assertEquals("Invalid email or password", error.getText().toString());
        assertFalse(new SessionManager(app).isLoggedIn());
        // The login screen stays on top, the same instance, after the refusal.
        assertSame(login, host.top());
    }

    @Test
    public void purchaseGrantsAccessAndOpensTheWebsiteAndLogoutAsksForLoginAgain() {
        registerAccount("member@example.com", "right-pass");
        List<String> pages = new ArrayList<>();
        // Any intent leaving the app reaches this callback. It reads the page at the intent's URL
        // first, then pays, so the saved page shows the state before payment. An IOException
        // becomes an AssertionError so it fails the test.
        host.outside = intent -> {
            // The browser shows the payment page; then the test's own call pays it.
            try (InputStream in = new URL(intent.getData().toString()).openStream()) {
                pages.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            // The last path segment of the payment URL is passed as the identifier of the payment
            // to complete.
            new ApiClient(app).testCompletePayment(intent.getData().getLastPathSegment(),
                    new ApiClient.ApiCallback<ApiClient.PaymentCompletionResponse>() {
                        public void onSuccess(ApiClient.PaymentCompletionResponse result) { }
                        public void onError(String error) { fail(error); }
                    });
        };
        openMainScreen();
        // Captured before login, so the later checks prove that the same main screen instance
        // comes back after the purchase.
        Activity main = host.top();
        host.runUntil("the login screen", 10000, () -> host.top() instanceof LoginActivity);
        typeAndTap(host.top(), "member@example.com", "right-pass", R.id.login_btn);

        host.runUntil("the purchase screen", 10000, () -> host.top() instanceof SubscriptionActivity);
        // Nothing has been loaded into the main screen's WebView before the purchase is made.
        assertNull(loadedPage(main));
        View buy = host.top().findViewById(R.id.buttonSubscribe);
        // The button is clicked only after its label shows the price.
        host.runUntil("the price", 10000, () -> ((TextView) buy).getText().toString().contains("99.00"));
        buy.performClick();
        // This wait is longer (20000 ms) because it covers the browser round trip, the payment and
        // the return to the main screen.
        host.runUntil("the website", 20000, () -> host.top() == main && "https://livegood.com".equals(loadedPage(main)));
        // Exactly one page left the app, and it was read while the payment was still pending.
        assertEquals(1, pages.size());
        assertTrue(pages.get(0), pages.get(0).contains("99.00 USD, pending"));

        // The device turns: the saved screen does not take anyone as logged in.
        host.rotate();
        Activity turned = host.top();
        assertFalse(UserManager.isLogin);

        // Logout must clear the stored session, so reopening the main screen leads to login again.
        turned.findViewById(R.id.menu_logout).performClick();
        assertFalse(new SessionManager(app).isLoggedIn());
        openMainScreen();
        host.runUntil("the login screen again", 10000, () -> host.top() instanceof LoginActivity);
    }
}
