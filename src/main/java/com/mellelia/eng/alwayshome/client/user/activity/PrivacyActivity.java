/*
 * Shows a fixed privacy page in a WebView under a closable header and reloads it on
 * pull-to-refresh.
 */
package com.mellelia.eng.alwayshome.client.user.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.view.BaseCommonHead;

/**
 * 隐私类
 * 
 */
public class PrivacyActivity extends Activity {
    /**
     * Loaded on create and on each refresh; an empty value skips both loads.
     */
    private String mUrl = "https://www.company.example/privacy-policy-ts/";
    private WebView mWView;
    private View mView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);

        BaseCommonHead head = (BaseCommonHead) findViewById(R.id.common_head);
        head.init();
        head.setTitle("Privacy");
        head.setTitleColor(Color.BLACK);
        head.setLeftBtnImage(R.drawable.ic_close_ts);

        mWView = (WebView) findViewById(R.id.privacy_web);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing the
        // URL to another app.
        mWView.setWebViewClient(new WebViewClient());
        WebSettings webSettings = mWView.getSettings();
        // JavaScript, DOM storage and the database are turned on so the page's scripts can use
        // them.
        webSettings.setJavaScriptEnabled(true);// 设置允许运行Javascript脚本
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setLoadsImagesAutomatically(true); // 加载图片
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT); // 默认缓存模式
        webSettings.setAppCacheEnabled(true); // 启用应用缓存
        webSettings.setSavePassword(false); // 不保存密码
        webSettings.setSupportZoom(true); // 支持缩放
        // File URLs may be opened, but pages loaded from file URLs can't read other files or other
        // origins.
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        if (!mUrl.equals("")) {
            mWView.loadUrl(mUrl);
        }
        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!mUrl.equals("")) {
                    mWView.loadUrl(mUrl);
                }
                // The spinner is stopped right away, not when the page finishes loading.
                refreshLayout.setRefreshing(false);
            }
        });

    }
}
