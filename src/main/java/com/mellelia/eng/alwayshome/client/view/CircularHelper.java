/*
 * Drives a circular progress view and its labels through idle, loading and connected states. start
 * moves to LOADING; setCompleteInm or complete moves to COMPLETE and notifies the listener; revert
 * returns to NO_ACTION. Each step rewrites the status labels. When timer and traffic views are
 * given, each step also shows or hides them and shifts the connection label's top margin. The
 * state is a static field, so all instances share it, and AnimationHelper reads it directly.
 */
package com.mellelia.eng.alwayshome.client.view;

import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellelia.eng.alwayshome.client.utils.ToolUtils;

public class CircularHelper {
	public static final int NO_ACTION = 0;
	public static final int LOADING = 1;
	public static final int COMPLETE = 2;
	public static final int WAITING = 3;
	public static final int MIN_LOADING_DURATION = 2000;

	/**
	 * Public and static, so it is shared by every instance and writable from outside. Within this
	 * class only start, setCompleteInm and revert set it.
	 */
	public static int status = NO_ACTION;
	private CircularProgressView mCircularView;
	private TextView mConnectionStatusTv = null;
	private TextView mStatusTrial = null;
    private int stopColor_behind = Color.parseColor("#149dd8");
    private int runningColor_behind = Color.parseColor("#f89f25");
    private int stopColor_front = Color.parseColor("#60149dd8");
    private int runningColor_front = Color.parseColor("#78f89f25");
	private TextView mStatusText = null;
	private String mStatusText_waiting = "Tap START to connect";
	private String mStatusText_loading = "Connecting...";
	private String mStatusText_complete = "Tap STOP to disconnect";
	private String mStatusTextTrial_disconnect = "VPN Disconnected";
	private String mStatusTextTrial_connect = "VPN Connected";
	private String mStatusTextTrial_trial_end = "Trial Ended";

    private TextView mTimerView;
    private TextView mTrafficView;
	private OnCompleteListener l;

	private boolean loadingFinish;

	/**
	 * Leaves the text, trial, timer and traffic views null. Every optional update below is then
	 * skipped, and only the progress view and connection label change.
	 */
	public CircularHelper(CircularProgressView circular, TextView conncetionStatusTv) {
		initWaveHelper(circular, conncetionStatusTv, null, null, null, null);
	}

	public CircularHelper(CircularProgressView circular, TextView conncetionStatusTv, TextView statusText, TextView statusTrial, TextView timeView, TextView trafficView ) {
		initWaveHelper(circular, conncetionStatusTv, statusText, statusTrial, timeView, trafficView);
	}

	/**
	 * Only stores the views. When ToolUtils.isThunderSurf() is true, it also replaces the four
	 * default colors.
	 */
	public void initWaveHelper(CircularProgressView circular, TextView conncetionStatusTv,TextView statusText, TextView statusTrial, TextView timeView, TextView trafficView
	) {
		mCircularView = circular;
		mConnectionStatusTv = conncetionStatusTv;
		mStatusText = statusText;
		mStatusTrial = statusTrial;
        mTimerView = timeView;
        mTrafficView = trafficView;
		if (ToolUtils.isThunderSurf()) {
			stopColor_behind = Color.parseColor("#1886cd");
			runningColor_behind = Color.parseColor("#cd5f18");
			stopColor_front = Color.parseColor("#601886cd");
			runningColor_front = Color.parseColor("#78cd5f18");
		}
	}

	/**
	 * Converts dp to pixels with the view's display metrics and truncates the result. For example,
	 * at density 2.0, 190 dp becomes 380 px.
	 */
	private int dpToInt(int dp) {
		Resources r = mCircularView.getContext().getResources();
		return (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
	}

	public void start() {
		// Ignored while already LOADING, so repeated calls do not restart the animation or reset
		// the labels.
		if (status != LOADING) {
			mConnectionStatusTv.setText("START");
			if ( mStatusText != null)
				mStatusText.setText(mStatusText_loading);
			if ( mStatusTrial != null)
				mStatusTrial.setText(mStatusTextTrial_disconnect);
            if ((mTimerView != null) && (mTrafficView != null)) {
                mTimerView.setVisibility(View.GONE);
                mTrafficView.setVisibility(View.GONE);
                // The label's layout params must be MarginLayoutParams or this cast throws. The
                // 190 dp top margin used here and in revert differs from the 210 dp used when
                // connected.
                ViewGroup.MarginLayoutParams layoutParmas = (ViewGroup.MarginLayoutParams) mConnectionStatusTv.getLayoutParams();
                layoutParmas.setMargins(layoutParmas.leftMargin, dpToInt(190), layoutParmas.rightMargin, layoutParmas.bottomMargin);
                mConnectionStatusTv.setLayoutParams(layoutParmas);
            }

	    	loadingFinish = false;
			status = LOADING;
			mCircularView.start();
		}
	}
	
	public void setCompleteInm() {
		mConnectionStatusTv.setText("STOP");
		
		if ( mStatusText != null)
			mStatusText.setText(mStatusText_complete);
		if ( mStatusTrial != null)
			mStatusTrial.setText(mStatusTextTrial_connect);
        if ((mTimerView != null) && (mTrafficView != null)) {
            mTimerView.setVisibility(View.VISIBLE);
            mTrafficView.setVisibility(View.VISIBLE);
            ViewGroup.MarginLayoutParams layoutParmas = (ViewGroup.MarginLayoutParams) mConnectionStatusTv.getLayoutParams();
            layoutParmas.setMargins(layoutParmas.leftMargin, dpToInt(210), layoutParmas.rightMargin, layoutParmas.bottomMargin);
            mConnectionStatusTv.setLayoutParams(layoutParmas);
        }
        // status becomes COMPLETE before the listener runs, so a listener that calls getStatus
        // sees the new state. The listener runs synchronously on the calling thread.
        mCircularView.complete();
        status = COMPLETE;
if ( l != null){
	 l.onComplete();
}
	}
	
	public void complete(){
        // Identical to setCompleteInm.
        setCompleteInm();
	 }
								 
	/**
	 * Stops the circular view's animation and resets the labels and the state.
	 */
	public void revert() {
		// Unlike setCompleteInm, this notifies no listener.
		status = NO_ACTION;
		mCircularView.stop();
		mConnectionStatusTv.setText("START");

		if ( mStatusText != null)
			mStatusText.setText(mStatusText_waiting);
		if ( mStatusTrial != null)
			mStatusTrial.setText(mStatusTextTrial_disconnect);
        if ((mTimerView != null) && (mTrafficView != null)) {
            mTimerView.setVisibility(View.GONE);
            mTrafficView.setVisibility(View.GONE);
            ViewGroup.MarginLayoutParams layoutParmas = (ViewGroup.MarginLayoutParams) mConnectionStatusTv.getLayoutParams();
            layoutParmas.setMargins(layoutParmas.leftMargin, dpToInt(190), layoutParmas.rightMargin, layoutParmas.bottomMargin);
            mConnectionStatusTv.setLayoutParams(layoutParmas);
        }
	}

	
	/**
	 * Replaces any earlier listener. Passing null turns notification off, because setCompleteInm
	 * checks for null.
	 */
	public void setOnCompleteListener(OnCompleteListener l) {
		this.l = l;
	}
	
	public interface OnCompleteListener {
		void onComplete();
	}
}
