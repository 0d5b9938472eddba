/*
 * Implements the game-facing account, login, payment, identity, phone binding and QR scan calls,
 * mostly by delegating to the CorePlatform singleton and to manager classes, background tasks and
 * SDK screens. Login starts in loginForGame or doThirdLogin, which load server configuration and
 * then continue whether or not it loaded. loginForGame then either opens a terms page or runs the
 * auto-login check with the cached account; doThirdLogin goes straight to auto login. The
 * userTermsCallback lifecycle object re-enters the auto-login check using the context and flag
 * fields saved by the last loginForGame call. Many account features first require a current
 * account and app info, showing a toast and returning otherwise. Results reach the game through
 * listeners, some held in fields or in CorePlatform until a task or screen finishes.
 */
package com.evdavan.sdk.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.evdavan.pay.BasePayer;
import com.evdavan.pay.PayController;
import com.evdavan.pay.bean.EvdavanOrder;
import com.evdavan.pay.bean.OrderParams;
import com.evdavan.pay.task.AsyncLoader;
import com.evdavan.pay.util.EventTracker;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.ActivityWmPassport;
import com.evdavan.sdk.bean.QrCodeInfo;
import com.evdavan.sdk.bean.ServerConfig;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.bean.UserAuthInfo;
import com.evdavan.sdk.bean.UserAuthResult;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.common.ThirdPlatform;
import com.evdavan.sdk.db.AccountDatabase;
import com.evdavan.sdk.floatwindow.FloatView;
import com.evdavan.sdk.floatwindow.FloatWindowManager;
import com.evdavan.sdk.floatwindow.UnlockKeyProvider;
import com.evdavan.sdk.lite.LiteLoginManager;
import com.evdavan.sdk.lite.params.AuthType;
import com.evdavan.sdk.manager.AccountManager;
import com.evdavan.sdk.manager.AppPreferences;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.manager.UserAuthManager;
import com.evdavan.sdk.net.ApiClient;
import com.evdavan.sdk.net.ResultCallback;
import com.evdavan.sdk.ui.ActivityContainer;
import com.evdavan.sdk.ui.ActivityStack;
import com.evdavan.sdk.ui.auth.AuthNetworkHelper;
import com.evdavan.sdk.ui.game.BigRServiceFragment;
import com.evdavan.sdk.ui.game.GameSupportWebviewFragment;
import com.evdavan.sdk.ui.login.AccountLoginFragment;
import com.evdavan.sdk.ui.login.ActivityLogin;
import com.evdavan.sdk.ui.login.EmailLoginFragment;
import com.evdavan.sdk.ui.login.page.CheckTokenTask;
import com.evdavan.sdk.ui.login.page.LoginNetworkHelper;
import com.evdavan.sdk.ui.scanCode.PcLoginConfirmFragment;
import com.evdavan.sdk.ui.scanCode.ScanCodeActivity;
import com.evdavan.sdk.ui.scanCode.task.ScanCodeTask;
import com.evdavan.sdk.ui.setting.AccountSettingFragment;
import com.evdavan.sdk.ui.setting.ActivityPersonCenter;
import com.evdavan.sdk.ui.setting.LinkWanmeiPassportFragment;
import com.evdavan.sdk.ui.setting.RealNameFragment;
import com.evdavan.sdk.ui.setting.recovery.CellphoneAuthTasks;
import com.evdavan.sdk.ui.setting.recovery.ConfigCache;
import com.evdavan.sdk.ui.setting.recovery.PassportTasks;
import com.evdavan.sdk.ui.setting.recovery.SendAuthCodeTask;
import com.evdavan.sdk.ui.theme.AccountHomeFragment;
import com.evdavan.sdk.ui.theme.ThemeListFragment;
import com.evdavan.sdk.util.ClickUtils;
import com.evdavan.sdk.util.DialogFactory;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.PermissionUtil;
import com.evdavan.sdk.util.ResourceUtil;
import com.evdavan.sdk.util.StringUtils;
import com.evdavan.sdk.util.ToastUtil;

import java.util.HashMap;

/**
 * GameCommon 接口实现：登录、账号、支付、实名、扫码等功能入口
 */
public class GameCommonImpl implements GameCommon {
    private static final String TAG = "GameCommonI";

    /** 有效账号查询监听 */
    private EvdavanPlatform.OnValidAccountListener validAccountListener;
    /** 上下文 */
    private Context context;
    /** 是否支持自动登陆 */
    private boolean autoLoginEnabled;

    /** 用户条款回调 */
    private final CorePlatform.LifecycleCallback userTermsCallback = new CorePlatform.LifecycleCallback() {
        @Override
        public void onForegroundEvent() {
            // The callback is registered only in startLoginFlow, which runs after loginForGame has
            // stored both fields, so this re-check uses that call's context and auto-login choice
            // rather than any newer one.
            checkInitAndAutoLogin(context, autoLoginEnabled);

        }

        @Override
        public void onBackgroundEvent() {
            // Only logs: no login code is dispatched and no page is opened from this event, so the
            // login flow does not continue from here.
            Logger.info(TAG, "disagree user terms");
        }
    };


    /**
     * 获取当前SDK已经登陆的账号
     * 
     * @param context
     * @return
     */
    @Override
    public Account getCurrentAccount(Context context) {
        // The platform account is passed through AccountManager.trimContactInfo before the game
        // sees it; the internal checks in this class read CorePlatform.getCurrentAccount directly
        // instead.
        return AccountManager.trimContactInfo(CorePlatform.getInstance().getCurrentAccount(context));
    }

    /**
     * 游戏获取当前帐号的状态
     * 
     * @param context
     * @return
     */
    @Override
    public int getLoginStatus(Context context) {
        // Returns CorePlatform's login type value unchanged.
        return CorePlatform.getInstance().getLoginType(context);
    }

    @Override
    public void setLoginListener(EvdavanPlatform.OnLoginListener listener) {
        // Replaces the listener held by CorePlatform; startLoginFlow, the listener form of the
        // email login entry and doThirdLogin overwrite it as well.
        CorePlatform.getInstance().setLoginListener(listener);
    }

    @Override
    public void setOnRegisterSuccessListener(EvdavanPlatform.OnRegisterSuccessListener listener) {
        CorePlatform.getInstance().setRegisterSuccessListener(listener);
    }

    @Override
    public void loginForGame(Context context) {
        // No listener and auto login allowed.
        loginForGame(context, null, true);
    }

    @Override
    public void loginForGame(Context context, boolean isSupportAutoLogin) {
        loginForGame(context, null, isSupportAutoLogin);
    }

    @Override
    public void loginForGame(Context context, EvdavanPlatform.OnLoginListener listener) {
        loginForGame(context, listener, true);
    }

