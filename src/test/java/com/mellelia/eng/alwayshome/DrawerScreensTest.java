/*
 * Robolectric tests for the screens opened from the main drawer: connection status, help, about,
 * referrals and excluded apps. Each test builds its activity straight away and checks the visible
 * text, the intents it starts or the preference it writes. Only the connection status test uses a
 * subscription stub; it sets ApiClient.BASE_URL itself and closes the stub when it ends.
 */
package com.mellelia.eng.alwayshome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.mellelia.eng.alwayshome.client.api.ApiClient;
import com.mellelia.eng.alwayshome.client.subscription.activity.ConnectionStatusActivity;
import com.mellelia.eng.alwayshome.client.subscription.activity.HelpActivity;
import com.mellelia.eng.alwayshome.client.subscription.utils.SessionManager;
import com.mellelia.eng.alwayshome.client.user.activity.AboutActivity;
import com.mellelia.eng.alwayshome.client.user.activity.ExcludeAppsActivity;
import com.mellelia.eng.alwayshome.client.user.activity.ReferralActivity;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;
import com.mellelia.eng.alwayshome.sdk.HomingSdk;
import com.mellelia.eng.alwayshome.stubs.SubscriptionApi;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads a TextView's text by id; the caller must pass an id that belongs to a TextView, or the
     * cast fails.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void connectionStatusShowsTheVpnAndTheSubscription() throws Exception {
        try (SubscriptionApi api = new SubscriptionApi()) {
            ApiClient.BASE_URL = api.apiUrl();
            // The account is registered through the app's own client and saved as the session, so
            // the status screen finds a logged-in user.
            new SessionManager(app).saveSession(Host.registerSubscriptionAccount("member@example.com", "secret-1"));
            // HomingSdk is initialised before the activity is built, since the screen reads the
            // VPN state when it is created.
            HomingSdk.init(app);
            ConnectionStatusActivity status = Robolectric.buildActivity(ConnectionStatusActivity.class).setup().get();
            // The subscription text is filled only when the API answers, so the test waits until
            // it is non-empty before comparing; a newly registered account shows "Expired".
            Host.await("the subscription state", () -> !text(status, R.id.subscription_status_text).isEmpty());
            assertEquals("Disconnected", text(status, R.id.vpn_status_text));
            assertEquals("Not connected", text(status, R.id.vpn_duration));
            assertEquals("Expired", text(status, R.id.subscription_status_text));
        }
    }

    @Test
    public void helpOpensMailAndTerms() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        help.findViewById(R.id.contact_support_button).performClick();
        // Support opens a chooser, and the real mail intent is wrapped inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(help).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        help.findViewById(R.id.terms_of_service_button).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(help).getNextStartedActivity().getAction());
        help.findViewById(R.id.faq_connection).performClick();
        // The FAQ entry opens a dialog in place and starts no activity.
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aboutAndReferralsShowTheirPages() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertTrue(text(about, R.id.versionNumber).contains(BuildConfig.VERSION_NAME));
        ReferralActivity referrals = Robolectric.buildActivity(ReferralActivity.class,
                new Intent().putExtra("url", "https://members.example/myreferrals/")).setup().get();
        assertEquals("https://members.example/myreferrals/", shadowOf((WebView) referrals.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void excludeAppsSavesTheChoiceWhereTheVpnReadsIt() {
        // Two packages are installed, each requesting INTERNET with that permission granted.
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        browser.applicationInfo = new android.content.pm.ApplicationInfo();
        browser.applicationInfo.packageName = browser.packageName;
        browser.requestedPermissions = new String[]{"android.permission.INTERNET"};
        browser.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(app.getPackageManager()).installPackage(browser);
        // An app whose label is styled text.
        PackageInfo mail = new PackageInfo();
        mail.packageName = "org.example.mail";
        mail.applicationInfo = new android.content.pm.ApplicationInfo();
        mail.applicationInfo.packageName = mail.packageName;
        // The label is a SpannableString and not a String, so the list must accept any
        // CharSequence label; the browser has no label and is listed under its package name.
        mail.applicationInfo.nonLocalizedLabel = new android.text.SpannableString("Mail");
        mail.requestedPermissions = browser.requestedPermissions;
        mail.requestedPermissionsFlags = browser.requestedPermissionsFlags;
        shadowOf(app.getPackageManager()).installPackage(mail);

        ExcludeAppsActivity exclude = Robolectric.buildActivity(ExcludeAppsActivity.class).setup().get();
        // The app list is filled after a short delay, so 200 ms of looper time passes before the
        // rows are read.
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        ListView list = exclude.findViewById(R.id.app_list);
        // A ListView creates child rows only during layout; without measure and layout,
        // getChildCount would be 0 and neither app would be found.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        int row = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            if ("org.example.browser".equals(((TextView) list.getChildAt(i).findViewById(R.id.appName)).getText().toString())) {
                row = i;
            }
        }
        assertTrue("the browser is listed", row >= 0);
        boolean mailListed = false;
        for (int i = 0; i < list.getChildCount(); i++) {
            mailListed |= "Mail".equals(((TextView) list.getChildAt(i).findViewById(R.id.appName)).getText().toString());
        }
        assertTrue("the mail app is listed", mailListed);
        Switch choice = list.getChildAt(row).findViewById(R.id.appSwitch);
        choice.setChecked(!choice.isChecked());
        // Toggling the browser's switch writes its package followed by a comma to the disallow
        // list at once, so one app gives "org.example.browser,".
        assertEquals("org.example.browser,", PreferencesUtils.getString(app, R.string.app_disallow_list));
        // Pausing the screen broadcasts the restart action, which is how the new list reaches the
        // running VPN.
        exclude.onPause();
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.mellelia.eng.alwayshome.autoAppX.Broadcast.restart".equals(i.getAction())));
    }
}
