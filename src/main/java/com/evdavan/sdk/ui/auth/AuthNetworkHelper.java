/*
 * Wraps AccountApi calls for the auth screens so that each one runs through RequestManager and its
 * outcome reaches a ResultCallback. Each public method follows the same path: a
 * NetworkRequest.Builder gets an ExecuteCallback that builds a fresh AccountApi and makes exactly
 * one call, then a SimpleResponseCallback that turns the StandardBaseResult into a ResultCallback
 * call, and the built request goes to RequestManager.getInstance().requestLogin. There are three
 * outcomes: success forwards getResult(), a server failure forwards the response code and message,
 * and a network failure reports -1 with a localized message. The class keeps no state, and every
 * method accepts a null callback.
 */
package com.evdavan.sdk.ui.auth;

import android.content.Context;
import android.support.annotation.Nullable;

import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.FaceTicketData;
import com.evdavan.sdk.bean.RawResult;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.bean.TFacialInitInfo;
import com.evdavan.sdk.bean.UserAuthResult;
import com.evdavan.sdk.bean.UserAuthResult2;
import com.evdavan.sdk.net.AccountApi;
import com.evdavan.sdk.net.NetworkRequest;
import com.evdavan.sdk.net.RequestManager;
import com.evdavan.sdk.net.ResultCallback;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.util.ResourceUtil;

/**
 * Stateless holder of static request helpers. Every method builds and sends one request per call,
 * so repeated calls send repeated requests.
 */
public class AuthNetworkHelper {

    /**
     * Loads the signed-in user's info. The result arrives only through callback, never as a return
     * value, because the request is sent through RequestManager.
     */
    public static void fetchUserInfo(final Context context, final ResultCallback<UserAuthResult2> callback) {
        NetworkRequest.Builder builder = new NetworkRequest.Builder().setExecuteCallback(
                new RequestManager.ExecuteCallback() {

                    @Override
                    public StandardBaseResult<UserAuthResult2> onExecuteEvdavanNetworkInterface() {
                        // The AccountApi is created inside the execute callback, so it is built
                        // only when RequestManager runs the request. It is bound to the context
                        // captured from the caller.
                        AccountApi api = new AccountApi(context);
                        return api.getUserInfo();
                    }
                }).setResultCallback(new RequestManager.SimpleResponseCallback<UserAuthResult2>() {
            @Override
            public void onSuccess(StandardBaseResult<UserAuthResult2> response) {
                // The base handling in SimpleResponseCallback runs first, and the caller's
                // callback is notified only after it.
                super.onSuccess(response);
                // A null callback is allowed. The request is still sent, and its result is simply
                // dropped.
                if (callback != null) {
                    callback.onSuccess(response.getResult());
                }
            }

            @Override
            public void onFail(StandardBaseResult<UserAuthResult2> response) {
                super.onFail(response);

                if (callback != null) {
                    // The server's code and message pass through unchanged, so callers see the
                    // same values that appear in StandardBaseResult.
                    callback.onError(response.getCode(), response.getMessage());
                }
            }

            @Override
            public void onNetworkError() {
                super.onNetworkError();

                if (callback != null) {
                    // A network failure has no server response, so -1 is reported together with
                    // the lib_login_network_error string resolved from context.
                    callback.onError(-1, ResourceUtil.getString(context, "lib_login_network_error"));
                }
            }
        }).setUrl(ResourceUtil.getString(context, "lib_getting_info"));

        // Nothing is sent until this line. The builder must be fully configured before build() is
        // called here.
        RequestManager.getInstance().requestLogin(context, builder.build());
    }