    /**
     * 登录流程走这个方法
     * 
     * @param context
     * @param listener
     * @param isSupportAutoLogin true 支持自动登陆, false不支持自动登陆
     */
    @Override
    public void loginForGame(final Context context, final EvdavanPlatform.OnLoginListener listener,
            boolean isSupportAutoLogin) {
        // Without platform initialisation the call ends with a toast only: no login code is
        // dispatched and no screen opens.
        if (!CorePlatform.getInstance().isInitialized()) {
            ToastUtil.show(context, CommonParams.getString(context, "lib_init_app_error"));
            return;
        }
        // Kept for userTermsCallback, which later calls checkInitAndAutoLogin with exactly these
        // two values.
        this.context = context;
        this.autoLoginEnabled = isSupportAutoLogin;


        // The pending flag is cleared and the context handed to CorePlatform before the config
        // load starts; the email and third-party entries clear the same flag.
        CorePlatform.getInstance().setPendingFlag(false);
        CorePlatform.getInstance().setContext(context);

        // loginBegin is tracked with the no-argument base params, while most other events here use
        // a context or account variant.
        EventTracker.getInstance().track(context, "loginBegin", CommonParams.getBaseParams());

        // 预先加载服务端配置，无论成功与否都继续登录流程
        ConfigCache.getInstance().loadAppConfig(context, new ConfigCache.ResultCallback<ServerConfig>() {
            @Override
            public void onSuccess(ServerConfig result) {
                // The loaded ServerConfig is not read here; success and failure continue
                // identically, so a failed config load never blocks login.
                startLoginFlow(context, listener);
            }

            @Override
            public void onFailure() {
                startLoginFlow(context, listener);
            }
        }, true);
    }

    // 启动对应登陆流程
    private void startLoginFlow(Context context, EvdavanPlatform.OnLoginListener listener) {
        // State 0 marks this entry. doEvdavanLogin sets 1 and doThirdLogin sets 4. The lifecycle
        // callback is registered before the terms page can open, and the listener is passed even
        // when null, which is what the overloads without a listener supply.
        CorePlatform.getInstance().setLoginState((short) 0);
        CorePlatform.getInstance().setLifecycleCallback(userTermsCallback);
        CorePlatform.getInstance().setLoginListener(listener);

        // With config info present the terms page opens and this branch does not call
        // checkInitAndAutoLogin; in this class only userTermsCallback's foreground event does so
        // afterwards. Without config info the auto-login check runs at once.
        if (CorePlatform.getInstance().getConfigInfo() != null) {
            // 有协议配置时进入带协议的登录页面
            ActivityLogin.startWithTerms(context, AccountLoginFragment.class,
                    CorePlatform.getInstance().getConfigInfo().getTermsTitle(),
                    CorePlatform.getInstance().getConfigInfo().getTermsUrl());
        } else {
            // Uses the field set by loginForGame rather than a parameter.
            checkInitAndAutoLogin(context, autoLoginEnabled);
        }
    }

    // 启动自动登陆流程
    private void checkInitAndAutoLogin(Context context, boolean isSupportAutoLogin) {
        // A failed ensureAppInfo ends the attempt with a toast and login code 2 dispatched to
        // CorePlatform, unlike the isInitialized checks, which only toast.
        if (!CorePlatform.getInstance().ensureAppInfo(context)) {
            ToastUtil.show(context, CommonParams.getString(context, "lib_init_app_error"));
            CorePlatform.getInstance().dispatchLoginCode(context, 2);
            return;
        }

        tryAutoLogin(context, isSupportAutoLogin);
    }

    // 尝试进行自动登陆
    private void tryAutoLogin(final Context context, boolean isSupportAutoLogin) {
        // Offline, nothing happens: no toast, no login page and no login code, so the caller gets
        // no callback from this path.
        if (NetworkUtil.getInstance(context).isConnected() == false) {
            return;
        }

        // The raw platform account is used, not the trimmed copy returned by getCurrentAccount.
        Account account = CorePlatform.getInstance().getCurrentAccount(context);
        // Auto login needs both a cached account and the caller's consent; for example a null
        // account with isSupportAutoLogin true, or any account with false, goes to
        // LoginManager.startLogin instead.
        if (account != null && isSupportAutoLogin) {
            EventTracker.getInstance().track(context, "autoLoginStart", CommonParams.getBaseParams(context));

            // The two booleans are passed through as given, and LoginCallback handles the outcome:
            // success starts activation and the float button, failure reopens login or, in cloud
            // game mode, clears the account.
            LiteLoginManager.getInstance().autoLogin(context, account, true, false, new LoginCallback(context));
        } else {
            LoginManager.getInstance().startLogin(context);
        }
    }

    /**
     * 注销
     * 
     * @param context
     */
    @Override
    public void logoutAccount(Context context) {
        // With no current account logout does nothing at all: no event and no code 5.
        Account account = CorePlatform.getInstance().getCurrentAccount(context);
        if (account != null) {
            HashMap<String, String> params = CommonParams.getBaseParams(context);
            params.put("type", "3");
            EventTracker.getInstance().track(context, 1, "logoutSDK", params);
            // The account is cleared before code 5 is dispatched, the same order LoginCallback
            // uses for a failed auto login in cloud game mode.
            CorePlatform.getInstance().clearAccount(context, account);
            CorePlatform.getInstance().dispatchLoginCode(context, 5);
        }
    }

    /**
     * 打开个人中心
     * 
     * @param context
     */
    @Override
    public void startAccountHome(Context context) {
        // The fast-click and account checks live in openAccountHome, which starts the default
        // login flow instead when nobody is signed in.
        openAccountHome(context);
    }

    /**
     * 进入账号管理
     * 
     * @param context
     */
    @Override
    public void startAccountManage(Context context) {
        // Same checks as the account home entry, but opens the account settings page.
        openAccountManage(context);
    }

    /**
     * 修改密码
     * 
     * @param context
     */
    @Override
    public void startChangePassword(final Context context) {
        // Needs a current account and app info, each failing with its own toast; the change then
        // starts by running SendAuthCodeTask for that account.
        final Account account = CorePlatform.getInstance().getCurrentAccount(context);
        if (account == null) {
            ToastUtil.show(context, CommonParams.getString(context, "lib_no_user_login"));
            return;
        }
        if (!CorePlatform.getInstance().ensureAppInfo(context)) {
            ToastUtil.show(context, CommonParams.getString(context, "lib_init_app_error"));
            return;
        }
        new SendAuthCodeTask(context, account).execute();
    }

    /**
     * 进入论坛
     * 
     * @param context
     */
    @Override
    public void startAccountForum(final Context context) {
        // The permission request comes first; the forum opens only when it is granted, and a
        // refusal ends silently.
        PermissionUtil.requestPermission(context, false, new PermissionUtil.PermissionCallback() {
            @Override
            public void onPermissionResult(boolean granted) {
                if (granted) {
                    openForum(context, "forum_show_normal");
                }
            }
        });
    }

