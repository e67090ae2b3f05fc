/*
 * Signs the user in with a Google or Facebook account, then logs in to the app's server with the
 * email and token obtained. A button click starts the provider flow, and its result arrives in
 * onActivityResult. Google's request code goes to handleSignInResult; every other code goes to the
 * Facebook CallbackManager, whose callback from initView asks the Graph API for the email. Both
 * paths end in loginServer. On success it opens MainActivity, fetches the share URL in the
 * background and finishes this screen; on failure it shows an error dialog.
 */
package com.mellelia.eng.alwayshome.client.user.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.http.BaseHttpCallback;
import com.mellelia.eng.alwayshome.base.http.BaseHttpResponse;
import com.mellelia.eng.alwayshome.base.http.HttpExcutor;
import com.mellelia.eng.alwayshome.base.view.BaseCommonHead;
import com.mellelia.eng.alwayshome.client.constant.AppConstant;
import com.mellelia.eng.alwayshome.client.main.MainActivity;
import com.mellelia.eng.alwayshome.client.model.DeviceInfo;
import com.mellelia.eng.alwayshome.client.model.user.UserDetail;
import com.mellelia.eng.alwayshome.client.user.service.UserHttpManager;
import com.mellelia.eng.alwayshome.client.utils.DialogUtil;
import com.mellelia.eng.alwayshome.client.utils.PageUtil;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;
import com.mellelia.eng.alwayshome.client.utils.ToolUtils;
import com.mellelia.eng.alwayshome.client.view.HintDialog;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * One click handler serves both provider buttons and picks the flow by view id.
 */
public class AnotherLoginActivity extends Activity implements View.OnClickListener {

    /**
     * Built in initView with the ID-token options; googleLogin uses it, so initView must run
     * first.
     */
    private GoogleSignInClient mGoogleSignInClient = null;
    private TextView mGoogleBtn;
    private TextView mFacebookBtn;

    private static final String TAG = "AnotherLogin";
    /**
     * The click handler sets it back to null after dismissing it.
     */
    private HintDialog mErrDialog;
    // Facebook register
    private static final String EMAIL = "email";
    /**
     * Created in initView. onActivityResult passes it every result that is not a Google sign-in,
     * so the Facebook SDK can deliver the result to the registered callback.
     */
    private CallbackManager mCallbackManager;

