/*
 * Runs the face-verification gate that can come before a login: a one-time terms dialog, a runtime
 * permission request, FasVerifyManager initialisation with a token, then face detection. Results
 * come back through FaceVerifyCallback. onFaceImage carries the certification id and image data.
 * onCancel covers declined terms, denied permission, the cancel button, or a closed detector when
 * alerts are off. onError is used when init fails or when alerts are off. onSuccess is sent when
 * the user presses retry on an error dialog. agreedTerms and resultListener live on the single
 * shared instance, and startFaceRecognition is a second entry point that fetches a fresh facial
 * ticket using LoginManager's AccountTemp.
 */
package com.evdavan.sdk.manager;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.evdavan.pay.util.EventTracker;
import com.evdavan.sdk.EvdavanConfig;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.AccountTemp;
import com.evdavan.sdk.bean.FaceTicketResult;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.net.ResultCallback;
import com.evdavan.sdk.ui.login.ActivityRealName;
import com.evdavan.sdk.ui.login.FaceTermsClickListener;
import com.evdavan.sdk.ui.login.FacialTermsDialog;
import com.evdavan.sdk.ui.login.page.FacialCheckHelper;
import com.evdavan.sdk.ui.view.AlertDialog;
import com.evdavan.sdk.util.DensityUtil;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.PermissionUtil;
import com.evdavan.sdk.util.ResourceUtil;

/**
 * desc:登录前检测的管理器
 * <p/>
 */
public class BeforeLoginCheckManager {
    private static final BeforeLoginCheckManager instance = new BeforeLoginCheckManager();
    /**
     * Kept only in memory and never set back to false here, so once the user agrees, later checks
     * in the same process skip the terms dialog.
     */
    private boolean agreedTerms;
    /**
     * Holds a single listener; startRealNameVerification or setResultListener replaces whatever
     * was there before.
     */
    private LoginResultListener resultListener;

    private BeforeLoginCheckManager() {
    }

    public static BeforeLoginCheckManager getInstance() {
        return instance;
    }

    public void startRealNameVerification(Context context, boolean windowTransparent, AccountTemp accountTemp, LoginResultListener loginResultListener) {
        // The listener is stored before the real-name activity is launched, so it is already in
        // place when that screen starts.
        resultListener = loginResultListener;
        ActivityRealName.start(context, windowTransparent, accountTemp);
    }

    public void setResultListener(LoginResultListener result) {
        this.resultListener = result;
    }

    public LoginResultListener getResultListener() {
        return resultListener;
    }

    /**
     * 触发登录动作
     *
     * @param context
     * @param title
     * @param token
     * @param callback
     */
    public void checkBeforeLogin(final Context context, final String title, final String token, final FaceVerifyCallback callback) {
        // Always asks for error alerts, so detection failures show a dialog instead of reaching
        // callback.onError.
        checkBeforeLoginWithTerms(context, title, token, true, callback);
    }

    public void checkBeforeLoginWithTerms(final Context context, final String title, final String token, final boolean showErrorAlert, final FaceVerifyCallback callback) {
        // After acceptance, verification starts straight away with no dialog and no terms events
        // reported.
        if (agreedTerms) {
            Logger.info("BeforeLoginCheckManager", "agreed terms");
            startFaceVerify(context, token, showErrorAlert, callback);
        } else {
            FacialTermsDialog dialog = FacialTermsDialog.newInstance(context, title);
            dialog.setTermsListener(new FaceTermsClickListener() {
                @Override
                public void onAgree(View v) {
                    // The flag is set before verification begins, so even if this attempt fails,
                    // the next call goes straight to verification.
                    agreedTerms = true;
                    startFaceVerify(context, token, showErrorAlert, callback);
                    // 同意点击签约协议上报
                    EventTracker.getInstance().onEvent(context, "clickAgreeFaceAlert", CommonParams.getEventParams(context));
                }

                @Override
                public void onDisagree(View v) {
                    // 取消点击签约协议上报
                    EventTracker.getInstance().onEvent(context, "clickDisAgreeFaceAlert", CommonParams.getEventParams(context));
                    if (callback != null) {
                        callback.onCancel();
                    }
                }
            });
            // The cast requires context to be an Activity whenever the terms dialog is needed,
            // because the dialog is shown through that Activity's fragment manager.
            dialog.showDialog(((Activity) context).getFragmentManager(), "facial_terms_dialog");
            // 协议弹窗显示上报
            EventTracker.getInstance().onEvent(context, "showFaceAlert", CommonParams.getEventParams(context));
        }
    }

    /**
     * 开始走人脸验证
     * @param context 上下文 
     * @param token 验证使用的token
     * @param showErrorAlert 是否在验证失败后显示包含重试按钮的提示
     * @param callback 验证结果回调
     */
    private void startFaceVerify(final Context context, final String token, final boolean showErrorAlert, final FaceVerifyCallback callback) {
        // 动态获取权限对话框上报
        EventTracker.getInstance().onEvent(context, "requestFacePermissionStart", CommonParams.getEventParams(context));
        // If permission is denied the callback gets onCancel; if FasVerifyManager init fails it gets onError.
        PermissionUtil.requestPermission(context, new PermissionUtil.PermissionCallback() {
            @Override
            public void onPermissionResult(boolean hasPermission) {
                if (hasPermission) {
                    // 允许
                    EventTracker.getInstance().onEvent(context, "requestFacePermissionSuccess", CommonParams.getEventParams(context));
                    // doFaceVerify starts only after init succeeds, and the same token is used for
                    // both init and detection.
                    FasVerifyManager.getInstance().init(context, token, new FasVerifyManager.InitListener() {
                        @Override
                        public void onSuccess() {
                            doFaceVerify(context, token, showErrorAlert, callback);
                        }

                        @Override
                        public void onFailed(int code, String msg) {
                            // 初始化失败，通知回调
                            if (callback != null) {
                                callback.onError(code, msg);
                            }
                        }
                    });
                } else if (callback != null) {
                    callback.onCancel();
                }
            }
        });


    }