    /**
     * 进入客服论坛
     * 
     * @param context
     */
    @Override
    public void startCustomerForum(final Context context) {
        // Same as startAccountForum, except the customer forum type is passed on to the forum list
        // page.
        PermissionUtil.requestPermission(context, false, new PermissionUtil.PermissionCallback() {
            @Override
            public void onPermissionResult(boolean granted) {
                if (granted) {
                    openForum(context, "forum_show_customer");
                }
            }
        });
    }

    /**
     * 进入客服
     * 
     * @param context
     */
    @Override
    public void startCustomer(Context context) {
        // Unlike the forum entries, no permission is requested and a missing account shows a toast
        // instead of opening login.
        openCustomerService(context);
    }

    /**
     * 发起支付
     */
    @Override
    public void payment(final Context context, EvdavanOrder order, final EvdavanPlatform.OnPayProcessListener listener) {
        // A rapid repeat tap is dropped without calling the listener.
        if (ClickUtils.isFastClick()) {
            return;
        }
        Account account = CorePlatform.getInstance().getCurrentAccount(context);
        // Any missing piece aborts with an error log and no pay result for the listener; only a
        // missing account also shows a toast.
        if (account == null || CorePlatform.getInstance().getAppInfo(context) == null || order == null) {
            if (account == null) {
                ToastUtil.show(context, CommonParams.getString(context, "lib_no_user_login"));
            }
            Logger.error(TAG, "not login or no AppInfo or no EvdavanOrder");
            return;
        }
        // 支付时关闭悬浮按钮
        FloatWindowManager.getInstance().stopFloatService(false);

        // The order params carry the account's user id, token and temp flag plus the QR account
        // platform and app id stored in AppPreferences.
        final OrderParams orderParams = new OrderParams();
        orderParams.setUserId(account.getUserId());
        orderParams.setToken(account.getToken());
        orderParams.setTempAccount(account.isTempAccount());
        orderParams.setQrAccountPlatform(AppPreferences.getInstance().getQrAccountPlatform(context));
        orderParams.setQrAccountAppId(AppPreferences.getInstance().getQrAccountAppId(context));

        BasePayer payer = CorePlatform.getInstance().getPayManager(context);

        // Two listeners are registered: the completion listener logs the user out through
        // CorePlatform, and the result listener restores the float button and forwards the result
        // code.
        payer.payWithOrder(context, order, orderParams, new BasePayer.PayCompleteListener() {
            @Override
            public void onComplete() {
                // 登出
                CorePlatform.getInstance().logout(context);
            }
        }, new BasePayer.PayResultListener() {
            @Override
            public void onResult(int result) {
                // Only result 1 restarts the float button stopped before paying; for any other
                // result it stays stopped, while the code still reaches the game.
                if (result == 1) {
                    FloatWindowManager.getInstance().startFloatService(context);
                }
                notifyPayResult(listener, result);
            }
        });
    }

    /**
     * 设置二维码支付模式
     * 
     * @param context
     * @param isQrOpenMode
     */
    @Override
    public void setQRCodePayMode(Context context, boolean isQrOpenMode) {
        // Applies the flag to the pay manager directly, with no account or initialisation check.
        CorePlatform.getInstance().getPayManager(context).setQrCodeMode(isQrOpenMode);
    }

    /**
     * 老虎账号登录入口
     * 
     * @param context
     */
    @Override
    public void doEvdavanLogin(Context context) {
        // Delegates with a null listener, so this overload opens the email login page through
        // ActivityLogin.start, not the full-screen variant.
        doEvdavanLogin(context, null);
    }

    /**
     * 老虎账号登录入口，可指定是否全屏
     * 
     * @param context
     * @param isFullScreen
     */
    @Override
    public void doEvdavanLogin(Context context, boolean isFullScreen) {
        // Same initialisation guard as loginForGame: a toast and nothing else.
        if (!CorePlatform.getInstance().isInitialized()) {
            ToastUtil.show(context, CommonParams.getString(context, "lib_init_app_error"));
            return;
        }
        CorePlatform.getInstance().setPendingFlag(false);
        // State 1 marks the email login entry; unlike the listener overload, this one leaves the
        // current login listener in place.
        CorePlatform.getInstance().setLoginState((short) 1);
        // isFullScreen is passed to ActivityLogin.startFullScreen together with
        // EmailLoginFragment.
        ActivityLogin.startFullScreen(context, EmailLoginFragment.class, isFullScreen);
    }

    /**
     * 老虎账号登录入口，设置登录回调
     * 
     * @param context
     * @param onLoginListener
     */
    @Override
    public void doEvdavanLogin(Context context, EvdavanPlatform.OnLoginListener onLoginListener) {
        if (!CorePlatform.getInstance().isInitialized()) {
            ToastUtil.show(context, CommonParams.getString(context, "lib_init_app_error"));
            return;
        }
        CorePlatform.getInstance().setPendingFlag(false);
        CorePlatform.getInstance().setLoginState((short) 1);
        // The listener is passed to CorePlatform as given, including null from the context-only
        // overload.
        CorePlatform.getInstance().setLoginListener(onLoginListener);
        ActivityLogin.start(context, EmailLoginFragment.class);
    }

    /**
     * 第三方账号登录接口
     * 
     * @param context 上下文
     * @param thirdPlatform 需要登录的第三方平台
     * @param listener 登录回调通知
     */
    @Override
    public void doThirdLogin(final Context context, ThirdPlatform thirdPlatform,
            EvdavanPlatform.OnLoginListener listener) {
        if (!CorePlatform.getInstance().isInitialized()) {
            ToastUtil.show(context, CommonParams.getString(context, "lib_init_app_error"));
            return;
        }
        CorePlatform.getInstance().setPendingFlag(false);
        // State 4, the listener and the chosen platform are all stored before the config load
        // starts.
        CorePlatform.getInstance().setLoginState((short) 4);
        CorePlatform.getInstance().setLoginListener(listener);
        CorePlatform.getInstance().setThirdPlatform(thirdPlatform);

        // Tracks the same loginBegin event as loginForGame, with the no-argument base params.
        EventTracker.getInstance().track(context, "loginBegin", CommonParams.getBaseParams());
        // 预先加载服务端配置，无论成功与否都继续登录流程
        ConfigCache.getInstance().loadAppConfig(context, new ConfigCache.ResultCallback<ServerConfig>() {
            @Override
            public void onSuccess(ServerConfig result) {
                // Third-party login always allows auto login and skips both the terms page and the
                // ensureAppInfo check made by checkInitAndAutoLogin; it also leaves the context
                // and autoLoginEnabled fields untouched.
                tryAutoLogin(context, true);
            }

            @Override
            public void onFailure() {
                tryAutoLogin(context, true);
            }
        }, true);
    }

