/*
 * Gives JavaScript a Capacitor method, pay. It takes orderStr, runs PayTask.payV2 on a new thread,
 * and resolves with the resultStatus, result and memo entries of the returned map.
 */
package com.valrovex.app;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Map;

/**
 * 支付宝原生 SDK 插件
 *
 * 入参 orderStr，返回 { resultStatus, result, memo }
 */
@CapacitorPlugin(name = "Alipay")
public class AlipayPlugin extends Plugin {

    @PluginMethod
    public void pay(PluginCall call) {
        String orderStr = call.getString("orderStr");
        if (orderStr == null || orderStr.isEmpty()) {
            call.reject("缺少 orderStr");
            return;
        }

        Activity activity = getActivity();
        // PayTask is built from this Activity, so the call is rejected when no activity is
        // attached.
        if (activity == null) {
            call.reject("当前页面不可用");
            return;
        }

        // 支付在子线程执行，不阻塞 UI
        new Thread(() -> {
            // payV2 blocks until the payment flow returns, which is why it runs off the UI thread.
            try {
                PayTask task = new PayTask(activity);
                Map<String, String> result = task.payV2(orderStr, true);

                JSObject ret = new JSObject();
                ret.put("resultStatus", result.get("resultStatus"));
                ret.put("result", result.get("result"));
                ret.put("memo", result.get("memo"));
                // Keys missing from the map are put as null values.
                call.resolve(ret);
            } catch (Throwable e) {
                // Catching Throwable means any error, not only exceptions, still settles the
                // JavaScript call.
                call.reject("支付调用失败：" + e.getMessage());
            }
        }).start();
    }
}