    /**
     * Sends the result of a third-party auth step, together with the account and optional extInfo.
     * The rawResult fields are read when the request executes, not when this method is called.
     */
    public static void submitAuthInfo(final Context context,
                                      final Account account,
                                      @Nullable
                                      final String extInfo,
                                      final RawResult rawResult,
                                      final ResultCallback<Void> callback) {
        NetworkRequest.Builder builder = new NetworkRequest.Builder().setExecuteCallback(
                new RequestManager.ExecuteCallback() {

                    @Override
                    public StandardBaseResult<Void> onExecuteEvdavanNetworkInterface() {
                        AccountApi api = new AccountApi(context);
                        // The RawResult fields are spread into separate arguments: message first,
                        // then data, then status turned into a string. For example, status 103 is
                        // sent as "103". A null extInfo is passed through as is.
                        return api.submitAuth(account, rawResult.message,
                                rawResult.data, String.valueOf(rawResult.status),
                                extInfo
                        );
                    }
                }).setResultCallback(new RequestManager.SimpleResponseCallback<Void>() {
            @Override
            public void onSuccess(StandardBaseResult<Void> response) {
                super.onSuccess(response);
                if (callback != null) {
                    callback.onSuccess(response.getResult());
                }
            }

            @Override
            public void onFail(StandardBaseResult<Void> response) {
                super.onFail(response);

                if (callback != null) {
                    callback.onError(response.getCode(), response.getMessage());
                }
            }

            @Override
            public void onNetworkError() {
                super.onNetworkError();

                if (callback != null) {
                    callback.onError(-1, ResourceUtil.getString(context, "lib_login_network_error"));
                }
            }
        }).setUrl(ResourceUtil.getString(context, "lib_getting_info"));

        RequestManager.getInstance().requestLogin(context, builder.build());
    }

    /**
     * Looks up the auth result for authKey. Unlike the other helpers, it takes no Account argument
     * and sets no URL on the builder.
     */
    public static void fetchUserAuthResult(final Context context, final String authKey, final ResultCallback<UserAuthResult> callback) {
        NetworkRequest.Builder builder = new NetworkRequest.Builder().setExecuteCallback(new RequestManager.ExecuteCallback() {
            @Override
            public StandardBaseResult<UserAuthResult> onExecuteEvdavanNetworkInterface() {
                // The account is read from CorePlatform when the request runs. If the signed-in
                // account changes between the call and the execution, the newer account is used.
                Account account = CorePlatform.getInstance().getCurrentAccount(context);
                AccountApi api = new AccountApi(context);
                return api.getUserAuthResult(account, authKey);
            }
        }).setResultCallback(new RequestManager.SimpleResponseCallback<UserAuthResult>() {
            @Override
            public void onSuccess(StandardBaseResult<UserAuthResult> response) {
                super.onSuccess(response);
                if (callback != null) {
                    callback.onSuccess(response.getResult());
                }
            }

            @Override
            public void onFail(StandardBaseResult<UserAuthResult> response) {
                super.onFail(response);
                if (callback != null) {
                    callback.onError(response.getCode(), response.getMessage());
                }
            }

            @Override
            public void onNetworkError() {
                super.onNetworkError();
                if (callback != null) {
                    callback.onError(-1, ResourceUtil.getString(context, "lib_login_network_error"));
                }
            }
        });

        RequestManager.getInstance().requestLogin(context, builder.build());
    }

    /**
     * Fetches account detail and delivers it as FaceTicketData, using the same success, failure
     * and network-error mapping as the other helpers.
     */
    public static void fetchAccountDetail(final Context context, final Account account, final ResultCallback<FaceTicketData> callback) {
        NetworkRequest.Builder builder = new NetworkRequest.Builder().setExecuteCallback(new RequestManager.ExecuteCallback() {
            @Override
            public StandardBaseResult<FaceTicketData> onExecuteEvdavanNetworkInterface() {
                AccountApi api = new AccountApi(context);
                return api.getAccountDetail(account);
            }
        }).setResultCallback(new RequestManager.SimpleResponseCallback<FaceTicketData>() {
            @Override
            public void onSuccess(StandardBaseResult<FaceTicketData> response) {
                super.onSuccess(response);
                if (callback != null) {
                    callback.onSuccess(response.getResult());
                }
            }

            @Override
            public void onFail(StandardBaseResult<FaceTicketData> response) {
                super.onFail(response);
                if (callback != null) {
                    callback.onError(response.getCode(), response.getMessage());
                }
            }

            @Override
            public void onNetworkError() {
                super.onNetworkError();
                if (callback != null) {
                    callback.onError(-1, ResourceUtil.getString(context, "lib_login_network_error"));
                }
            }
        }).setUrl(ResourceUtil.getString(context, "lib_getting_info"));

        RequestManager.getInstance().requestLogin(context, builder.build());
    }

