/*
 * Runs a request with retries on the UI handler. The constructor schedules the first run after
 * initDelay milliseconds; each run gets a new call from creatCall, enqueues it with an inner
 * callback and counts the attempt. A transport failure reposts the run after delay until the count
 * reaches maxCount, then reports onHttpFailure. A passing response cancels pending runs and
 * reports onHttpSuccess, while a response isPass rejects goes to the empty onFail and is not
 * retried.
 */
package com.mellelia.eng.alwayshome.base.http;

import android.util.Log;

import com.mellelia.eng.alwayshome.client.utils.ThreadUtil;

import java.net.ConnectException;

import retrofit2.Call;
import retrofit2.Response;

public abstract class HttpRequest<T extends BaseHttpResponse> {
    private int maxCount;
    private int delay;
    /**
     * Counts enqueued attempts; with maxCount 3, the third failure sees count 3 and reports
     * onHttpFailure instead of retrying.
     */
    private int count = 0;

    public HttpRequest(int initDelay, int delay, int maxCount) {
        this.delay = delay;
        this.maxCount = maxCount;
        ThreadUtil.getUiHandler().postDelayed(task, initDelay);
    }

    private Runnable task = new Runnable() {
        // Holds the runnable itself so the callback can remove it from the handler and repost it.
        Runnable my = this;
        BaseHttpCallback<T> http = new BaseHttpCallback<T>() {
            @Override
            public void onSuccess(Call<T> call, Response<T> response) {
                ThreadUtil.getUiHandler().removeCallbacks(my);
                onHttpSuccess(call, response);
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                super.dismissDialog();
                ThreadUtil.getUiHandler().removeCallbacks(my);
                if (count < maxCount)
                    ThreadUtil.getUiHandler().postDelayed(my, delay);
                else
                    onHttpFailure(call, t);
                // Hosts are switched on every failure, including retries, because this override
                // replaces the base onFailure.
                changeHostIp(call.request().url().host());
            }

        };

        @Override
        public void run() {
            Call<T> call = creatCall();
            // A null, cancelled or already executed call is skipped without counting or
            // rescheduling, so creatCall must return a new call on each run.
            if (call == null || call.isCanceled() || call.isExecuted())
                return;
            call.enqueue(http);
            count++;
        }
    };

    public int getCount() {
        return count;
    }

    public abstract Call<T> creatCall();

    public abstract void onHttpFailure(Call<T> call, Throwable t);

    public abstract void onHttpSuccess(Call<T> call, Response<T> response);

    public void showException(Throwable t) {
        if (t instanceof ConnectException) {
            Log.d("HttpRequest", t.toString());
        }
    }
}
