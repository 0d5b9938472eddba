/*
 * Logs in with a passport account and password in two requests. First, fetchUserInfo on the
 * account returns WanmeiLoginData, which says whether a slider captcha is needed and gives the key
 * used to encrypt the password. Second, a login request sends the encrypted password, with the
 * captcha ticket if one was solved, and gets a UserAuthCode. loginWithPassword turns that code
 * into an app login through PasswordLoginTask. loginWithPasswordCallback tracks the outcome and
 * passes the code to PassportTasks.requestPassport, reporting results to its ResultCallback.
 * showProgress and autoLogin are read when requests are built or finish, so set them before
 * calling either entry point.
 */
package com.evdavan.sdk.ui.login.onefast;

import android.app.Activity;
import android.content.Context;

import com.evdavan.pay.util.EventTracker;
import com.evdavan.sdk.EvdavanConfig;
import com.evdavan.sdk.bean.ActivityWmPassport;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.bean.TicketResult;
import com.evdavan.sdk.bean.UserAuthCode;
import com.evdavan.sdk.bean.WanmeiLoginData;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.net.RequestManager;
import com.evdavan.sdk.net.ResultCallback;
import com.evdavan.sdk.net.passport.PassportParams;
import com.evdavan.sdk.net.passport.PassportRequest;
import com.evdavan.sdk.ui.login.SliderCaptchaDialog;
import com.evdavan.sdk.ui.login.page.PasswordLoginTask;
import com.evdavan.sdk.ui.setting.recovery.PassportTasks;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.PasswordUtil;
import com.evdavan.sdk.util.ResourceUtil;
import com.evdavan.sdk.util.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class WanmeiPassportAuthTask {

    /**
     * Held weakly so pending requests do not keep the screen alive; each step reads it again and
     * returns quietly once it is gone.
     */
    private final WeakReference<Activity> activityRef;

    /**
     * When true, each request gets the "verifying account and password" string as its tag, and
     * PasswordLoginTask is told to show its dialog.
     */
    private boolean showProgress;
    /**
     * Passed to PasswordLoginTask as setSkipFacial; only the loginWithPassword path reads it.
     */
    private boolean autoLogin;

    public WanmeiPassportAuthTask(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    /**
     * Has no result callback. A failed first step is only logged, and a closed captcha dialog only
     * shows a tip. The plain password stays in the closures until it is encrypted with the key
     * from the first step.
     */
    public void loginWithPassword(final String account, final String password) {
        final Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }

        requestWanmeiLogin(account, new AuthCallback() {
            @Override
            public void onSuccess(WanmeiLoginData data) {
                // When a captcha is required, the second step waits for the slider dialog. Closing
                // the dialog ends the flow, and a solved captcha submits the login again with the
                // ticket.
                if (data.isNeedCaptcha()) {
                    final SliderCaptchaDialog sliderDialog = SliderCaptchaDialog.newInstance(activityRef.get(), data);
                    sliderDialog.setListener(new SliderCaptchaDialog.SliderCaptchaListener() {

                        @Override
                        public void onClose() {
                            Logger.warn("WanmeiPassportAuthTasks", "onTicketInvalid: ");
                            ToastUtil.showTip(activity, ResourceUtil.getString(activity, "lib_tips_captcha_ticket_invalid"));
                        }

                        @Override
                        public void onResult(TicketResult ticketResult) {
                            ToastUtil.showTip(activity, ResourceUtil.getString(activity, "lib_tips_captcha_verify_finish"));
                            // yep, submit once again!!
                            String ticket = String.format("%s;%s", ticketResult.getTicket(), ticketResult.getEcCode());
                            // The ticket is sent as ticket and ec code joined by a semicolon, so
                            // ticket t1 and code e9 give "t1;e9". The captcha app id from the
                            // first step goes with it.
                            submitValidation(account, PasswordUtil.encrypt(password, data.getEncryptKey()), ticket, data.getCaptchaAppId());
                        }
                    });
                    sliderDialog.showDialog(activity.getFragmentManager(), "slider_captcha_dialog");
                } else {
                    // No captcha needed, so the login is sent without ticket or app id.
                    validateAccount(account, PasswordUtil.encrypt(password, data.getEncryptKey()));
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                Logger.warn("WanmeiPassportAuthTasks", "authorize onFail: code = " + errorCode + "; message is " + errorMessage);
            }
        });
    }

    /**
     * Same two steps as loginWithPassword, but failures of either request reach callback.onError
     * with the server code and message. Success ends in PassportTasks.requestPassport with this
     * callback. If the activity is already gone, or the captcha dialog is closed, the callback is
     * never called.
     */
    public void loginWithPasswordCallback(final String account, final String password,
            final ResultCallback<ActivityWmPassport> callback) {
        final Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }

        requestWanmeiLogin(account, new AuthCallback() {
            @Override
            public void onSuccess(WanmeiLoginData data) {
                if (data.isNeedCaptcha()) {
                    final SliderCaptchaDialog sliderDialog = SliderCaptchaDialog.newInstance(activityRef.get(), data);
                    sliderDialog.setListener(new SliderCaptchaDialog.SliderCaptchaListener() {
                        @Override
                        public void onClose() {
                            Logger.warn("WanmeiPassportAuthTasks", "onTicketInvalid: ");
                            ToastUtil.showTip(activity, ResourceUtil.getString(activity, "lib_tips_captcha_ticket_invalid"));
                        }

                        @Override
                        public void onResult(TicketResult ticketResult) {
                            ToastUtil.showTip(activity, ResourceUtil.getString(activity, "lib_tips_captcha_verify_finish"));
                            String ticket = String.format("%s;%s", ticketResult.getTicket(), ticketResult.getEcCode());
                            // Same ticket format as the non-callback path, for example "t1;e9".
                            submitValidationWithCallback(account, PasswordUtil.encrypt(password, data.getEncryptKey()), ticket, data.getCaptchaAppId(), callback);
                        }
                    });
                    sliderDialog.showDialog(activity.getFragmentManager(), "slider_captcha_dialog");
                } else {
                    validateAccountWithCallback(account, PasswordUtil.encrypt(password, data.getEncryptKey()), callback);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                Logger.warn("WanmeiPassportAuthTasks", "authorize onFail: code = " + errorCode + "; message is " + errorMessage);
                if (callback != null) {
                    callback.onError(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * First step. The executor fetches user info for the account, and the adapter's default
     * handling runs before the result is forwarded. A failure with a null result is not forwarded,
     * and a missing activity returns before any request, so the callback may never fire.
     */
    private void requestWanmeiLogin(final String account, final AuthCallback callback) {
        final Context context = activityRef.get();
        if (context == null) {
            return;
        }

        PassportParams.Builder<WanmeiLoginData> builder = new PassportParams.Builder<WanmeiLoginData>()
                .setExecutor(new PassportParams.PassportExecutor<WanmeiLoginData>() {
                    @Override
                    public StandardBaseResult<WanmeiLoginData> execute() {
                        return new PassportRequest(context).fetchUserInfo(account);
                    }
                })
                .setCallback(new PassportParams.PassportCallbackAdapter<WanmeiLoginData>() {
                    @Override
                    public void onPassportSuccess(StandardBaseResult<WanmeiLoginData> result) {
                        super.onPassportSuccess(result);
                        if (callback != null) {
                            callback.onSuccess(result.getResult());
                        }
                    }

                    @Override
                    public void onPassportFail(StandardBaseResult<WanmeiLoginData> result) {
                        super.onPassportFail(result);
                        if (callback != null && result != null) {
                            callback.onFailure(result.getCode(), result.getMessage());
                        }
                    }
                });
        if (showProgress) {
            // The tag is set only when progress is wanted, so without it the request carries no
            // tag.
            builder.setTag(ResourceUtil.getString(context, "lib_verifying_account_and_password"));
        }
        RequestManager.getInstance().request(context, builder.build());
    }

    /**
     * Path without a captcha: ticket and appId are null.
     */
    private void validateAccount(String account, String password) {
        submitValidation(account,  password, null, null);
    }

    /**
     * Second step for loginWithPassword. Only success is handled here: PasswordLoginTask exchanges
     * the UserAuthCode for an account. A failure gets only the adapter's default handling.
     */
    private void submitValidation(final String account,
                                  final String password,
                                  final String ticket,
                                  final String appId) {

        final Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }

        PassportParams.Builder<UserAuthCode> builder = new PassportParams.Builder<UserAuthCode>()
                .setExecutor(new PassportParams.PassportExecutor<UserAuthCode>() {
                    @Override
                    public StandardBaseResult<UserAuthCode> execute() {
                        // The client id is read from config when the request runs, through the
                        // weak reference at that moment, and is sent as a string.
                        String clientId = String.valueOf(EvdavanConfig.getInstance().getClientId(activityRef.get()));
                        return new PassportRequest(activity).login(account, password, clientId, ticket, appId);
                    }
                })
                .setCallback(new PassportParams.PassportCallbackAdapter<UserAuthCode>() {
                    @Override
                    public void onPassportSuccess(StandardBaseResult<UserAuthCode> result) {
                        super.onPassportSuccess(result);
                        // autoLogin becomes the task's skip-facial flag and showProgress its
                        // dialog flag.
                        new PasswordLoginTask(activity, result.getResult())
                                .setSkipFacial(autoLogin)
                                .setShowDialog(showProgress)
                                .execute();
                    }
                });
        if (showProgress) {
            builder.setTag(ResourceUtil.getString(activity,"lib_verifying_account_and_password"));
        }
        RequestManager.getInstance().request(activity, builder.build());
    }

    private void validateAccountWithCallback(String account, String password,
            ResultCallback<ActivityWmPassport> callback) {
        submitValidationWithCallback(account, password, null, null, callback);
    }

    /**
     * Second step for the callback path. Success tracks "validateWanmeiPassportSuccess" with the
     * user id as wanmeiuid, then asks for the passport with the auth code and user id. Failure
     * tracks "validateWanmeiPassportFail" with the error code and forwards code and message to the
     * callback.
     */
    private void submitValidationWithCallback(final String account,
                                  final String password,
                                  final String ticket,
                                  final String appId,
                                  final ResultCallback<ActivityWmPassport> callback) {

        final Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }

        PassportParams.Builder<UserAuthCode> builder = new PassportParams.Builder<UserAuthCode>()
                .setExecutor(new PassportParams.PassportExecutor<UserAuthCode>() {
                    @Override
                    public StandardBaseResult<UserAuthCode> execute() {
                        String clientId = String.valueOf(EvdavanConfig.getInstance().getClientId(activityRef.get()));
                        return new PassportRequest(activity).login(account, password, clientId, ticket, appId);
                    }
                })
                .setCallback(new PassportParams.PassportCallbackAdapter<UserAuthCode>() {
                    @Override
                    public void onPassportSuccess(StandardBaseResult<UserAuthCode> result) {
                        super.onPassportSuccess(result);
                        UserAuthCode userAuthCode = result.getResult();
                        HashMap<String, String> args = CommonParams.getBaseParams(activity);
                        args.put("wanmeiuid", String.valueOf(userAuthCode.getUserId()));
                        EventTracker.getInstance().track(activity, "validateWanmeiPassportSuccess", args);
                        // The user id is sent as a decimal string, so user id 42 becomes "42".
                        PassportTasks.requestPassport(activity, userAuthCode.getAuthCode(),
                                String.valueOf(userAuthCode.getUserId()), callback);
                    }

                    @Override
                    public void onPassportFail(StandardBaseResult<UserAuthCode> result) {
                        super.onPassportFail(result);
                        HashMap<String, String> args = CommonParams.getBaseParams(activity);
                        args.put("errorCode", String.valueOf(result.getCode()));
                        EventTracker.getInstance().track(activity, "validateWanmeiPassportFail", args);
                        if (callback != null) {
                            callback.onError(result.getCode(), result.getMessage());
                        }
                    }
                });
        if (showProgress) {
            builder.setTag(ResourceUtil.getString(activity,"lib_verifying_account_and_password"));
        }
        RequestManager.getInstance().request(activity, builder.build());
    }


    /**
     * Result of the first step. onSuccess gets the data whose captcha flag, encrypt key and
     * captcha app id drive the second step.
     */
    public interface AuthCallback {

        void onSuccess(WanmeiLoginData data);

        void onFailure(int statusCode, String message);

    }
}
