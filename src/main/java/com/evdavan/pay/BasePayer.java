package com.evdavan.pay;

import android.content.Context;
import android.text.TextUtils;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.bean.Account;

/**
 * Base of the pay managers: keeps the app the payment is for, the pay mode and the listener that
 * ends the SDK session.
 */
public abstract class BasePayer {

    /**
     * Result codes passed to PayResultListener.onResult.
     */
    public static final int PAY_SUCCESS = 1;
    public static final int PAY_FAILURE = 2;
    public static final int PAY_CANCEL = 3;

    protected final Context context;
    private int appId;
    private String appKey;
    private PayCompleteListener completeListener;
    private boolean qrCodeMode;
    private String weixinAppId;

    public BasePayer(Context context) {
        this.context = context.getApplicationContext();
    }

    public abstract void setDebugMode(boolean isDebug);

    public abstract void payWithOrder(Context ctx, Order order, PayInfoSource params, PayCompleteListener completeL, PayResultListener resultL);

    public abstract void payWithId(Context ctx, long orderId, PayInfoSource params, PayCompleteListener completeL, PayResultListener resultL);

    /**
     * An appId of 0 or an empty appKey means the app the SDK was initialised with.
     */
    protected void setPayInfo(int appId, String appKey, PayCompleteListener completeL) {
        this.appId = appId != 0 ? appId : CorePlatform.getInstance().getAppId(context);
        this.appKey = !TextUtils.isEmpty(appKey) ? appKey : CorePlatform.getInstance().getAppKey(context);
        this.completeListener = completeL;
    }

    public int getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    /**
     * The pay server no longer accepts the session: the complete listener ends it.
     */
    public void notifyComplete() {
        if (completeListener != null) {
            completeListener.onComplete();
        }
    }

    /**
     * In QR code pay mode the native order page is skipped for the pay page.
     */
    protected boolean needsOrderPage() {
        return qrCodeMode;
    }

    public void setQrCodeMode(boolean qrCodeMode) {
        this.qrCodeMode = qrCodeMode;
    }

    public void setWeixinAppId(String weixinAppId) {
        this.weixinAppId = weixinAppId;
    }

    /**
     * The current account's user id, 0 when nobody is logged in.
     */
    public long getUid() {
        Account account = CorePlatform.getInstance().getCurrentAccount(context);
        return account == null ? 0 : account.getUserId();
    }

    /**
     * An order the game hands to payWithOrder.
     */
    public interface Order {
    }

    /**
     * Implementations override onComplete or onPayComplete; invokers call onComplete.
     */
    public interface PayCompleteListener {
        default void onComplete() {
            onPayComplete();
        }

        default void onPayComplete() {
        }
    }

    /**
     * Implementations override onResult or onPayResult; invokers call onResult. 1 is success.
     */
    public interface PayResultListener {
        default void onResult(int result) {
            onPayResult(result);
        }

        default void onPayResult(int result) {
        }
    }
}
