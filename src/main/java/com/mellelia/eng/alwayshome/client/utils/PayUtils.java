/*
 * Runs the follow-up after a purchase: reports a referral purchase event to Branch, shows a
 * success toast and refreshes the user's info from the server.
 */
package com.mellelia.eng.alwayshome.client.utils;

import android.widget.Toast;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.application.AlwayshomeApplication;
import com.mellelia.eng.alwayshome.client.user.UserManager;
import com.mellelia.eng.alwayshome.client.user.service.UserHttpManager;

import io.branch.referral.Branch;

import org.json.JSONObject;

public class PayUtils {

    public static void afterPayMent() {
        //branch
        try {
            Branch branch = Branch.getInstance(AlwayshomeApplication.getInstance());
            String info = PreferencesUtils.getString(AlwayshomeApplication.getInstance(), R.string.refer_info);
            // The stored referral JSON becomes the event payload with the user's email added. A
            // malformed value or a null user object throws, and the catch below handles it.
            JSONObject referringParams = new JSONObject(info);
            referringParams.put("user_email", UserManager.getUserData().user.username);
            branch.userCompletedAction("refer_purchase", referringParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The toast and the refresh run whether or not the referral step failed, because its
        // exceptions are swallowed.
        String u = PreferencesUtils.getString(AlwayshomeApplication.getInstance(), R.string.last_user_name);
        Toast.makeText(AlwayshomeApplication.getInstance(), "Purchase success.", Toast.LENGTH_SHORT).show();
        UserHttpManager.getUserInfo(u, "Android", "");
    }

}
