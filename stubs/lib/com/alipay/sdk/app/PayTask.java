/*
 * Stand-in for the Alipay SDK's PayTask (billing, not rebuilt): no payment can be made here, so
 * every pay() answers unpaid in the SDK's result form. Only a test's own call to setPaidForTest
 * makes it answer paid.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static final String UNPAID = "resultStatus={6001};memo={not paid};result={}";
    private static volatile String sTestAnswer;

    public PayTask(Activity activity) {
    }

    /**
     * Both arguments are ignored; the Alipay SDK pays the order it is given.
     */
    public String pay(String orderInfo, boolean showLoading) {
        String answer = sTestAnswer;
        return answer != null ? answer : UNPAID;
    }

    /** For tests only: the next answers report a completed payment of the given order. */
    public static void setPaidForTest(boolean paid) {
        sTestAnswer = paid ? "resultStatus={9000};memo={paid};result={success=true}" : null;
    }
}
