/*
 * Keeps the logged-in account consistent between CorePlatform's in-memory state and the local
 * account database, and passes change notifications on to registered listeners. setCurrentAccount
 * and logoutAccount write through both places, while removeAccount and loadCurrentAccount touch
 * only the database. The two listener lists live on the single shared instance and are notified in
 * the order they were added. Static helpers check nickname and avatar input with toasts or log
 * lines, mask contact details before display, and test response codes against a fixed allow list.
 */
package com.evdavan.sdk.manager;

import android.content.Context;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.db.AccountDatabase;
import com.evdavan.sdk.util.ArrayUtils;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.StringUtils;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ResourceUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class AccountManager {
    /**
     * Created eagerly, so every caller of getInstance shares the same listener lists.
     */
    private static final AccountManager instance = new AccountManager();
    private static final int[] ALLOWED_CODES = {
            -1, 0, 1, 2, 13, 93
    };

    /**
     * The add methods reject null and duplicates, so each listener is called at most once per
     * notification.
     */
    private List<AccountChangeListener> accountChangeListeners = new ArrayList<AccountChangeListener>();
    private List<AccountRefreshListener> refreshListeners = new ArrayList<AccountRefreshListener>();

    private AccountManager() {
    }

    public static AccountManager getInstance() {
        return instance;
    }

    /**
     * Mutates the passed object: the current flag is set to 1 before it reaches CorePlatform and
     * the database, so both copies carry it.
     */
    public void setCurrentAccount(Context context, Account account) {
        account.setIsCurrentLoginAccount((short) 1);
        CorePlatform.getInstance().setAccount(account);
        AccountDatabase db = AccountDatabase.getInstance(context);
        db.saveAccount(account);
    }


    /**
     * 下线关联的账号
     *
     * @param context
     * @param account
     */
    public void logoutAccount(Context context, Account account) {
        // A null account is ignored, so nothing changes in memory or in the database.
        if (account != null) {
            // The token is blanked and the row is updated rather than deleted, so the account
            // stays in the stored list.
            account.setToken("");
            Account currentAccount = CorePlatform.getInstance().getCurrentAccount(context);
            // CorePlatform's in-memory account is replaced only when the logged-out user id
            // matches the current one; logging out another stored account leaves the live session
            // as it is.
            if (currentAccount != null && account.getUserId() == currentAccount.getUserId()) {
                CorePlatform.getInstance().setAccount(account);
            }
            AccountDatabase db = AccountDatabase.getInstance(context);
            db.updateAccount(account);
        }
    }

    /**
     * 删除账号
     *
     * @param context
     * @param userId
     */
    public void removeAccount(Context context, long userId) {
        AccountDatabase db = AccountDatabase.getInstance(context);
        db.deleteAccount(userId);
    }

    /**
     * 返回当前登录的帐号
     *
     * @param context
     * @return Account
     */
    public Account loadCurrentAccount(Context context) {
        // Reads the database flag, not CorePlatform's in-memory account, so it can differ until
        // setCurrentAccount has saved.
        return AccountDatabase.getInstance(context).getCurrentAccount();
    }

    public void addAccountChangeListener(AccountChangeListener accountChangeListener) {
        if (accountChangeListener != null && !accountChangeListeners.contains(accountChangeListener)) {
            accountChangeListeners.add(accountChangeListener);
        }
    }

    public void removeAccountChangeListener(AccountChangeListener accountChangeListener) {
        if (accountChangeListener != null && accountChangeListeners.contains(accountChangeListener)) {
            accountChangeListeners.remove(accountChangeListener);
        }
    }

    /**
     * 数据变更通知
     *
     * @param account
     */
    public void notifyAccountChanged(Account account) {
        // Listeners run synchronously on the caller's thread, in the order they were registered.
        for (AccountChangeListener listener : accountChangeListeners) {
            listener.onAccountChanged(account);
        }
    }

    public void addAccountRefreshListener(AccountRefreshListener accountRefreshListener) {
        if (accountRefreshListener != null && !refreshListeners.contains(accountRefreshListener)) {
            refreshListeners.add(accountRefreshListener);
        }
    }

    public void removeAccountRefreshListener(AccountRefreshListener accountRefreshListener) {
        if (accountRefreshListener != null && refreshListeners.contains(accountRefreshListener)) {
            refreshListeners.remove(accountRefreshListener);
        }
    }

    /**
     * 数据变更通知
     */
    public void notifyAccountRefresh() {
        for (AccountRefreshListener listener : refreshListeners) {
            listener.onRefresh();
        }
    }

    public static boolean checkNickname(Context context, String nickname, String curNick) {
        // The checks run in order: empty, then unchanged from curNick, then length. The first
        // failure shows its own toast and returns false.
        if (StringUtils.isEmptyValue(nickname)) {
            ToastUtil.show(context, ResourceUtil.getString(context, "lib_tips_nickname_not_empty"));
            return false;
        } else if (nickname.equals(curNick)) {
            ToastUtil.show(context, ResourceUtil.getString(context, "lib_tips_nickname_duplicate"));
            return false;
        } else {
            try {
                // Length is measured in GBK bytes and must be 4 to 16 inclusive. A CJK character
                // takes 2 bytes and ASCII takes 1, so "abc" (3) fails while two Chinese characters
                // (4) pass.
                if (nickname.getBytes("GBK").length < 4 || nickname.getBytes("GBK").length > 16) {
                    ToastUtil.show(context, CommonParams.getString(context, "lib_modify_nick_error"));
                    return false;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return true;
        }
    }

    public static boolean checkAvatarFile(String avatarPath) {
        if (StringUtils.isEmptyValue(avatarPath)) {
            Logger.warn("AccountManager", "avatarPath is null");
            return false;
        } else {
            File file = new File(avatarPath);
            if (file.exists()) {
                Logger.info("AccountManager", "avatar file length is " + file.length());
                // The limit is 1024 * 1024 = 1,048,576 bytes. A file of exactly that size passes
                // and one byte more fails.
                if (file.length() > 1024 * 1024) {
                    return false;
                }
            } else {
                Logger.warn("AccountManager", "avatar file not exists");
                return true;
            }
            return true;
        }
    }

    public static Account trimContactInfo(Account account) {
        if (account == null) {
            return null;
        }
        // 不需要展示邮箱给用户
        account.setEmail("");

        if (!StringUtils.isEmptyValue(account.getPhone())) {
            String phone = account.getPhone();
            // A phone number longer than four characters keeps only its last four, so
            // "12345678901" becomes "8901". Values of four or fewer characters are left unchanged.
            if (phone.length() > 4) {
                account.setPhone(phone.substring(phone.length() - 4));
            }
        }

        if (!StringUtils.isEmptyValue(account.getShowContactInfo())) {
            String showContactInfo = account.getShowContactInfo();
            if (showContactInfo.length() > 4) {
                account.setShowContactInfo(showContactInfo.substring(showContactInfo.length() - 4));
            }
        }

        // 手机号为空时用展示的联系方式补充
        if (StringUtils.isEmptyValue(account.getPhone())
                && !StringUtils.isEmptyValue(account.getShowContactInfo())) {
            account.setPhone(account.getShowContactInfo());
        }
        return account;
    }

    /**
     * 是否合法的错误码，用来确认是否可以用来登录
     *
     * @param code 错误码
     * @return 是否可以用来进行登录
     */
    public static boolean isAllowedCode(int code) {
        // A linear lookup in the fixed table; only those six values return true.
        return ArrayUtils.contains(ALLOWED_CODES, code);
    }

    public interface AccountChangeListener {
        void onAccountChanged(Account account);
    }

    public interface AccountRefreshListener {
        void onRefresh();
    }
}
