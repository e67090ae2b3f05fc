/*
 * Shows the update prompt that UpdateApp.onPostExecute opens, with its layout and views looked up
 * by resource name at run time. On non-TV devices it reads the UpdateInfo extra, hides Cancel for
 * forced updates, and OK starts the download through the UpdateApp instance before closing. On TV
 * only OK is shown and it simply closes the prompt.
 */
package com.studio.autoupdate;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.BaseAnalytics;
import com.mellelia.eng.alwayshome.client.model.UpdateInfo;
import com.mellelia.eng.alwayshome.client.utils.ToolUtils;

public class UpdateDialogActivity
extends Activity{

    private TextView mMessage;
    private Button mOK;
    private Button mCancel;
    private UpdateInfo mUpdateInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resources are resolved by name, so the layout dialog_update must define the three view
        // ids looked up below.
        int layoutId = getResources().getIdentifier("dialog_update", "layout", getPackageName());
        setContentView(layoutId);
        int messageId = getResources().getIdentifier("dialog_mess", "id", this.getPackageName());
        this.mMessage  = this.findViewById(messageId);
        int cancelId = getResources().getIdentifier("common_dialog_btn_cancel", "id", this.getPackageName());
        this.mCancel  = this.findViewById(cancelId);
        int okId = getResources().getIdentifier("common_dialog_btn_ok", "id", this.getPackageName());
        this.mOK  = this.findViewById(okId);
        this.init();
    }

    private void init()  {
        if(!ToolUtils.isTelevision()) {
            // not TV
            mUpdateInfo  = (UpdateInfo) this.getIntent().getSerializableExtra(UpdateInfo.class.getSimpleName());
            // A forced update hides Cancel, leaving OK as the only way to close.
            if(mUpdateInfo.isForce){
                // Able to cancel only not required to upgrade
                this.mCancel.setVisibility(View.GONE);
                mMessage.setText("There is a new version of " + ToolUtils.getProductName()
                        + " available.You current version is required to upgrade.Please click OK to download and update");
            }else{
                mMessage.setText("A new version is available.\nPlease click OK to download and update.");
            }
            this.mCancel.setOnClickListener(mClickListener);
        } else {
            // Cannot cancel for TV
            this.mCancel.setVisibility(View.GONE);
            // On TV mUpdateInfo is never read from the intent and stays null.
            mMessage.setText("A new version is available.\nPlease go to the app store for update.");
        }
        this.mOK.setOnClickListener(mClickListener);
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == UpdateDialogActivity.this.mCancel) {
                BaseAnalytics.selectContent("UpdateClick","Cancel");
                UpdateDialogActivity.this.finish();
            } else if (v == UpdateDialogActivity.this.mOK) {
                if (!ToolUtils.isTelevision()) {
                    // for no TV
                    // Start downloading
                    UpdateApp.getInstance(UpdateDialogActivity.this.getBaseContext()).startDownload(mUpdateInfo);
                    // remind download start
                    Toast.makeText(UpdateDialogActivity.this, "Download started.When finish we will notice you.", Toast.LENGTH_SHORT).show();
                }
                BaseAnalytics.selectContent("UpdateClick","OK");
                UpdateDialogActivity.this.finish();
            }

        }
    };



    @Override
    public void onBackPressed() { // for Back ,Some are invalid
        // Back closes only an optional update on a non-TV device; the TV check comes first, so the
        // unset mUpdateInfo is never read on TV.
        if(!ToolUtils.isTelevision() && !mUpdateInfo.isForce){
            super.onBackPressed();
        }
    }
}
