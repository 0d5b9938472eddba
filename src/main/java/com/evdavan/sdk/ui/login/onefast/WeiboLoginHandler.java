/*
 * Runs Weibo OAuth through the Weibo open SDK. onAttach creates the API object that login and
 * onActivityResult both use, so it must run first. login builds AuthInfo from the stored app key,
 * a redirect URL and a scope list. If the protocol flag is not yet agreed, it registers the app
 * first and calls login again when init succeeds. The result comes back through onActivityResult
 * to authorizeCallback, then to WeiboAuthListener. A token there starts SmsLoginTask with the
 * access token and expiry.
 */
package com.evdavan.sdk.ui.login.onefast;

import android.app.Activity;
import android.content.Intent;

import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.manager.AppPreferences;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.ui.login.page.SmsLoginTask;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ProtocolUtil;
import com.evdavan.sdk.util.ResourceUtil;
import com.evdavan.sdk.util.ToastUtil;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.SdkListener;
import com.sina.weibo.sdk.openapi.WBAPIFactory;

public class WeiboLoginHandler extends AbstractLoginHandler {

    private IWBAPI sdkApi;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Created on every attach. Later calls all go through this instance.
        sdkApi = WBAPIFactory.createWBAPI(activity);
    }

    @Override
    public void login() {
        if (getActivity() == null) {
            return;
        }
        Activity activity = getActivity();

        // 创建微博open api
        String sinaAppID = AppPreferences.getInstance().getSinaAppKey(activity);
        AuthInfo authInfo = new AuthInfo(
                activity,
                sinaAppID,
                "https://api.weibo.com/oauth2/default.html",
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
                        + "follow_app_official_microblog," + "invitation_write"
        );
        // Until the protocol is agreed, the SDK is registered first. After init succeeds the flag
        // is set and login runs again; it takes the authorize branch only if isAgreed now reports
        // true.
        if (!ProtocolUtil.isAgreed()) {
            //初始化微博sdk，成功后重新登录
            sdkApi.registerApp(activity, authInfo, new SdkListener() {
                @Override
                public void onInitSuccess() {
                    Logger.info("SinaLoginHandler", "onInitSuccess: ");
                    // Set before calling login again, so the second pass can see it.
                    ProtocolUtil.setProtocolChecked(true);
                    login();
                }

                @Override
                public void onInitFailure(Exception e) {
                    // Init failure is only logged, with no toast or failure tracking, and login is
                    // not retried.
                    Logger.warn("SinaLoginHandler", "onInitFailure: " + e.getMessage());
                }
            });

        } else {
            // 发起授权
            sdkApi.authorize(getActivity(), new WeiboAuthListener());
        }
    }

    private class WeiboAuthListener implements WbAuthListener {
        @Override
        public void onComplete(Oauth2AccessToken token) {
            // 当前 Token 信息
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            // The success toast shows before the token is checked, so a null token shows it but
            // starts no login.
            ToastUtil.showTip(activity, ResourceUtil.getString(activity, "lib_Sina_auth_success"));
            if (token != null) {
                String accessToken = token.getAccessToken();
                Logger.debug("SinaLoginHandler", "WbAuth onComplete");

                if (NetworkUtil.getInstance(activity).isNetworkAvailable()) {
                    // The expiry time, a long, is passed as its decimal string, and the login runs
                    // only when the network is available.
                    new SmsLoginTask(activity, accessToken, String.valueOf(token.getExpiresTime()))
                            .setSkipFacial(isSkipFacial()).setShowDialog(isShowProgress()).execute();
                }
            }
        }

        @Override
        public void onError(UiError error) {
            Logger.error("SinaLoginHandler", "onError: " + error.errorCode + "----" + error.errorMessage);
            final Activity activity = getActivity();
            if (activity != null) {
                ToastUtil.show(activity, error.errorMessage);
            }
            // The Weibo error message is both shown and recorded as the failure reason.
            LoginManager.getInstance().trackLoginFailure(context, CommonParams.LOGIN_WEIBO, CommonParams.ACTION_LOGIN, error.errorMessage);
        }

        @Override
        public void onCancel() {
            Activity activity = getActivity();

            if (activity != null) {
                ToastUtil.show(activity, ResourceUtil.getString(activity, "lib_Sina_auth_cancel"));
            }
            // Cancel is recorded with the fixed reason "user cancel".
            LoginManager.getInstance().trackLoginFailure(context, CommonParams.LOGIN_WEIBO, CommonParams.ACTION_LOGIN, "user cancel");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug("SinaLoginHandler", "-->onActivityResult " + requestCode + " resultCode=" + resultCode);
        if (getActivity() != null) {
            // Every request code is passed to the SDK, which decides whether the result belongs to
            // it.
            sdkApi.authorizeCallback(getActivity(), requestCode, resultCode, data);
        }
    }

    @Override
    public boolean isAvailable() {
        // Always reports Weibo login as available.
        return true;
    }
}
