/*
 * Shows the terms page in a WebView under a common header, loading a fixed address once in
 * onCreate and again on each pull-to-refresh.
 */
package com.mellelia.eng.alwayshome.client.user.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.view.BaseCommonHead;

public class TermActivity extends Activity {
    private WebView mWView;
    /**
     * Both load sites skip an empty address.
     */
    private String mUrl = "https://www.company.example/term-services-ts/";
    private View mView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        BaseCommonHead head = (BaseCommonHead) findViewById(R.id.common_head);
        head.init();
        head.setTitle("Term & Conditions");
        head.setTitleColor(Color.BLACK);
        head.setLeftBtnImage(R.drawable.ic_close_ts);
        mWView = (WebView) findViewById(R.id.privacy_web);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing links
        // to another app.
        mWView.setWebViewClient(new WebViewClient());
        WebSettings webSettings = mWView.getSettings();
        // JavaScript, DOM storage and caching are on, password saving is off, and pages loaded
        // from file URLs may not read other files or other origins.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAppCacheEnabled(true);
        webSettings.setSavePassword(false);
        webSettings.setSupportZoom(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        if(!mUrl.equals("")){
            mWView.loadUrl(mUrl);
        }
        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!mUrl.equals("")) {
                    mWView.loadUrl(mUrl);
                }
                // The spinner is cleared as soon as loadUrl is issued, not when the page finishes
                // loading.
                refreshLayout.setRefreshing(false);
            }
        });
    }

}
