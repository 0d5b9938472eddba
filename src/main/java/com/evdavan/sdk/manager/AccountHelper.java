package com.evdavan.sdk.manager;

import com.evdavan.sdk.bean.Account;

/**
 * The form of an account handed to a game.
 */
public class AccountHelper {

    private AccountHelper() {
    }

    /**
     * Email cleared, phone and contact cut to their last four digits; null for null. Changes the given object.
     */
    public static Account toPublicAccount(Account account) {
        return AccountManager.trimContactInfo(account);
    }
}
