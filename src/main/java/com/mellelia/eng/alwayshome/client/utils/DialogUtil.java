package com.mellelia.eng.alwayshome.client.utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.Window;
import android.widget.TextView;

import com.mellelia.eng.alwayshome.R;

import java.lang.ref.WeakReference;

/**
 * Keeps one loading dialog per activity, held weakly so a finished activity can be collected.
 */
public class DialogUtil {

    private static WeakReference<Dialog> sLoadingDialog;

    public static Dialog getLoadingDialog(Activity av) {

        // Callers must handle null when no activity is given.
        if (av == null) return null;

        // Rebuilt when none exists, it was collected, or it belongs to a different activity.
        if (sLoadingDialog == null
                || sLoadingDialog.get() == null
                || !av.equals(sLoadingDialog.get().getOwnerActivity())) {
            // 仅在需要时创建dialog
            Dialog dialog = new Dialog(av, R.style.menudialogStyle);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window dialogWindow = dialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setGravity(Gravity.CENTER);
            }
            dialog.setContentView(R.layout.dialog_loading);
            dialog.setOwnerActivity(av);
            sLoadingDialog = new WeakReference<>(dialog);
        }

        // Strong local reference taken so the dialog cannot be collected before it is returned.
        Dialog r_ret = sLoadingDialog.get();
        r_ret.setCanceledOnTouchOutside(false);
        if (ToolUtils.isThunderSurf()){
            TextView tv = (TextView) r_ret.findViewById(R.id.loading_text);
            int cl = av.getResources().getColor(R.color.common_blue_ts);
            tv.setTextColor(cl);
        }
        return r_ret;
    }

}
