/* Stand-in for the payment SDK's PayTask (a billing service, not rebuilt): it answers every order unpaid, as a
   payment the user left; only a test's own call to setAnswerPaid makes it answer paid. */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    private static boolean sAnswerPaid;

    public static void setAnswerPaid(boolean paid) {
        sAnswerPaid = paid;
    }

    public PayTask(Activity activity) {
    }

    /** Returns the result text: resultStatus 9000 when paid, 6001 when the payment was left. */
    public String pay(String orderInfo, boolean showLoading) {
        // The activity and showLoading are ignored here.
        return sAnswerPaid ? "resultStatus={9000};memo={};result={" + orderInfo + "}"
                : "resultStatus={6001};memo={用户中途取消};result={}";
    }
}
