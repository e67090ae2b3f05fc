/*
 * Shows the logged-in email from SessionManager, then asks ApiClient for the subscription state
 * and writes the answer into a status line. Without a session it shows placeholders and sends no
 * request. Both outcomes of the request reach the status line through show, which posts the text
 * to the UI thread.
 */
package com.mellelia.eng.alwayshome.client.subscription.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.client.api.ApiClient;
import com.mellelia.eng.alwayshome.client.subscription.utils.SessionManager;

/**
 * Account details: the session's email and the subscription state the API reports.
 */
public class AccountActivity extends AppCompatActivity {
    private TextView mSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        SessionManager sessionManager = new SessionManager(this);
        TextView email = findViewById(R.id.user_email);
        mSubscription = findViewById(R.id.subscription_status_text);
        // A logged-out user gets fixed texts, and the early return skips the network call.
        if (!sessionManager.isLoggedIn()) {
            email.setText("Not logged in");
            mSubscription.setText("No subscription information");
            return;
        }
        email.setText(sessionManager.getUserEmail());
        mSubscription.setText("Checking subscription...");
        // ApiClient may call back on another thread, so neither branch touches the view directly;
        // both go through show.
        new ApiClient(this).checkUserSubscription(new ApiClient.ApiCallback<ApiClient.SubscriptionAccessResponse>() {
            @Override
            public void onSuccess(final ApiClient.SubscriptionAccessResponse result) {
                show(describe(result));
            }

            @Override
            public void onError(String error) {
                show("Could not check the subscription: " + error);
            }
        });
    }

    private static String describe(ApiClient.SubscriptionAccessResponse result) {
        // A null result or one without access gives "No active subscription". Access without a
        // subscription object gives "Active subscription", and otherwise the text ends with the
        // value of getEndDate.
        if (result == null || !result.isHasAccess()) {
            return "No active subscription";
        }
        ApiClient.SubscriptionInfo subscription = result.getSubscription();
        return subscription == null ? "Active subscription"
                : "Active subscription until " + subscription.getEndDate();
    }

    private void show(final String text) {
        // runOnUiThread runs the update at once on the UI thread, or posts it when called from any
        // other thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSubscription.setText(text);
            }
        });
    }
}
