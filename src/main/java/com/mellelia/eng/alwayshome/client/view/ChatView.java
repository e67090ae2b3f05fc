/*
 * A floating, draggable button added over the activity through WindowManager. It is sized by
 * screen density, placed at the right edge and starts hidden. A touch that moves past a threshold
 * drags the window; on release it snaps to the nearer side edge. destory hides it and removes it
 * from the window manager.
 */
package com.mellelia.eng.alwayshome.client.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.client.main.MainActivity;
import com.mellelia.eng.alwayshome.client.model.DeviceInfo;

public class ChatView extends RelativeLayout {
	
	private static final int LEFT = 0;
	private static final int RIGHT = 1;
	private static final int TOP = 3;
	private static final int BUTTOM = 4;
	private float mTouchStartX;
	private float mTouchStartY;
	private float x;
	private float y;

	private WindowManager.LayoutParams wmParams;
	private WindowManager wm;
	private int winSize;
	private boolean isScroll;
	private int screenWidth;
	private int screenHeight;

	public ChatView(Activity activity) {
		super(activity);
		LayoutInflater.from(activity).inflate(R.layout.layout_view_chat, this);
		setBackgroundResource(R.drawable.help_logo);
		wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		winSize = windowSize(dm.densityDpi);
		screenWidth = wm.getDefaultDisplay().getWidth();
		screenHeight = wm.getDefaultDisplay().getHeight();
		wmParams = new WindowManager.LayoutParams();
		wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		wmParams.format = PixelFormat.RGBA_8888;
		wmParams.gravity = Gravity.LEFT | Gravity.TOP;
		wmParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		wmParams.width = winSize;
		wmParams.height = winSize;
		// For example, a 1920 px tall screen with winSize 140 gives y = 1780 * 3 / 4 = 1335.
		wmParams.y = (screenHeight - winSize) * 3 / 4;
		wmParams.x = screenWidth - winSize;
		wm.addView(this, wmParams);
		hide();
	}

	/**
	 * Maps display density to a square size in pixels by bucket. For example, 320 dpi returns 110,
	 * and 480 dpi reaches the last branch and returns 140.
	 */
	private int windowSize(int densityDpi) {
		 if(densityDpi<=120){
                 return 40;
		 }else if(densityDpi<=160){
                 return 60;
		 }else if(densityDpi<=240){
                 return 80;
		 }else if(densityDpi<=320){
                 return 110;
		 }else{
		          return 140;
		 }
	}

	/**
	 * isShown() is true only when this view and all its ancestors are visible, so a button that is
	 * already showing is left alone.
	 */
	public void show() {
		if (isShown()){
			return;
		}
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
	
	public void destory(){
		hide();
		wm.removeViewImmediate(this);
	}
	
	/**
	 * Always returns true, so this view keeps receiving the rest of the gesture, including MOVE
	 * and UP.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		x = event.getRawX();
		y = event.getRawY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mTouchStartX = event.getX();
			mTouchStartY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (isScroll) {
				updateViewPosition();
			} else {
				// A drag begins only when the finger moves more than winSize / 3 from the down
				// point on either axis. For winSize 110 that is more than 36 px (integer
				// division). Once isScroll is set, every later move drags.
				if (Math.abs(mTouchStartX - event.getX()) > winSize / 3
						|| Math.abs(mTouchStartY - event.getY()) > winSize / 3) {
					updateViewPosition();
				} else {
					break;
				}
			}
			isScroll = true;
			break;
		case MotionEvent.ACTION_UP:
			if (isScroll) {
				autoView();
			} else {
				DeviceInfo deviceInfo = DeviceInfo.getDeviceInfo(this
						.getContext());
				String email = deviceInfo.getTrialUserEmail();
				try {
					int currentPage = MainActivity.getCurrentPage();
					int PAGE_PLAN = MainActivity.PAGE_PLAN;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			isScroll = false;
			mTouchStartY = 0;
			mTouchStartX = 0;
			break;
		}
		return true;
	}

	/**
	 * Tests whether the button's centre lies left of the screen centre. For example, a 1080 px
	 * screen and a 140 px view give a cut-off of 470.
	 */
	private void autoView() {
		int[] position = new int[2];
		getLocationOnScreen(position);
		if (position[0] < screenWidth / 2 - getWidth() / 2) {
			updateViewPosition(ChatView.LEFT);
		} else {
			updateViewPosition(ChatView.RIGHT);
		}
	}

	private void updateViewPosition(int location) {
		switch (location) {
		case LEFT:
			wmParams.x = 0;
			break;
		case TOP:
			wmParams.y = 0;
			break;
		case RIGHT:
			wmParams.x = screenWidth - winSize;
			break;
		case BUTTOM:
			wmParams.y = screenHeight - winSize;
			break;
		}
		wm.updateViewLayout(this, wmParams);
	}

	/**
	 * Subtracting the touch point inside the view keeps the grabbed spot under the finger. y is
	 * raised further by screenHeight / 25, which is 76 px on a 1920 px screen.
	 */
	private void updateViewPosition() {
		wmParams.x = (int) (x - mTouchStartX);
		wmParams.y = (int) (y - mTouchStartY - screenHeight/25);
		wm.updateViewLayout(this, wmParams);
	}
}