    /**
     * 校验本地缓存账号，回调有效账号
     * 
     * @param context
     * @param listener
     */
    @Override
    public void getValidAccount(Context context, EvdavanPlatform.OnValidAccountListener listener) {
        // Stored before any check so notifyValidAccount can reach it from the early failure or
        // from the task's onPostExecute; a second call before the first task finishes replaces it,
        // and both results then go to the newer listener.
        validAccountListener = listener;
        if (!CorePlatform.getInstance().ensureAppInfo(context)) {
            ToastUtil.show(context, CommonParams.getString(context, "lib_init_app_error"));
            // Failure is reported to the listener as a null account.
            notifyValidAccount(null);
            return;
        }
        // AccountCheckTask verifies the cached account in doInBackground and reports through
        // notifyValidAccount in onPostExecute.
        new AccountCheckTask(context).execute();
    }

    /**
     * 游戏获取角色关联的外部链接
     * 
     * @param context
     * @return
     */
    @Override
    public String getExternalInviteUrl(Context context) {
        // Returns null after a toast when no one is logged in.
        Account account = CorePlatform.getInstance().getCurrentAccount(context);
        if (account == null) {
            ToastUtil.show(context, CommonParams.getString(context, "lib_toast_not_login"));
            return null;
        }
        // The sign value is the app id, the user id and the constant 1 joined by colons; for
        // example app id 100 and user id 42 give sign=100:42:1.
        return String.format("http://user.evdavan.com/m/toApp?sign=%s:%s:%d", "" +
                CorePlatform.getInstance().getAppId(context), "" + account.getUserId(), 1);
    }

    /**
     * 判断当前账号是否绑定手机号码
     * 
     * @param context
     * @return
     */
    @Override
    public boolean isHasBindCellphone(Context context) {
        // Without an account this shows a not-logged-in toast and returns false, so callers that
        // check the account first never reach that toast.
        Account account = CorePlatform.getInstance().getCurrentAccount(context);
        if (account == null) {
            ToastUtil.show(context, CommonParams.getString(context, "lib_toast_not_login"));
            return false;
        }
        // Either a phone number or shown contact info counts as bound; for example an empty phone
        // with a non-empty showContactInfo returns true.
        if (!StringUtils.isEmptyValue(account.getPhone()) || !StringUtils.isEmptyValue(account.getShowContactInfo())) {
            return true;
        }
        return false;
    }

    /**
     * 判断当前账号是否绑定邮箱
     * 
     * @param context
     * @return
     */
    @Override
    public boolean isHasBindEmail(Context context) {
        Account account = CorePlatform.getInstance().getCurrentAccount(context);
        if (account == null) {
            ToastUtil.show(context, CommonParams.getString(context, "lib_toast_not_login"));
            return false;
        }
        // Only the email field counts here; contact info is not consulted.
        return !StringUtils.isEmptyValue(account.getEmail());
    }

    /**
     * <p>
     * 判断当前账号是否实名注册
     * 
     * @param context
     * @return
     */
    @Override
    public boolean isHasIdentification(Context context) {
        Account account = CorePlatform.getInstance().getCurrentAccount(context);
        if (account == null) {
            ToastUtil.show(context, CommonParams.getString(context, "lib_toast_not_login"));
            return false;
        }
        // Identified means a non-null identification with a non-empty real name;
        // realNameAuthentication and startIdentification use the same test.
        return account.getIdentification() != null
                && !StringUtils.isEmptyValue(account.getIdentification().getRealName());
    }

    /**
     * <p>
     * 游戏实名注册，采用默认方式
     * 
     * @param context
     * @param listener
     */
    @SuppressWarnings("deprecation")
    @Override
    public void identification(Context context, EvdavanPlatform.OnIdentificationListener listener) {
        // Default form: isNeedRole false.
        identification(context, false, listener);
    }

    /**
     * <p>
     * 游戏实名注册
     * 
     * @param context
     * @param isNeedRole
     * @param listener
     */
    @SuppressWarnings("deprecation")
    @Override
    public void identification(Context context, boolean isNeedRole, EvdavanPlatform.OnIdentificationListener listener) {
        startIdentification(context, isNeedRole);
    }

    /**
     * <p>
     * 游戏实名注册，采用默认方式
     * 
     * @param context
     * @param listener
     */
    @Override
    public void identification(Context context, EvdavanPlatform.OnIdentificationStateListener listener) {
        identification(context, false, listener);
    }

    /**
     * <p>
     * 游戏实名注册
     * 
     * @param context
     * @param isNeedRole
     * @param listener
     */
    @Override
    public void identification(Context context, boolean isNeedRole, EvdavanPlatform.OnIdentificationStateListener listener) {
        startIdentification(context, isNeedRole);
    }

    /**
     * <p>
     * 打开实名认证页面
     * 
     * @param context
     */
    @Override
    public void realNameAuthentication(Context context, EvdavanPlatform.OnIdentificationStateListener listener) {
        // Requires a current account, which is read from CorePlatform as in the other checks.
        Account account = CorePlatform.getInstance().getCurrentAccount(context);
        if (account == null) {
            ToastUtil.show(context, CommonParams.getString(context, "lib_toast_not_login"));
            return;
        }
        // An account that already has a real name gets a tip toast and the page is not opened.
        if (account.getIdentification() != null
                && !StringUtils.isEmptyValue(account.getIdentification().getRealName())) {
            ToastUtil.show(context, CommonParams.getString(context, "lib_toast_has_realnamed_tips"));
            return;
        }
        // The listener is stored in LoginManager before the page starts, so it is in place when
        // RealNameFragment opens.
        LoginManager.getInstance().setIdentificationStateListener(listener);
        context.startActivity(ActivityContainer.createIntent(context, RealNameFragment.class));
    }

    // 实名注册
    private void startIdentification(Context context, boolean isCreateRole) {
        // Without an account only a toast is shown and nothing is deleted.
        Account account = CorePlatform.getInstance().getCurrentAccount(context);
        if (account == null) {
            ToastUtil.show(context, CommonParams.getString(context, "lib_toast_not_login"));
            return;
        }

        // Only an account without a real name continues; it is then deleted from the platform and
        // every activity held by ActivityStack is finished.
        if (account.getIdentification() != null
                && !StringUtils.isEmptyValue(account.getIdentification().getRealName())) {
            ToastUtil.show(context, CommonParams.getString(context, "lib_toast_has_realnamed_tips"));
            return;
        }

        // 清除当前账号信息，以便于重新登陆注册
        CorePlatform.getInstance().deleteAccount(context);
        // 关闭所有页面
        ActivityStack.getInstance().finishAll();
    }

