// Stand-in for the WeChat OpenSDK. WeChat counts as installed only while the system property
// stub.weixin.code is set; then a sign-in request makes "WeChat" start the SDK's WXEntryActivity with an
// intent that handleIntent turns into a SendAuth.Resp carrying that code and the request's state.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

public final class WXAPIFactory {

    private static final String ENTRY_ACTIVITY = "com.evdavan.sdk.ui.login.WXEntryActivity";
    private static final String EXTRA_CODE = "stub.weixin.code";
    private static final String EXTRA_STATE = "stub.weixin.state";

    private WXAPIFactory() {
    }

    /**
     * appId and checkSignature are ignored, unlike in the OpenSDK.
     */
    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                return isWXAppInstalled();
            }

            @Override
            public boolean isWXAppInstalled() {
                // The OpenSDK checks for the WeChat app instead of this property.
                return !TextUtils.isEmpty(System.getProperty("stub.weixin.code"));
            }

            @Override
            public boolean sendReq(BaseReq req) {
                // Only sign-in requests go out; the OpenSDK sends other request kinds too.
                if (!isWXAppInstalled() || !(req instanceof SendAuth.Req)) {
                    return false;
                }
                final Intent intent = new Intent()
                        .setClassName(context, ENTRY_ACTIVITY)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(EXTRA_CODE, System.getProperty("stub.weixin.code"))
                        .putExtra(EXTRA_STATE, ((SendAuth.Req) req).state);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        context.startActivity(intent);
                    }
                });
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(EXTRA_CODE)) {
                    return false;
                }
                SendAuth.Resp resp = new SendAuth.Resp();
                // Always success here.
                resp.errCode = SendAuth.Resp.ErrCode.ERR_OK;
                resp.code = intent.getStringExtra(EXTRA_CODE);
                resp.state = intent.getStringExtra(EXTRA_STATE);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
