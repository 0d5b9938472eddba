/*
 * Wraps two face-verification API calls in RequestManager requests: fetchSessionInfo reads a
 * facial session for a user and session id, and verifyFacialInfo submits a captured face image
 * with a ticket. In both, the execute callback builds an AccountApi from the context and makes the
 * call, and the result callback maps the outcome onto a ResultCallback. Success passes the
 * payload, a server failure passes its code and message, and a network error passes -1 with the
 * localized network-error text. A null callback is accepted; the request still runs and its
 * outcome is dropped.
 */
package com.evdavan.sdk.ui.login.page;

import android.content.Context;

import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.FaceTicketResult;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.net.AccountApi;
import com.evdavan.sdk.net.NetworkRequest;
import com.evdavan.sdk.net.RequestManager;
import com.evdavan.sdk.net.ResultCallback;
import com.evdavan.sdk.util.ResourceUtil;

public class FacialCheckHelper {

    public static void fetchSessionInfo(final Context context, final long userId, final String sessionId, final ResultCallback<FaceTicketResult> callback) {
        NetworkRequest callState = new NetworkRequest.Builder()
                .setExecuteCallback(new RequestManager.ExecuteCallback<StandardBaseResult<FaceTicketResult>>() {
                    @Override
                    public StandardBaseResult<FaceTicketResult> onExecuteEvdavanNetworkInterface() {
                        AccountApi accountApi = new AccountApi(context);
                        return accountApi.getFacialSession(userId, sessionId);
                    }
                }).setResultCallback(new RequestManager.SimpleResponseCallback<FaceTicketResult>() {
                    @Override
                    public void onSuccess(StandardBaseResult<FaceTicketResult> result) {
                        // The SimpleResponseCallback base handling runs before the caller is told,
                        // and the payload is forwarded without a null check.
                        super.onSuccess(result);
                        if (callback != null) {
                            FaceTicketResult ticketResult = result.getResult();
                            callback.onSuccess(ticketResult);
                        }
                    }

                    @Override
                    public void onFail(StandardBaseResult<FaceTicketResult> result) {
                        super.onFail(result);
                        if (callback != null) {
                            callback.onError(result.getCode(), result.getMessage());
                        }
                    }

                    @Override
                    public void onNetworkError() {
                        super.onNetworkError();
                        if (callback != null) {
                            // -1 is the same code that BaseLoginTask.handleResponse treats as a
                            // network error.
                            callback.onError(-1, ResourceUtil.getString(context, "lib_login_network_error"));
                        }
                    }
                }).build();
        RequestManager.getInstance().request(context, callState);
    }

    /**
     * imageType labels the image bytes; BaseLoginTask passes "avatar".
     */
    public static void verifyFacialInfo(final Context context, final long userId, final String token, final String facialTicket, final String faceId, final String imageType, final byte[] imageData, final ResultCallback<Account> callback) {
        NetworkRequest callState = new NetworkRequest.Builder().setExecuteCallback(new RequestManager.ExecuteCallback<StandardBaseResult<Account>>() {
            @Override
            public StandardBaseResult<Account> onExecuteEvdavanNetworkInterface() {
                AccountApi accountApi = new AccountApi(context);
                return accountApi.verifyFace(userId, token, facialTicket, faceId, imageType, imageData);
            }
        }).setResultCallback(new RequestManager.SimpleResponseCallback<Account>() {
            @Override
            public void onSuccess(StandardBaseResult<Account> result) {
                super.onSuccess(result);
                if (callback != null) {
                    callback.onSuccess(result.getResult());
                }
            }

            @Override
            public void onFail(StandardBaseResult<Account> result) {
                super.onFail(result);
                if (callback != null) {
                    callback.onError(result.getCode(), result.getMessage());
                }
            }

            @Override
            public void onNetworkError() {
                super.onNetworkError();
                if (callback != null) {
                    // Since -1 is not 12102, BaseLoginTask.checkFacialInfo treats a network error
                    // as a failure and restarts the login page instead of retrying.
                    callback.onError(-1, ResourceUtil.getString(context, "lib_login_network_error"));
                }
            }
        }).build();
        RequestManager.getInstance().request(context, callState);
    }
}
