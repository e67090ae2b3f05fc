/*
 * Drives a WaveView and a play/pause icon, plus an optional status text, through a connect
 * animation. start() plays the loading animation. complete() plays the finishing animation, or, if
 * loading has not yet reached its end, defers the finish until the water-level rise ends. revert()
 * resets everything. The phase lives in the static field status, shared by every instance, and
 * each animation end listener checks it so that ends caused by cancel() have no effect;
 * setCompleteInm() jumps straight to the finished look without animating.
 */
package com.mellelia.eng.alwayshome.client.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.gelitenight.waveview.library.WaveView;
import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.anim.SimpleAnimatorListener;
import com.mellelia.eng.alwayshome.base.application.AlwayshomeApplication;
import com.mellelia.eng.alwayshome.client.utils.ToolUtils;

public class WaveHelper
{

	/**
	 * Length in milliseconds of the loading water-level rise, and so the shortest time before the
	 * finish can start.
	 */
	public final static int MIN_LOADING_DURATION = 2000;

	/**
	 * Values of status: NO_ACTION after revert, LOADING while the loading or finishing animation
	 * runs, WAITING once the loading rise has ended, and COMPLETE when finished.
	 */
	public final static int NO_ACTION = 0;

	public final static int LOADING = 1;

	public final static int COMPLETE = 2;

	public final static int WAITING = 3;

	private WaveView mWaveView;

	private ImageView mConnectionStatusTv = null;

	/**
	 * Resource colours for the stopped and running states of the back and front waves;
	 * initWaveHelper may replace all four.
	 */
	private int stopColor_behind = AlwayshomeApplication.getInstance().getResources().getColor(R.color.wave_start);
	private int runningColor_behind = AlwayshomeApplication.getInstance().getResources().getColor(R.color.wave_end);

	private int stopColor_front = AlwayshomeApplication.getInstance().getResources().getColor(R.color.wave_start_alpha);
	private int runningColor_front = AlwayshomeApplication.getInstance().getResources().getColor(R.color.wave_end_alpha);

	private TextView mStatusText = null;
	private String mStatusText_waiting = "Tap PLAY button to connect";
	private String mStatusText_loading = "Connecting...";
	private String mStatusText_complete = "Tap PAUSE button to disconnect";

	private AnimatorSet loading;

	private AnimatorSet finish;

	private OnCompleteListener l;

	/**
	 * Set by complete() when it is called during loading, so that the finish runs as soon as the
	 * rise ends.
	 */
	private boolean loadingFinish;

	/**
	 * Static, so a single phase value is shared by all instances.
	 */
	public static int status;

	public interface OnCompleteListener
	{
		void onComplete();
	}

	public WaveHelper(WaveView waveView, ImageView conncetionStatusTv)
	{

		initWaveHelper(waveView, conncetionStatusTv, null);
	}

	public WaveHelper(WaveView waveView, ImageView conncetionStatusTv, TextView statusText)
	{

		initWaveHelper(waveView, conncetionStatusTv, statusText);
	}

	public void initWaveHelper(WaveView waveView, ImageView conncetionStatusTv, TextView statusText)
	{

		this.mWaveView = waveView;
		this.mConnectionStatusTv = conncetionStatusTv;
		this.mStatusText = statusText;

		// When ToolUtils.isThunderSurf() is true, all four colours are replaced with fixed parsed
		// values.
		if (ToolUtils.isThunderSurf()) {
			stopColor_behind = Color.parseColor("#1886cd");
			runningColor_behind = Color.parseColor("#cd5f18");
			stopColor_front = Color.parseColor("#601886cd");
			runningColor_front = Color.parseColor("#78cd5f18");
		}

		// The animations are built only after the fields are set, because each ObjectAnimator
		// targets mWaveView.
		initAnimation();
	}

	public void start()
	{

		// The stopped colours are applied on every call, even when loading is already running.
		mWaveView.setWaveColor(stopColor_behind, stopColor_front);

		// Calling start() again during loading does not restart the animation.
		if (status != LOADING)
		{
			mConnectionStatusTv.setImageResource(R.drawable.ic_play_arrow);

			if (this.mStatusText != null) {
				this.mStatusText.setText(mStatusText_loading);
			}

			loadingFinish = false;
			status = LOADING;
			finish.cancel();
			loading.start();
		}
	}

