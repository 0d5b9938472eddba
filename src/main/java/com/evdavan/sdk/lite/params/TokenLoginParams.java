package com.evdavan.sdk.lite.params;

import com.evdavan.sdk.bean.Account;

/**
 * Login again with a stored account's token.
 */
public class TokenLoginParams extends LoginParams {

    public Account account;

    public TokenLoginParams(Account account) {
        super(LoginType.TOKEN);
        this.account = account;
    }
}
