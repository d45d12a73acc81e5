/*
 * Stand-in for the Alipay payment SDK's PayTask, which no package registry serves. The payment
 * service is not rebuilt here: every payment answers as one that was not made (6001, cancelled),
 * with the result map shaped as the SDK's callers read it.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderStr, boolean showLoading) {
        // orderStr and showLoading are ignored; the real SDK sends the order.
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "未支付：支付服务不可用");
        return result;
    }
}
