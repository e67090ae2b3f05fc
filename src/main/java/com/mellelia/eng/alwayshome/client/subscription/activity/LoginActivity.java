/*
 * Collects an email and password, refuses the attempt if either is empty, and sends both with the
 * device's info to ApiClient's register or login call, depending on which button was pressed. Both
 * buttons share one click handler. The progress bar stays up until a callback arrives.
 * SessionManager.saveSession then decides between finishing with RESULT_OK and showing an error.
 */
package com.mellelia.eng.alwayshome.client.subscription.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.client.api.ApiClient;
import com.mellelia.eng.alwayshome.client.api.AuthRequest;
import com.mellelia.eng.alwayshome.client.api.AuthResponse;
import com.mellelia.eng.alwayshome.client.subscription.utils.SessionManager;
import com.mellelia.eng.alwayshome.client.utils.DeviceInfoHelper;

/**
 * Login to, or registration with, the subscription API. A saved session ends the screen with
 * RESULT_OK; empty fields and refused logins are shown on the screen.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText mEmail;
    private EditText mPassword;
    private TextView mError;
    private ProgressBar mProgress;
    private SessionManager mSessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_login);
        // Created before any click so that the callbacks can save into it.
        mSessionManager = new SessionManager(this);
        mEmail = findViewById(R.id.email);
        mPassword = findViewById(R.id.password);
        mError = findViewById(R.id.error_text);
        mProgress = findViewById(R.id.progressBar);
        // Both buttons send clicks to onClick, which tells them apart by view id.
        findViewById(R.id.login_btn).setOnClickListener(this);
        findViewById(R.id.register).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The email is trimmed but the password is not, so spaces around the password are sent as
        // typed; an email of only spaces becomes empty and is refused.
        String email = mEmail.getText().toString().trim();
        String password = mPassword.getText().toString();
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            showError("Please enter your email and password");
            return;
        }
        // Hides an error left from an earlier attempt before the new request goes out.
        mError.setVisibility(View.GONE);
        mProgress.setVisibility(View.VISIBLE);
        // The same request object serves either call, so login and registration send identical
        // fields.
        AuthRequest request = new AuthRequest(email, password, DeviceInfoHelper.getDeviceInfo(this));
        ApiClient.ApiCallback<AuthResponse> callback = new ApiClient.ApiCallback<AuthResponse>() {
            @Override
            public void onSuccess(final AuthResponse result) {
                // runOnUiThread touches the views on the main thread, whichever thread the
                // callback arrives on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgress.setVisibility(View.GONE);
                        // saveSession returns false for a null result or a missing access token,
                        // so a success callback without tokens still ends in the error branch.
                        if (mSessionManager.saveSession(result)) {
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            // The result may be null here, so it is checked before its message is
                            // read; the server's message is shown when present, otherwise the
                            // generic text.
                            showError(result != null && result.getMessage() != null ? result.getMessage() : "Login failed");
                        }
                    }
                });
            }

            @Override
            public void onError(final String error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgress.setVisibility(View.GONE);
                        showError(error);
                    }
                });
            }
        };
        // Any other view, in practice login_btn, goes to login.
        if (v.getId() == R.id.register) {
            new ApiClient(this).register(request, callback);
        } else {
            new ApiClient(this).login(request, callback);
        }
    }

    private void showError(String error) {
        mError.setText(error);
        mError.setVisibility(View.VISIBLE);
    }
}
