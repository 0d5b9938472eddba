/*
 * Coordinates login on top of AccountApi and the account database. Each loginBy method sends one
 * request and, apart from the plain token check, passes the response through handleLoginResult.
 * That method either saves a successful account as current, or keeps an AccountTemp for a
 * follow-up step that BeforeLoginCheckManager.startFaceRecognition later reads. Other methods pick
 * a login screen from CorePlatform's login state, drive the operator one-tap flow, hand finished
 * logins and logouts back to CorePlatform, report login success and failure events, and cache
 * real-name prompt settings in SharedPreferences.
 */
package com.evdavan.sdk.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.AccountTemp;
import com.evdavan.sdk.bean.RealNameConfig;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.common.ThirdPlatform;
import com.evdavan.sdk.db.AccountDatabase;
import com.evdavan.sdk.net.AccountApi;
import com.evdavan.sdk.net.ApiClient;
import com.evdavan.sdk.ui.ActivityContainer;
import com.evdavan.sdk.ui.login.ActivityLogin;
import com.evdavan.sdk.ui.login.ActivityStartAccount;
import com.evdavan.sdk.ui.login.GameActivateFragment;
import com.evdavan.sdk.ui.login.PasswordLoginFragment;
import com.evdavan.sdk.ui.login.onefast.ActionCallback;
import com.evdavan.sdk.ui.login.onefast.LoginStateListener;
import com.evdavan.sdk.ui.login.onefast.OneFastLoginHandler;
import com.evdavan.sdk.util.DateUtils;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.WelcomeToast;
import com.evdavan.pay.util.EventTracker;
import com.evdavan.sdk.lite.LiteLoginManager;

