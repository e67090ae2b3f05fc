/*
 * Presents a static help screen and routes each button to one action. Five FAQ buttons open a
 * dialog with fixed question-and-answer text, three contact buttons open an email draft with a
 * prefilled subject and body, and two policy buttons open a web page. The activity is its own
 * click listener, so every button except back goes through the single onClick switch keyed by view
 * id. Each outgoing intent catches ActivityNotFoundException and shows a short toast instead of
 * crashing.
 */
package com.mellelia.eng.alwayshome.client.subscription.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.mellelia.eng.alwayshome.R;

public class HelpActivity extends AppCompatActivity implements View.OnClickListener {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        
        initViews();
    }
    
    private void initViews() {
        // Back finishes the activity directly rather than going through onBackPressed.
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        // FAQ buttons
        findViewById(R.id.faq_connection).setOnClickListener(this);
        findViewById(R.id.faq_subscription).setOnClickListener(this);
        findViewById(R.id.faq_payment).setOnClickListener(this);
        findViewById(R.id.faq_account).setOnClickListener(this);
        findViewById(R.id.faq_troubleshooting).setOnClickListener(this);
        
        // Contact options
        findViewById(R.id.contact_support_button).setOnClickListener(this);
        findViewById(R.id.report_bug_button).setOnClickListener(this);
        findViewById(R.id.feature_request_button).setOnClickListener(this);
        findViewById(R.id.terms_of_service_button).setOnClickListener(this);
        findViewById(R.id.privacy_policy_button).setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v) {
        // Ids not listed below fall through the switch and do nothing; the back button never
        // reaches here because it has its own listener.
        switch (v.getId()) {
            case R.id.contact_support_button:
                contactSupport();
                break;
                
            case R.id.report_bug_button:
                reportBug();
                break;
                
            case R.id.feature_request_button:
                featureRequest();
                break;
                
            case R.id.terms_of_service_button:
                openTermsOfService();
                break;
                
            case R.id.privacy_policy_button:
                openPrivacyPolicy();
                break;
                
            case R.id.faq_connection:
                // The FAQ text lives in these literals rather than in string resources, so changes
                // to questions or answers are made here.
                showFAQ("Connection Issues", 
                    "Q: VPN won't connect\n" +
                    "A: Check your internet connection and try restarting the app.\n\n" +
                    "Q: Slow connection\n" +
                    "A: This may be due to server load. The connection should improve shortly.\n\n" +
                    "Q: Connection drops frequently\n" +
                    "A: Enable auto-reconnect in Settings and ensure stable wifi/data connection.");
                break;
                
            case R.id.faq_subscription:
                showFAQ("Subscription Questions",
                    "Q: How much does the subscription cost?\n" +
                    "A: Current pricing is displayed when you subscribe. Prices may vary by region.\n\n" +
                    "Q: How do I renew my subscription?\n" +
                    "A: Go to Subscription in the menu and tap Renew.\n\n" +
                    "Q: Can I use multiple devices?\n" +
                    "A: Currently only one device per subscription is allowed.");
                break;
                
            case R.id.faq_payment:
                showFAQ("Payment Issues",
                    "Q: Payment failed\n" +
                    "A: Please check your Alipay account and try again.\n\n" +
                    "Q: Charged but no subscription\n" +
                    "A: Contact support with your payment details.\n\n" +
                    "Q: Refund policy\n" +
                    "A: Refunds are processed according to our terms of service.");
                break;
                
            case R.id.faq_account:
                showFAQ("Account Management",
                    "Q: Forgot password\n" +
                    "A: Use the forgot password option on the login screen.\n\n" +
                    "Q: Change email address\n" +
                    "A: Contact support to change your email address.\n\n" +
                    "Q: Delete account\n" +
                    "A: Go to Account → Delete Account in the menu.");
                break;
                
            case R.id.faq_troubleshooting:
                showFAQ("Troubleshooting",
                    "Q: App crashes\n" +
                    "A: Clear app cache in Settings or reinstall the app.\n\n" +
                    "Q: Website won't load\n" +
                    "A: Check your subscription status and VPN connection.\n\n" +
                    "Q: Login issues\n" +
                    "A: Clear WebView data in Settings and try logging in again.");
                break;
        }
    }
    
    /**
     * A null listener on the positive button just dismisses the dialog; show() creates and
     * displays it in one step.
     */
    private void showFAQ(String title, String content) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(content);
        builder.setPositiveButton("OK", null);
        builder.show();
    }
    
    private void contactSupport() {
        // ACTION_SENDTO with a mailto URI limits handlers to apps that accept that scheme, so the
        // chooser lists email clients rather than every share target.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:support@roamway.example"));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Roamway Connect Support Request");
        // The body holds a fixed app version string plus the Android release and device maker and
        // model read from Build, ending with a prompt for the user's description.
        emailIntent.putExtra(Intent.EXTRA_TEXT, "App Version: 4.0.0.1\nAndroid Version: " + Build.VERSION.RELEASE + "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL + "\n\nPlease describe your issue:");
        
        try {
            // The chooser lets the user pick a mail app each time; if starting it throws
            // ActivityNotFoundException, a short toast is shown instead.
            startActivity(Intent.createChooser(emailIntent, "Send email"));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "No email app found", Toast.LENGTH_SHORT).show();
        }
    }
    
    private void reportBug() {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:bugs@roamway.example"));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Roamway Connect Bug Report");
        // Carries the same device details as the support email, followed by empty headings for a
        // structured report.
        emailIntent.putExtra(Intent.EXTRA_TEXT, "App Version: 4.0.0.1\nAndroid Version: " + Build.VERSION.RELEASE + "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL + "\n\nBug Description:\nSteps to Reproduce:\nExpected Behavior:\nActual Behavior:");
        
        try {
            startActivity(Intent.createChooser(emailIntent, "Send email"));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "No email app found", Toast.LENGTH_SHORT).show();
        }
    }
    
    private void featureRequest() {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:features@roamway.example"));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Roamway Connect Feature Request");
        // Unlike the other two emails, this body carries only the app version, without the Android
        // release or device.
        emailIntent.putExtra(Intent.EXTRA_TEXT, "App Version: 4.0.0.1\n\nFeature Request:\nUse Case:\nWhy this would be helpful:");
        
        try {
            startActivity(Intent.createChooser(emailIntent, "Send email"));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "No email app found", Toast.LENGTH_SHORT).show();
        }
    }
    
    private void openTermsOfService() {
        // ACTION_VIEW on an https URI goes to whatever app handles web links, the default browser
        // if one is set, since no chooser is forced.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://roamway.example/terms"));
        try {
            startActivity(browserIntent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "No browser app found", Toast.LENGTH_SHORT).show();
        }
    }
    
    private void openPrivacyPolicy() {
        // Same pattern as the terms page; only the URI differs.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://roamway.example/privacy"));
        try {
            startActivity(browserIntent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "No browser app found", Toast.LENGTH_SHORT).show();
        }
    }
}