    /**
     * 验证手机状态
     * 
     * @param context
     */
    @Override
    public void verifyPhoneState(final Context context) {
        // A rapid repeat tap returns silently; strings in this method come from ResourceUtil
        // rather than CommonParams.
        if (ClickUtils.isFastClick()) return;
        final Account account = CorePlatform.getInstance().getCurrentAccount(context);
        if (account == null) {
            ToastUtil.show(context, ResourceUtil.getString(context, "lib_no_user_login"));
            return;
        }
        if (!CorePlatform.getInstance().ensureAppInfo(context)) {
            ToastUtil.show(context, ResourceUtil.getString(context, "lib_init_app_error"));
            return;
        }
        // A bound number, from the phone or the shown contact info, goes straight to sending a
        // captcha through CellphoneAuthTasks; otherwise the account is refreshed from the server
        // first.
        if (isHasBindCellphone(context)) {
            new CellphoneAuthTasks(context).sendContactCaptcha(account);
        } else {
            // GM accounts are refused here with a toast before any network call.
            if (account.isGMAccount()) {
                ToastUtil.show(context, ResourceUtil.getString(context, "lib_verify_gm_failed"));
                return;
            }
            // The refresh callback's Account parameter is not read; the check afterwards reads
            // CorePlatform's current account again.
            LoginNetworkHelper.refreshAccount(context, account.getUserId(), account.getToken(),
                    new ResultCallback<Account>() {
                        @Override
                        public void onSuccess(Account account) {
                            // If the refresh now shows a number, a local broadcast with
                            // bind_or_verify_phone 1 is sent instead of opening the bind page;
                            // otherwise the phone binding page of ActivityPersonCenter opens.
                            if (isHasBindCellphone(context)) {
                                Intent intent = new Intent();
                                intent.setAction("evdavan.intent.action.BIND_OR_VERIFY_PHONE");
                                intent.putExtra("bind_or_verify_phone", 1);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            } else {
                                ActivityPersonCenter.startBindPhone(context);
                            }
                        }

                        @Override
                        public void onError(int code, String message) {
                            // Errors with an empty message end silently.
                            if (!TextUtils.isEmpty(message)) {
                                ToastUtil.show(context, message);
                            }
                        }
                    });
        }
    }

    // 回调有效账号查询结果
    private void notifyValidAccount(Account account) {
        // Without a listener the result is only logged and is lost.
        if (validAccountListener != null) {
            validAccountListener.onValidAccount(account);
        } else {
            Logger.error(TAG, "OnValidAccountListener is null");
        }
    }

    // 打开个人中心
    private void openAccountHome(Context context) {
        // Without an account the default login flow starts instead of the page.
        if (ClickUtils.isFastClick()) {
            return;
        }
        Account account = CorePlatform.getInstance().getCurrentAccount(context);
        if (account == null) {
            loginForGame(context);
            return;
        }

        if (!CorePlatform.getInstance().ensureAppInfo(context)) {
            ToastUtil.show(context, CommonParams.getString(context, "lib_init_app_error"));
            return;
        }

        // The pressUser event is tracked only after the page has been started, so dropped taps and
        // failed checks send no event.
        context.startActivity(ActivityPersonCenter.createIntent(context, AccountHomeFragment.class));

        EventTracker.getInstance().track(context, 1, "pressUser", CommonParams.getBaseParams(account));
    }

    // 打开个人设置
    private void openAccountManage(Context context) {
        // Same checks as openAccountHome but opens AccountSettingFragment and tracks nothing.
        if (ClickUtils.isFastClick()) {
            return;
        }
        if (CorePlatform.getInstance().getCurrentAccount(context) == null) {
            loginForGame(context);
            return;
        }

        if (!CorePlatform.getInstance().ensureAppInfo(context)) {
            ToastUtil.show(context, CommonParams.getString(context, "lib_init_app_error"));
            return;
        }

        context.startActivity(ActivityPersonCenter.createIntent(context, AccountSettingFragment.class));
    }

    // 打开论坛
    private void openForum(Context context, String type) {
        // pressForum is tracked before the fast-click check, so every press is counted, including
        // ones then dropped as fast clicks.
        EventTracker.getInstance().track(context, 1, "pressForum", CommonParams.getBaseParams(context));
        if (ClickUtils.isFastClick()) {
            return;
        }
        if (CorePlatform.getInstance().getCurrentAccount(context) == null) {
            loginForGame(context);
            return;
        }

        if (!CorePlatform.getInstance().ensureAppInfo(context)) {
            ToastUtil.show(context, CommonParams.getString(context, "lib_init_app_error"));
            return;
        }

        Intent intent = ActivityContainer.createIntent(context, ThemeListFragment.class);
        // The caller's type string, for example forum_show_customer from startCustomerForum, goes
        // in the forum_show_type extra.
        intent.putExtra("forum_show_type", type);
        context.startActivity(intent);

    }

    // 打开客户服务
    private void openCustomerService(Context context) {
        if (ClickUtils.isFastClick()) {
            return;
        }

        if (CorePlatform.getInstance().getCurrentAccount(context) == null) {
            ToastUtil.show(context, CommonParams.getString(context, "lib_no_user_login"));
            return;
        }

        if (!CorePlatform.getInstance().ensureAppInfo(context)) {
            ToastUtil.show(context, CommonParams.getString(context, "lib_init_app_error"));
            return;
        }

        // The URL carries the user id and token plus the role and server data held in
        // FloatView.KEFUINFO, which setRoleAndServer stores; the account is fetched again after
        // the null check above.
        ApiClient apiClient = new ApiClient(context);

        Account account = CorePlatform.getInstance().getCurrentAccount(context);
        context.startActivity(ActivityContainer.createIntent(context,
                apiClient.buildCustomerServiceUrl("" + account.getUserId(), account.getToken(),
                        FloatView.KEFUINFO.getRoleId(), FloatView.KEFUINFO.getRoleName(),
                        FloatView.KEFUINFO.getServerId(), FloatView.KEFUINFO.getServerName())));
    }

    /**
     * 在网页中打开协议
     *
     * @param context
     * @param url
     */
    @Override
    public void openPolicyOnWebView(Context context, String url) {
        // Opens the URL in GameSupportWebviewFragment with webview type 3, without refresh or back
        // and forward buttons and with the page title shown; no account check is made.
        Intent intent = ActivityContainer.createIntent(context, GameSupportWebviewFragment.class);
        intent.putExtra("extra_webview_type", 3);
        intent.putExtra("extra_url_to_load", url);
        intent.putExtra("extra_wether_show_refresh_button", false);
        intent.putExtra("extra_wether_show_next_previous_button", false);
        intent.putExtra("extra_wether_show_web_title", true);
        context.startActivity(intent);

    }

    @Override
    public void setSimulatorLogin(Context context, boolean isSimulatorLogin) {
        // Stored as CorePlatform's debug mode, which isSimulatorLogin reads back.
        CorePlatform.getInstance().setDebugMode(isSimulatorLogin);
    }

