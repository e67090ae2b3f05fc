package com.mellelia.eng.alwayshome.client.main;

import android.view.View;

import com.mellelia.eng.alwayshome.R;

/**
 * The main screen with the always-on flow; the common head is hidden once the website shows.
 */
public class EnhancedMainActivity extends MainActivity {

    public void hideHeader() {
        View head = findViewById(R.id.common_head);
        // If the layout has no common_head, nothing happens.
        if (head != null) {
            head.setVisibility(View.GONE);
        }
    }
}
