/*
 * Robolectric tests that drive login, registration, password reset, session cookies, host
 * switching, social sign-in and trial credentials through real activities, dialogs and HTTP
 * callbacks. setUp starts a fresh SubscriptionApi and an AccountBackend built on it and points
 * ApiClient.BASE_URL and DeviceHost at them; tearDown closes both. Answers arrive asynchronously,
 * so each test waits with Host.await on a toast, dialog, preference or flag. It then checks stored
 * preferences, UserManager state and the services and activities the shadow application recorded.
 */
package com.mellelia.eng.alwayshome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.mellelia.eng.alwayshome.base.http.BaseHttpCallback;
import com.mellelia.eng.alwayshome.base.http.BaseHttpResponse;
import com.mellelia.eng.alwayshome.base.http.HttpExcutor;
import com.mellelia.eng.alwayshome.client.api.ApiClient;
import com.mellelia.eng.alwayshome.client.constant.AppConstant;
import com.mellelia.eng.alwayshome.client.main.MainActivity;
import com.mellelia.eng.alwayshome.client.subscription.utils.SessionManager;
import com.mellelia.eng.alwayshome.client.user.UserManager;
import com.mellelia.eng.alwayshome.client.user.activity.AnotherLoginActivity;
import com.mellelia.eng.alwayshome.client.user.activity.LoginActivity;
import com.mellelia.eng.alwayshome.client.user.activity.RegisterActivity;
import com.mellelia.eng.alwayshome.client.user.service.TrialUserManager;
import com.mellelia.eng.alwayshome.client.user.service.UserHttpManager;
import com.mellelia.eng.alwayshome.client.user.view.EmailConfirmDialog;
import com.mellelia.eng.alwayshome.client.user.view.ResetPswDialog;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;
import com.mellelia.eng.alwayshome.service.AntiSharingService;
import com.mellelia.eng.alwayshome.service.WebSocketService;
import com.mellelia.eng.alwayshome.stubs.AccountBackend;
import com.mellelia.eng.alwayshome.stubs.SubscriptionApi;

import java.util.concurrent.atomic.AtomicReference;

import com.mellelia.eng.alwayshome.stubs.DeviceHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import retrofit2.Call;
import retrofit2.Response;

