/*
 * A dialog from the dialog_ok_cancel layout with a title, body, and OK and Cancel buttons that
 * share one click listener. The three constructors build the same views. They differ only in
 * relabelling the buttons or hiding Cancel.
 */
package com.mellelia.eng.alwayshome.client.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mellelia.eng.alwayshome.R;

public class OKCancelDialog extends Dialog {
	private final TextView mTitle;
	private final TextView mContent;
    private Button mCancel;
    private Button mOK;
	
	public OKCancelDialog(Context context) {
		super(context, R.style.menudialogStyle);
		setContentView(R.layout.dialog_ok_cancel);
		mTitle = (TextView)findViewById(R.id.title);
		mContent = (TextView)findViewById(R.id.content);
		mCancel = (Button) findViewById(R.id.common_dialog_btn_cancel);
		mOK = (Button) findViewById(R.id.common_dialog_btn_ok);
	}
	
	/**
	 * Replaces both button labels. The OK text comes first, then the Cancel text.
	 */
	public OKCancelDialog(Context context, String okText, String cancelText) {
		super(context, R.style.menudialogStyle);
		setContentView(R.layout.dialog_ok_cancel);
		mTitle = (TextView)findViewById(R.id.title);
		mContent = (TextView)findViewById(R.id.content);
		mCancel = (Button) findViewById(R.id.common_dialog_btn_cancel);
		mOK = (Button) findViewById(R.id.common_dialog_btn_ok);
		mOK.setText(okText);
		mCancel.setText(cancelText);
	}
	
	/**
	 * With true, Cancel is set to GONE and takes no layout space. With false, it stays as the
	 * layout defines it.
	 */
	public OKCancelDialog(Context context, boolean hideCancel) {
		super(context, R.style.menudialogStyle);
		setContentView(R.layout.dialog_ok_cancel);
		mTitle = (TextView) findViewById(R.id.title);
		mContent = (TextView) findViewById(R.id.content);
		mCancel = (Button) findViewById(R.id.common_dialog_btn_cancel);
		mOK = (Button) findViewById(R.id.common_dialog_btn_ok);
		if (hideCancel)
			mCancel.setVisibility(View.GONE);
	}
	
	public void setTitle(String text) {
		mTitle.setText(text);
	}
	
	/**
	 * Passing false hides the title with GONE so it takes no space. Its text is still set.
	 */
	public void setTitle(String text, boolean visibility){
		mTitle.setText(text);
		mTitle.setVisibility(visibility ? View.VISIBLE : View.GONE);
	}
	
	public void setContent(String str) {
		mContent.setText(str);
	}
	
	/**
	 * Both buttons get the same listener, so it must check v.getId() against common_dialog_btn_ok
	 * and common_dialog_btn_cancel.
	 */
	public void setOnClickListener(View.OnClickListener l) {
		mOK.setOnClickListener(l);
		mCancel.setOnClickListener(l);
	}
}
