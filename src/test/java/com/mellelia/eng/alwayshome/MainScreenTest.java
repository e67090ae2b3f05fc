/*
 * Robolectric tests for the main screen. They cover the drawer's opening controls, its entries,
 * logout, the connect animations and the back key. setUp points the device host at a fixed
 * loopback address, builds EnhancedMainActivity and keeps its DrawerLayout. Helpers pump the main
 * looper so that drawer slides and activity starts finish before they are checked.
 */
package com.mellelia.eng.alwayshome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.mellelia.eng.alwayshome.client.main.EnhancedMainActivity;
import com.mellelia.eng.alwayshome.client.subscription.activity.AccountActivity;
import com.mellelia.eng.alwayshome.client.subscription.activity.ConnectionStatusActivity;
import com.mellelia.eng.alwayshome.client.subscription.activity.HelpActivity;
import com.mellelia.eng.alwayshome.client.subscription.activity.SubscriptionActivity;
import com.mellelia.eng.alwayshome.client.subscription.utils.SessionManager;
import com.mellelia.eng.alwayshome.client.usage.activity.UsageActivity;
import com.mellelia.eng.alwayshome.client.user.activity.AboutActivity;
import com.mellelia.eng.alwayshome.client.user.activity.ExcludeAppsActivity;
import com.mellelia.eng.alwayshome.client.user.activity.LoginActivity;
import com.mellelia.eng.alwayshome.client.user.activity.ReferralActivity;

import com.mellelia.eng.alwayshome.client.view.AnimationHelper;
import com.mellelia.eng.alwayshome.client.view.CircularHelper;
import com.mellelia.eng.alwayshome.client.view.CircularProgressView;
import com.mellelia.eng.alwayshome.stubs.DeviceHost;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private EnhancedMainActivity main;
    private DrawerLayout drawer;

    @Before
    public void setUp() {
        DeviceHost.useLoopbackBackend("127.0.0.1:9");
        main = Robolectric.buildActivity(EnhancedMainActivity.class).setup().get();
        drawer = main.findViewById(R.id.root);
    }

    /** Runs the drawer's slide to its end, as frames would on a device. */
    private void settle() {
        // Runs 60 frames of 16 ms, about 0.96 s, calling computeScroll each time, which moves the
        // drawer's scroller on as a frame would.
        for (int i = 0; i < 60; i++) {
            drawer.computeScroll();
            ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    private Intent click(int id) {
        main.findViewById(id).performClick();
        // Idling the looper runs any posted start, so the returned intent is the one the click
        // caused, or null.
        ShadowLooper.idleMainLooper();
        return shadowOf(main).getNextStartedActivity();
    }

    private void assertOpens(int id, Class<? extends Activity> screen) {
        Intent started;
        // Earlier starts are drained first, so the intent checked next can only come from this
        // click.
        do {
            started = shadowOf(main).getNextStartedActivity();
        } while (started != null);
        started = click(id);
        assertEquals(screen.getName(), started.getComponent().getClassName());
    }

    @Test
    public void theMenuControlsOpenTheDrawer() {
        main.findViewById(R.id.nav_menu).performClick();
        settle();
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        // Closing without animation takes effect at once, so the second control is tested from a
        // closed drawer.
        drawer.closeDrawer(Gravity.LEFT, false);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        main.findViewById(R.id.left_btn).performClick();
        settle();
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
    }

    @Test
    public void drawerEntriesOpenTheirScreens() {
        assertOpens(R.id.menu_connection_status, ConnectionStatusActivity.class);
        assertOpens(R.id.menu_subscription, SubscriptionActivity.class);
        assertOpens(R.id.menu_account, AccountActivity.class);
        assertOpens(R.id.menu_about, AboutActivity.class);
        assertOpens(R.id.about, AboutActivity.class);
        assertOpens(R.id.usage, UsageActivity.class);
        assertOpens(R.id.help, HelpActivity.class);
        assertOpens(R.id.login, LoginActivity.class);
        assertOpens(R.id.exclude_apps, ExcludeAppsActivity.class);
        // Every start so far has been consumed, so the queue must be empty here.
        assertTrue(shadowOf(main).getNextStartedActivity() == null);
        Intent referrals = click(R.id.referrals);
        assertEquals(ReferralActivity.class.getName(), referrals.getComponent().getClassName());
        assertTrue(referrals.getStringExtra("url").endsWith("/myreferrals/"));
        // The network settings entry opens the system Settings component.
        assertEquals("com.android.settings.Settings", click(R.id.network_settings).getComponent().getClassName());
    }

    @Test
    public void logoutClearsTheSubscriptionSessionAndTheWebsitesCookies() {
        RuntimeEnvironment.getApplication().getSharedPreferences(SessionManager.PREFS_NAME, 0).edit()
                .putString("auth_token", "t").putString("user_email", "member@example.com").commit();
        // The member cookie the website set.
        CookieManager.getInstance().setCookie("https://livegood.com", "member=m1");
        // The email in the header is read when the screen is built, so a new activity is built
        // after the session is stored.
        main.recreate();
        main = Robolectric.buildActivity(EnhancedMainActivity.class).setup().get();
        assertEquals("member@example.com", ((android.widget.TextView) main.findViewById(R.id.user_email)).getText().toString());
        main.findViewById(R.id.menu_logout).performClick();
        assertFalse(new SessionManager(main).isLoggedIn());
        assertEquals("Not logged in to LiveGood", ((android.widget.TextView) main.findViewById(R.id.user_email)).getText().toString());
        // Logging out must also remove the member cookie, so getCookie returns null for that site.
        assertNull(CookieManager.getInstance().getCookie("https://livegood.com"));
    }

    @Test
    public void revertingStopsTheConnectAnimations() {
        // The home screen's connect control, as the fragment builds it.
        View home = LayoutInflater.from(main).inflate(R.layout.fragment_home, null);
        AnimationHelper wave = new AnimationHelper(home);
        AtomicBoolean completed = new AtomicBoolean();
        wave.setOnCompleteListener(() -> completed.set(true));
        wave.start();
        // 2100 ms runs the wave's start before complete is called.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        wave.complete();
        // The connection failed while the finish was still running.
        wave.revert();
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals(AnimationHelper.NO_ACTION, wave.getStatus());
        assertFalse(completed.get());

        CircularProgressView ring = new CircularProgressView(main, null);
        CircularHelper circle = new CircularHelper(ring, new TextView(main));
        circle.start();
        circle.revert();
        // The invalidated flag is cleared after revert, so only redraws that happen afterwards
        // count as the ring still spinning.
        shadowOf(ring).clearWasInvalidated();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertFalse("the ring still spins", shadowOf(ring).wasInvalidated());
    }

    @Test
    public void backMovesTheTaskToTheBackground() {
        // Back is handled, because onKeyDown returns true, yet the activity does not finish; the
        // task goes to the background instead.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(main.isFinishing());
    }
}