    @Override
    public boolean isSimulatorLogin(Context context) {
        return CorePlatform.getInstance().isDebugMode();
    }

    @Override
    public int getQRCodeAccountPlatform(Context context) {
        // Returns CorePlatform's platform state as the QR account platform.
        return CorePlatform.getInstance().getPlatformState(context);
    }

    /**
     * 查询大R状态
     *
     * @param context
     * @param listener
     */
    @Override
    public void loadBigRState(Context context, EvdavanPlatform.OnBigRQueryStateListener listener) {

        // The key code and token are read from UnlockKeyProvider at call time and passed with the
        // listener to CorePlatform.queryBigR.
        int keyCode = UnlockKeyProvider.getInstance().getKeyCode();
        String keyToken = UnlockKeyProvider.getInstance().getKeyToken();
        CorePlatform.getInstance().queryBigR(context, keyCode, keyToken, listener);
    }

    /**
     * 打开大R服务页面
     */
    @Override
    public void showBigRService(Context context) {
        // The page can open only after a query result has been cached; without one only an info
        // log is written and nothing is shown. The URL comes from the cached result's report URL
        // getter, with the same webview extras as openPolicyOnWebView.
        if (CorePlatform.getInstance().getCachedQueryResult() != null) {
            Intent intent = ActivityContainer.createIntent(context, BigRServiceFragment.class);
            intent.putExtra("extra_webview_type", 3);
            intent.putExtra("extra_url_to_load", CorePlatform.getInstance().getCachedQueryResult().getWechatNumberReportUrl());
            intent.putExtra("extra_wether_show_refresh_button", false);
            intent.putExtra("extra_wether_show_next_previous_button", false);
            intent.putExtra("extra_wether_show_web_title", true);
            context.startActivity(intent);
        } else {
            Logger.info(TAG, "No big role status yet");
        }
    }

    /**
     * 获取当前账号缓存的完美通行证
     */
    @Override
    public String showWmPassport(Context context) {
        // Returns CorePlatform's stored token, which gameBindWmPassport sets to the passport name
        // or uid; the account check only chooses between that value and null.
        Account account = CorePlatform.getInstance().getCurrentAccount(context);
        if (account == null) {
            Log.i(TAG, "showWmPassport: not login");
            return null;
        }
        return CorePlatform.getInstance().getToken();
    }

    /**
     * CP手动绑定
     * - 未绑定, 前台绑定完美通行证
     * - 已经绑定, 返回结果
     *
     * @param context
     * @param listener
     */
    @Override
    public void gameBindWmPassport(final Context context, final EvdavanPlatform.OnBindWmPassportListener listener) {

        // Without an account the call returns after a log line and the listener is never called.
        Account account = CorePlatform.getInstance().getCurrentAccount(context);
        if (account == null) {
            Log.i(TAG, "gameBindWmPassport: not login");
            return;
        }

        // A non-null passport is returned to the game; a null one leads to the passport link page
        // instead.
        PassportTasks.fetchPassport(context, new ResultCallback<ActivityWmPassport>() {
            @Override
            public void onSuccess(ActivityWmPassport wmPassport) {
                // The account name is preferred and the uid is used when the name is empty; the
                // value is saved as the platform token only when a listener exists, so a null
                // listener leaves the token unchanged.
                if (wmPassport != null) {
                    if (listener != null) {
                        String passports = wmPassport.getWmAccount();
                        if (TextUtils.isEmpty(passports)) {
                            passports = wmPassport.getWmUid();
                        }
                        CorePlatform.getInstance().setToken(passports);
                        listener.onSuccess(passports);
                    }
                } else {
                    // The listener is parked in CorePlatform before the link page opens, with
                    // wm_passport_from set to 2 in the page arguments.
                    CorePlatform.getInstance().setBindWmPassportListener(listener);
                    // 未绑定到完美通行证，请手动绑定
                    Bundle args = new Bundle();
                    args.putShort("wm_passport_from", (short) 2);

                    Intent intent = ActivityPersonCenter.createIntent(context, LinkWanmeiPassportFragment.class, args);
                    context.startActivity(intent);

                }
            }

            @Override
            public void onError(int code, String message) {
                // Errors are logged and forwarded with code and message to a non-null listener.
                Logger.debug(TAG, "gameBindWmPassport: query onFail: code = " + code + " msg = " + message);
                if (listener != null) {
                    listener.onFail(code, message);
                }
            }
        });

    }

    /** 云游戏模式：自动登录失败时清除账号而不是重新打开登录页 */
    private static boolean cloudGameMode;

    @Override
    public void setCloudGameMode(boolean isCloudGameMode) {
        // The flag is static, so it is shared by every instance of this class and read by the
        // static LoginCallback class.
        cloudGameMode = isCloudGameMode;
    }

    /**
     * 认证用户账号
     *
     * @param context
     * @param type           认证类型
     * @param onAuthListener 认证回调
     */
    @Override
    public void authAccount(Context context, AuthType type, EvdavanPlatform.OnAuthListener onAuthListener) {
        // The form without a token calls UserAuthManager.authenticate; the token form below calls
        // startAuth instead.
        UserAuthManager.getInstance().authenticate(context, type, onAuthListener);
    }

    /**
     * 认证用户账号，附带额外参数
     *
     * @param context
     * @param type
     * @param token
     * @param onAuthListener
     */
    @Override
    public void authAccount(Context context, AuthType type, String token, EvdavanPlatform.OnAuthListener onAuthListener) {
        UserAuthManager.getInstance().startAuth(context, type, token, onAuthListener);
    }

    // 监听支付结果
    private void notifyPayResult(EvdavanPlatform.OnPayProcessListener listener, final int result) {
        // A null listener means the pay result is only logged.
        if (listener != null) {
            listener.finishPayProcess(result);
        } else {
            Logger.error(TAG, "OnPayProcessListener is null");
        }
    }

    // 自动登陆结果回调
    private static class LoginCallback implements CheckTokenTask.CheckTokenListener {
        /**
         * Context from tryAutoLogin, used for reporting, activation and the float button.
         */
        private final Context context;

        private LoginCallback(Context context) {
            this.context = context;
        }

        @Override
        public void onSuccess() {
            // Success reports the auto login type, then starts account activation, then the float
            // button, in that order.
            LoginManager.getInstance().reportLoginType(context, CommonParams.LOGIN_TYPE_AUTO);
            // 启动账号激活
            LoginManager.getInstance().startAccountActivation(context);

            // The float service starts only for an Activity that is not finishing; for example an
            // application context fails the instanceof test and no float button appears.
            if (context instanceof Activity && !((Activity) context).isFinishing()) {
                FloatWindowManager.getInstance().startFloatService(context);
            }
        }