import java.util.HashMap;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    /**
     * Set by handleLoginResult on codes 12102 and 12104 or through setAccountTemp; a later
     * successful login does not clear it.
     */
    private AccountTemp accountTemp;
    private EvdavanPlatform.OnIdentificationListener identificationListener;
    private EvdavanPlatform.OnIdentificationStateListener identificationStateListener;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return instance;
    }

    public void setIdentificationStateListener(EvdavanPlatform.OnIdentificationStateListener listener) {
        this.identificationStateListener = listener;
    }


    /**
     * 实名认证完成回调
     */
    public void notifyIdentificationFinished(int typeValue) {
        // 第一种回调方式
        if (identificationStateListener != null) {
            // The state listener receives every typeValue.
            identificationStateListener.onIdentificationFinished(typeValue);
        }
        // 第二种回调方式
        if (identificationListener != null && 0 == typeValue) {
            // The older listener is called only when typeValue is 0, so a call with 2 reaches only
            // the state listener.
            identificationListener.identificationFinished();
        } else {
            Logger.debug("LoginManager", "identificationFinished is null!");
        }
    }

    public void setAccountTemp(AccountTemp accountTemp) {
        this.accountTemp = accountTemp;
    }

    public AccountTemp getAccountTemp() {
        return accountTemp;
    }


    /**
     * 通过Token进行登录
     *
     * @param context
     * @param userId
     * @param token
     * @return StandardBaseResult
     */
    public StandardBaseResult<Object> loginByToken(Context context, long userId, String token) {
        AccountApi accountApi = new AccountApi(context);
        // Returns the verification result from AccountApi directly; no account is loaded or saved
        // here.
        StandardBaseResult<Object> result = accountApi.verifyToken(String.valueOf(userId), token);
        int code = result.getCode();
        if (code != 0) {
            // Code 10091 deletes the stored account for this user id. Any other non-zero code
            // reports autoLoginTokenError instead.
            if (code != 10091) {
                EventTracker.getInstance().onEvent(context, "autoLoginTokenError", CommonParams.getCommonParams(context));
                AccountManager.getInstance().logoutAccount(context, null);
            } else {
                AccountManager.getInstance().removeAccount(context, userId);
            }
        }
        return result;
    }


    /**
     * 通过Token登录并刷新账号信息
     *
     * @param context
     * @param userId
     * @param token
     * @param isRefreshAccountFromServer 刷新是否从服务器获取数据, false的时候会从数据库中加载数据
     * @return
     */
    public StandardBaseResult<Object> loginByTokenAndUpdate(Context context, long userId, String token, boolean isRefreshAccountFromServer) {
        // The account is refreshed only after a code 0 verification.
        StandardBaseResult<Object> result = loginByToken(context, userId, token);
        if (result.getCode() == 0) {
            Account account = null;
            if (isRefreshAccountFromServer) {
                ApiClient apiClient = new ApiClient(context);
                // The server path sends the user id as a decimal string; a non-zero account
                // response leaves account null.
                StandardBaseResult<Account> accountResult = apiClient.getAccountInfo(userId + "", token);
                if (accountResult.getCode() == 0) {
                    account = accountResult.getResult();
                }
            } else {
                AccountDatabase db = AccountDatabase.getInstance(context);
                account = db.getAccount(userId);
            }

            // If neither source produced an account, the current account stays as it was, but the
            // caller still gets code 0, because the verification result is what is returned.
            if (account != null) {
                account.setLastLoginTime(DateUtils.formatDate(System.currentTimeMillis()));
                AccountManager.getInstance().setCurrentAccount(context, account);
            }
        }

        return result;
    }


    /**
     * 用户名称登录（邮箱、手机）
     *
     * @param context
     * @param username
     * @param password
     * @return
     */
    public StandardBaseResult<Account> loginByUsername(Context context, String username, String password) {
        AccountApi accountApi = new AccountApi(context);
        StandardBaseResult<Account> result = accountApi.loginByUsername(username, password);
        // Every loginBy method below funnels its response through handleLoginResult, so success
        // and temporary-account handling stay the same for all login types.
        return handleLoginResult(context, result);
    }

    /**
     * 三方登录
     *
     * @param context
     * @param platformUserId 第三方用户账号
     * @param thirdToken     三方账号令牌
     * @return
     */
    public StandardBaseResult<Account> loginByThirdToken(Context context, String platformUserId, String thirdToken) {
        StandardBaseResult<Account> result = new AccountApi(context).loginByThirdToken(platformUserId, thirdToken);
        return handleLoginResult(context, result);
    }

    /**
     * 基于手机号token登录
     *
     * @param context
     * @param phoneToken
     * @return
     */
    public StandardBaseResult<Account> loginByPhoneToken(Context context, String phoneToken) {
        StandardBaseResult<Account> result = new AccountApi(context).loginByPhoneToken(phoneToken);
        return handleLoginResult(context, result);
    }

    /**
     * 基于手机号验证码登录
     *
     * @param context
     * @param phoneNum
     * @param validateCode
     * @return
     */
    public StandardBaseResult<Account> loginByPhoneCode(Context context, String phoneNum, String validateCode) {
        StandardBaseResult<Account> result = new AccountApi(context).loginByPhoneCode(phoneNum, validateCode);
        return handleLoginResult(context, result);
    }

    /**
     * auth code登录
     *
     * @param context
     * @param authCode
     * @param clientId
     * @param cpId     cpid
     * @param appId    appid
     * @return
     */
    public StandardBaseResult<Account> loginByAuthCode(Context context, String authCode, String clientId, String cpId, int appId) {
        StandardBaseResult<Account> result = new AccountApi(context).loginByAuthCode(clientId, authCode, cpId, appId);
        return handleLoginResult(context, result);
    }

    /**
     * userId token 登录
     *
     * @param context
     * @param token
     * @param userId
     * @return
     */
    public StandardBaseResult<Account> loginByUserId(Context context, String token, long userId) {
        StandardBaseResult<Account> result = new AccountApi(context).loginByUserId(token, userId);
        return handleLoginResult(context, result);
    }

    /**
     * 短token登录
     *
     * @param context
     * @param token
     * @return
     */
    public StandardBaseResult<Account> loginByShortToken(Context context, String token) {
        StandardBaseResult<Account> result = new AccountApi(context).loginByShortToken(token);
        return handleLoginResult(context, result);
    }

    /**
     * 渠道cp登录
     *
     * @param context
     * @return
     */
    public StandardBaseResult<Account> loginByTicket(Context context, String userId, String ticket, String opInfo) {
        StandardBaseResult<Account> result = new AccountApi(context).loginByTicket(userId, ticket, opInfo);

        return handleLoginResult(context, result);
    }


    /**
     * 登录返回结果处理
     *
     * @param context
     * @param result
     * @return
     */
    public StandardBaseResult<Account> handleLoginResult(Context context, StandardBaseResult<Account> result) {
        int code = result.getCode();
        if (code != 0) {
            // Only these two failure codes keep state: the returned account's id, ticket and
            // oversea flag become the AccountTemp. Any other failure is just logged.
            if (code == 12102
                    || code == 12104) {
                Account account = result.getResult();
                if (account != null) {
                    AccountTemp accountTemp = new AccountTemp(account.getUserId(), account.getTicket(), account.isOversea());
                    setAccountTemp(accountTemp);
                }
            } else {
                Logger.warn("LoginManager", "onAfterLogin code" + code);
            }
        } else {
            // 注册用户
            Account account = result.getResult();
            // On code 0 the result is expected to hold an account. A new login fires the register
            // callback before the account is saved as current.
            if (account.isNewLogin()) {
                CorePlatform.getInstance().onRegisterSucceeded(context, account.getPlatform(), true, account);
            }
            // 用户成功登录
            account.setLastLoginTime(DateUtils.formatDate(System.currentTimeMillis()));
            // The login time is set before saving, so the stored record and CorePlatform's copy
            // carry the same timestamp.
            AccountManager.getInstance().setCurrentAccount(context, account);
        }
        return result;
    }

    /**
     * 触发触发登录动作
     *
     * @param context
     */
    public void startLogin(final Context context) {
        startLoginWithMode(context, true);
    }

    /**
     * 触发登录动作
     * @param context
     * @param isGotoRegister 账号未激活时候是否进入注册界面
     */
    public void startLoginWithMode(final Context context, boolean isGotoRegister) {
        // State 0 opens the start-account screen, 1 opens password login, 4 goes to third-party
        // login, and any other value does nothing.
        short type = CorePlatform.getInstance().getLoginState();
        switch (type) {
            case 0:
                ActivityStartAccount.start(context, isGotoRegister);
                break;
            case 1:
                ActivityLogin.start(context, PasswordLoginFragment.class);
                break;
            case 4:
                // 第三方账号登录
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    if (CorePlatform.getInstance().getThirdPlatform() != null) {
                        ThirdPlatform thirdPlatform = CorePlatform.getInstance().getThirdPlatform();
                        LiteLoginManager.getInstance().loginByThirdPlatform(activity, thirdPlatform, false);
                	}
                }
                break;
            default:
                break;
        }
    }


    /**
     * 运营商一键登录入口
     *
     * @param activity
     * @param isWindowTransparent
     * @param appGameId
     * @param callback
     */
    public void startIdentification(final Activity activity, boolean isWindowTransparent, int appGameId, final ActionCallback callback) {
        // A new handler is built on every call, and its listener is attached before init and
        // authorize are called.
        OneFastLoginHandler handler = new OneFastLoginHandler(appGameId, isWindowTransparent);
        handler.setListener(new LoginStateListener() {
            @Override
            public void onLoadingChanged(boolean loading) {
                // Fires each time loading turns false, so callback.onConfirm can run more than
                // once if loading toggles.
                if (!loading && callback != null) {
                    callback.onConfirm();
                }
            }

            @Override
            public void onDismiss() {
                // Dismissing the one-tap page reports login code 3 to CorePlatform.
                CorePlatform.getInstance().dispatchLoginCode(activity, 3);
            }
        });
        handler.init(activity);
        handler.authorize();
    }

    public static class LoginTempInfo implements Parcelable {
        private String userId;
        private String token;

        public LoginTempInfo() {

        }

        /**
         * Fields are read in the same order writeToParcel writes them (userId, then token); both
         * methods must change together.
         */
        public LoginTempInfo(Parcel in) {
            userId = in.readString();
            token = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(userId);
            dest.writeString(token);
        }

        /**
         * Parcelable requires this CREATOR; it rebuilds instances through the Parcel constructor.
         */
        public static final Parcelable.Creator<LoginTempInfo> CREATOR = new Creator<LoginManager.LoginTempInfo>() {

            @Override
            public LoginTempInfo[] newArray(int size) {
                return new LoginTempInfo[size];
            }

            @Override
            public LoginTempInfo createFromParcel(Parcel source) {
                return new LoginTempInfo(source);
            }
        };

        @Override
        public String toString() {
            return "LoginTempInfo [ userId=" + userId + ", token=" + token + "]";
        }
    }

    public interface LoginCondition {

        boolean check();

    }

    /**
     * 激活逻辑
     *
     * @param context
     */
    public void startAccountActivation(Context context) {
        Account account = CorePlatform.getInstance().getCurrentAccount(context);
        if (account == null) {
            return;
        }
        // An inactive account is sent to the activation screen; an active one goes straight to the
        // login-succeeded callback.
        if (!account.getActiveState()) {
            context.startActivity(ActivityContainer.createIntent(context, GameActivateFragment.class));
        } else {
            // 已经激活了直接走正常逻辑
            CorePlatform.getInstance().onLoginSucceeded(context, account);
        }
    }

    /**
     * @param context      上下文
     * @param successToast 成功提示语句
     */
    public void switchAccountNickname(Context context, String successToast) {
        Account account = CorePlatform.getInstance().getCurrentAccount(context);
        if (account == null) {
            return;
        }
        // Runs the login-succeeded path again for the current account with the caller's toast
        // text; with no current account, nothing happens.
        CorePlatform.getInstance().onLoginSucceededWithTip(context, account, successToast);
    }

    /**
     * @param context 上下文
     */
    public void logoutCurrentAccount(Context context) {
        Account account = CorePlatform.getInstance().getCurrentAccount(context);
        if (account == null) {
            return;
        }
        // Hands the current account to CorePlatform's change-account handling; with no current
        // account, nothing happens.
        CorePlatform.getInstance().onLoginChangeAccount(context, account);
    }

    /**
     * 切换第三方
     */
    public void logoutThirdPlatform(final Context context) {
        // Switching third-party accounts is reported to CorePlatform as login code 8.
        CorePlatform.getInstance().dispatchLoginCode(context, 8);
    }

    /**
     * 取出有效账号进行登录
     */
    public void openCurrentAccount(Context context, boolean toast) {
        // A null context or a missing current account ends the call without a toast.
        if (context == null) {
            return;
        }
        Account account = CorePlatform.getInstance().getCurrentAccount(context);
        if (account == null) {
            return;
        }
        saveAccountSession(context, account, toast);
    }

    private void saveAccountSession(Context context, Account account, boolean toast) {
        WelcomeToast.showWelcomeToast(context, account, toast);
    }


    /**
     * 登录类型上报
     *
     * @param context   上下文
     * @param loginType 登录类型
     */
    public void reportLoginType(Context context, String loginType) {
        // The account type comes from the current account and goes under "type", while the
        // caller's loginType is stored under KEY_ACCOUNT_TYPE.
        String type = CommonParams.getAccountType(CorePlatform.getInstance().getCurrentAccount(context));
        reportLoginSuccess(context, type, loginType);
    }

    public void reportLoginSuccess(Context context, String type, String accountType) {
        HashMap<String, String> map = CommonParams.getCommonParams(context);
        map.put("type", type);
        map.put(CommonParams.KEY_ACCOUNT_TYPE, accountType);
        // The operator name is added only for one-tap logins.
        if (CommonParams.TYPE_ONE_FAST.equals(type)) {
            map.put("operator", OneFastLoginHandler.getOperatorName(context));
        }
        EventTracker.getInstance().onEvent(context, "loginSuccessSDK", map);
    }

    /**
     * 上报关键事件：登录失败
     *
     * @param context
     * @param type
     * @param accountType
     * @param standardBaseResult
     */
    public void reportLoginFailure(Context context, String type, String accountType, StandardBaseResult<?> standardBaseResult) {
        // The failure reason is null for a null result, "network error" for code -1, and the
        // server message otherwise; a result with code 500 and message "busy" reports "busy".
        trackLoginFailure(context, type, accountType,
                standardBaseResult != null ? standardBaseResult.getCode() == -1 ? "network error" : standardBaseResult.getMessage() : null);
    }

    public void trackLoginFailure(Context context, @Nullable String type, String accountType, String message) {
        HashMap<String, String> map = CommonParams.getCommonParams(context);
        map.put("type", type);
        map.put(CommonParams.KEY_ACCOUNT_TYPE, accountType);
        // The reason may be null; it is stored as given.
        map.put(CommonParams.KEY_FAIL_REASON, message);
        if (CommonParams.TYPE_ONE_FAST.equals(type)) {
            map.put("operator", OneFastLoginHandler.getOperatorName(context));
        }
        EventTracker.getInstance().onEvent(context, "loginFailSDK", map);
    }

    /**
     * 缓存实名认证弹框状态
     */
    public void saveRealNameConfig(Context context, RealNameConfig realNameConfig) {
        Logger.debug("cacheRealNameConfig", "thread:" + Thread.currentThread().getName() + "; realNameCOnfig=" + realNameConfig);
        // The file name and keys here must match loadRealNameConfig.
        SharedPreferences sharedPreferences = context.getSharedPreferences("lib_real_name_configs", Context.MODE_PRIVATE);
        // Each value is written with its own synchronous commit, tips first and then status.
        sharedPreferences.edit().putString("tips", realNameConfig.getTips()).commit();
        sharedPreferences.edit().putInt("status", realNameConfig.getStatus()).commit();
    }

    public RealNameConfig loadRealNameConfig(Context context) {
        RealNameConfig realNameConfig = new RealNameConfig();
        SharedPreferences sharedPreferences = context.getSharedPreferences("lib_real_name_configs", Context.MODE_PRIVATE);
        // With nothing saved, status defaults to 0 and tips falls back to a resource string, so a
        // new non-null config is always returned.
        realNameConfig.setStatus(sharedPreferences.getInt("status", 0));
        realNameConfig.setTips(sharedPreferences.getString("tips", CommonParams.getString(context, "lib_un_enforce_realname_default_tips")));
        return realNameConfig;
    }
}
