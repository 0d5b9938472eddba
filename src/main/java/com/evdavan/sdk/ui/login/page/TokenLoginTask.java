/*
 * Logs in by sending its single string to loginByPhoneToken. Events are recorded under the WeChat
 * key. WeixinLoginHandler passes the WeChat auth code as that string.
 */
package com.evdavan.sdk.ui.login.page;

import android.app.Activity;

import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.util.ResourceUtil;

public class TokenLoginTask extends BaseLoginTask {
    private final String username;

    public TokenLoginTask(Activity activity, String username) {
        super(activity, ResourceUtil.getString(activity,"lib_login_tips"), true, true);
        this.username = username;
    }

    @Override
    StandardBaseResult<Account> loadAccount(Activity activity) {
        // The stored string is sent unchanged.
        return LoginManager.getInstance().loginByPhoneToken(activity, username);
    }

    @Override
    String getEventKey() {
        return CommonParams.LOGIN_WECHAT;
    }
}
