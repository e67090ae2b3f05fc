/*
 * A dialog from the dialog_continue_cancel layout with a title, body text, and Continue and Cancel
 * buttons that share one click listener.
 */
package com.mellelia.eng.alwayshome.client.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mellelia.eng.alwayshome.R;

public class ContinueCancelDialog extends Dialog {
	private final TextView mTitle;
	private final TextView mContent;
    private Button mCancel;
    private Button mContinue;
	
	public ContinueCancelDialog(Context context) {
		super(context, R.style.menudialogStyle);
		setContentView(R.layout.dialog_continue_cancel);
		mTitle = (TextView)findViewById(R.id.title);
		mContent = (TextView)findViewById(R.id.content);
		mCancel = (Button) findViewById(R.id.common_dialog_btn_cancel);
		mContinue = (Button) findViewById(R.id.common_dialog_btn_continue);
	}
	
	public void setTitle(String text) {
		mTitle.setText(text);
	}
	
	public void setContent(String str) {
		mContent.setText(str);
	}
	
	/**
	 * Both buttons get the same listener, so it must tell them apart by v.getId(), against
	 * common_dialog_btn_continue and common_dialog_btn_cancel.
	 */
	public void setOnClickListener(View.OnClickListener l) {
		mContinue.setOnClickListener(l);
		mCancel.setOnClickListener(l);
	}
}