/** The vendor-account jobs against the account backend's and the subscription API's stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * The Robolectric application, used for strings and preferences and, through its shadow, for
     * the queue of started services and activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AccountBackend backend;
    private SubscriptionApi api;

    /**
     * The API comes first because the backend is built on it; both are wired in before any
     * activity is built.
     */
    @Before
    public void setUp() throws Exception {
        api = new SubscriptionApi();
        backend = new AccountBackend(api);
        ApiClient.BASE_URL = api.apiUrl();
        DeviceHost.useLoopbackBackend(backend.hostAndPort());
    }

    @After
    public void tearDown() {
        backend.close();
        api.close();
    }

    /**
     * Sets the text, then fires the focus listener as if the field lost focus, so checks tied to
     * leaving a field run as they do in use.
     */
    private static void type(Activity a, int id, String text) {
        EditText field = a.findViewById(id);
        field.setText(text);
        if (field.getOnFocusChangeListener() != null) {
            field.getOnFocusChangeListener().onFocusChange(field, false);
        }
    }

    /**
     * The checks run in order: an empty email gives the email_not_march toast, an empty password
     * the no_psw toast, and a wrong password a Login Failed dialog with the server's reason while
     * the screen stays open. The right password with remember set finishes the screen.
     */
    @Test
    public void userLoginRefusesEmptyFieldsAndShowsAWrongPassword() {
        Host.registerSubscriptionAccount("member@example.com", "right-pass");

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.username, "");
        login.findViewById(R.id.login_btn).performClick();
        assertEquals(app.getString(R.string.email_not_march), ShadowToast.getTextOfLatestToast());
        type(login, R.id.username, "member@example.com");
        type(login, R.id.password, "");
        login.findViewById(R.id.login_btn).performClick();
        assertEquals(app.getString(R.string.no_psw), ShadowToast.getTextOfLatestToast());

        type(login, R.id.password, "wrong-pass");
        login.findViewById(R.id.login_btn).performClick();
        // The title view is null-checked first because the latest dialog may be another one that
        // has no title view.
        Host.await("the refusal", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.title) != null
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString().equals("Login Failed"));
        assertEquals("Authentication failed: Invalid email or password",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString());
        assertFalse(login.isFinishing());

        type(login, R.id.password, "right-pass");
        ((android.widget.CheckBox) login.findViewById(R.id.remember)).setChecked(true);
        login.findViewById(R.id.login_btn).performClick();
        Host.await("the login", login::isFinishing);
        // A second LoginActivity must show the remembered email, password and checkbox.
        LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("member@example.com", ((EditText) next.findViewById(R.id.username)).getText().toString());
        assertEquals("right-pass", ((EditText) next.findViewById(R.id.password)).getText().toString());
        assertTrue(((android.widget.CheckBox) next.findViewById(R.id.remember)).isChecked());
        assertTrue(new SessionManager(app).isLoggedIn());
        // getNextStartedService takes services off the queue in start order, so these lines
        // require WebSocketService to start before AntiSharingService.
        assertEquals(WebSocketService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(AntiSharingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Fills the email and two matching passwords, notes the latest dialog, clicks submit, then
     * waits for a different dialog with no loading_text view, which means the answer and not a
     * progress dialog, and returns it.
     */
    private Dialog submitRegistration(RegisterActivity register, String email) {
        type(register, R.id.username, email);
        type(register, R.id.password, "secret-1");
        type(register, R.id.confirm, "secret-1");
        Dialog before = ShadowDialog.getLatestDialog();
        register.findViewById(R.id.submit).performClick();
        Host.await("the registration answer", () -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().findViewById(R.id.loading_text) == null);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Covers registration started for a result from the login screen, the confirm dialog's login
     * button, the returned email filled in, login through the subscription API, and a second
     * registration of the same email being refused.
     */
    @Test
    public void aRegisteredAccountLogsInFromTheConfirmDialogAndATakenNameIsRefused() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.register).performClick();
        ShadowActivity.IntentForResult toRegister = shadowOf(login).getNextStartedActivityForResult();
        // Built with the intent the login screen started, so its result can be handed back below.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, toRegister.intent).setup().get();
        Dialog confirm = submitRegistration(register, "new@example.com");
        assertTrue(confirm instanceof EmailConfirmDialog);
        confirm.findViewById(R.id.login).performClick();
        // Delivers the register screen's result code and intent to the login screen as the
        // framework would.
        shadowOf(login).receiveResult(toRegister.intent, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
        assertEquals("new@example.com", ((EditText) login.findViewById(R.id.username)).getText().toString());
        // The login goes to the subscription API, which knows the account made on the backend.
        login.findViewById(R.id.login_btn).performClick();
        Host.await("the login", login::isFinishing);
        assertTrue(new SessionManager(app).isLoggedIn());

        // A new RegisterActivity that was not started from the login screen.
        Dialog taken = submitRegistration(Robolectric.buildActivity(RegisterActivity.class).setup().get(), "new@example.com");
        assertEquals("Account already exists!", ((TextView) taken.findViewById(R.id.content)).getText().toString());
    }

    /**
     * One dialog answers both requests: an unknown email gets the no-account toast, and a known
     * one gets a toast that starts with the sent-mail text.
     */
    @Test
    public void resetPasswordAnswersForKnownAndUnknownEmails() {
        // Made on the subscription API; the backend's reset knows it.
        Host.registerSubscriptionAccount("member@example.com", "secret-1");
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ResetPswDialog reset = new ResetPswDialog(login);
        reset.show();
        ((EditText) reset.findViewById(R.id.email)).setText("nobody@example.com");
        reset.findViewById(R.id.submit).performClick();
        Host.await("the refusal", () -> "No account with this email".equals(ShadowToast.getTextOfLatestToast()));
        reset.show();
        ((EditText) reset.findViewById(R.id.email)).setText("member@example.com");
        reset.findViewById(R.id.submit).performClick();
        Host.await("the reset mail", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("We have sent you an email"));
    }

    /**
     * The backend login must store a sessionid cookie and a non-empty csrftoken. With isLogin
     * forced false, UserManager.init must restore the user, and logout must clear it and open
     * LoginActivity.
     */
    @Test
    public void backendLoginKeepsTheUserAcrossRestartsAndLogoutClearsIt() {
        backend.addAccount("member@example.com", "secret-1");
        Host.loginToBackend("member@example.com", "secret-1");
        assertTrue(PreferencesUtils.getString(app, R.string.cookie).startsWith("sessionid="));
        assertFalse(PreferencesUtils.getString(app, R.string.csrftoken).isEmpty());

        // Forced false so that the assertion shows init set it again.
        UserManager.isLogin = false;
        UserManager.init();
        assertTrue(UserManager.isLogin);
        assertEquals("member@example.com", UserManager.getUserData().user.username);

        // A plain Activity serves as the context that logout navigates from.
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        UserHttpManager.getInstance().logout(main);
        assertFalse(UserManager.isLogin);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Feeds onResponse two Set-Cookie headers directly. The stored cookie, trimmed and split on a
     * semicolon plus spaces, must be exactly sessionid=s2 and csrftoken=c2, so the Path attributes
     * are dropped and neither pair swallows the other. Sets ignore order, and Set.of throws on a
     * duplicate.
     */
    @Test
    public void sessionCookieSentBeforeTheTokenStaysItsOwnPart() {
        new BaseHttpCallback<BaseHttpResponse>() {
            public void onSuccess(Call<BaseHttpResponse> call, Response<BaseHttpResponse> response) { }
        }.onResponse(null, Response.success(new BaseHttpResponse(),
                okhttp3.Headers.of("Set-Cookie", "sessionid=s2; Path=/", "Set-Cookie", "csrftoken=c2; Path=/")));
        assertEquals(java.util.Set.of("sessionid=s2", "csrftoken=c2"),
                java.util.Set.of(PreferencesUtils.getString(app, R.string.cookie).trim().split(";\\s*")));
    }

    /**
     * A wrong password must show the server's message as a toast and leave isLogin false.
     */
    @Test
    public void refusedBackendLoginShowsTheServerMessage() {
        backend.addAccount("member@example.com", "secret-1");
        UserHttpManager.getInstance().login(AppConstant.deviceId, "member@example.com", "bad", true, true, "", null, null);
        Host.await("the message", () -> "Wrong username or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(UserManager.isLogin);
    }

    /**
     * First part: with two proxy hosts and index 1 stored, changeHostIp("::1") must leave index 0
     * and baseURL on the first host. Second part: a refused request must log the user out and go
     * back to login.
     */
    @Test
    public void callbackErrorPathsSwitchHostsAndLogOutOnAnExpiredSession() {
        AppConstant.proxyURL = "127.0.0.1,[::1]";
        PreferencesUtils.putInt(app, "last_host_ip", 1);
        BaseHttpCallback<BaseHttpResponse> callback = new BaseHttpCallback<BaseHttpResponse>() {
            public void onSuccess(Call<BaseHttpResponse> call, Response<BaseHttpResponse> response) { }
            { changeHostIp("::1"); }
        };
        assertEquals(0, PreferencesUtils.getInt(app, "last_host_ip"));
        assertEquals("http://127.0.0.1", AppConstant.baseURL);
        assertNotNull(callback);

        // The final assertion reads the started activity from this instance's shadow.
        MainActivity.instance = Robolectric.buildActivity(MainActivity.class).setup().get();
        UserManager.isLogin = true;
        // Stays null until either callback runs, so the wait ends on success or failure; the test
        // then requires failure.
        AtomicReference<Boolean> passed = new AtomicReference<>();
        // Wires the backend in again after the host switch above changed AppConstant.baseURL.
        DeviceHost.useLoopbackBackend(backend.hostAndPort());
        HttpExcutor.getInstance().getUserSerivces().getAppMessage("member@example.com").enqueue(new BaseHttpCallback<BaseHttpResponse<String>>() {
            public void onSuccess(Call<BaseHttpResponse<String>> call, Response<BaseHttpResponse<String>> response) { passed.set(true); }
            public void onFail(Call<BaseHttpResponse<String>> call, Response<BaseHttpResponse<String>> response) { passed.set(false); }
        });
        Host.await("the answer", () -> passed.get() != null);
        assertFalse(passed.get());
        assertFalse(UserManager.isLogin);
        assertEquals(LoginActivity.class.getName(), shadowOf(MainActivity.instance).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The Facebook button must start FacebookActivity and the Google button an activity for
     * result. Returning a signed-in account for the registered email must log that user in and
     * store a share link that ends in /share/ and the email.
     */
    @Test
    public void socialSignInGoesThroughTheSdksAndLogsTheReturnedAccountIn() throws Exception {
        // The member signed up by e-mail first; the Google sign-in reaches the same account.
        Host.registerSubscriptionAccount("member@gmail.example", "secret-1");
        // Sets up the Facebook SDK's init provider before the screen uses the SDK.
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class);
        AnotherLoginActivity another = Robolectric.buildActivity(AnotherLoginActivity.class).setup().get();
        another.findViewById(R.id.facebook_account).performClick();
        assertEquals("com.facebook.FacebookActivity", shadowOf(another).getNextStartedActivity().getComponent().getClassName());

        another.findViewById(R.id.google_account).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult signIn = shadowOf(another).getNextStartedActivityForResult();
        assertNotNull(signIn);
        // The host's part: the Google account the user picked, as the sign-in activity returns it.
        com.google.android.gms.auth.api.signin.GoogleSignInAccount account = com.google.android.gms.auth.api.signin.GoogleSignInAccount
                .zaa("{\"email\":\"member@gmail.example\",\"tokenId\":\"id-token-1\",\"expirationTime\":9999999999,"
                        + "\"obfuscatedIdentifier\":\"o1\",\"grantedScopes\":[\"email\"]}");
        shadowOf(another).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent()
                .putExtra("googleSignInAccount", account)
                .putExtra("googleSignInStatus", com.google.android.gms.common.api.Status.RESULT_SUCCESS));
        // A non-empty share_url marks the end of the sign-in, so the checks come after it.
        Host.await("the share link", () -> !PreferencesUtils.getString(app, R.string.share_url).isEmpty());
        assertEquals("member@gmail.example", UserManager.getUserData().user.username);
        assertTrue(PreferencesUtils.getString(app, R.string.share_url).endsWith("/share/member@gmail.example"));
    }

    @Test
    public void trialCredentialsAreMadeOnceAndKept() {
        TrialUserManager.LIVEGOOD_REGISTER_URL = api.apiUrl() + "/auth/register";
        AtomicReference<String> first = new AtomicReference<>();
        AtomicReference<String> second = new AtomicReference<>();
        TrialUserManager.getTrialCredentials(app, "device-7", listener(first));
        Host.await("trial credentials", () -> first.get() != null);
        assertTrue(first.get().startsWith("device-7@trial.ts "));
        TrialUserManager.getTrialCredentials(app, "device-7", listener(second));
        Host.await("stored credentials", () -> second.get() != null);
        assertEquals(first.get(), second.get());
    }

    /**
     * Both outcomes fill the reference, so waits end on failure too; a failure starts with
     * "failed" and so fails the prefix or equality check.
     */
    private static TrialUserManager.TrialAuthListener listener(AtomicReference<String> into) {
        return new TrialUserManager.TrialAuthListener() {
            public void onTrialAuthSuccess(String email, String password) { into.set(email + " " + password); }
            public void onTrialAuthFailure(String error) { into.set("failed " + error); }
        };
    }
}
