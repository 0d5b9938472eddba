/*
 * Drives AliPayPayer.pay2 with a canned Alipay answer, passed to PayTask.setNextResult, and
 * records which PayCallback method fired as a short string. The helper then alternates sleeping
 * and idling the main looper until a callback has run. The test checks that status 9000 gives
 * success with pay type 6, and that 8000 gives pending carrying the status and memo.
 */
package com.evdavan.pay.payment;

import static org.junit.Assert.assertEquals;

import com.alipay.sdk.app.PayTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AliPayPayerTest {

    /** Pays once with the given Alipay answer (null: the stand-in's own) and returns the callback heard. */
    private static String pay(String answer) throws InterruptedException {
        // A one-element array lets the anonymous callback write the result back, since a captured
        // local must be effectively final.
        final String[] heard = new String[1];
        // Null leaves PayTask's next result as it already is.
        if (answer != null) {
            PayTask.setNextResult(answer);
        }
        new AliPayPayer().pay2("order", null, new PayCallback() {
            @Override
            public void onSuccess(int payType) {
                heard[0] = "success " + payType;
            }

            @Override
            public void onFailure(int payType) {
                heard[0] = "failure " + payType;
            }

            @Override
            public void onPending(int payType, String resultStatus, String resultMessage) {
                heard[0] = "pending " + resultStatus + " " + resultMessage;
            }
        });
        // This waits at most 500 rounds of 10 ms, about five seconds, and pay returns null if no
        // callback has fired by then.
        for (int i = 0; i < 500 && heard[0] == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return heard[0];
    }

    @Test
    public void onlyStatus9000IsPaid() throws InterruptedException {
        assertEquals("success 6", pay("resultStatus={9000};memo={};result={out_trade_no=\"42\"}"));
        // The memo text "processing" arrives as resultMessage, after the status 8000.
        assertEquals("pending 8000 processing", pay("resultStatus={8000};memo={processing};result={}"));
    }
}
