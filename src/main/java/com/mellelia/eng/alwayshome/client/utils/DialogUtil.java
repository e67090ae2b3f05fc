/*
 * Hands out one shared loading dialog per activity, held through a weak reference so the static
 * field does not keep the dialog or its activity alive. A new dialog is built when none exists,
 * when the old one was collected, or when it belongs to a different activity. Otherwise the same
 * instance is returned, so callers within one activity share it.
 */
package com.mellelia.eng.alwayshome.client.utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.Window;
import android.widget.TextView;

import com.mellelia.eng.alwayshome.R;

import java.lang.ref.WeakReference;

public class DialogUtil {

    private static WeakReference<Dialog> sLoadingDialog;

    public static Dialog getLoadingDialog(Activity activity) {

        // A null activity returns null, so callers must check before calling show().
        if (activity == null) return null;

        if (sLoadingDialog == null
                || sLoadingDialog.get() == null
                || !activity.equals(sLoadingDialog.get().getOwnerActivity())) {
            // 仅在需要时创建dialog
            Dialog dialog = new Dialog(activity, R.style.menudialogStyle);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window dialogWindow = dialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setGravity(Gravity.CENTER);
            }
            dialog.setContentView(R.layout.dialog_loading);
            dialog.setOwnerActivity(activity);
            sLoadingDialog = new WeakReference<>(dialog);
        }

        Dialog loadingDialog = sLoadingDialog.get();
        loadingDialog.setCanceledOnTouchOutside(false);
        if (ToolUtils.isThunderSurf()){
            TextView tv = (TextView) loadingDialog.findViewById(R.id.loading_text);
            int cl = activity.getResources().getColor(R.color.common_blue_ts);
            tv.setTextColor(cl);
        }
        return loadingDialog;
    }

}