    /**
     * Uploads avatar bytes with their file name and MIME type. The callback receives only success
     * or an error code, since the result type is Void.
     */
    public static void uploadAvatar(final Context context,
                                    final Account account,
                                    @Nullable final String extInfo,
                                    final String fileName,
                                    final String mimeType,
                                    final byte[] avatarDate,
                                    final ResultCallback<Void> callback) {
        NetworkRequest.Builder builder = new NetworkRequest.Builder().setExecuteCallback(new RequestManager.ExecuteCallback() {
            @Override
            public StandardBaseResult<Void> onExecuteEvdavanNetworkInterface() {
                AccountApi api = new AccountApi(context);
                // The literal "avatar" is passed between the MIME type and the bytes. The array
                // reference captured here is read when the request executes, so changes made to it
                // before then are sent.
                return api.uploadAvatar(account, fileName, mimeType, "avatar", avatarDate, extInfo);
            }
        }).setResultCallback(new RequestManager.SimpleResponseCallback<Void>() {
            @Override
            public void onSuccess(StandardBaseResult<Void> response) {
                super.onSuccess(response);

                if (callback != null) {
                    callback.onSuccess(response.getResult());
                }
            }

            @Override
            public void onFail(StandardBaseResult<Void> response) {
                super.onFail(response);

                if (callback != null) {
                    callback.onError(response.getCode(), response.getMessage());
                }
            }

            @Override
            public void onNetworkError() {
                super.onNetworkError();

                if (callback != null) {
                    callback.onError(-1, ResourceUtil.getString(context, "lib_login_network_error"));
                }
            }
        }).setUrl(ResourceUtil.getString(context, "lib_getting_info"));

        RequestManager.getInstance().requestLogin(context, builder.build());
    }

    /**
     * Loads account status as TFacialInitInfo. That same type is what submitAccountBinding takes
     * as its initInfo argument.
     */
    public static void loadAccountStatus(final Context context, final Account account, final ResultCallback<TFacialInitInfo> callback) {
        NetworkRequest.Builder builder = new NetworkRequest.Builder().setExecuteCallback(new RequestManager.ExecuteCallback() {
            @Override
            public StandardBaseResult<TFacialInitInfo> onExecuteEvdavanNetworkInterface() {
                AccountApi api = new AccountApi(context);
                return api.getAccountStatus(account);
            }
        }).setResultCallback(new RequestManager.SimpleResponseCallback<TFacialInitInfo>() {
            @Override
            public void onSuccess(StandardBaseResult<TFacialInitInfo> response) {
                super.onSuccess(response);

                if (callback != null) {
                    callback.onSuccess(response.getResult());
                }
            }

            @Override
            public void onFail(StandardBaseResult<TFacialInitInfo> response) {
                super.onFail(response);

                if (callback != null) {
                    callback.onError(response.getCode(), response.getMessage());
                }
            }

            @Override
            public void onNetworkError() {
                super.onNetworkError();

                if (callback != null) {
                    callback.onError(-1, ResourceUtil.getString(context, "lib_login_network_error"));
                }
            }
        }).setUrl(ResourceUtil.getString(context, "lib_getting_info"));

        RequestManager.getInstance().requestLogin(context, builder.build());
    }

    /**
     * Binds the account using an initInfo object, such as one delivered by loadAccountStatus, plus
     * optional extInfo. It reports only success or failure.
     */
    public static void submitAccountBinding(final Context context, final Account account,
                                            final TFacialInitInfo initInfo, @Nullable final String extInfo,
                                            final ResultCallback<Void> callback) {
        NetworkRequest.Builder builder = new NetworkRequest.Builder().setExecuteCallback(new RequestManager.ExecuteCallback() {
            @Override
            public StandardBaseResult<Void> onExecuteEvdavanNetworkInterface() {
                AccountApi api = new AccountApi(context);
                return api.bindAccount(account, initInfo, extInfo);
            }
        }).setResultCallback(new RequestManager.SimpleResponseCallback<Void>() {
            @Override
            public void onSuccess(StandardBaseResult<Void> response) {
                super.onSuccess(response);

                if (callback != null) {
                    callback.onSuccess(response.getResult());
                }
            }

            @Override
            public void onFail(StandardBaseResult<Void> response) {
                super.onFail(response);

                if (callback != null) {
                    callback.onError(response.getCode(), response.getMessage());
                }
            }

            @Override
            public void onNetworkError() {
                super.onNetworkError();

                if (callback != null) {
                    callback.onError(-1, ResourceUtil.getString(context, "lib_login_network_error"));
                }
            }
        }).setUrl(ResourceUtil.getString(context, "lib_getting_info"));

        RequestManager.getInstance().requestLogin(context, builder.build());
    }

}
