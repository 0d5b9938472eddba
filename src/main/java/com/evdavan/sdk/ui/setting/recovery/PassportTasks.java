/*
 * Three static passport calls, each building a NetworkRequest whose execute callback calls
 * ApiClient and whose result callback forwards to a ResultCallback. Success passes on the result,
 * and failure passes the server code and message. None sets a loading text or keeps state, and
 * each uses the two-argument RequestManager.request. Only fetchPassport also reports network
 * errors and missing network to its callback.
 */
package com.evdavan.sdk.ui.setting.recovery;

import android.content.Context;

import com.evdavan.sdk.bean.ActivityWmPassport;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.net.ApiClient;
import com.evdavan.sdk.net.NetworkRequest;
import com.evdavan.sdk.net.RequestManager;
import com.evdavan.sdk.net.ResultCallback;
import com.evdavan.sdk.util.ResourceUtil;

/**
 * 通行证相关网络任务
 * 封装：申请、获取等
 */
public class PassportTasks {
    /**
     * 申请通行证
     *
     * @param context 上下文
     * @param loginName 登录名
     * @param password 密码
     * @param resultCallback 回调结果
     */
    public static void requestPassport(final Context context, final String loginName, final String password,
                                       final ResultCallback<ActivityWmPassport> resultCallback) {
        // Login name and password are passed to ApiClient.requestPassport with no local check and
        // no loading text.
        NetworkRequest.Builder builder = new NetworkRequest.Builder()
                .setExecuteCallback(new RequestManager.ExecuteCallback() {

                    @Override
                    public StandardBaseResult<?> onExecuteEvdavanNetworkInterface() {
                        ApiClient client = new ApiClient(context);
                        return client.requestPassport(loginName, password);
                    }
                })
                .setResultCallback(new RequestManager.SimpleResponseCallback<ActivityWmPassport>() {

                    @Override
                    public void onSuccess(StandardBaseResult<ActivityWmPassport> basicServerResult) {
                        // super.onSuccess runs first, so base handling comes before the passport
                        // reaches resultCallback.
                        super.onSuccess(basicServerResult);
                        if(null != resultCallback) {
                            ActivityWmPassport activityPassport = basicServerResult.getResult();
                            resultCallback.onSuccess(activityPassport);
                        }
                    }

                    @Override
                    public void onFail(StandardBaseResult<ActivityWmPassport> basicServerResult) {
                        // This subclass overrides only onSuccess and onFail, adding no
                        // network-error handling, unlike fetchPassport.
                        super.onFail(basicServerResult);
                        if(null != resultCallback) {
                            resultCallback.onError(basicServerResult.getCode(), basicServerResult.getMessage());
                        }
                    }
                });
        NetworkRequest request = builder.build();
        RequestManager.getInstance().request(context, request);
    }

    /**
     * 获取通行证
     *
     * @param context 上下文
     * @param resultCallback 回调结果
     */
    public static void fetchPassport(final Context context, final ResultCallback<ActivityWmPassport> resultCallback) {
        NetworkRequest.Builder builder = new NetworkRequest.Builder()
                .setExecuteCallback(new RequestManager.ExecuteCallback() {

                    @Override
                    public StandardBaseResult<?> onExecuteEvdavanNetworkInterface() {
                        ApiClient client = new ApiClient(context);
                        return client.fetchPassport();
                    }
                })
                .setResultCallback(new RequestManager.SimpleResponseCallback<ActivityWmPassport>() {

                    @Override
                    public void onSuccess(StandardBaseResult<ActivityWmPassport> basicServerResult) {
                        super.onSuccess(basicServerResult);
                        if(null != resultCallback) {
                            resultCallback.onSuccess(basicServerResult.getResult());
                        }
                    }

                    @Override
                    public void onFail(StandardBaseResult<ActivityWmPassport> basicServerResult) {
                        super.onFail(basicServerResult);
                        if(null != resultCallback) {
                            resultCallback.onError(basicServerResult.getCode(), basicServerResult.getMessage());
                        }
                    }

                    // Both network cases map to code -1 with the same localized text, so the
                    // caller cannot tell them apart by code.
                    @Override
                    public void onNetworkError() {
                        super.onNetworkError();
                        if(null != resultCallback) {
                            resultCallback.onError(-1, ResourceUtil.getString(context, "lib_login_network_error"));
                        }
                    }

                    @Override
                    public void onNoNetwork() {
                        // super runs first, so base handling of a missing network comes before the
                        // caller's onError.
                        super.onNoNetwork();
                        if(null != resultCallback) {
                            resultCallback.onError(-1, ResourceUtil.getString(context, "lib_login_network_error"));
                        }
                    }
                });
        NetworkRequest request = builder.build();
        RequestManager.getInstance().request(context, request);
    }

    /**
     * 获取通行证操作
     *
     * @param context 上下文
     * @param resultCallback 回调结果
     */
    public static void fetchPassportAction(final Context context, final ResultCallback<Void> resultCallback) {
        // The result type is Void, so success always hands resultCallback null, since a Void value
        // can only be null.
        NetworkRequest.Builder builder = new NetworkRequest.Builder()
                .setExecuteCallback(new RequestManager.ExecuteCallback() {

                    @Override
                    public StandardBaseResult<?> onExecuteEvdavanNetworkInterface() {
                        ApiClient client = new ApiClient(context);
                        return client.fetchPassportAction();
                    }
                })
                .setResultCallback(new RequestManager.SimpleResponseCallback<Void>() {

                    @Override
                    public void onSuccess(StandardBaseResult<Void> basicServerResult) {
                        super.onSuccess(basicServerResult);
                        if(null != resultCallback) {
                            resultCallback.onSuccess(basicServerResult.getResult());
                        }
                    }

                    @Override
                    public void onFail(StandardBaseResult<Void> basicServerResult) {
                        // As in requestPassport, only server failures are forwarded; no
                        // network-error override is added here.
                        super.onFail(basicServerResult);
                        if(null != resultCallback) {
                            resultCallback.onError(basicServerResult.getCode(), basicServerResult.getMessage());
                        }
                    }
                });
        NetworkRequest request = builder.build();
        RequestManager.getInstance().request(context, request);
    }
}
