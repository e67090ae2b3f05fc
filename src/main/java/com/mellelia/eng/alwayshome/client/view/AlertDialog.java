/*
 * Shows a dialog from the dialog_alert layout with a caller-set title and body and two buttons
 * that each take their own click listener. Nothing here dismisses the dialog, so a listener must
 * do that.
 */
package com.mellelia.eng.alwayshome.client.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mellelia.eng.alwayshome.R;

public class AlertDialog extends Dialog {
	private final TextView mTitle;
	private final TextView mContent;
    private final Button cancelBtn;
    private final Button confirmBtn;
	
	public AlertDialog(Context context) {
		super(context, R.style.menudialogStyle);
		setContentView(R.layout.dialog_alert);
		mTitle = (TextView)findViewById(R.id.title);
		mContent = (TextView)findViewById(R.id.content);
		cancelBtn = (Button) findViewById(R.id.cancel);
		confirmBtn = (Button) findViewById(R.id.confirm);
	}
	
	/**
	 * This overloads Dialog.setTitle(CharSequence). A String argument picks this version, which
	 * fills the layout's title view rather than the window title.
	 */
	public void setTitle(String text) {
		mTitle.setText(text);
	}
	
	public void setContent(String str) {
		mContent.setText(str);
	}
	
	public void setOnCancelClickListener(View.OnClickListener l) {
		cancelBtn.setOnClickListener(l);
	}
	
	public void setOnConfirmClickListener(View.OnClickListener l) {
		confirmBtn.setOnClickListener(l);
	}
}
