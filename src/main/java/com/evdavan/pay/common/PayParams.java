/*
 * Static helpers for payment tracking: a map of user, role and server ids read from the shared
 * PayController, fixed error codes for network exceptions, and readable names for numeric pay
 * types.
 */
package com.evdavan.pay.common;

import android.content.Context;

import com.evdavan.pay.PayController;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * 支付相关公用参数
 */
public class PayParams {

    public static HashMap<String, String> buildCommonParams(Context context) {
        HashMap<String, String> params = new HashMap<String, String>();
        // Role and server ids follow PayController's fallback rules, so with no order set the
        // server id is "0".
        params.put("uid", String.valueOf(PayController.getInstance(context).getUid()));
        params.put("roleid", PayController.getInstance(context).getRoleId());
        params.put("serverid", String.valueOf(PayController.getInstance(context).getServerId()));
        return params;
    }

    public static HashMap<String, String> emptyParams() {
        return new HashMap<String, String>();
    }

    /**
     * Checked in this order because the timeout, host, SSL and connect exceptions are all
     * IOException subclasses. A plain IOException lands on the last branch, and anything else
     * yields "".
     */
    public static String exceptionCode(Exception e) {
        if (e instanceof ConnectTimeoutException) {
            return "-2001";
        } else if (e instanceof UnknownHostException) {
            return "-2003";
        } else if (e instanceof SocketTimeoutException) {
            return "-2005";
        } else if (e instanceof SSLException) {
            return "-2200";
        } else if (e instanceof ConnectException) {
            return "-2201";
        } else if (e instanceof IOException) {
            return "-2211";
        } else {
            return "";
        }
    }

    /**
     * Only codes 1, 8, 9 and 1022 have names; every other value returns "unknown".
     */
    public static String payTypeName(int payType) {
        String payway = "unknown";
        switch (payType) {
            case 1:
                payway = "laohucoin";
                break;
            case 1022:
                payway = "aliscanpay";
                break;
            case 9:
                payway = "wechatpay";
                break;
            case 8:
                payway = "applepay";
                break;
            default:
                break;
        }
        return payway;
    }
}
