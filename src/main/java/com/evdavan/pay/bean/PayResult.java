package com.evdavan.pay.bean;

/**
 * An Alipay answer: 9000 is paid; 8000 (processing) and 6004 (result unknown) are pending; every
 * other status, 6001 (cancelled by the user) among them, is a failure.
 */
public class PayResult {

    private final String resultStatus;
    private final String resultMessage;
    private final String result;

    public PayResult(String resultStatus, String resultMessage, String result) {
        this.resultStatus = resultStatus;
        this.resultMessage = resultMessage;
        this.result = result;
    }

    public boolean isSuccess() {
        return "9000".equals(resultStatus);
    }

    public boolean isFailure() {
        return !isSuccess() && !"8000".equals(resultStatus) && !"6004".equals(resultStatus);
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    @Override
    public String toString() {
        return "resultStatus={" + resultStatus + "};memo={" + resultMessage + "};result={" + result + "}";
    }
}