        @Override
        public void onFailure(StandardBaseResult<Object> result) {
            // In cloud game mode a failed auto login clears the current account and dispatches
            // code 5, as logoutAccount does, showing the server message when it is non-empty; with
            // no current account nothing happens. Otherwise the normal login flow opens.
            if (cloudGameMode) {
                Account account = CorePlatform.getInstance().getCurrentAccount(context);
                if (account != null) {
                    String message = result.getMessage();
                    if (!TextUtils.isEmpty(message)) {
                        ToastUtil.show(context, message);
                    }
                    CorePlatform.getInstance().clearAccount(context, account);
                    CorePlatform.getInstance().dispatchLoginCode(context, 5);
                }
            } else {
                LoginManager.getInstance().startLogin(context);
            }
        }
    }



    /**
     * 当前登录账号是否为临时账号，未登录时抛出异常
     *
     * @return
     */
    @Override
    public boolean isCurrentAccountTemporary(final Context context) {
        // Unlike the other account queries, a missing account throws rather than showing a toast.
        Account account = CorePlatform.getInstance().getCurrentAccount(context);
        if (account == null) {
            throw new IllegalStateException("必须登录后才可调用isCurrentAccountTemporary方法！");
        }
        // Platform value -1 alone marks a temporary account.
        return account.getPlatform() == -1;
    }

    /**
     * 绑定手机
     *
     * @param context
     */
    @Override
    public void startBindOrChangeBindPhone(Context context) {
        // Delegates to the single-argument startBindPhone, so an existing binding only produces a
        // toast.
        GameCommonImpl.this.startBindPhone(context);
    }

    /**
     * 绑定手机号，只针对没有绑定手机号的账号进行绑定，
     * 当已经绑定了手机号，就会提示用户，已经绑定
     *
     * @param context
     */
    @Override
    public void startBindPhone(Context context) {
        // No listener: outcomes show only as toasts, the broadcast or the bind page.
        startBindPhone(context, null);
    }

    /**
     * 绑定手机号，并通知游戏绑定结果
     *
     * @param context
     * @param listener 绑定结果回调
     */
    @Override
    public void startBindPhone(final Context context, final EvdavanPlatform.OnBindPhoneListener listener) {
        // Unlike verifyPhoneState, app info is checked before the account.
        if (ClickUtils.isFastClick()) {
            return;
        }

        if (!CorePlatform.getInstance().ensureAppInfo(context)) {
            ToastUtil.show(context, ResourceUtil.getString(context, "lib_init_app_error"));
            return;
        }

        final Account account = CorePlatform.getInstance().getCurrentAccount(context);
        if (account == null) {
            ToastUtil.show(context, ResourceUtil.getString(context, "lib_no_user_login"));
            return;
        }

        // GM accounts are refused with a toast before any network call.
        if (account.isGMAccount()) {
            ToastUtil.show(context, ResourceUtil.getString(context, "lib_verify_gm_failed"));
            return;
        }

        // Already bound: only a toast is shown and the listener gets no callback.
        if (isHasBindCellphone(context)) {
            ToastUtil.show(context, ResourceUtil.getString(context, "lib_tips_bound_phone"));
        } else {
            LoginNetworkHelper.refreshAccount(context, account.getUserId(), account.getToken(),
                    new ResultCallback<Account>() {
                        @Override
                        public void onSuccess(Account account) {
                            // The check re-reads the platform account after the refresh; if it is
                            // now bound, the local broadcast is sent and the listener receives the
                            // shown cellphone.
                            if (isHasBindCellphone(context)) {
                                // 通知手机号已绑定
                                Intent intent = new Intent();
                                intent.setAction("evdavan.intent.action.BIND_OR_VERIFY_PHONE");
                                intent.putExtra("bind_or_verify_phone", 1);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                if (listener != null) {
                                    // This is this class's trimmed getCurrentAccount, so the
                                    // number given to the listener comes from the account after
                                    // trimContactInfo.
                                    Account currentAccount = getCurrentAccount(context);
                                    listener.onSuccess(currentAccount.getShowCellphone());
                                }
                            } else {
                                // The listener is parked in CorePlatform, even when null, before
                                // the bind page opens.
                                CorePlatform.getInstance().setBindPhoneListener(listener);
                                ActivityPersonCenter.startBindPhone(context);
                            }
                        }

                        @Override
                        public void onError(int code, String message) {
                            // On error the message is toasted when present, and an existing
                            // listener always gets the code and message.
                            if (!TextUtils.isEmpty(message)) {
                                ToastUtil.show(context, message);
                            }
                            if (listener != null) {
                                listener.onFail(code, message);
                            }
                        }
                    });
        }
    }

    /**
     * 设置当前游戏角色及区服信息
     *
     * @param context
     * @param roleId     角色Id
     * @param roleName   游戏角色名称
     * @param serverId   游戏服务器Id
     * @param serverName 游戏服务器名称
     */
    @Override
    public void setRoleAndServer(Context context, String roleId, String roleName, int serverId, String serverName) {
        // Only the three strings must be non-empty; serverId is an int and is not validated. For
        // example roleId r1, roleName A and an empty serverName fail and nothing is stored or
        // tracked.
        if (StringUtils.isEmptyValue(roleId) || StringUtils.isEmptyValue(roleName)
                || StringUtils.isEmptyValue(serverName)) {
            String error = "角色区服信息不能为空："
                    + "\nroleId = " + roleId
                    + "\nroleName = " + roleName
                    + "\nserverId = " + serverId
                    + "\nserverName = " + serverName;
            Logger.error(TAG, error);
            // The error is shown to the user only with debug logging enabled, as a dialog for an
            // Activity and as a toast for other contexts.
            if (Logger.isDebugEnabled()) {
                if (context instanceof Activity) {
                    DialogFactory.createConfirmDialog(context, error, null).show();
                } else {
                    ToastUtil.show(context, error);
                }
            }
            return;
        }
        // Stored on the static FloatView.KEFUINFO, which openCustomerService reads when building
        // the service URL, and then passed to PayController for payments.
        FloatView.KEFUINFO.setRoleId(roleId);
        FloatView.KEFUINFO.setRoleName(roleName);
        FloatView.KEFUINFO.setServerId(serverId);
        FloatView.KEFUINFO.setServerName(serverName);

        PayController.getInstance(context).setRoleInfo(roleId, roleName, serverId, serverName);
        HashMap<String, String> params = CommonParams.getBaseParams(context);
        params.put("roleid", roleId);
        params.put("serverid", String.valueOf(serverId));
        // roleLoginSuccess is tracked with roleid and serverid added to the base params; role and
        // server names are not sent.
        EventTracker.getInstance().track(context, 1, "roleLoginSuccess", params);
    }

