/*
 * Drives a login request as a ResponseDialogCallback: doInBackground calls performLogin, and
 * onPostExecute casts the result and passes it to handleResponse. Both the dialog context
 * (mContextRef, inherited) and activityRef are weak references, so each step that touches the
 * activity re-reads it and falls back to reporting only when it is gone or finishing. A success
 * goes through handleAccount to the personal center or to enterGame/enterHomeScreen. Code 12104
 * starts a face check, and 12102 starts real-name verification; an account verified by either is
 * stored by finishLogin. The skipFacial flag, set through setSkipFacial, suppresses the
 * personal-center branch and every activity finish.
 */
package com.evdavan.sdk.ui.login.page;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.evdavan.pay.util.EventTracker;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.AccountTemp;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.common.SdkResources;
import com.evdavan.sdk.manager.AccountManager;
import com.evdavan.sdk.manager.BeforeLoginCheckManager;
import com.evdavan.sdk.manager.FasVerifyManager;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.net.ResultCallback;
import com.evdavan.sdk.ui.ActivityStack;
import com.evdavan.sdk.ui.ResponseDialogCallback;
import com.evdavan.sdk.ui.login.ActivityLogin;
import com.evdavan.sdk.ui.setting.ActivityPersonCenter;
import com.evdavan.sdk.util.DateUtils;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.ResourceUtil;
import com.evdavan.sdk.util.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Shared login flow: loadAccount runs off the UI thread, then handleResponse routes the result code
 * to success, failure, face check, retry or the login page. Subclasses supply the request and the
 * event key.
 */
public abstract class BaseLoginTask extends ResponseDialogCallback {

    /**
     * Held weakly so the task never keeps a destroyed activity alive; every use reads it again and
     * checks isFinishing.
     */
    protected WeakReference<Activity> activityRef;
    /**
     * When true, handleAccount skips the third-cellphone branch and finishActivity leaves the
     * activity open.
     */
    private boolean skipFacial;

    @Override
    protected Object doInBackground(Object[] params) {
        return performLogin(params);
    }

    @Override
    protected void onPostExecute(Object object) {
        // The cast expects a StandardBaseResult or null from performLogin; null passes through and
        // becomes showAccountError.
        StandardBaseResult result = (StandardBaseResult) object;
        handleResponse(result);
    }

    BaseLoginTask(Activity activity, String dialogMessage, boolean cancelable, boolean canceledOnTouchOutside) {
        super(activity, dialogMessage, cancelable, canceledOnTouchOutside);
        // A second weak reference to the same activity, typed as Activity for navigation calls,
        // while the inherited mContextRef is used where a Context is enough.
        activityRef = new WeakReference<Activity>(activity);
    }

