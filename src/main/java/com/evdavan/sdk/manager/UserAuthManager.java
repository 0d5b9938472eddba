/*
 * Runs a user's phone (MOBILE) or identity (IDENTITY) check and reports the result through an
 * EvdavanPlatform.OnAuthListener. startAuth first gets the auth config, either from EvdavanConfig
 * or by fetching and caching it. It then copies the mobile method list into authQueue and routes
 * the request by AuthType. A mobile check requires a bound phone and then walks authQueue, falling
 * back to the next method when one cannot run or its handler reports an error; once the queue is
 * exhausted, the last error is reported. An identity check requires a real name and starts the
 * method at authIndex in authItems, then moves authIndex on, so successive calls rotate through
 * the configured methods. The singleton keeps authQueue, authItems, authIndex and authListener
 * between calls.
 */
package com.evdavan.sdk.manager;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.evdavan.pay.util.DeviceUtil;
import com.evdavan.pay.util.EventTracker;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.EvdavanConfig;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.FaceTicketData;
import com.evdavan.sdk.bean.OneKeySmsLoginInfo;
import com.evdavan.sdk.bean.RawResult;
import com.evdavan.sdk.bean.TFacialInitInfo;
import com.evdavan.sdk.bean.UserAuthResult2;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.lite.params.AuthType;
import com.evdavan.sdk.net.ResultCallback;
import com.evdavan.sdk.ui.auth.AuthCallback;
import com.evdavan.sdk.ui.auth.AuthHandler;
import com.evdavan.sdk.ui.auth.AuthNetworkHelper;
import com.evdavan.sdk.ui.auth.OneClickAuthHandler;
import com.evdavan.sdk.ui.auth.OneKeyAuthHandler;
import com.evdavan.sdk.ui.auth.VoiceAuthFragment;
import com.evdavan.sdk.ui.login.ActivityAuthCode;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.StringUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class UserAuthManager {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile UserAuthManager instance = null;
    /**
     * Replaced by authByQrCode on each run with a tracking wrapper. getAuthListener hands it to
     * other code, which reports the QR result through it.
     */
    private EvdavanPlatform.OnAuthListener authListener;
    /**
     * Rebuilt from the config's mobile list on each startAuth, but only when that list is
     * non-null. tryNextMobileAuth consumes it with poll.
     */
    private Queue<UserAuthResult2.AuthCodeItem> authQueue;
    /**
     * Identity methods from the config. Assigned only on the fetch path in startAuth, and used as
     * is without copying.
     */
    private List<UserAuthResult2.AuthCodeItem> authItems;
    /**
     * Position in authItems of the identity method the next identity call will start;
     * advanceAuthIndex wraps it to 0.
     */
    private int authIndex = 0;

    private UserAuthManager() {
    }

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from each creating an instance.
     */
    public static UserAuthManager getInstance() {
        if (instance == null) {
            synchronized (UserAuthManager.class) {
                if (instance == null) {
                    instance = new UserAuthManager();
                }
            }
        }
        return instance;
    }

    public void setAuthListener(EvdavanPlatform.OnAuthListener authListener) {
        this.authListener = authListener;
    }

    public EvdavanPlatform.OnAuthListener getAuthListener() {
        return authListener;
    }

    /**
     * Same as startAuth with no qrValue, so no token reaches the mobile or identity flow.
     */
    public void authenticate(final Context context, final AuthType authType, final EvdavanPlatform.OnAuthListener listener) {
        startAuth(context, authType, null, listener);
    }

    /**
     * qrValue reaches authMobile as smsToken and authIdentity as apiToken. If the config fetch
     * fails or returns null, the listener gets onAuthFail with the given authType and the network
     * code, or -1.
     */
    public void startAuth(final Context context, final AuthType authType, final String qrValue, final EvdavanPlatform.OnAuthListener listener) {
        // 获取认证通道列表
        UserAuthResult2 initConfig = EvdavanConfig.getInstance().getConfigInfo();
        // No cached config yet: fetch it and store it in EvdavanConfig, so later runs take the
        // branch below without a request.
        if (initConfig == null) {
            // The account is read once here and captured by the callbacks, so every config event
            // is tracked against the same account.
            final Account account = CorePlatform.getInstance().getCurrentAccount(context);
            HashMap<String, String> params = CommonParams.getCommonParams(account);
            EventTracker.getInstance().track(context, "getAuthConfigBegin", params);
            AuthNetworkHelper.fetchUserInfo(context, new ResultCallback<UserAuthResult2>() {
                @Override
                public void onSuccess(UserAuthResult2 result) {
                    if (result != null) {
                        HashMap<String, String> params = CommonParams.getCommonParams(account);
                        EventTracker.getInstance().track(context, "getAuthConfigSuccess", params);
                        // Caching the config before dispatch means later calls take the else
                        // branch below and make no request.
                        EvdavanConfig.getInstance().setConfigInfo(result);
                        List<UserAuthResult2.AuthCodeItem> list = result.userAuthTypes.mobile;
                        if (list != null) {
                            authQueue = new LinkedList<>(list);
                        }
                        authItems = result.userAuthTypes.identity;
                        dispatchAuth(context, qrValue, authType, listener);
                    } else {
                        HashMap<String, String> params = CommonParams.getCommonParams(account);
                        params.put("error", "auth init Config is null");
                        EventTracker.getInstance().track(context, "getAuthConfigFail", params);

                        if (listener != null) {
                            listener.onAuthFail(authType, -1, "auth init Config is null");
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    HashMap<String, String> params = CommonParams.getCommonParams(account);
                    params.put("error", errorMsg);
                    EventTracker.getInstance().track(context, "getAuthConfigFail", params);
                    if (listener != null) {
                        listener.onAuthFail(authType, errorCode, errorMsg);
                    }
                }
            });
        } else {
            // This branch refreshes only authQueue; authItems keeps whatever an earlier fetch in
            // this process assigned.
            List<UserAuthResult2.AuthCodeItem> list = initConfig.userAuthTypes.mobile;
            if (list != null) {
                authQueue = new LinkedList<>(list);
            }
            dispatchAuth(context, qrValue, authType, listener);
        }
    }

    /**
     * Only MOBILE and IDENTITY are routed; for any other value nothing runs and the listener is
     * not called.
     */
    private void dispatchAuth(Context context, @Nullable String qrValue, AuthType authType, EvdavanPlatform.OnAuthListener listener) {
        // 根据认证类别认证
        switch (authType) {
            case MOBILE:
                authMobile(context, qrValue, listener);
                break;

            case IDENTITY:
                authIdentity(context, qrValue, listener);
                break;
        }
    }

    /**
     * With no bound phone, the listener gets code 9002. element() reads the type of the head item
     * without removing it from the queue.
     */
    private void authMobile(final Context context, @Nullable String smsToken, final EvdavanPlatform.OnAuthListener listener) {
        // 判读有没有绑定手机
        final Account account = CorePlatform.getInstance().getCurrentAccount(context);
        if (TextUtils.isEmpty(account.getPhone())) {
            HashMap<String, String> params = CommonParams.getCommonParams(account);
            params.put("type", String.valueOf(authQueue.element().code));
            params.put("error", "未绑定手机");
            EventTracker.getInstance().track(context, "mobileAuthFail", params);

            if (listener != null) {
                listener.onAuthFail(AuthType.MOBILE, 9002, "未绑定手机");
            }
            return;
        }

        // With an empty queue no method is tried and the listener is not called.
        if (authQueue.size() > 0) {
            tryNextMobileAuth(context, smsToken, authQueue, listener, 0, null);
        }
    }

    /**
     * Tries queued methods one at a time, recursing on each skip or handler error. lastCode and
     * lastMessage carry the latest failure, and the caller starts them at 0 and null. Example:
     * queue [103, 101]; 103's handler errors with code 5, then 101 is skipped because the ad
     * config is null, then the queue is empty, so the listener gets onAuthFail(MOBILE, 5, that
     * message). If every item is skipped without an error, it gets code 0 and "".
     */
    private void tryNextMobileAuth(final Context context, final @Nullable String smsToken, final Queue<UserAuthResult2.AuthCodeItem> authCodes,
                                   final EvdavanPlatform.OnAuthListener listener, int lastCode, String lastMessage) {
        UserAuthResult2.AuthCodeItem codeItem = authCodes.poll();
        if (codeItem != null) {
            // Codes 101 and 103 need the ad config. When it is missing, the item is skipped and
            // the previous failure is kept.
            if (codeItem.code == 101 || codeItem.code == 103) {
                OneKeySmsLoginInfo adConfig = EvdavanConfig.getInstance().getAdConfig(context);
                Logger.d("UserAuthManager", "authMobile: oneKeySmsLoginInfo = " + adConfig);
                if (adConfig != null) {
                    doMobileAuth(context, codeItem.code, smsToken, authCodes, listener);
                } else {
                    tryNextMobileAuth(context, smsToken, authCodes, listener, lastCode, lastMessage);
                }
            } else if (codeItem.code == 102) {
                // authByQrCode never reads authCodes, so once a 102 item is reached no later item
                // in the queue is tried.
                authByQrCode(context, smsToken, authCodes, listener);
            } else {
                Logger.w("UserAuthManager", "authPhone: unknown auth type: " + codeItem.code);
                tryNextMobileAuth(context, smsToken, authCodes, listener, lastCode, lastMessage);
            }
        } else {
            if (listener != null) {
                // Replaces a null message so the listener always gets a non-null message here.
                if (lastMessage == null) {
                    lastMessage = "";
                }
                listener.onAuthFail(AuthType.MOBILE, lastCode, lastMessage);
            }
        }
    }

    /**
     * The ad config was non-null when tryNextMobileAuth checked it just before calling. Each
     * precheck that fails falls back to the next queued item with its own code: 8001 for no SIM,
     * -2 for a missing handler parameter.
     */
    private void doMobileAuth(Context context, int code, @Nullable String smsToken, Queue<UserAuthResult2.AuthCodeItem> authCodes, final EvdavanPlatform.OnAuthListener listener) {
        OneKeySmsLoginInfo adConfig = EvdavanConfig.getInstance().getAdConfig(context);

        // 检查是否插SIM卡
        int netType = DeviceUtil.getSimState(context);
        // A getSimState result of -1 is treated as no SIM card.
        if (netType == -1) {
            tryNextMobileAuth(context, smsToken, authCodes, listener, 8001, "当前设备未插SIM卡");
            return;
        }

        AuthHandler handler;
        // 103 needs getOneClickParam and uses OneClickAuthHandler. Any other code, which is 101
        // when called from tryNextMobileAuth, needs getOneKeyParam and uses OneKeyAuthHandler.
        if (code == 103) {
            if (TextUtils.isEmpty(adConfig.getOneClickParam())) {
                tryNextMobileAuth(context, smsToken, authCodes, listener, -2, "一键认证参数未配置");
                return;
            }
            handler = new OneClickAuthHandler();
        } else {
            if (TextUtils.isEmpty(adConfig.getOneKeyParam())) {
                tryNextMobileAuth(context, smsToken, authCodes, listener, -2, "一键认证参数未配置");
                return;
            }
            handler = new OneKeyAuthHandler();
        }

        final Account account = CorePlatform.getInstance().getCurrentAccount(context);
        HashMap<String, String> params = CommonParams.getCommonParams(account);
        params.put("type", String.valueOf(code));
        EventTracker.getInstance().track(context, "mobileAuthBegin", params);

        // Only a handler error falls back to the next queued item. After a handler success, the
        // server's answer is final, and a cancel ends the flow with onAuthCancel.
        handler.setCallback(new AuthCallback() {
            @Override
            public void onSuccess(final RawResult raw) {
                // A server rejection here goes straight to onAuthFail; the remaining queue is not
                // tried.
                AuthNetworkHelper.submitAuthInfo(context, account, smsToken, raw, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                        HashMap<String, String> params = CommonParams.getOneClickParams(context, raw.status);
                        EventTracker.getInstance().track(context, "OneClickAuthSuccess", params);
                        HashMap<String, String> params2 = CommonParams.getCommonParams(account);
                        params2.put("type", String.valueOf(code));
                        EventTracker.getInstance().track(context, "mobileAuthSuccess", params2);
                        if (listener != null) {
                            listener.onAuthSuccess(AuthType.MOBILE);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        HashMap<String, String> params3 = CommonParams.getOneClickParams(context, raw.status);
                        params3.put("failreason", errorMsg);
                        EventTracker.getInstance().track(context, "OneClickAuthFailed", params3);
                        HashMap<String, String> params2 = CommonParams.getCommonParams(account);
                        params2.put("type", String.valueOf(code));
                        params2.put("error", errorMsg);
                        EventTracker.getInstance().track(context, "mobileAuthFail", params2);

                        if (listener != null) {
                            listener.onAuthFail(AuthType.MOBILE, errorCode, errorMsg);
                        }
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                tryNextMobileAuth(context, smsToken, authCodes, listener, errorCode, errorMsg);
            }

            @Override
            public void onCancel() {
                if (listener != null) {
                    listener.onAuthCancel(AuthType.MOBILE);
                }
            }
        });
        // The cast requires the caller's context to be an Activity; any other Context throws
        // ClassCastException.
        handler.attach((Activity) context);
    }

    /**
     * The outcome arrives only when other code calls the listener stored by setAuthListener. That
     * wrapper tracks success with type 102 and passes fail and cancel straight through without
     * tracking.
     */
    public void authByQrCode(Context context, @Nullable String smsToken, Queue<UserAuthResult2.AuthCodeItem> authCodes, final EvdavanPlatform.OnAuthListener listener) {
        final Account account = CorePlatform.getInstance().getCurrentAccount(context);
        // The wrapper is installed before the activity starts, so it is already in place when the
        // screen reports back.
        setAuthListener(new EvdavanPlatform.OnAuthListener() {
            @Override
            public void onAuthSuccess(AuthType authType) {
                HashMap<String, String> params = CommonParams.getCommonParams(account);
                params.put("type", String.valueOf(102));
                EventTracker.getInstance().track(context, "mobileAuthSuccess", params);
                if (listener != null) {
                    listener.onAuthSuccess(authType);
                }
            }

            @Override
            public void onAuthFail(AuthType authType, int errorType, String message) {
                if (listener != null) {
                    listener.onAuthFail(authType, errorType, message);
                }
            }

            @Override
            public void onAuthCancel(AuthType authType) {
                if (listener != null) {
                    listener.onAuthCancel(authType);
                }
            }
        });

        HashMap<String, String> params = CommonParams.getCommonParams(account);
        params.put("type", String.valueOf(102));
        EventTracker.getInstance().track(context, "mobileAuthBegin", params);
        Bundle bundle = new Bundle();
        bundle.putString("qr_value", smsToken);
        // The token goes to the screen under the key "qr_value"; a null token is stored as null.
        ActivityAuthCode.start(context, VoiceAuthFragment.class, bundle);
    }

    /**
     * Requires an identification with a non-empty real name, otherwise the listener gets code
     * 9001.
     */
    private void authIdentity(final Context context, @Nullable String apiToken, final EvdavanPlatform.OnAuthListener listener) {
        Account account = CorePlatform.getInstance().getCurrentAccount(context);
        // 判读有没有实名
        if (account.getIdentification() == null || StringUtils.isEmptyValue(account.getIdentification().getRealName())) {
            HashMap<String, String> params = CommonParams.getCommonParams(account);
            params.put("type", String.valueOf(authQueue.element().code));
            params.put("error", "未实名认证");
            EventTracker.getInstance().track(context, "mobileAuthFail", params);

            if (listener != null) {
                listener.onAuthFail(AuthType.IDENTITY, 9001, "未实名认证");
            }
            return;
        }

        // Starts only the method at authIndex. If authItems is null or empty, nothing runs and the
        // listener is not called.
        if (authItems != null && authItems.size() > 0) {
            authIdentityItem(context, apiToken, authItems.get(authIndex), listener);
        }
    }

    /**
     * Wraps the listener so success and failure are tracked with item.code; cancel passes through
     * untracked.
     */
    private void authIdentityItem(final Context context, @Nullable final String apiToken, final UserAuthResult2.AuthCodeItem item, final EvdavanPlatform.OnAuthListener listener) {
        final Account account = CorePlatform.getInstance().getCurrentAccount(context);
        EvdavanPlatform.OnAuthListener onAuthListener = new EvdavanPlatform.OnAuthListener() {
            @Override
            public void onAuthSuccess(AuthType authType) {
                HashMap<String, String> params = CommonParams.getCommonParams(account);
                params.put("type", String.valueOf(item.code));
                EventTracker.getInstance().track(context, "identityAuthSuccess", params);
                if (listener != null) {
                    listener.onAuthSuccess(authType);
                }
            }

            @Override
            public void onAuthFail(AuthType authType, int errorType, String message) {
                HashMap<String, String> params = CommonParams.getCommonParams(account);
                params.put("type", String.valueOf(item.code));
                params.put("error", message);
                EventTracker.getInstance().track(context, "identityAuthFail", params);

                if (listener != null) {
                    listener.onAuthFail(authType, errorType, message);
                }
            }

            @Override
            public void onAuthCancel(AuthType authType) {
                if (listener != null) {
                    listener.onAuthCancel(authType);
                }
            }
        };

        HashMap<String, String> params = CommonParams.getCommonParams(account);
        params.put("type", String.valueOf(item.code));
        EventTracker.getInstance().track(context, "identityAuthBegin", params);

        // advanceAuthIndex runs right after the asynchronous flow starts, before its result
        // arrives. An unknown code only logs: the listener is not called and the index does not
        // move, so the next call tries the same item.
        if (item.code == 201) {
            authFaceIdentity(context, apiToken, onAuthListener);
            advanceAuthIndex();
        } else if (item.code == 202) {
            authTencentFace(context, apiToken, onAuthListener);
            advanceAuthIndex();
        } else {
            Logger.w("UserAuthManager", "authIdentity: unknown auth type: " + item.code);
        }
    }

    /**
     * Moves to the next item or wraps to 0. Example with 2 items: 0 becomes 1, and 1 becomes 0
     * because 2 > 2 is false. With one item the index stays 0.
     */
    private void advanceAuthIndex() {
        if (authItems != null) {
            if (authItems.size() > authIndex + 1) {
                authIndex++;
            } else {
                authIndex = 0;
            }
        }
    }

    /**
     * The fetched FaceTicketData supplies the facialTicket for the check; a fetch error ends the
     * flow with onAuthFail.
     */
    private void authFaceIdentity(final Context context, @Nullable final String apiToken, final EvdavanPlatform.OnAuthListener listener) {
        final Account account = CorePlatform.getInstance().getCurrentAccount(context);
        AuthNetworkHelper.fetchAccountDetail(context, account, new ResultCallback<FaceTicketData>() {
            @Override
            public void onSuccess(FaceTicketData data) {
                startFaceVerify(context, apiToken, data, account, listener);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (listener != null) {
                    listener.onAuthFail(AuthType.IDENTITY, errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * ticket must be non-null because facialTicket is read at once. onSuccess does nothing, so
     * success is reported only after the captured face image uploads.
     */
    private void startFaceVerify(final Context context, @Nullable final String apiToken, final FaceTicketData ticket, final Account account,
                                 final EvdavanPlatform.OnAuthListener listener) {
        BeforeLoginCheckManager.getInstance().checkBeforeLoginWithTerms(context,
                "https://safestatic.games.evdavan.com/facial/faceauthcontract.html",
                ticket.facialTicket,
                false, new BeforeLoginCheckManager.FaceVerifyCallback() {
            @Override
            public void onSuccess() {

            }

            // Face detection is closed as soon as an image arrives, before the upload. The
            // upload's result alone decides success or failure.
            @Override
            public void onFaceImage(String imageName, byte[] imageBytes) {
                FasVerifyManager.getInstance().closeFaceDetect();
                AuthNetworkHelper.uploadAvatar(context, account, apiToken, ticket.facialTicket, imageName, imageBytes, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                        if (listener != null) {
                            listener.onAuthSuccess(AuthType.IDENTITY);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        if (listener != null) {
                            listener.onAuthFail(AuthType.IDENTITY, errorCode, errorMsg);
                        }
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (listener != null) {
                    listener.onAuthFail(AuthType.IDENTITY, errorCode, errorMsg);
                }
            }

            @Override
            public void onCancel() {
                if (listener != null) {
                    listener.onAuthCancel(AuthType.IDENTITY);
                }
            }
        });
    }

    /**
     * The TFacialInitInfo from loadAccountStatus becomes the SDK input for runTencentFaceVerify; a
     * load error ends the flow with onAuthFail.
     */
    private void authTencentFace(final Context context, @Nullable final String apiToken, final EvdavanPlatform.OnAuthListener listener) {
        final Account account = CorePlatform.getInstance().getCurrentAccount(context);
        AuthNetworkHelper.loadAccountStatus(context, account, new ResultCallback<TFacialInitInfo>() {
            @Override
            public void onSuccess(TFacialInitInfo info) {
                runTencentFaceVerify(context, info, apiToken, listener);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (listener != null) {
                    listener.onAuthFail(AuthType.IDENTITY, errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * A verification success is not final: the listener gets onAuthSuccess only after
     * submitAccountBinding succeeds, and a binding error becomes onAuthFail.
     */
    public void runTencentFaceVerify(final Context context, final TFacialInitInfo info, @Nullable final String apiToken,
                                     final EvdavanPlatform.OnAuthListener listener) {
        TencentFaceVerifier.launchFaceVerify(context, info, new TencentFaceVerifier.FaceVerifyCallback() {
            @Override
            public void onVerifySuccess() {
                final Account account = CorePlatform.getInstance().getCurrentAccount(context);
                AuthNetworkHelper.submitAccountBinding(context, account, info, apiToken, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                        if (listener != null) {
                            listener.onAuthSuccess(AuthType.IDENTITY);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        if (listener != null) {
                            listener.onAuthFail(AuthType.IDENTITY, errorCode, errorMsg);
                        }
                    }
                });
            }

            @Override
            public void onVerifyFail(String errorCode, String errorMessage) {
                // String codes become ints: "-1001" becomes -1001, and a code that does not parse
                // as an int leaves the default -1.
                int code = -1;
                try {
                    code = Integer.parseInt(errorCode);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                if (listener != null) {
                    listener.onAuthFail(AuthType.IDENTITY, code, errorMessage);
                }
            }

            @Override
            public void onVerifyCancel() {
                if (listener != null) {
                    listener.onAuthCancel(AuthType.IDENTITY);
                }
            }
        });
    }
}
