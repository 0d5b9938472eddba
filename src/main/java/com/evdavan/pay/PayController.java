/*
 * Coordinates payments for the whole process through one shared instance. A pay call stores the
 * order, its parameters and the listeners, logs a tracking event, then opens either an order page
 * or a pay page depending on the channel type and isOrderRequired. Pages opened this way read
 * order details back through the getters, which turn a missing order into empty strings or zero.
 * They report outcomes through notifySuccess, notifyFailure, notifyClose and notifyResult. Role
 * and server values given to setRoleInfo act as fallbacks when the order leaves them blank.
 */
package com.evdavan.pay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evdavan.pay.bean.EvdavanOrder;
import com.evdavan.pay.bean.OrderParams;
import com.evdavan.pay.common.PayParams;
import com.evdavan.pay.support.UrlBuilder;
import com.evdavan.pay.ui.OrderActivity;
import com.evdavan.pay.ui.PayActivity;
import com.evdavan.pay.ui.PaymentFragment;
import com.evdavan.pay.ui.OrderFragment;
import com.evdavan.pay.ui.pay.PayFragment;
import com.evdavan.pay.util.DeviceUtil;
import com.evdavan.pay.util.EventTracker;
import com.evdavan.pay.util.StringUtil;
import com.evdavan.sdk.util.Logger;

/**
 * Pay control center.
 */
public class PayController extends BasePayer {

    /**
     * Created lazily by getInstance and reused for every later call, so the Context passed on the
     * first call is the one handed to the base class.
     */
    private static PayController instance;
    private OrderParams orderParams;
    private int channelType;
    private boolean oneTimeOnly;
    private int goodsNum;

    /**
     * Replaced on each payWithOrder or payWithId call, so only the most recent caller receives
     * notifyResult.
     */
    private PayResultListener payListener;

    /**
     * Fallbacks set through setRoleInfo; getServerId, getRoleId and getRoleName use them only when
     * the order lacks its own value.
     */
    private int serverIdFallback;
    private String roleIdFallback;
    private String roleNameFallback;
    private String extra;

    private EvdavanOrder order;
    private PayStateListener stateListener;

    private boolean autoClose = false;
    private boolean keepOpen = false;

    public PayController(Context context) {
        super(context);
    }

    /**
     * Synchronized so two threads racing on the first call cannot create two controllers; contexts
     * passed on later calls are ignored.
     */
    public static synchronized PayController getInstance(Context context) {
        if (instance == null) {
            instance = new PayController(context);
        }
        return instance;
    }

    @Override
    public void setDebugMode(boolean isDebug) {
        Logger.setDebugMode(isDebug);
    }

    public void setOrder(EvdavanOrder order) {
        this.order = order;
    }

    public void setStateListener(PayStateListener stateListener) {
        this.stateListener = stateListener;
    }

    /**
     * Each notify method does nothing when no state listener has been set.
     */
    public void notifyFailure() {
        if (stateListener != null) {
            stateListener.onFailure();
        }
    }

    public void notifySuccess() {
        if (stateListener != null) {
            stateListener.onSuccess();
        }
    }

    public void notifyClose() {
        if (stateListener != null) {
            stateListener.onClose();
        }
    }

    /**
     * Expects a EvdavanOrder and an OrderParams, otherwise a ClassCastException is thrown. Params
     * are applied before startPay because startPay reads channelType from them.
     */
    @Override
    public void payWithOrder(Context ctx, Order order, PayInfoSource params, PayCompleteListener completeL, PayResultListener resultL) {
        setOrder((EvdavanOrder) order);
        applyParams((OrderParams) params, completeL);
        this.payListener = resultL;
        startPay(ctx, order);
    }

    /**
     * Opens the payment page directly for an order id that already exists, skipping the order-page
     * choice made in startPay; the id goes both into the URL and into the intent extras.
     */
    @Override
    public void payWithId(Context ctx, long id, PayInfoSource params, PayCompleteListener completeL, PayResultListener resultL) {
        setPayInfo(params.getAppId(), params.getAppKey(), completeL);
        this.payListener = resultL;
        Intent intent = PayActivity.createIntent(ctx, PaymentFragment.class);
        // The URL is built from getAppId() after setPayInfo has received the app id from params.
        intent.putExtra("url", new UrlBuilder(ctx).build(getAppId(), id));
        intent.putExtra("payType", 1);
        intent.putExtra("evdavanOrderId", id);
        ctx.startActivity(intent);
    }

