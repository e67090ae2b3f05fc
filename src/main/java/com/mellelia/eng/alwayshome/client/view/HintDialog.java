/*
 * A dialog from the dialog_hint layout with a title, body text and a single confirm view whose
 * click listener the caller supplies.
 */
package com.mellelia.eng.alwayshome.client.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.mellelia.eng.alwayshome.R;

public class HintDialog extends Dialog {
	private final TextView mTitle;
	private final TextView mContent;
    private final View mConfirm;
	
	public HintDialog(Context context) {
		super(context, R.style.menudialogStyle);
		setContentView(R.layout.dialog_hint);
		mTitle = (TextView)findViewById(R.id.title);
		// Kept as a plain View, so any view type in the layout can serve as the confirm control.
		mConfirm = findViewById(R.id.confirm);
		mContent = (TextView)findViewById(R.id.content);
	}
	
	public void setTitle(String text) {
		mTitle.setText(text);
	}
	
	public void setContent(String str) {
		mContent.setText(str);
	}
	
	public void setOnClickListener(View.OnClickListener l) {
		mConfirm.setOnClickListener(l);
	}
}
