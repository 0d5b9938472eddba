/*
 * Runs QQ login through the Tencent SDK. onAttach creates a Tencent instance only when a QQ app id
 * is stored. login starts the SDK login with scope "all". The SDK's answer comes back through
 * onActivityResult, which hands it to the same authListener. That listener drops empty responses,
 * and it reports errors and cancels with a toast plus trackLoginFailure. A usable token goes to
 * handleAuthToken, which stores it on the Tencent instance and starts PhoneLoginTask. onAttach
 * must run before login, since login reads the instance it creates.
 */
package com.evdavan.sdk.ui.login.onefast;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;

import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.manager.AppPreferences;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.ui.login.page.PhoneLoginTask;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ResourceUtil;
import com.evdavan.sdk.util.StringUtils;
import com.evdavan.sdk.util.ToastUtil;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class QqLoginHandler extends AbstractLoginHandler {

    /**
     * Stays null when no QQ app id is configured, and login then does nothing.
     */
    private Tencent tencent;

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        String qqAppID = AppPreferences.getInstance().getQqAppId(context);
        if (!StringUtils.isEmptyValue(qqAppID)) {
            tencent = Tencent.createInstance(qqAppID, context);
        }
    }

    @Override
    public void login() {
        Activity activity = getActivity();
        if (tencent != null && activity != null) {
            tencent.login(activity, "all", authListener);
        }
    }

    /**
     * A single listener instance serves both the login call and onActivityResult, so results from
     * either path reach handleAuthToken.
     */
    IUiListener authListener = new QqAuthListener() {

        @Override
        protected void onAuthResult(JSONObject response) {
            // Logs the elapsedRealtime clock so the time from auth to SDK login can be traced.
            Logger.debug("QQLogin", "AuthorSwitch_SDK:" + SystemClock.elapsedRealtime());
            handleAuthToken(response);
        }
    };

    /**
     * Needs access_token, expires_in and openid in the response. getString throws if any key is
     * missing, and the catch only prints it, so no login runs and no failure is tracked. If any
     * value is empty, or there is no network, nothing happens either.
     */
    public void handleAuthToken(JSONObject jsonObject) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        try {
            String accessToken = jsonObject.getString("access_token");
            String expires = jsonObject.getString("expires_in");
            String openId = jsonObject.getString("openid");

            if (!StringUtils.isEmptyValue(accessToken) && !StringUtils.isEmptyValue(expires) && !StringUtils.isEmptyValue(openId)) {
                //设置openId和AccessToken
                tencent.setAccessToken(accessToken, expires);
                tencent.setOpenId(openId);
                if (NetworkUtil.getInstance(activity).isNetworkAvailable()) {
                    // Only the access token and the expires string go to the login task; openid is
                    // kept on the Tencent instance alone.
                    new PhoneLoginTask(activity, accessToken, expires).setSkipFacial(isSkipFacial())
                            .setShowDialog(isShowProgress()).execute();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug("QQLogin", "-->onActivityResult " + requestCode + " resultCode=" + resultCode);
        // QQ SDK login / app bar request codes
        if (requestCode == 11101 || requestCode == 10102) {
            // Any other request code is ignored by this handler.
            Tencent.onActivityResultData(requestCode, resultCode, data, authListener);
        }
    }

    @Override
    public boolean isAvailable() {
        // Returns true even when no app id was set.
        return true;
    }

    /**
     * Base listener that checks the response and routes the outcome. Subclasses receive a
     * non-empty JSON response through onAuthResult.
     */
    class QqAuthListener implements IUiListener {

        @Override
        public void onComplete(Object response) {
            // A null or empty response is only logged: no toast and no failure tracking.
            if (null == response) {
                Logger.debug("QQLogin", "onComplete: 返回为空 登录失败");
                return;
            }
            // The response is cast straight to JSONObject.
            JSONObject jsonResponse = (JSONObject) response;
            if (jsonResponse.length() == 0) {
                Logger.debug("QQLogin", "onComplete: 返回为空 登录失败");
                return;
            }
            Logger.debug("QQLogin", "onComplete: 登录成功");
            onAuthResult(jsonResponse);
        }

        @Override
        public void onError(UiError e) {
            Activity activity = getActivity();
            if (activity != null) {
                // The toast shows the localized error prefix followed directly by the SDK's
                // errorDetail.
                ToastUtil.show(activity, ResourceUtil.getString(activity, "lib_login_error") + e.errorDetail);
            }
            LoginManager.getInstance().trackLoginFailure(context, CommonParams.LOGIN_QQ, CommonParams.ACTION_LOGIN, e.errorDetail);
        }

        @Override
        public void onCancel() {
            Activity activity = getActivity();
            if (activity != null) {
                ToastUtil.show(activity, ResourceUtil.getString(activity, "lib_user_cancel"));
            }
            LoginManager.getInstance().trackLoginFailure(context, CommonParams.LOGIN_QQ, CommonParams.ACTION_LOGIN, "user cancel");
        }

        @Override
        public void onWarning(int i) {
            // Warnings are logged only.
            Logger.warn("QQLogin", "onWarning: " + i);
        }

        /**
         * Does nothing by default; authListener overrides it to pass the response on.
         */
        protected void onAuthResult(JSONObject response) {
            //override this for result
        }
    }
}
