/*
 * Schedules a java.util.Timer that hands a fixed-length copy of its data to
 * AppxService.timerExpired, either repeatedly (TIMER_LOOP) or once (any other mode). Scheduling
 * starts in the constructor. stop cancels the task and the timer and clears mIsRunning, which the
 * task checks before each callback.
 */
package com.tornevo.service;

import java.util.Timer;
import java.util.TimerTask;

public class AppxTimer {
	public final static int TIMER_LOOP = 2;
	public final static int TIMER_NOLOOP = 3;

	private byte[] mData;
	private AppxTimerTask mTimerTask;
	private Timer mTimer;
	public boolean mIsRunning = true;
	public int mId;
	private int mMode;
	public int mMid;
	private AppxService mService;
	private static final String TAG = "AppX.Timer";

	public AppxTimer(byte[] data, int milliseconds, int mode, int mid,
			int id, AppxService service) {
		mService = service;

		mIsRunning = true;
		mData = new byte[AppxService.TIMER_DATA_LEN];
		// Exactly TIMER_DATA_LEN bytes are copied. A shorter input array throws
		// IndexOutOfBoundsException before any timer exists.
		System.arraycopy(data, 0, mData, 0, AppxService.TIMER_DATA_LEN);

		mTimer = new Timer();
		mTimerTask = new AppxTimerTask();
		mMode = mode;

		mMid = mid;
		mId = id;

		// In looping mode the first delay and the period are the same value.
		if (TIMER_LOOP == mode) {
			mTimer.schedule(mTimerTask, milliseconds, milliseconds);

		} else {
			// no loop, fires once
			mTimer.schedule(mTimerTask, milliseconds);
		}
	}

	public void stop() {
		mTimerTask.cancel();
		mTimer.cancel();
		mIsRunning = false;
	}

	class AppxTimerTask extends TimerTask {
		@Override
		public void run() {
			// A one-shot timer clears the flag after its single callback, so mIsRunning then reads
			// false.
			if (mIsRunning) {
				mService.timerExpired(mData);

				if (TIMER_LOOP != mMode) {
					mIsRunning = false;
				}
			}
		}
	}

}