    private void startPay(Context context, Order order) {
        EventTracker.getInstance().track(context, "initSDKEvdavanOrder", PayParams.buildCommonParams(context));
        // The order page is chosen only when channelType is 0 and isOrderRequired() is false. For
        // example, channel 0 on a real device with needsOrderPage() false opens OrderActivity,
        // while channel 2 always opens PayActivity.
        if (channelType == 0 && !isOrderRequired()) {
            openOrderPage(context);
        } else {
            openPayPage(context);
        }
    }

    private void openOrderPage(Context context) {
        Bundle params = new Bundle();
        // Values come from the stored order, so setOrder must run before this; with no order the
        // page receives amount 0 and empty strings.
        params.putInt("order_amount", getPrice());
        params.putString("app_order", getAppOrderNo());
        params.putString("product_id", getGoodId());
        context.startActivity(OrderActivity.createIntent(context, OrderFragment.class, params));
    }

    private void openPayPage(Context context) {
        context.startActivity(PayActivity.createIntent(context, PayFragment.class));
    }

    private void applyParams(OrderParams params, PayCompleteListener completeL) {
        this.orderParams = params;
        setPayInfo(orderParams.getAppId(), orderParams.getAppKey(), completeL);
        this.oneTimeOnly = orderParams.isOneTimeOnly();
        this.channelType = orderParams.getChannelType();
        this.goodsNum = orderParams.getGoodsNum();
    }

    /**
     * Forwards a result code to the listener from the latest pay call; the code is dropped when no
     * listener was given.
     */
    public void notifyResult(int result) {
        if (payListener != null) {
            payListener.onResult(result);
        }
    }

    private boolean isOrderRequired() {
        return DeviceUtil.isSimulator() || needsOrderPage();
    }

    /**
     * App order no.
     */
    public String getAppOrderNo() {
        return order == null ? "" : order.getOrderNo();
    }

    /**
     * Order price.
     */
    public int getPrice() {
        return order == null ? 0 : order.getPrice();
    }

    /**
     * Order desc.
     */
    public String getDescription() {
        return order == null ? "" : order.getDescription();
    }

    /**
     * Order verify sign.
     */
    public String getVerifySign() {
        return order == null ? "" : order.getVerifySign();
    }

    /**
     * Area id.
     */
    public int getAreaId() {
        return order == null ? 0 : order.getAreaId();
    }

    /**
     * Goods id.
     */
    public String getGoodId() {
        return order == null ? "" : order.getGoodId();
    }

    /**
     * Goods count.
     */
    public int getGoodNum() {
        return order == null ? 0 : order.getGoodNum();
    }

    /**
     * Goods info.
     */
    public String getGoodInfo() {
        return order == null ? "" : order.getGoodInfo();
    }

    /**
     * Server id.
     */
    public int getServerId() {
        // The order's server id wins unless it is 0, in which case the setRoleInfo fallback is
        // used: order 0 with fallback 7 gives 7, and order 3 gives 3. With no order at all the
        // result is 0.
        return order == null ? 0 : order.getServerId() == 0 ? serverIdFallback : order.getServerId();
    }

    /**
     * Role id.
     */
    public String getRoleId() {
        // Uses the setRoleInfo role id when there is no order or the order's role id is empty, and
        // "" when that fallback is null as well; for example, order role "" with fallback "r1"
        // gives "r1".
        return order == null ? roleIdFallback == null ? "" : roleIdFallback : StringUtil.isEmpty(order.getRoleId()) ? roleIdFallback == null ? "" : roleIdFallback : order.getRoleId();
    }

    /**
     * Role name.
     */
    public String getRoleName() {
        // Same rule as getRoleId, applied to the role name.
        return order == null ? roleNameFallback == null ? "" : roleNameFallback : StringUtil.isEmpty(order.getRoleName()) ? roleNameFallback == null ? "" : roleNameFallback : order.getRoleName();
    }

    public void setRoleInfo(String roleId, String roleName, int serverId, String extra) {
        this.roleIdFallback = roleId;
        this.roleNameFallback = roleName;
        this.serverIdFallback = serverId;
        this.extra = extra;
    }

    /**
     * Ext field.
     */
    public String getExt() {
        return order == null ? "" : order.getExt();
    }

    public void setAutoClose(boolean autoClose) {
        this.autoClose = autoClose;
    }

    public void setKeepOpen(boolean keepOpen) {
        this.keepOpen = keepOpen;
    }

    /**
     * Copied from OrderParams by applyParams, so these return defaults until payWithOrder has run.
     */
    public boolean isOneTimeOnly() {
        return oneTimeOnly;
    }

    public int getGoodsNum() {
        return goodsNum;
    }

    public OrderParams getOrderParams() {
        return orderParams;
    }

    public interface PayStateListener {
        void onSuccess();

        void onFailure();

        void onClose();
    }
}
