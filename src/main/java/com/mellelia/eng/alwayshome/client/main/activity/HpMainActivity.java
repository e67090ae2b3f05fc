package com.mellelia.eng.alwayshome.client.main.activity;

import com.mellelia.eng.alwayshome.client.webview.WebViewActivity;

/**
 * The home-proxy page of the sharing build, opened with its "url" extra.
 */
public class HpMainActivity extends WebViewActivity {
}
