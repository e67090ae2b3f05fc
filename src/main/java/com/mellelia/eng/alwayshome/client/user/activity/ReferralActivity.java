package com.mellelia.eng.alwayshome.client.user.activity;

import com.mellelia.eng.alwayshome.client.webview.WebViewActivity;

/**
 * The user's referrals page, opened with its "url" extra.
 */
public class ReferralActivity extends WebViewActivity {
}