    /**
     * Request code that marks the Google sign-in result in onActivityResult.
     */
    private static final int GOOGLE_SIGN_IN = 7;
    private static final int FACEBOOK_SIGN_IN = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_another_login);
        initView();
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS and false for any other status code; both
     * outcomes are logged at error level.
     */
    public boolean isGooglePlayServiceAvailable() {
        int retCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (retCode == ConnectionResult.SUCCESS) {
            Log.e(TAG, "GooglePlayServicesUtil service is available.");
            return true;
        } else {
            Log.e(TAG, "GooglePlayServicesUtil service is NOT available.");
            return false;
        }
    }

    private void initView() {
        BaseCommonHead head = findViewById(R.id.common_head);
        head.init();
        head.setTitle("");
        mGoogleBtn = findViewById(R.id.google_account);
        mGoogleBtn.setOnClickListener(this);
        mFacebookBtn = findViewById(R.id.facebook_account);
        mFacebookBtn.setOnClickListener(this);

        // When the ToolUtils check is true, the header and both buttons are restyled and a title
        // is set; otherwise the title stays empty.
        if (ToolUtils.isThunderSurf()) {
            head.setTitleColor(Color.BLACK);
            head.setLeftBtnImage(R.drawable.ic_close_ts);
            head.setTitle("Select your account");
            int color = getResources().getColor(R.color.common_blue_ts);
            mGoogleBtn.setTextColor(color);
            mFacebookBtn.setTextColor(color);
        }

        // If Play Services is unavailable, only a toast is shown; the Google client is still built
        // and the button stays active.
        if (!isGooglePlayServiceAvailable()) {
            Toast.makeText(this, "Google Play Services is NOT available.", Toast.LENGTH_LONG).show();
        }

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        mCallbackManager = CallbackManager.Factory.create();

        // The callback is registered on the shared LoginManager instance that facebookLogin also
        // uses, so its results reach this callback through mCallbackManager.
        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // Asks Graph only for the email field. If the user withholds email,
                        // getString throws and the login stops quietly after the stack trace; a
                        // failed request stops it the same way.
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {
                                        if (object == null) {
                                            Log.d(TAG, "facebook me request error: " + response.getError());
                                            return;
                                        }
                                        try {
                                            String email = object.getString("email");
                                            // The token sent to the server is this Graph request's
                                            // access token, which is the one the Facebook login
                                            // produced.
                                            String token = response.getRequest().getAccessToken().getToken();
                                            Log.d(TAG, "email: " + email);
                                            loginServer(email, token, "facebook");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                });
                        // Limits the Graph response to the email field, the only one read above.
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "email");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        // Errors are only logged; the user sees no message.
                        Log.d(TAG, "facebook login error: " + exception.toString());
                    }
                });
    }

    private void loginServer(final String email, final String token, final String way) {
        // The loading dialog is shown here and passed as the last argument of login_ts; this
        // method never dismisses it itself.
        Dialog loadingDialog = DialogUtil.getLoadingDialog(this);
        loadingDialog.show();
        DeviceInfo di = DeviceInfo.getDeviceInfo(this);
        // The arguments, in order, are the stored device id, the provider email, a fixed third
        // value, the provider name ("google" or "facebook"), the provider token and the trial user
        // email from DeviceInfo.
        UserHttpManager.getInstance().login_ts(AppConstant.deviceId,
                email,
                "123456",
                way,
                token,
                di.getTrialUserEmail(),
                new UserHttpManager.OnLoginSuccessListener() {
                    @Override
                    public void onLoginSuccess(UserDetail user) {
                        // MainActivity is opened first; the share-URL request is then queued, and
                        // finish closes this screen without waiting for the request.
                        PageUtil.gotoActivity(AnotherLoginActivity.this, MainActivity.class);
                        HttpExcutor.getInstance().getUserSerivces().getShareUrl().enqueue(new BaseHttpCallback<BaseHttpResponse<String>>() {
                            @Override
                            public void onSuccess(Call<BaseHttpResponse<String>> call, Response<BaseHttpResponse<String>> response) {
                                // The share URL from the response body is saved under share_url.
                                PreferencesUtils.putString(AnotherLoginActivity.this, R.string.share_url, response.body().data);
                            }
                        });
                        finish();
                    }

                    @Override
                    public void onLoginFail() {
                        // A new dialog is built on each failure; its button dismisses the dialog
                        // and clears the field.
                        mErrDialog = new HintDialog(AnotherLoginActivity.this);
                        mErrDialog.setTitle("Error");
                        mErrDialog.setContent(AnotherLoginActivity.this.getResources().getString(R.string.timeout_msg));
                        mErrDialog.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mErrDialog.dismiss();
                                mErrDialog = null;
                            }
                        });
                        mErrDialog.show();
                    }
                },
                loadingDialog
        );
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Check for existing Google Sign In account, if the user is already signed in
        // the GoogleSignInAccount will be non-null.
        GoogleSignIn.getLastSignedInAccount(this);
    }

    // ==================== G ====================
    private void googleLogin() {
        try {
            // Revoking access and signing out first drops the previously chosen account, so the
            // sign-in intent shows the account picker again; failures here are only printed.
            mGoogleSignInClient.revokeAccess();
            mGoogleSignInClient.signOut();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, GOOGLE_SIGN_IN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
        if (requestCode == GOOGLE_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            handleSignInResult(task);
        } else {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in failed or was cancelled; the status code
            // is logged and no server login happens.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            Log.d(TAG, "email: " + account.getEmail());
            // The Google path sends the ID token requested in initView, with "google" as the
            // provider name.
            loginServer(account.getEmail(), account.getIdToken(), "google");
        } catch (ApiException e) {
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
            e.printStackTrace();
        }

    }

    //==================facebook
    private void facebookLogin() {
        LoginManager loginManager = LoginManager.getInstance();
        // NATIVE_WITH_FALLBACK uses the Facebook app when it is installed and a web dialog
        // otherwise. The "rerequest" auth type asks again for an email permission the user
        // declined before.
        loginManager.setDefaultAudience(DefaultAudience.FRIENDS);
        loginManager.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
        loginManager.setAuthType("rerequest");
        // The outcome returns through onActivityResult to mCallbackManager, then to the callback
        // registered in initView.
        loginManager.logInWithReadPermissions(this, Arrays.asList("email"));
    }

    @Override
    public void onClick(View v) {
        // Clicks on any other view id are ignored.
        switch (v.getId()) {
            case R.id.facebook_account:
                facebookLogin();
                break;
            case R.id.google_account:
                googleLogin();
                break;
        }
    }

}
