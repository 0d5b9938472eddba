/*
 * Receives callbacks from the WeChat open SDK during login. Each launching or new intent is handed
 * to the WeChat API object, which calls back onResp with the response. That response goes to
 * LiteLoginManager and the activity closes. If the API does not handle an intent, or handling it
 * throws, the activity closes at once. The screen draws a transparent background so nothing
 * visible is shown in the meantime.
 */
package com.evdavan.sdk.ui.login;

import android.content.Intent;

import com.evdavan.sdk.lite.LiteLoginManager;
import com.evdavan.sdk.manager.AppPreferences;
import com.evdavan.sdk.ui.BaseActivity;
import com.evdavan.sdk.util.Logger;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    private IWXAPI wxApi;
    /**
     * Public and static, and overwritten with the stored WeChat app id on each onInitData. It is
     * empty until the first launch.
     */
    public static String appId = "";

    @Override
    protected void onInitData(Intent intent) {
        appId = AppPreferences.getInstance().getWeixinAppId(mContext);
        wxApi = WXAPIFactory.createWXAPI(mContext, appId, true);
        wxApi.registerApp(appId);
        boolean handleIntent;
        try {
            handleIntent = wxApi.handleIntent(getIntent(), this);
        } catch (Exception e) {
            e.printStackTrace();
            handleIntent = false;
        }
        if (!handleIntent) {
            finishSelf();
        }
    }

    @Override
    protected void onInitViews() {
        setBackgroundTransparent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first, because getIntent on the handling line would otherwise return the
        // original launching intent.
        setIntent(intent);
        boolean handleIntent;
        try {
            // Relies on the wxApi that this instance created in onInitData.
            handleIntent = wxApi.handleIntent(getIntent(), this);
        } catch (Exception e) {
            e.printStackTrace();
            handleIntent = false;
        }
        if (!handleIntent) {
            finishSelf();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
        }
        getCurrentFragment().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResp(BaseResp resp) {
        Logger.log("WXEntryActivity", "baseresp.errorCode = " + resp.errCode);
        Logger.log("WXEntryActivity", "baseresp.getType = " + resp.getType());
        LiteLoginManager.getInstance().handleResponse(resp);
        // Calls finish rather than finishSelf, so the screen closes after every response, whether
        // it succeeded or not.
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
        // Every request type falls to default and returns, so requests are ignored.
        switch (req.getType()) {
            default:
                return;
        }
    }

}
