/*
 * Turns lite-API login requests into the SDK's own login tasks, or hands them to LiteLoginManager,
 * as a process-wide singleton with no state of its own. Each task-based method creates a task,
 * sets its skip-facial and dialog flags from liteFlag and showLoading, then executes it. Token
 * login goes through LiteLoginManager.loginWithAccount and maps the check result onto the caller's
 * TokenLoginHelper listener. Activity results are forwarded there as well.
 */
package com.evdavan.sdk.lite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.EvdavanResponse;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.common.CaptchaType;
import com.evdavan.sdk.common.ThirdPlatform;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.ui.login.controller.TokenLoginHelper;
import com.evdavan.sdk.ui.login.onefast.WanmeiPassportAuthTask;
import com.evdavan.sdk.ui.login.page.AccountLoginTask;
import com.evdavan.sdk.ui.login.page.CheckTokenTask;
import com.evdavan.sdk.ui.login.page.EmailOrPhoneLoginTask;
import com.evdavan.sdk.ui.login.page.OneClickLoginTask;
import com.evdavan.sdk.ui.login.page.SendCaptchaTask;
import com.evdavan.sdk.util.StringUtils;

/**
 * Runs the lite API's logins with the SDK's own login tasks. liteFlag: the game's Activity hosts
 * the login, so the task leaves it open and skips the person-center step (setSkipFacial).
 */
public class LiteController {

    /**
     * Created eagerly; the private constructor keeps it the only instance.
     */
    private static final LiteController INSTANCE = new LiteController();

    private LiteController() {
    }

    public static LiteController getInstance() {
        return INSTANCE;
    }

    public void sendAuthCode(Context context, String countryId, String username, CaptchaType captchaType,
            OnSendCaptchaStateListener listener) {
        new SendCaptchaTask(context, countryId, username, captchaType, listener).execute();
    }

    /**
     * The code type is the one the code was sent as: 17 voice, 18 without area code, else 16.
     */
    public void loginByAuthCode(Activity activity, String countryId, String username, String authCode,
            CaptchaType captchaType, boolean liteFlag, boolean showLoading) {
        // Voice takes priority: a voice code with an empty countryId still uses 17, not 18, and
        // StringUtils.isEmptyValue decides what counts as empty.
        int type = captchaType == CaptchaType.VOICE ? 17 : StringUtils.isEmptyValue(countryId) ? 18 : 16;
        new EmailOrPhoneLoginTask(activity, countryId, username, authCode, type).setSkipFacial(liteFlag)
                .setShowDialog(showLoading).execute();
    }

    public void loginByPassword(Activity activity, String username, String password, boolean liteFlag,
            boolean showLoading) {
        new AccountLoginTask(activity, username, password).setSkipFacial(liteFlag).setShowDialog(showLoading)
                .execute();
    }

    public void loginByThirdPlatform(Activity activity, ThirdPlatform platform, boolean liteFlag, boolean showLoading) {
        LiteLoginManager.getInstance().loginByThirdPlatform(activity, platform, liteFlag, showLoading);
    }

    public void loginByCmccOneFast(Activity activity, String accessToken, boolean liteFlag, boolean showLoading) {
        // The third OneClickLoginTask argument is passed as true on every lite one-click login.
        new OneClickLoginTask(activity, accessToken, true).setSkipFacial(liteFlag).setShowDialog(showLoading)
                .execute();
    }

    /**
     * No liteFlag here: the passport task only gets the loading flag and auto-login set to true,
     * then starts the password login.
     */
    public void loginByWanmeiPassport(Activity activity, String user, String password, boolean showLoading) {
        WanmeiPassportAuthTask task = new WanmeiPassportAuthTask(activity);
        task.setShowProgress(showLoading);
        task.setAutoLogin(true);
        task.loginWithPassword(user, password);
    }

    /**
     * Logs the account in again with its token (the account is read back from the server). A
     * token the server no longer knows (10004, or 10091 which removes the stored account) goes to
     * onTokenInvalid.
     */
    public void loginByToken(final Context context, Account account, boolean showLoading, boolean liteFlag,
            final TokenLoginHelper.OnTokenLoginListener listener) {
        // refreshFromServer is passed as true, so on success the account is re-read from the
        // server rather than from the database.
        LiteLoginManager.getInstance().loginWithAccount(context, account, showLoading, true,
                new CheckTokenTask.CheckTokenListener() {
                    @Override
                    public void onSuccess() {
                        LoginManager.getInstance().startAccountActivation(context);
                    }

                    @Override
                    public void onFailure(StandardBaseResult<Object> result) {
                        // Any other code is copied into an EvdavanResponse so the listener sees
                        // the server's own code and message; for example, code 500 with its text
                        // reaches onFail unchanged.
                        if (result.getCode() == 10004 || result.getCode() == 10091) {
                            listener.onTokenInvalid();
                        } else {
                            EvdavanResponse<Object> response = new EvdavanResponse<>();
                            response.setCode(result.getCode());
                            response.setMessage(result.getMessage());
                            listener.onFail(response);
                        }
                    }
                });
    }

    /**
     * Passed through unchanged; only a third-party handler started earlier acts on it.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LiteLoginManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
