/*
 * Stand-in for the payment client that RechargeActivity hands a coin recharge to. No payment
 * service can be reached here, so every payment answers unpaid.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    public static final String UNPAID = "resultStatus={6001};memo={unpaid}";

    public PayTask(Activity activity) {
    }

    /** Answers the payment's result: always unpaid. */
    public String pay(String orderInfo) {
        return UNPAID;
    }
}
