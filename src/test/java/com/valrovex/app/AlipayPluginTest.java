/*
 * Checks the pay method. With an order string it resolves with status 6001, an empty result and a
 * memo; with a missing or empty order string it rejects with the same message both times.
 */
package com.valrovex.app;

import static org.junit.Assert.assertEquals;

import com.getcapacitor.JSObject;

import org.junit.Test;

public class AlipayPluginTest extends HostedTest {

    @Test
    public void payAnswersThePaymentResult() throws Exception {
        JSObject r = ok("Alipay", "pay", "{\"orderStr\":\"app_id=1&biz_content=%7B%7D&sign=x\"}");
        assertEquals("6001", r.getString("resultStatus"));
        assertEquals("", r.getString("result"));
        assertEquals("未支付：支付服务不可用", r.getString("memo"));
    }

    @Test
    public void payWithoutOrderIsRejected() throws Exception {
        assertEquals("缺少 orderStr", rejected("Alipay", "pay", "{}"));
        assertEquals("缺少 orderStr", rejected("Alipay", "pay", "{\"orderStr\":\"\"}"));
    }
}
