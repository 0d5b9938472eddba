package com.evdavan.sdk.lite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.common.ThirdPlatform;
import com.evdavan.sdk.ui.login.onefast.AbstractLoginHandler;
import com.evdavan.sdk.ui.login.onefast.QqLoginHandler;
import com.evdavan.sdk.ui.login.onefast.WeiboLoginHandler;
import com.evdavan.sdk.ui.login.onefast.WeixinLoginHandler;
import com.evdavan.sdk.ui.login.page.CheckTokenTask;
import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * Token re-logins of stored accounts and the third-party logins. The handler of the last
 * third-party login started, from the SDK's screens or from the lite API, is kept so that the
 * WeChat response (WXEntryActivity) and the QQ/Weibo activity results reach it.
 */
public class LiteLoginManager {

    private static final LiteLoginManager INSTANCE = new LiteLoginManager();

    private AbstractLoginHandler thirdHandler;

    private LiteLoginManager() {
    }

    public static LiteLoginManager getInstance() {
        return INSTANCE;
    }

    public void autoLogin(Context context, Account account, boolean showLoading, boolean refreshFromServer,
            CheckTokenTask.CheckTokenListener listener) {
        loginWithAccount(context, account, showLoading, refreshFromServer, listener);
    }

    /**
     * Checks the account's token; on success the account is current (read from the server when
     * refreshFromServer, else from the database) before the listener hears it.
     */
    public void loginWithAccount(Context context, Account account, boolean showLoading, boolean refreshFromServer,
            CheckTokenTask.CheckTokenListener listener) {
        new CheckTokenTask(context, account.getUserId(), account.getToken(), showLoading, refreshFromServer, listener)
                .execute();
    }

    /**
     * QR-code login: the confirmed code hands this device the account's user id (the ticket) and
     * a login token for it.
     */
    public void loginByTicket(Context context, String ticket, String token, boolean showLoading, boolean refresh,
            CheckTokenTask.CheckTokenListener listener) {
        new CheckTokenTask(context, Long.parseLong(ticket), token, showLoading, refresh, listener).execute();
    }

    public void login(Activity activity, ThirdPlatform platform, boolean liteFlag) {
        loginByThirdPlatform(activity, platform, liteFlag);
    }

    public void loginByThirdPlatform(Activity activity, ThirdPlatform platform, boolean liteFlag) {
        loginByThirdPlatform(activity, platform, liteFlag, true);
    }

    /**
     * liteFlag: the game's own Activity hosts the login, so the login task leaves it open and skips
     * the person-center step. TapTap has no handler, so it does nothing.
     */
    public void loginByThirdPlatform(Activity activity, ThirdPlatform platform, boolean liteFlag, boolean showLoading) {
        AbstractLoginHandler handler;
        switch (platform) {
            case WEIXIN:
                handler = new WeixinLoginHandler();
                break;
            case QQ:
                handler = new QqLoginHandler();
                break;
            case SINA:
                handler = new WeiboLoginHandler();
                break;
            default:
                return;
        }
        handler.setSkipFacial(liteFlag);
        handler.setShowProgress(showLoading);
        handler.onAttach(activity);
        thirdHandler = handler;
        handler.login();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (thirdHandler != null) {
            thirdHandler.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void handleResponse(BaseResp resp) {
        if (thirdHandler instanceof WeixinLoginHandler) {
            ((WeixinLoginHandler) thirdHandler).onResp(resp);
        }
    }
}
