/*
 * Picks one of two connection animations for a screen. When ToolUtils.isThunderSurf() is true it
 * drives a CircularHelper over a circular progress view and several labels; otherwise it drives a
 * WaveHelper over a wave view. The constructor finds the views and builds one helper. Every public
 * method then forwards to that helper, so only one of the two helper fields is ever non-null.
 */
package com.mellelia.eng.alwayshome.client.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gelitenight.waveview.library.WaveView;
import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.client.utils.ToolUtils;

public class AnimationHelper {
	
	public static final int NO_ACTION = 0;
	public static final int LOADING = 1;
	public static final int COMPLETE = 2;
	public static final int WAITING = 3;

    private CircularHelper mCircularView;
    private WaveHelper mWaveView;
    //True means the ThunderSurf version is applicable
    private boolean isThunderSurf = false;

	public AnimationHelper(View fragmentView) {
		isThunderSurf= ToolUtils.isThunderSurf();
        if ( isThunderSurf){
			// connection_status is cast to TextView here but to ImageView in the other branch, so
			// each variant's layout must supply the matching view type.
			TextView conncetionStatusTv = (TextView) fragmentView.findViewById(R.id.connection_status);
            TextView statusText = (TextView) fragmentView.findViewById(R.id.status_tips);
            CircularProgressView view = (CircularProgressView) fragmentView.findViewById(R.id.circular);
            TextView statusTrial = (TextView) fragmentView.findViewById(R.id.status_trial);
            TextView currentPlanName = (TextView) fragmentView.findViewById(R.id.plan_name);
            TextView timerView = (TextView) fragmentView.findViewById(R.id.timer);
            TextView trafficView = (TextView) fragmentView.findViewById(R.id.traffic);
            // When the plan name holds "0:00", the trial label is set to "Trial Ended" and null is
            // passed in its place. CircularHelper skips null labels, so it never overwrites that
            // text.
            if (currentPlanName.getText().toString().contains("0:00")) {
                statusTrial.setText("Trial Ended");
                mCircularView = new CircularHelper(view, conncetionStatusTv, statusText, null, timerView, trafficView);
            }else {
					mCircularView = new CircularHelper(view, conncetionStatusTv, statusText, statusTrial, timerView, trafficView);
            }
		}else{
			ImageView conncetionStatusTv = (ImageView) fragmentView.findViewById(R.id.connection_status);
			WaveView waveView = (WaveView) fragmentView.findViewById(R.id.wave);
			mWaveView = new WaveHelper(waveView, conncetionStatusTv, null);
		}
	}

	/**
	 * This reads the static status of the chosen helper class, so the value is shared by every
	 * instance of that class rather than kept per screen.
	 */
	public int getStatus() {
		if (isThunderSurf){
			return CircularHelper.status;
		}else{
			return WaveHelper.status;
		}
	}
	public void start() {
		if (isThunderSurf){
			mCircularView.start();
		}else{
			mWaveView.start();
		}
	}
	
	public void setCompleteInm() {
		if (isThunderSurf){
			mCircularView.setCompleteInm();
		}else{
			mWaveView.setCompleteInm();
		}
	}
	public void complete() {
		if (isThunderSurf){
			mCircularView.complete();
		}else{
			mWaveView.complete();
		}
	}
	
	public void revert() {
		if (isThunderSurf){
			mCircularView.revert();
		}else{
			mWaveView.revert();
		}
	}

	/**
	 * l is called without a null check when completion fires, so callers must pass a non-null
	 * listener.
	 */
	public void setOnCompleteListener(final OnCompleteListener l) {
		if (isThunderSurf){
			mCircularView.setOnCompleteListener(new CircularHelper.OnCompleteListener() {
				@Override
				public void onComplete() {
					l.onComplete();
				}
			});
		}else{
			mWaveView.setOnCompleteListener(new WaveHelper.OnCompleteListener() {
				@Override
				public void onComplete() {
					l.onComplete();
				}
			});
		}
	}

	public interface OnCompleteListener{
		void onComplete();
	}
}