    /**
     * 扫码登录
     *
     * @param context
     */
    @Override
    public void startScanCode(final Context context) {
        final Account account = CorePlatform.getInstance().getCurrentAccount(context);
        // An account that is missing or not the current login account starts the default login
        // flow instead of scanning.
        if (account == null || !account.isCurrentLoginAccount()) {
            loginForGame(context);
            return;
        }
        PermissionUtil.requestPermission(context, new PermissionUtil.PermissionCallback() {
            @Override
            public void onPermissionResult(boolean granted) {
                if (granted) {
                    // A token check runs first; only success opens ScanCodeActivity, and any
                    // failure shows a verify-failed toast.
                    CheckTokenTask task = new CheckTokenTask(context, account.getUserId(),
                            account.getToken(), true, false, new CheckTokenTask.CheckTokenListener() {
                        @Override
                        public void onSuccess() {
                            ScanCodeActivity.start(context);
                        }

                        @Override
                        public void onFailure(StandardBaseResult<Object> result) {
                            ToastUtil.show(context, ResourceUtil.getString(context, "lib_verify_failed"));
                        }
                    });
                    if (context != null) {
                        // The loading message and password flag are set on the task before execute
                        // starts it.
                        task.setMessage(ResourceUtil.getString(context, "lib_loading_wait_msg"));
                        task.setWithPassword(false);
                        task.execute();
                    }
                }
            }
        });
    }

    /**
     * 扫描结果验证
     *
     * @param qrCode 二维码结果
     */
    @Override
    public void validateQrCode(final Context context, final String qrCode) {
        // Errors show the server error text as a toast; only first-type codes lead anywhere, and
        // other types are ignored.
        new ScanCodeTask(context, qrCode, new ScanCodeTask.ScanCodeCallback() {
            @Override
            public void onScanError(int code, String error) {
                ToastUtil.show(context, error);
            }

            @Override
            public void onScanSuccess(QrCodeInfo qrCodeInfo) {
                if (qrCodeInfo.isFirstType()) {
                    // The confirm page gets the game name, the raw scanned value and the PC app
                    // id.
                    Bundle args = new Bundle();
                    args.putString("scan_code_gamename", qrCodeInfo.getGameName());
                    args.putString("scan_code_qrvalue", qrCode);
                    args.putString("scan_code_pcappid", qrCodeInfo.getPcAppId());
                    Intent intent = ScanCodeActivity.createIntent(context, PcLoginConfirmFragment.class, args);
                    // FLAG_ACTIVITY_NEW_TASK lets the confirm page start from a context that is
                    // not an Activity, which Android otherwise rejects.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        }).execute();

    }

    /**
     * CP验证扫描结果回调
     *
     * @param context  上下文
     * @param qrCode   扫描的二维码值
     * @param listener 验证结果回调
     */
    @Override
    public void validateQrCode(final Context context, final String qrCode,
            final EvdavanPlatform.OnQrCodeValidateListener listener) {
        // Same as the toast version for first-type codes, but errors go to the listener and
        // third-type codes pass the auth URL and result to the game as UserAuthInfo; with a null
        // listener both errors and third-type codes are dropped.
        new ScanCodeTask(context, qrCode, new ScanCodeTask.ScanCodeCallback() {
            @Override
            public void onScanError(int code, String error) {
                if (listener != null) {
                    listener.onFail(code, error);
                }
            }

            @Override
            public void onScanSuccess(QrCodeInfo qrCodeInfo) {
                if (qrCodeInfo.isFirstType()) {
                    Bundle args = new Bundle();
                    args.putString("scan_code_gamename", qrCodeInfo.getGameName());
                    args.putString("scan_code_qrvalue", qrCode);
                    args.putString("scan_code_pcappid", qrCodeInfo.getPcAppId());
                    Intent intent = ScanCodeActivity.createIntent(context, PcLoginConfirmFragment.class, args);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else if (qrCodeInfo.isThirdType() && listener != null) {
                    // 授权类二维码交给游戏处理
                    UserAuthInfo userAuthInfo = new UserAuthInfo(qrCodeInfo.getUserAuthUrl(),qrCodeInfo.getUserAuthResult());
                    listener.onValidateSuccess(userAuthInfo);
                }
            }
        }).execute();
    }

    /**
     * CP主动查询认证结果
     *
     * @param context
     * @param token    查询用的凭证
     * @param listener 查询结果回调
     */
    @Override
    public void queryAuthResult(Context context, String token, final EvdavanPlatform.OnQueryAuthResultListener listener) {
        // Both outcomes go to the listener when it exists and are dropped otherwise.
        AuthNetworkHelper.fetchUserAuthResult(context, token, new ResultCallback<UserAuthResult>() {
            @Override
            public void onSuccess(UserAuthResult result) {
                if (listener != null) {
                    listener.onQuerySuccess(result);
                }
            }

            @Override
            public void onError(int code, String message) {
                if (listener != null) {
                    listener.onQueryFail(code, message);
                }
            }
        });
    }

    @Override
    public void doWanmeiLogin(Context context) {
    }

    @Override
    public void doWanmeiLogin(Context context, EvdavanPlatform.OnLoginListener onLoginListener) {
    }

    @Override
    public void doWanmeiLogin(Context context, boolean isFullScreen) {
    }

    // 校验本地缓存账号的任务
    private class AccountCheckTask extends AsyncLoader<Integer, Integer, Short> {
        private Context context;

        public AccountCheckTask(Context context) {
            this.context = context;
        }

        @Override
        protected Short doInBackground(Integer... params) {
            // Reads the current account straight from AccountDatabase rather than from
            // CorePlatform.
            Account account = AccountDatabase.getInstance(context).getCurrentAccount();
            ApiClient apiClient = new ApiClient(context);
            // An account without a token is reported as 0 without a network call.
            if (account != null && !StringUtils.isEmptyValue(account.getToken())) {
                StandardBaseResult<Object> result = apiClient.verifyAccount(account);
                // Codes 0 and 12004 both count as valid and set the account on CorePlatform; 10004
                // logs the account out through AccountManager; any other code leaves it as is.
                // Every outcome other than valid returns 0.
                if (result.getCode() == 0 || result.getCode() == 12004) {
                    // 账号登录信息设置
                    CorePlatform.getInstance().setAccount(account);
                    return 1;
                } else if (result.getCode() == 10004) {
                    AccountManager.getInstance().logoutAccount(context, account);
                }
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Short result) {
            super.onPostExecute(result);
            // doInBackground returns only 0 or 1; 1 reports the platform's trimmed current account
            // and anything else reports null.
            if (result != 1) {
                // 通知失败
                notifyValidAccount(null);
            } else {
                // 通知成功
                notifyValidAccount(AccountManager.trimContactInfo(CorePlatform.getInstance().getCurrentAccount(context)));
            }
        }
    }


}
