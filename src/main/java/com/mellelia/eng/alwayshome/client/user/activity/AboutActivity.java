/*
 * Shows the app's version and release notes, with a back button that finishes the activity. The
 * version line comes from the package's own PackageInfo. The note texts are set in code, then
 * replaced when the ToolUtils check is true.
 */
package com.mellelia.eng.alwayshome.client.user.activity;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.client.utils.ToolUtils;

public class AboutActivity extends AppCompatActivity {

    private TextView versionNumber;
    private TextView repairText;
    private TextView updateText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_simple);
        versionNumber = findViewById(R.id.versionNumber);
        repairText = findViewById(R.id.repair);
        updateText = findViewById(R.id.update);
        
        // Set back button click listener
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        init();
    }

    private void init(){
        // Fallback shown if the package lookup throws; otherwise it is replaced by the real name
        // and code in the same "Version name (Build code)" shape.
        String version = "Version 4.0.0.1 (Build 1001)";
        try {
            PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            String versionName = info.versionName;
            int versionCode = info.versionCode;
            version = String.format("Version %s (Build %d)", versionName, versionCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        versionNumber.setText(version);
        
        // Set modern description text
        updateText.setText("• Improved navigation with floating menu button\n" +
                          "• Volume button menu access\n" +
                          "• Better WebView integration");
        repairText.setText("• Fixed screen rotation issues\n" +
                          "• Fixed navigation drawer access");
                          
        // Check thundersurf to hide bug fixes card
        if (ToolUtils.isThunderSurf()) {
            // findViewById returns null when the layout has no view with that id, hence the check
            // before hiding it.
            View bugFixesCard = findViewById(R.id.bugFixesCard);
            if (bugFixesCard != null) {
                bugFixesCard.setVisibility(View.GONE);
            }
            updateText.setText("• Optimized connection experience\n" +
                    "• Fixed connection issues\n" +
                    "• Fix crash on some devices");
            repairText.setText("Copyright © 2019-2025 ThunderSurf");
        }

    }
}
