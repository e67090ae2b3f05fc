/*
 * A dialog that shows a title, body and action control, plus an image fetched from a URL. The
 * constructor starts a worker thread that downloads and decodes the image. The thread posts the
 * result as a message with what 0 to a Handler, which sets it on the image view on the thread that
 * built the dialog.
 */
package com.mellelia.eng.alwayshome.client.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellelia.eng.alwayshome.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class InAppMessageDialog extends Dialog {
	private final TextView mTitle;
	private final TextView mContent;
	private final View mConfirm;
	private ImageView mImage;

	public InAppMessageDialog(Context context, final String url) {
		super(context, R.style.menudialogStyle);
		setContentView(R.layout.dialog_app_message);
		mImage = (ImageView) findViewById(R.id.net_image);
		mTitle = (TextView) findViewById(R.id.title);
		mConfirm = findViewById(R.id.button_action);
		mContent = (TextView) findViewById(R.id.content);
		// handle is a field initializer, and instance initializers run before the constructor
		// body, so handle already exists when this thread sends to it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bmp = setImage(url);
				Message msg = new Message();
				msg.what = 0;
				msg.obj = bmp;
				handle.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Returns null on any failure, which clears the image. The connection is disconnected in every
	 * case.
	 */
	private Bitmap setImage(String url) {
		Bitmap bitmap = null;
		HttpURLConnection conn = null;
		try {
			URL myFileURL = new URL(url);
			conn = (HttpURLConnection) myFileURL
					.openConnection();
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.connect();
			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) conn.disconnect();
		}
		return bitmap;
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that creates the dialog.
	 * handleMessage therefore runs there and can update views.
	 */
	private Handler handle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Bitmap bmp = (Bitmap) msg.obj;
				mImage.setImageBitmap(bmp);
				break;
			}
		}
	};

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