    /**
     * Returns null when the activity is gone or finishing. handleResponse turns null into
     * showAccountError.
     */
    protected StandardBaseResult<Account> performLogin(Object... params) {
        Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing()) {
            Log.i("AbstractUserLoginTask", "activity is null");
            return null;
        }
        return loadAccount(activity);
    }

    abstract StandardBaseResult<Account> loadAccount(Activity activity);

    @Override
    protected void handleResponse(StandardBaseResult<?> result) {
        Context context = mContextRef.get();
        // Returns before dismissing the dialog, so nothing is shown or reported once the context
        // has been collected.
        if (context == null) {
            return;
        }

        dismissDialog();
        if (result == null) {
            showAccountError();
            return;
        }

        int responseCode = result.getCode();

        // Codes: 0 is success; 1 and any unlisted code show the server message and then fail; -1
        // shows the network toast and then fails; 12104 starts a face check; 12102 retries through
        // real-name verification; 12103 opens the login page with the result message.
        switch (responseCode) {
            case 0:
                Logger.i("AbstractUserLoginTask", "HttpResponseCode.SUCCEED");
                onSuccess(result);
                break;

            case 1:
                Logger.i("AbstractUserLoginTask", "HttpResponseCode.FAILED");
                showErrorMessage(result);
                onFailure(result);
                break;

            case 12104:
                handleNeedFacial(context, result);
                break;

            // onRetry is final in this class, so 12102 always leads to requestFacialCheck while
            // the activity is alive.
            case 12102:
                onRetry();
                break;

            case -1:
                Logger.i("AbstractUserLoginTask", "HttpResponseCode.NETWORK_ERROR");
                ToastUtil.show(context, ResourceUtil.getString(context, "lib_login_network_error"));
                onFailure(result);
                break;

            case 12103:
                openLoginActivity(context, result);
                break;

            default:
                Logger.i("AbstractUserLoginTask", "HttpResponseCode.default");
                showErrorMessage(result);
                onFailure(result);
                break;
        }
    }

    /**
     * Returns this for chaining; the flag is read when the result arrives, in handleAccount and
     * finishActivity, so it has to be set before then.
     */
    public BaseLoginTask setSkipFacial(boolean skipFacial) {
        this.skipFacial = skipFacial;
        return this;
    }

    protected boolean isSkipFacial() {
        return skipFacial;
    }

    @Override
    protected void onSuccess(StandardBaseResult result) {
        // A success whose payload is null stops here, with no navigation and no success report.
        Account account = (Account) result.getResult();
        if (account != null) {
            handleAccount(account);
        }
    }

    protected void handleAccount(Account account) {
        Activity activity = activityRef.get();
        // With the activity gone, the login is still reported as a success with its account type,
        // but nothing is navigated.
        if (activity == null || activity.isFinishing()) {
            Log.i("AbstractUserLoginTask", "activity is null");
            LoginManager.getInstance().reportLoginSuccess(mContextRef.get(), CommonParams.getAccountType(account), CommonParams.LOGIN_TYPE);
            return;
        }
        // Evaluated once and handed to navigateAfterLogin; openPersonCenter asks
        // shouldReturnToCaller again itself.
        boolean returnToCaller = shouldReturnToCaller(activity);

        recordLogin(activity);

        // Example: in the base class, an account with a third cellphone and skipFacial false opens
        // the personal center. If skipFacial is true, or a subclass returns false from
        // shouldCheckThirdCellphone, it navigates instead.
        if (shouldCheckThirdCellphone() && account.isSetThirdCellphone() && !skipFacial) {
            openPersonCenter(activity, account);

        } else {
            navigateAfterLogin(activity, account, returnToCaller);
        }
    }

    protected void recordLogin(Activity activity) {
        LoginManager.getInstance().reportLoginType(activity, CommonParams.LOGIN_TYPE);
    }

    /**
     * An activity implementing LoginManager.LoginCondition decides through check(); any other
     * activity, or null, yields true.
     */
    protected boolean shouldReturnToCaller(Activity activity) {
        if (activity instanceof LoginManager.LoginCondition) {
            return ((LoginManager.LoginCondition) activity).check();
        }
        return true;
    }

    /**
     * Subclasses return false to bypass the personal-center redirect in handleAccount.
     */
    protected boolean shouldCheckThirdCellphone() {
        return true;
    }

    /**
     * true starts account activation through enterGame; false logs out the current account through
     * enterHomeScreen.
     */
    protected void navigateAfterLogin(Activity activity, Account account, boolean returnToCaller) {
        if (returnToCaller) {
            enterGame(activity);
        } else {
            enterHomeScreen(activity);
        }
    }

    protected void openPersonCenter(Activity activity, Account account) {
        // The activity is finished after the personal center starts, unless skipFacial is set.
        ActivityPersonCenter.startNormalLogin(activity, shouldReturnToCaller(activity));
        finishActivity();
    }

    protected void enterGame(Activity activity) {
        LoginManager.getInstance().startAccountActivation(activity);
    }

    protected void enterHomeScreen(Activity activity) {
        LoginManager.getInstance().logoutCurrentAccount(activity);
    }

    @Override
    protected void onFailure(StandardBaseResult result) {
        // Sent before the activity check, so the failed state is notified even when the activity is
        // gone.
        CorePlatform.getInstance().notifyLiteLoginStateChanged(SdkResources.LOGIN_STATE_FAILED);

        Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing()) {
            Log.i("AbstractUserLoginTask", "activity is null");
            return;
        }
        // A null event key skips the failure report, while the failed-state notice above has
        // already gone out.
        String loginType = getEventKey();
        if (loginType != null) {
            LoginManager.getInstance().reportLoginFailure(activity, loginType, CommonParams.LOGIN_TYPE, result);
        }
    }

    @Override
    protected final void onRetry() {
        // The superclass retry handling runs first, and the real-name check follows only while the
        // activity is alive.
        super.onRetry();

        Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing()) {
            Log.i("AbstractUserLoginTask", "activity is null");
            return;
        }
        requestFacialCheck(activity);
    }

    abstract String getEventKey();

    protected void requestFacialCheck(final Activity activity) {
        // Tags the pending AccountTemp with the facial source before verification starts. The
        // listener is unregistered before finishing the login or switching to a face check; other
        // results leave it registered and only toast their message.
        AccountTemp accountTemp = LoginManager.getInstance().getAccountTemp();
        accountTemp.setSource(CommonParams.FACIAL_TYPE);
        BeforeLoginCheckManager.getInstance().startRealNameVerification(activity, shouldReturnToCaller(activity), accountTemp, new BeforeLoginCheckManager.LoginResultListener() {
            @Override
            public void onLoginSuccess(Account account) {
                BeforeLoginCheckManager.getInstance().setResultListener(null);
                finishLogin(activity, account);
            }

            @Override
            public void onLoginResult(StandardBaseResult<Account> result) {
                if (result != null) {
                    // A 12104 reply from verification enters the same face check that a direct
                    // 12104 login response does.
                    if (result.getCode() == 12104) {
                        BeforeLoginCheckManager.getInstance().setResultListener(null);
                        handleNeedFacial(activity, result);
                    } else if (result.getMessage() != null) {
                        ToastUtil.show(activity, result.getMessage());
                    }
                }
            }
        });
    }

    // 后续处理
    private void finishLogin(Context context, Account account) {
        // The pending temporary account is discarded as soon as a verified account arrives.
        LoginManager.getInstance().setAccountTemp(null);

        // New accounts are reported as registrations before they are stored as current.
        if (account.isNewLogin()) {
            CorePlatform.getInstance().onRegisterSucceeded(context, account.getPlatform(), true, account);
        }

        // The login time is stamped before setCurrentAccount, so the stored account carries it.
        account.setLastLoginTime(DateUtils.format(System.currentTimeMillis()));
        AccountManager.getInstance().setCurrentAccount(context, account);

        Activity activity = activityRef.get();
        // The account is already stored at this point; without an activity, only the success
        // report runs.
        if (activity == null || activity.isFinishing()) {
            Log.i("AbstractUserLoginTask", "activity is null");
            LoginManager.getInstance().reportLoginSuccess(context, CommonParams.getAccountType(account), CommonParams.LOGIN_TYPE);
            return;
        }

        recordLogin(activity);

        // Routes directly instead of through navigateAfterLogin, so subclass overrides of that
        // method, such as the one-click password check, do not apply to logins finished here.
        if (shouldReturnToCaller(activity)) {
            enterGame(activity);
        } else {
            enterHomeScreen(activity);
        }
    }

    protected void handleNeedFacial(final Context context, StandardBaseResult<?> result) {
        // The facial ticket of the account in the 12104 response is used for the pre-check and
        // again for the verification request.
        final Account account = (Account) result.getResult();
        BeforeLoginCheckManager.getInstance().checkBeforeLogin(context, result.getMessage(), account.getFacialTicket(), new BeforeLoginCheckManager.FaceVerifyCallback() {
            @Override
            public void onSuccess() {
                // Once the pre-check passes, face recognition starts with this same callback, so
                // onFaceImage receives the captured image.
                BeforeLoginCheckManager.getInstance().startFaceRecognition(context, this);
            }

            @Override
            public void onFaceImage(String faceId, byte[] imageData) {
                Logger.d("AbstractUserLoginTask", "onNeedFacial:onSuccess: " + faceId);
                FasVerifyManager.getInstance().closeFaceDetect();
                checkFacialInfo(context, account, faceId, imageData);
            }

            @Override
            public void onError(int code, String message) {
            }

            @Override
            public void onCancel() {
                // Cancelling discards the pending account and returns to the login page.
                LoginManager.getInstance().setAccountTemp(null);
                showLoginPage(context);
                Logger.w("AbstractUserLoginTask", "onNeedFacial:onUserCancel");
            }
        });
    }

    protected void showLoginPage(Context context) {
        Activity activity = activityRef.get();
        // activityRef may be empty here; shouldReturnToCaller then receives null, which fails the
        // instanceof test and yields true in the base class.
        boolean returnToCaller = shouldReturnToCaller(activity);
        ActivityStack.getInstance().clearStack();
        LoginManager.getInstance().startLoginWithMode(context, returnToCaller);
    }

    // 验证实名信息是否一致
    private void checkFacialInfo(final Context context, final Account account, String faceId, byte[] imageData) {
        AccountTemp accountTemp = LoginManager.getInstance().getAccountTemp();
        // Sends the pending AccountTemp's user id and token, the ticket from the 12104 account,
        // and the captured image, with image type "avatar".
        FacialCheckHelper.verifyFacialInfo(context, accountTemp.getUserId(), accountTemp.getToken(), account.getFacialTicket(), faceId, "avatar", imageData, new ResultCallback<Account>() {
            @Override
            public void onSuccess(Account verifiedAccount) {
                Logger.d("AbstractUserLoginTask", "checkFacialInfo:onSuccess: ");
                EventTracker.getInstance().track(context, "evdavanFaceSDKSuccess", CommonParams.buildParams(context));
                ToastUtil.show(context, ResourceUtil.getString(context, "lib_tips_fas_check_passed"));
                // A verified account is finished through finishLogin; a null payload stops after
                // the toast.
                if (verifiedAccount != null) {
                    finishLogin(context, verifiedAccount);
                }
            }

            @Override
            public void onError(int code, String message) {
                Logger.w("AbstractUserLoginTask", "checkFacialInfo:onFail: ");
                HashMap<String, String> map = CommonParams.buildParams(account.getUserId());
                map.put("msg", message);
                EventTracker.getInstance().track(context, "evdavanFaceSDKFail", map);
                // Any code but 12102, including the -1 network error, abandons the login and
                // restarts the login page, showing the message if there is one. 12102 reruns
                // onRetry, which starts real-name verification again.
                if (code != 12102) {
                    LoginManager.getInstance().setAccountTemp(null);
                    LoginManager.getInstance().startLoginWithMode(context, shouldReturnToCaller(activityRef.get()));
                    if (!TextUtils.isEmpty(message)) {
                        ToastUtil.show(context, message);
                    }
                } else {
                    onRetry();
                }
            }
        });
    }

    private void openLoginActivity(final Context context, StandardBaseResult<?> result) {
        ActivityLogin.startWithTermsUrl(context, result.getMessage());
    }

    void finishActivity() {
        // skipFacial keeps the activity open; otherwise it is finished only while it is still
        // referenced.
        if (skipFacial) {
            return;
        }
        if (activityRef.get() != null) {
            activityRef.get().finish();
        }
    }
}
