package com.evdavan.pay.bean;

import com.evdavan.pay.PayInfoSource;

/**
 * The paying account's side of an order: filled by GameCommonImpl.payment and sent with the order
 * when it is created on the pay server.
 */
public class OrderParams extends PayInfoSource {

    private boolean tempAccount;
    private int qrAccountPlatform;
    private int qrAccountAppId;
    private boolean oneTimeOnly;
    private int channelType;
    private int goodsNum;

    public OrderParams() {
    }

    public void setTempAccount(boolean tempAccount) {
        this.tempAccount = tempAccount;
    }

    public boolean isTempAccount() {
        return tempAccount;
    }

    public void setQrAccountPlatform(int qrAccountPlatform) {
        this.qrAccountPlatform = qrAccountPlatform;
    }

    public int getQrAccountPlatform() {
        return qrAccountPlatform;
    }

    public void setQrAccountAppId(int qrAccountAppId) {
        this.qrAccountAppId = qrAccountAppId;
    }

    public int getQrAccountAppId() {
        return qrAccountAppId;
    }

    public boolean isOneTimeOnly() {
        return oneTimeOnly;
    }

    /**
     * 0 lets PayController open the native order page.
     */
    public int getChannelType() {
        return channelType;
    }

    public int getGoodsNum() {
        return goodsNum;
    }
}
