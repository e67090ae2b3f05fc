/*
 * Runs an Alipay payment off the main thread and reports the outcome through OnPayListener. pay()
 * starts a new thread that blocks in PayTask.pay, then posts the raw result string to MyHandler.
 * The handler parses it into a PayResult and, when a listener is set, calls one of the success,
 * confirmation or failure callbacks according to the status code. The handler is built in the
 * constructor, so the callbacks run on the looper of the thread that constructed this object.
 */
package com.mellelia.eng.alwayshome.client.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.mellelia.eng.alwayshome.base.crash.log;
import com.mellelia.eng.alwayshome.client.model.PayResult;

public class AlipayUtil {
    /**
     * Message tags that let handleMessage tell a payment result from a check result; any other
     * what value is ignored.
     */
    private static final int SDK_PAY_FLAG = 208897;
    private static final int SDK_CHECK_FLAG = 208898;
    private OnPayListener onPayListener;
    private OnCheckListener onCheckListener;
    private Activity activity;
    private MyHandler mHandler;

    public AlipayUtil(Activity activity, OnPayListener listener) {
        onPayListener = listener;
        this.activity = activity;
        // Handler() binds to the current thread's Looper, so the constructor must run on a thread
        // that has one, normally the UI thread.
        mHandler = new MyHandler();


    }

    public void pay(final String orderInfo) {
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(activity);
                log.i("alipay", orderInfo);
                // Blocks until the payment flow ends, which is why it runs on its own thread
                // rather than the caller's.
                String result = alipay.pay(orderInfo, true);

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                // Sends the result back to the handler's thread, so the listener callbacks run on
                // the thread that constructed this object.
                mHandler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    public interface OnPayListener {
        void onPayConfirmation(PayResult payResult);

        void onPaySuccess(PayResult payResult);

        void onPayFail(PayResult payResult);
    }

    public interface OnCheckListener {
        void onCheckFinish(boolean exist);
    }

    public class MyHandler extends Handler {
        public final int i = 0;

        @Override
        public void handleMessage(Message msg) {
            AlipayUtil util = AlipayUtil.this;
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    PayResult payResult = new PayResult((String) msg.obj);
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    log.i("alipay", "resultInfo" + resultInfo);

                    String resultStatus = payResult.getResultStatus();
                    log.i("alipay", "resultStatus:" + resultStatus);

                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        if (util.onPayListener != null) {
                            util.onPayListener.onPaySuccess(payResult);
                        }

                    } else if (TextUtils.equals(resultStatus, "8000")) {
                        if (util.onPayListener != null) {
                            util.onPayListener.onPayConfirmation(payResult);
                        }

                    } else {
                        // 其他值就可以判断为支付失败
                        if (util.onPayListener != null) {
                            util.onPayListener.onPayFail(payResult);
                        }
                    }
                    break;
                }
                case SDK_CHECK_FLAG: {
                    log.d("alipay", "接收到检查结果");
                    if (util.onCheckListener != null) {
                        // The sender must put a Boolean in obj, because a null value would throw
                        // when it is unboxed here.
                        util.onCheckListener.onCheckFinish((Boolean) msg.obj);
                        log.d("alipay", "回调检查结果");
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }
}
