/*
 * Turns Alipay's result text into a PayResult by matching each name={value} field with one regular
 * expression and keeping the three names it knows.
 */
package com.evdavan.pay.support;

import com.evdavan.pay.bean.PayResult;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the String that Alipay's PayTask.pay returns:
 * {@code resultStatus={9000};memo={...};result={...}}.
 */
public class AliPayResultParser {

    /**
     * The lazy value ends only at a } followed by ;name={ or the end, so "memo={a}b};result={}"
     * yields memo "a}b"; DOTALL lets values span lines.
     */
    private static final Pattern FIELD = Pattern.compile("(\\w+)=\\{(.*?)\\}(?=;\\w+=\\{|$)", Pattern.DOTALL);

    /**
     * Null when the text carries no resultStatus.
     */
    public static PayResult parse(String raw) {
        if (raw == null) {
            return null;
        }
        String status = null;
        String memo = null;
        String result = null;
        Matcher m = FIELD.matcher(raw.trim());
        // Unknown names are ignored, and a repeated name keeps its last value.
        while (m.find()) {
            if ("resultStatus".equals(m.group(1))) {
                status = m.group(2);
            } else if ("memo".equals(m.group(1))) {
                memo = m.group(2);
            } else if ("result".equals(m.group(1))) {
                result = m.group(2);
            }
        }
        // An empty status also gives null, so a PayResult never carries a null or empty status.
        return status == null || status.isEmpty() ? null : new PayResult(status, memo, result);
    }
}
