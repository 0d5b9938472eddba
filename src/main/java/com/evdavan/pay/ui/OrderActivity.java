package com.evdavan.pay.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.evdavan.pay.BasePayer;
import com.evdavan.pay.PayController;
import com.evdavan.pay.bean.OrderParams;
import com.evdavan.pay.payment.PayPrefs;
import com.evdavan.sdk.bean.OrderInfo;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.net.ApiClient;
import com.evdavan.sdk.net.NetworkRequest;
import com.evdavan.sdk.net.RequestManager;
import com.evdavan.sdk.ui.BaseActivity;
import com.evdavan.sdk.util.ResourceUtil;
import com.evdavan.sdk.util.ToastUtil;

import java.util.HashMap;

/**
 * Hosts a pay page (extra "fragmentClazz"), with its arguments under "KEY_BUNDLE" or, without that
 * extra, the intent's own extras. Whatever the page does, the game hears one result: the page
 * delivers it, or closing the screen counts as cancelled.
 */
public class OrderActivity extends BaseActivity {

    private Bundle fragmentBundle;
    private boolean delivered;

    @Override
    protected void onInitData(Intent intent) {
        super.onInitData(intent);
        mFragmentClazz = (Class) intent.getSerializableExtra("fragmentClazz");
        fragmentBundle = intent.getBundleExtra("KEY_BUNDLE");
        if (fragmentBundle == null) {
            fragmentBundle = intent.getExtras();
        }
    }

    @Override
    protected void onInitViews() {
        switchFragment(mFragmentClazz, fragmentBundle);
    }

    public static Intent createIntent(Context context, Class<? extends Fragment> fragmentClazz, Bundle fragmentBundle) {
        Intent intent = new Intent(context, OrderActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("fragmentClazz", fragmentClazz);
        intent.putExtra("KEY_BUNDLE", fragmentBundle);
        return intent;
    }

    /**
     * Passes the BasePayer result code to the game and the pay-state listener, then closes.
     */
    public void deliverResult(int result) {
        notifyResult(result);
        finish();
    }

    private void notifyResult(int result) {
        if (delivered) {
            return;
        }
        delivered = true;
        PayController controller = PayController.getInstance(this);
        controller.notifyResult(result);
        if (result == BasePayer.PAY_SUCCESS) {
            controller.notifySuccess();
        } else if (result == BasePayer.PAY_CANCEL) {
            controller.notifyClose();
        } else {
            controller.notifyFailure();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        notifyResult(BasePayer.PAY_CANCEL);
    }

    /**
     * Creates the order being paid on the pay server; the answer carries its id and, for Alipay
     * (payType 6), the order string to pay. The type is kept to be offered first next time.
     */
    public void createOrder(final int payType, OrderCallback callback) {
        PayPrefs.getInstance().setLastPayType(this, payType);
        final PayController controller = PayController.getInstance(this);
        final OrderParams params = controller.getOrderParams();
        final HashMap<String, String> order = new HashMap<>();
        order.put("userId", String.valueOf(params.getUserId()));
        order.put("token", params.getToken());
        order.put("tempAccount", params.isTempAccount() ? "1" : "0");
        order.put("qrAccountPlatform", String.valueOf(params.getQrAccountPlatform()));
        order.put("qrAccountAppId", String.valueOf(params.getQrAccountAppId()));
        order.put("payType", String.valueOf(payType));
        order.put("appOrderNo", controller.getAppOrderNo());
        order.put("price", String.valueOf(controller.getPrice()));
        order.put("description", controller.getDescription());
        order.put("verifySign", controller.getVerifySign());
        order.put("areaId", String.valueOf(controller.getAreaId()));
        order.put("goodsId", controller.getGoodId());
        order.put("goodsNum", String.valueOf(controller.getGoodNum()));
        order.put("goodsInfo", controller.getGoodInfo());
        order.put("serverId", String.valueOf(controller.getServerId()));
        order.put("roleId", controller.getRoleId());
        order.put("roleName", controller.getRoleName());
        order.put("ext", controller.getExt());
        request(new RequestManager.ExecuteCallback<OrderInfo>() {
            @Override
            public StandardBaseResult<OrderInfo> onExecuteEvdavanNetworkInterface() {
                return new ApiClient(OrderActivity.this).createOrder(order);
            }
        }, callback);
    }

    /**
     * Asks the pay server whether the order is paid.
     */
    void queryOrder(final long orderId, OrderCallback callback) {
        request(new RequestManager.ExecuteCallback<OrderInfo>() {
            @Override
            public StandardBaseResult<OrderInfo> onExecuteEvdavanNetworkInterface() {
                return new ApiClient(OrderActivity.this).queryOrder(orderId);
            }
        }, callback);
    }

    private void request(RequestManager.ExecuteCallback<OrderInfo> call, OrderCallback callback) {
        callback.host = this;
        RequestManager.getInstance().request(this, new NetworkRequest.Builder()
                .setExecuteCallback(call)
                .setResultCallback(callback)
                .setUrl(ResourceUtil.getString(this, "lib_evdavan_loading"))
                .build());
    }

    /**
     * An order call that did not succeed fails the payment. An invalid token has already logged
     * the account out; the payer's complete listener hears that the session is over.
     */
    public abstract static class OrderCallback extends RequestManager.SimpleResponseCallback<OrderInfo> {
        private OrderActivity host;

        @Override
        public void onTokenInvalid(StandardBaseResult<OrderInfo> result) {
            PayController.getInstance(host).notifyComplete();
            onFail(result);
        }

        @Override
        public void onFail(StandardBaseResult<OrderInfo> result) {
            host.deliverResult(BasePayer.PAY_FAILURE);
        }

        @Override
        public void onNetworkError() {
            host.deliverResult(BasePayer.PAY_FAILURE);
        }

        @Override
        public void onNoNetwork() {
            ToastUtil.show(host, ResourceUtil.getString(host, "lib_login_network_error"));
            host.deliverResult(BasePayer.PAY_FAILURE);
        }
    }
}
