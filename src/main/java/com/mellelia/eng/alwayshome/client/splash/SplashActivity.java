/*
 * Loads each guide page URL into one WebView. showNext runs once from onCreate and again on every
 * tap of next. Once past the last page it opens MainActivity if UserManager.isLogin is set, or the
 * client.user LoginActivity otherwise, and finishes itself.
 */
package com.mellelia.eng.alwayshome.client.splash;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.client.constant.AppConstant;
import com.mellelia.eng.alwayshome.client.main.MainActivity;
import com.mellelia.eng.alwayshome.client.user.UserManager;
import com.mellelia.eng.alwayshome.client.user.activity.LoginActivity;
import com.mellelia.eng.alwayshome.client.utils.PageUtil;

/**
 * Startup guide: shows the pages in AppConstant.imageUrls one by one, then the main or login
 * screen. Slots left empty by the server are skipped.
 */
public class SplashActivity extends Activity {
    private WebView mPage;
    private TextView mNext;
    /**
     * Starts at -1 so the first showNext call lands on index 0.
     */
    private int mIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        mPage = (WebView) findViewById(R.id.web_view);
        mNext = (TextView) findViewById(R.id.next);
        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNext();
            }
        });
        showNext();
    }

    private void showNext() {
        // A null imageUrls counts as an empty array, so the guide is skipped and the next screen
        // opens at once.
        String[] pages = AppConstant.imageUrls == null ? new String[0] : AppConstant.imageUrls;
        // Advances past null slots. With {null, "a", null} the first call shows index 1, and the
        // next tap runs past the end and leaves.
        do {
            mIndex++;
        } while (mIndex < pages.length && pages[mIndex] == null);
        if (mIndex >= pages.length) {
            PageUtil.gotoActivity(this, UserManager.isLogin ? MainActivity.class : LoginActivity.class);
            // Finishing the guide keeps the back button from returning to it.
            finish();
            return;
        }
        mPage.loadUrl(pages[mIndex]);
    }
}