	private void initAnimation()
	{

		// The water level rises from 0 to 0.9 over 2000 ms; the finish later takes it from 0.9 to
		// 1.
		ObjectAnimator waterLevelAnim = ObjectAnimator.ofFloat(mWaveView, "waterLevelRatio", 0f, 0.9f);
		waterLevelAnim.setDuration(MIN_LOADING_DURATION);
		waterLevelAnim.setInterpolator(null);

		waterLevelAnim.addListener(new SimpleAnimatorListener()
		{

			@Override
			public void onAnimationEnd(Animator animation)
			{

				// Loading lasts at least MIN_LOADING_DURATION. If complete was requested
				// meanwhile, it runs now. A cancel by revert() also ends here; it is ignored.
				if (status != LOADING) return;
				status = WAITING;

				if (loadingFinish)
					complete();
			}
		});

		ObjectAnimator waveShiftAnim = ObjectAnimator.ofFloat(mWaveView, "waveShiftRatio", 0f, 1f);
		// The wave shift repeats forever, so the loading set never ends on its own; it is stopped
		// by cancel() in complete() or revert().
		waveShiftAnim.setRepeatCount(ObjectAnimator.INFINITE);
		waveShiftAnim.setInterpolator(null);
		waveShiftAnim.setDuration(1500);

		// The amplitude falls from 0.06 to 0.025; the finish continues it from 0.025 to 0.001.
		ObjectAnimator amplitudeAnim = ObjectAnimator.ofFloat(mWaveView, "amplitudeRatio", 0.06f, 0.025f);
		amplitudeAnim.setInterpolator(new DecelerateInterpolator());
		amplitudeAnim.setDuration(2000);

		loading = new AnimatorSet();
		loading.playTogether(waterLevelAnim, waveShiftAnim, amplitudeAnim);

		ObjectAnimator waterLevelAnimComplete = ObjectAnimator.ofFloat(mWaveView, "waterLevelRatio", 0.9f, 1f);
		waterLevelAnimComplete.setDuration(500);
		waterLevelAnimComplete.setInterpolator(null);

		ObjectAnimator waveShiftAnimComplete = ObjectAnimator.ofFloat(mWaveView, "waveShiftRatio", 1f, 0f);
		waveShiftAnimComplete.setDuration(500);

		ObjectAnimator amplitudeAnimComplete = ObjectAnimator.ofFloat(mWaveView, "amplitudeRatio", 0.025f, 0.001f);
		amplitudeAnimComplete.setDuration(500);

		ObjectAnimator fade = ObjectAnimator.ofFloat(mWaveView, "alpha", 1f, 0f);
		fade.addListener(new SimpleAnimatorListener()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				// The colour swap happens at the end of the fade, while the view is fully
				// transparent, so the change is hidden. Not after a cancel by revert().
				if (status != LOADING) return;
				mWaveView.setWaveColor(runningColor_behind, runningColor_front);
			}

		});
		fade.setInterpolator(null);
		fade.setDuration(300);

		ObjectAnimator show = ObjectAnimator.ofFloat(mWaveView, "alpha", 0f, 1f);
		show.setDuration(300);

		// Finish timeline: completeA moves level, shift and amplitude together for 500 ms, then
		// completeB fades out for 300 ms and back in for 300 ms, so the whole finish takes about
		// 1100 ms.
		AnimatorSet completeA = new AnimatorSet();
		completeA.playTogether(waveShiftAnimComplete, waterLevelAnimComplete, amplitudeAnimComplete);

		AnimatorSet completeB = new AnimatorSet();
		completeB.playSequentially(fade, show);

		finish = new AnimatorSet();
		finish.addListener(new SimpleAnimatorListener()
		{

			@Override
			public void onAnimationEnd(Animator animation)
			{

				// A cancel by revert() also ends here; it completes nothing.
				if (status != LOADING) return;
				status = COMPLETE;

				mConnectionStatusTv.setImageResource(R.drawable.ic_pause);

				if (mStatusText != null) {
					mStatusText.setText(mStatusText_complete);
				}

				if (l != null)
				{
					l.onComplete();
				}
			}
		});

		finish.playSequentially(completeA, completeB);
	}

	/**
	 * Sets the finished icon, text, near-flat amplitude and running colours at once, with no
	 * animation and no listener call.
	 */
	public void setCompleteInm()
	{

		mConnectionStatusTv.setImageResource(R.drawable.ic_pause);

		if (mStatusText != null) {
			mStatusText.setText(mStatusText_complete);
		}

		mWaveView.setAmplitudeRatio(0.001f);
		mWaveView.setWaveColor(runningColor_behind, runningColor_front);
		status = COMPLETE;
	}

	public void complete()
	{

		// Any phase other than LOADING starts the finish at once; status is set to LOADING first
		// because the finish listeners act only in LOADING.
		if (status != LOADING)
		{
			status = LOADING;
			loading.cancel();
			finish.start();
		} else
		{
			// Deferred: the water-level end listener sees loadingFinish and calls complete() again
			// after it has set status to WAITING.
			loadingFinish = true;
		}
	}

	public void revert()
	{

		// status changes before the cancels below, so the end callbacks they fire see NO_ACTION
		// and return early.
		status = NO_ACTION;
		// The water is shown full with no shift, in the stopped colours.
		this.mWaveView.setWaterLevelRatio(1);
		this.mWaveView.setWaveShiftRatio(0);
		this.mWaveView.setWaveColor(stopColor_behind, stopColor_front);

		mConnectionStatusTv.setImageResource(R.drawable.ic_play_arrow);

		if (mStatusText != null) {
			mStatusText.setText(mStatusText_waiting);
		}

		loading.cancel();
		finish.cancel();
	}

	/**
	 * Only one listener is kept; a new one replaces the old, and null removes it.
	 */
	public void setOnCompleteListener(OnCompleteListener l)
	{
		this.l = l;
	}

}
