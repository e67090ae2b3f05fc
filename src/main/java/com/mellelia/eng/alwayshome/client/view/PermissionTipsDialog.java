/*
 * Wraps the dialog_ok_cancel layout; callers set the title, the text and both button listeners
 * after constructing it.
 */
package com.mellelia.eng.alwayshome.client.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.mellelia.eng.alwayshome.R;

/**
 * Explains why a permission is asked for, with a positive and a negative button.
 */
public class PermissionTipsDialog extends Dialog {
    private final TextView mTitle;
    private final TextView mContent;

    public PermissionTipsDialog(Activity activity) {
        super(activity, R.style.menudialogStyle);
        setContentView(R.layout.dialog_ok_cancel);
        mTitle = (TextView) findViewById(R.id.title);
        mContent = (TextView) findViewById(R.id.content);
    }

    /**
     * A String argument picks this overload over Dialog's setTitle, so the text goes into the
     * layout's title view, not the window title.
     */
    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setContentString(String content) {
        mContent.setText(content);
    }

    /**
     * The given listener is the only click handling; the dialog adds no dismiss of its own.
     */
    public void setPositiveButtonClickListener(View.OnClickListener l) {
        findViewById(R.id.common_dialog_btn_ok).setOnClickListener(l);
    }

    public void setNegativeButtonClickListener(View.OnClickListener l) {
        findViewById(R.id.common_dialog_btn_cancel).setOnClickListener(l);
    }
}
