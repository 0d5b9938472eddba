/*
 * Runs WeChat login through the WeChat OpenSDK. onAttach creates the API with the stored app id
 * and registers it. login checks that WeChat is installed and sends an auth request. Responses
 * delivered to this handler through onResp are filtered to auth responses. A success code goes to
 * TokenLoginTask, and cancel, deny and other errors are recorded with trackLoginFailure.
 */
package com.evdavan.sdk.ui.login.onefast;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.manager.AppPreferences;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.ui.login.page.TokenLoginTask;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ResourceUtil;
import com.evdavan.sdk.util.ToastUtil;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeixinLoginHandler extends AbstractLoginHandler implements IWXAPIEventHandler {

    private IWXAPI wxApi;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        String weixinAppID = AppPreferences.getInstance().getWeixinAppId(activity);

        Logger.debug("WeixinLogin", "loginOtherPlatform: weixinAppID = " + weixinAppID);
        // Uses the inherited context field. The app id is also registered, which must happen
        // before sendReq.
        wxApi = WXAPIFactory.createWXAPI(context, weixinAppID, true);
        wxApi.registerApp(weixinAppID);
    }

    @Override
    public void login() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (wxApi != null) {
            // Without WeChat installed the user gets a toast and no request is sent. If wxApi is
            // null, login does nothing at all.
            if (!wxApi.isWXAppInstalled()) {
                ToastUtil.show(activity, ResourceUtil.getString(activity,"lib_not_install_webchat"));
                return;
            }
            final SendAuth.Req req = new SendAuth.Req();
            //应用授权作用域，如获取用户个人信息则填写snsapi_userinfo
            req.scope = "snsapi_userinfo";
            wxApi.sendReq(req);
        }
    }

    /**
     * Requests coming from WeChat are ignored.
     */
    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Only auth responses are handled, so the cast below matches the checked type.
        if (ConstantsAPI.COMMAND_SENDAUTH == baseResp.getType()) {
            // 微信认证响应
            handleAuthResponse((SendAuth.Resp) baseResp);
        }
    }

    private void handleAuthResponse(SendAuth.Resp resp) {
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                // 用户换取access_token的code
                String code = resp.code;
                // The code is not logged, only that it arrived.
                Log.i("WXEntryActivity", "onResp: code received");
                Log.i("WXEntryActivity", "onResp: state== " + resp.state);
                handleAuthCode(code);
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                // Cancel and deny are recorded with fixed reasons and show no toast.
                LoginManager.getInstance().trackLoginFailure(context, CommonParams.LOGIN_WECHAT, CommonParams.ACTION_LOGIN, "user cancel");
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                LoginManager.getInstance().trackLoginFailure(context, CommonParams.LOGIN_WECHAT, CommonParams.ACTION_LOGIN, "auth denied");
                break;
            default:
                // The SDK's error string is used if present. Otherwise the numeric code is used,
                // so errStr empty and errCode -1 gives "-1".
                String errorMessage = TextUtils.isEmpty(resp.errStr) ? String.valueOf(resp.errCode) : resp.errStr;
                LoginManager.getInstance().trackLoginFailure(context, CommonParams.LOGIN_WECHAT, CommonParams.ACTION_LOGIN, errorMessage);
                break;
        }
    }

    /**
     * Turns the auth code into a login. Without a network nothing happens and no failure is
     * tracked.
     */
    private void handleAuthCode(String code) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (NetworkUtil.getInstance(activity).isNetworkAvailable()) {
            // The WeChat code is passed as TokenLoginTask's second argument and sent to
            // loginByPhoneToken.
            new TokenLoginTask(activity, code).setSkipFacial(isSkipFacial()).setShowDialog(isShowProgress()).execute();
        }
    }
}