    /**
     * With showRetryButton, a confirm dialog offers retry and cancel. Without it, an alert offers
     * only a cancel button, which uses the same listener.
     */
    private void showFaceVerifyError(final Context context, String msg, boolean showRetryButton, final FaceVerifyCallback callback) {
        String retryText = ResourceUtil.getString(context, "lib_tips_fas_error_btn_retry");
        String cancelText = ResourceUtil.getString(context, "lib_tips_fas_error_btn_cancel");
        AlertDialog.Builder builder = new AlertDialog.Builder(context, ResourceUtil.getStyleId(context, "LibDialog"));
        builder.setAlertMessage(msg);
        // Both dialog types share this listener, so every cancel path ends the FasVerifyManager
        // session before reporting onCancel.
        View.OnClickListener cancelClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 取消识别时取消session
                FasVerifyManager.getInstance().cancel();
                if (callback != null) {
                    callback.onCancel();
                }
            }
        };
        if (showRetryButton) {
            builder.setTypeValue(AlertDialog.TypeValue.CONFIRM);
            builder.setPositiveButton(retryText, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EventTracker.getInstance().onEvent(context, "clickAgainFaceSDK", CommonParams.getEventParams(context));
                            if (callback != null) {
                                // Retry does not restart detection here and does not cancel the
                                // session; it only sends onSuccess, and the callback decides what
                                // to do next.
                                callback.onSuccess();
                            }
                        }
                    });
            builder.setNegativeButton(cancelText, cancelClickListener);
        } else {
            builder.setTypeValue(AlertDialog.TypeValue.ALERT);
            builder.setPositiveButton(cancelText, cancelClickListener);
        }
        AlertDialog dialog = builder.create();
        // The dialog window is adjusted only when the config says fast login should be shown.
        if (EvdavanConfig.getInstance().shouldShowFastLogin(context)) {
            DensityUtil.setupWindow(dialog.getWindow());
        }
        dialog.show();
    }


    /**
     * 启动人脸识别
     */
    public void startFaceRecognition(final Context context, final FaceVerifyCallback callback) {
        // Needs an AccountTemp already stored in LoginManager, for example by handleLoginResult
        // after code 12102 or 12104; if it is null, the getters throw NullPointerException.
        AccountTemp tempInfo = LoginManager.getInstance().getAccountTemp();
        FacialCheckHelper.fetchSessionInfo(context, tempInfo.getUserId(), tempInfo.getTicket(), new ResultCallback<FaceTicketResult>() {
            @Override
            public void onSuccess(FaceTicketResult faceTicketResult) {
                // This path always uses error alerts, so detection failures end in a dialog rather
                // than onError.
                doFaceVerify(context, faceTicketResult.getFacialTicket(), true, callback);
            }

            @Override
            public void onError(int code, String msg) {
                // code -1为网络原因引起的
                if (code != -1) {
                    // 验证失败，但是不允许重试，显示警告
                    showFaceVerifyError(context, msg, false, callback);
                } else {
                    // 验证失败，但是允许重试，显示警告
                    showFaceVerifyError(context, msg, true, callback);
                }
            }
        });
    }

    private void doFaceVerify(final Context context, String token, final boolean showErrorAlert, final FaceVerifyCallback callback) {
        // Detection results are routed by showErrorAlert: true turns failures and user close into
        // dialogs, false forwards them straight to the callback.
        FasVerifyManager.getInstance().startDetect(context, token, new FasVerifyManager.DetectListener() {
            @Override
            public void onSuccess(String certificationId, byte[] data) {
                // 通知获知成功了
                if (callback != null) {
                    callback.onFaceImage(certificationId, data);
                }
            }

            @Override
            public void onFailed(int code, String msg) {
                if (showErrorAlert) {
                    // Codes 25000 and 25001 get a dialog with cancel only; every other failure
                    // code gets a dialog with retry.
                    switch (code) {
                        case 25000:
                        case 25001:
                            // 不允许重试，显示警告
                            showFaceVerifyError(context, msg, false, callback);
                            break;
                        default:
                            // 其他失败情况，允许重试，显示警告
                            showFaceVerifyError(context, msg, true, callback);
                            break;
                    }
                } else {
                    if (callback != null) {
                        // With alerts off, the raw detector code and message are passed on
                        // unchanged.
                        callback.onError(code, msg);
                    }
                }
            }

            @Override
            public void onUserCloseDetect() {
                // A user-closed detector is shown as a retryable error with a fixed resource
                // message, not the detector's own message.
                if (showErrorAlert) {
                    showFaceVerifyError(context, ResourceUtil.getString(context, "lib_tips_fas_error_retry_message"), true, callback);
                } else {
                    if (callback != null) {
                        callback.onCancel();
                    }
                }
            }
        });
    }

    /**
     * Callers receive exactly one of these per dialog action or detector outcome; onSuccess here
     * means the user chose retry.
     */
    public interface FaceVerifyCallback {
        void onSuccess();

        void onError(int code, String msg);

        void onFaceImage(String resultToken, byte[] data);

        void onCancel();
    }

    /**
     * Stored on the manager so the real-name flow can hand the login outcome back through
     * getResultListener.
     */
    public interface LoginResultListener {
        void onLoginSuccess(Account account);

        void onLoginResult(StandardBaseResult<Account> result);
    }
}
