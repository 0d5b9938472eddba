/*
 * Holds the SDK's process-wide session state in one eager singleton. This state covers the app
 * identity loaded lazily from preferences, the current account cached from the account database,
 * the token, and the listeners the host registers. Login outcomes pass through dispatchLoginCode,
 * which moves to the main thread. handleLoginCode then reacts to each code with network hooks, a
 * forum reset, float-window handling or a toast, and notifyLoginFinished forwards the resulting
 * code to the login and lite-login listeners. Logout paths clear the account from memory and the
 * database before dispatching code 5. The class also runs a background system-message sync and a
 * single-entry cached service-level query.
 */
package com.evdavan.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.evdavan.pay.BasePayer;
import com.evdavan.pay.PayController;
import com.evdavan.pay.payment.StorageDirs;
import com.evdavan.pay.util.EventTracker;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.AppInfo;
import com.evdavan.sdk.bean.PlatformConfig;
import com.evdavan.sdk.bean.ServiceInfo;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.bean.TextTriple;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.common.ThirdPlatform;
import com.evdavan.sdk.db.AccountDatabase;
import com.evdavan.sdk.db.ChatDataManager;
import com.evdavan.sdk.floatwindow.FloatWindowManager;
import com.evdavan.sdk.lite.OnLiteLoginStateListener;
import com.evdavan.sdk.manager.AccountManager;
import com.evdavan.sdk.manager.AppPreferences;
import com.evdavan.sdk.manager.ForumManager;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.net.ApiClient;
import com.evdavan.sdk.net.NetworkRequest;
import com.evdavan.sdk.net.RequestManager;
import com.evdavan.sdk.ui.ActivityStack;
import com.evdavan.sdk.ui.ResponseDialogCallback;
import com.evdavan.sdk.ui.scanCode.PcLoginConfirmFragment;
import com.evdavan.sdk.ui.scanCode.ScanCodeActivity;
import com.evdavan.sdk.util.AssetUtil;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.PermissionUtil;
import com.evdavan.sdk.util.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class CorePlatform {
    /**
     * Created when the class loads, so every caller of getInstance shares this one object and its
     * mutable fields.
     */
    private static final CorePlatform INSTANCE = new CorePlatform();
    /**
     * Bound to the main looper so that runOnMainThread can post work from any thread onto the UI
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static CorePlatform getInstance() {
        return INSTANCE;
    }

    private CorePlatform() {
        // hide constructor
    }

    public void onMessage(String message) {
    }

    /**
     * Set only by init, and used by onLoginCancelled, which has no context parameter, so init must
     * run before a cancel is reported.
     */
    private Context appContext;

    public void init(Context context) {
        // The application context is kept instead of the given one, so that this long-lived
        // singleton does not hold on to an Activity.
        appContext = context.getApplicationContext();
        ActivityStack.getInstance().init(context);

        // The storage writability check runs only when permission is already granted; without it,
        // StorageDirs is left unchecked here.
        if (PermissionUtil.hasStoragePermission(context)) {
            StorageDirs.checkWritable();
        }
    }

      //初始化标识
    private boolean initialized = false;
      //登录成功标识
    private boolean loginSucceeded = false;

    public boolean isInitialized() {
        if (!initialized) {
            // Logs an error every time the flag is still false, so polling before
            // setInitialized(true) fills the log.
            Log.e("CorePlatform", "EvdavanPlatform is not init success");
        }
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    private AppInfo appInfo;
    private Account account;

    private String apkSignChannel;

    //激活上报
    public void activate(Context context) {
        // The channel is read and cached before the activated check, so an already-activated
        // install still fills apkSignChannel for later events.
        String channel = readApkSignChannel(context);
        if (AppPreferences.getInstance().isActivated(context)) {
            Logger.info("CorePlatform", "activate: activated");
            return;
        }
        // The activated flag is stored only after the event is sent, so with no channel nothing is
        // recorded and the next call tries again.
        if (!TextUtils.isEmpty(channel)) {
            HashMap<String, String> params = CommonParams.buildParams();
            params.put("distributorId", channel);
            params.put("source", CommonParams.SDK_SOURCE);
            EventTracker.getInstance().onEvent(context, "mediaDistributorActivate", params);
            AppPreferences.getInstance().setActivated(context, true);
        }
    }

    //保存appId,appKey appType
    public void saveAppInfo(Context context, int appId, String appKey, int appType) {
        // Reuses the existing AppInfo object, so a reference obtained earlier from getAppInfo sees
        // the new values as well.
        if (appInfo == null) {
            appInfo = new AppInfo();
        }
        appInfo.setAppId(appId);
        appInfo.setAppKey(appKey);
        // The appType argument is stored as the channel id, and getAppType reads it back from
        // there.
        appInfo.setChannelId(appType);
        //保存到配置文件
        AppPreferences.getInstance().saveAppInfo(context, appInfo);
    }

    public AppInfo getAppInfo(Context context) {
        // Returns null when neither memory nor preferences hold app info.
        ensureAppInfo(context);
        return appInfo;
    }

    public Account getStoredAccount(Context context) {
        // Reads the last account from the database directly, bypassing the cached current account
        // that getCurrentAccount uses.
        return Account.newAccount(AccountDatabase.getInstance(context).getLastAccount());
    }

    //获取登录类型
    public int getLoginType(Context context) {
        // Returns 0 with no current account, 1 when the account's platform is anything but -1, and
        // 2 when it is -1; for example, platform 3 gives 1.
        Account acc = getCurrentAccount(context);
        if (acc == null) {
            return 0;
        }
        int accountPlatform = acc.getPlatform();
        if (accountPlatform != -1) {
            return 1;
        }
        return 2;
    }

    public boolean isLoggedIn(Context context) {
        // Any non-zero login type, 1 or 2, counts as logged in.
        return getLoginType(context) != 0;
    }

    public boolean isLoginSucceeded() {
        return loginSucceeded;
    }

    /**
     * 设置或获取登录状态
     */
    //登录状态标识
    private short loginState = 0;

    public void setLoginState(short state) {
        // logout skips the server-side logout call while this state is 4.
        loginState = state;
    }

    public short getLoginState() {
        return loginState;
    }



    /**
     * While true, a successful login code in handleLoginCode does not open the current account
     * screen.
     */
    private boolean pendingFlag = false;
    //轻量级登录状态监听
    private OnLiteLoginStateListener liteLoginStateListener;

    public void setPendingFlag(boolean pendingFlag){
        this.pendingFlag = pendingFlag;
    }

    public boolean isPendingFlag(){
        return pendingFlag;
    }

    //记录第三方登录平台
    private ThirdPlatform thirdPlatform;

    public void setThirdPlatform(ThirdPlatform thirdPlatform) {
        this.thirdPlatform = thirdPlatform;
    }

    public ThirdPlatform getThirdPlatform() {
        return thirdPlatform;
    }

    //登录监听
    private EvdavanPlatform.OnLoginListener loginListener;
    /**
     * Held weakly so the stored context can still be collected, which means getContext may return
     * null even after setContext.
     */
    private WeakReference<Context> contextRef;

    public void setLoginListener(EvdavanPlatform.OnLoginListener listener) {
        this.loginListener = listener;
    }

    public void setContext(Context context){
        contextRef = new WeakReference<Context>(context);
    }

    public Context getContext(){
        if(contextRef!=null) {
            return contextRef.get();
        } else {
            return null;
        }
    }



    //注册回调监听
    private EvdavanPlatform.OnRegisterSuccessListener registerSuccessListener;


    public void setRegisterSuccessListener(EvdavanPlatform.OnRegisterSuccessListener listener) {
        this.registerSuccessListener = listener;
    }

    public void onRegisterSucceeded(Context context, short type, boolean isNew, Account account) {
        // Always sends the New_Login event, adds the distributor login event only when an APK
        // channel is found, and then forwards type and isNew to the listener if one is set.
        Logger.debug("CorePlatform", "onRegisterSucceeded\uff1a " + (int) type);
        EventTracker.getInstance().onEvent(context, "New_Login", CommonParams.buildAccountParams(account));
        String channel = readApkSignChannel(context);
        if (!TextUtils.isEmpty(channel)) {
            HashMap<String, String> params = CommonParams.buildParams(account);
            params.put("distributorId", channel);
            params.put("source", CommonParams.SDK_SOURCE);
            EventTracker.getInstance().onEvent(context, "newMediaDistributorLogin", params);
        }
        if (registerSuccessListener != null) {
            registerSuccessListener.onRegisterSucceeded(type, isNew);
        } else {
            Logger.debug("LoginManager", "onRegisterSucceeded is null!");
        }
    }

    private String readApkSignChannel(Context context) {
        // A null or empty channel is stored but fails this check, so the signing info is read
        // again on every call until a channel is found.
        if (!TextUtils.isEmpty(apkSignChannel)) {
            return apkSignChannel;
        }
        JSONObject jsonObject;
        String channel = null;
        long time = System.currentTimeMillis();
        jsonObject = AssetUtil.readApkSignInfo(context);
        Logger.debug("CorePlatform", "getApkSignChannel: time = " + (System.currentTimeMillis() - time));
        if (jsonObject != null) {
            // optString yields an empty string when the key is absent, so a parsed object without
            // a channel still counts as no channel.
            channel = jsonObject.optString("meta_umeng_channel");
            Logger.info("CorePlatform", "getApkSignChannel: " + jsonObject.toString());
        }
        apkSignChannel = channel;
        return channel;
    }

    /**
     * Used by syncAccount to hand the fetched system messages back to the caller.
     */
    public interface ResultCallback {
        void onResult(StandardBaseResult<?> result);
    }

    private LifecycleCallback lifecycleCallback;

    public void setLifecycleCallback(LifecycleCallback lifecycleCallback) {
        this.lifecycleCallback = lifecycleCallback;
    }

    public interface LifecycleCallback {
        void onForegroundEvent();
        void onBackgroundEvent();
    }

    public void onForeground() {
        if (lifecycleCallback != null) {
            lifecycleCallback.onForegroundEvent();
        }
    }

    public void onBackground() {
        if (lifecycleCallback != null) {
            lifecycleCallback.onBackgroundEvent();
        }
    }

    public int getAppId(Context context) {
        // Falls back to 0 when no app info can be loaded.
        if(ensureAppInfo(context)){
            return appInfo.getAppId();
        }
        return 0;
    }

    public String getAppKey(Context context) {
        if(ensureAppInfo(context)){
            return appInfo.getAppKey();
        }
        return "";
    }

    public String getAppKeySuffix(Context context){
        // Takes the last 16 characters; a 32-character key yields characters 16 to 31. It throws
        // when app info is missing, because getAppKey then returns an empty string.
        String key = getAppKey(context);
        if(TextUtils.isEmpty(key) || key.length()<16){
            throw new IllegalArgumentException("appKey is null or length < 16");
        }
        return key.substring(key.length()-16);
    }

    public int getAppType(Context context) {
        if(ensureAppInfo(context)){
            return appInfo.getChannelId();
        }
        return 0;
    }

    public boolean ensureAppInfo(Context context) {
        // A null context returns false without touching the cached app info.
        if (context == null) {
            Logger.error("CorePlatform", "context is null");
            return false;
        }
        // Preferences are read only while the cache is empty; once set, later preference changes
        // are not picked up.
        if (appInfo == null) {
            appInfo = AppPreferences.getInstance().getAppInfo(context);
        }
        return appInfo != null;
    }

    //获取currentAccount
    public synchronized Account getCurrentAccount(Context context) {
        // Synchronized together with setAccount; the database is queried only while the cached
        // account is null, and callers still check the wrapped result for null.
        if (account == null) {
            account = AccountDatabase.getInstance(context).getCurrentAccount();
        }
        return Account.newAccount(account);
    }



    /**
     * get token of this account
     */
    public String getToken() {
        // Kept only in memory; clearAccount and deleteAccount reset it to null.
        return token;
    }


    private String token;

    public void setToken(String token) {
        this.token = token;
    }


    private EvdavanPlatform.OnBindWmPassportListener bindWmPassportListener;

    public void setBindWmPassportListener(EvdavanPlatform.OnBindWmPassportListener bindWmPassportListener) {
        this.bindWmPassportListener = bindWmPassportListener;
    }

    public EvdavanPlatform.OnBindWmPassportListener getBindWmPassportListener() {
        return bindWmPassportListener;
    }

    private EvdavanPlatform.OnBindPhoneListener bindPhoneListener;

    public void setBindPhoneListener(EvdavanPlatform.OnBindPhoneListener bindPhoneListener) {
        this.bindPhoneListener = bindPhoneListener;
    }

    public EvdavanPlatform.OnBindPhoneListener getBindPhoneListener() {
        return bindPhoneListener;
    }

    public void onPlatformHidden(Context context) {
        // Code 4 only logs in handleLoginCode and is then forwarded to the listeners.
        dispatchLoginCode(context, 4);
    }

    public void onLoginSucceeded(Context context, Account info) {
        // Order matters: the event and activity-stack update come first, then the main-thread
        // dispatch of code 1, then any pending web scan-code screen is opened.
        EventTracker.getInstance().onEvent(context, 1, "loginSDK", CommonParams.buildAccountParams(info));
        ActivityStack.getInstance().onLoginSuccess();
        dispatchLoginCode(context, 1);
        startScanCodeActivity(context);
    }

    public void onLoginSucceededWithTip(Context context, Account info, String tip) {
        EventTracker.getInstance().onEvent(context, 1, "loginSDK", CommonParams.buildAccountParams(info));
        ActivityStack.getInstance().onLoginSuccess();
        // Calls handleLoginCode directly instead of through dispatchLoginCode, so it runs on the
        // caller's thread; code 7 is reported to listeners as 1, with the account screen shown.
        handleLoginCode(context, 7, tip);
    }

    /**
     * 切换账号
     */
    public void onLoginChangeAccount(Context context, Account info) {
        EventTracker.getInstance().onEvent(context, 1, "loginSDK", CommonParams.buildAccountParams(info));
        // Code 6 resets managers and notifies the activity stack, but it does not open the account
        // screen or set loginSucceeded.
        dispatchLoginCode(context, 6);
    }

    public void dispatchLoginCode(final Context context, final int code) {
        // On the main thread the task runs at once, before dispatchLoginCode returns; otherwise it
        // is queued and the context stays referenced until it runs.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                handleLoginCode(context, code, null);
            }
        });
    }

    public void handleLoginCode(final Context context, int code, String tip) {
        boolean showAccount = false;
        // Codes other than 4, 1, 5, 6 and 7 (for example 3 from onLoginCancelled) only log here
        // and are still forwarded to the listeners unchanged.
        switch (code) {
            case 4:
                Logger.debug("CorePlatform", "ResponseCode.PLATFORM_HIDDEN");
                break;
            case 1:
                Logger.debug("CorePlatform", "ResponseCode.PLATFORM_LOGIN_SUCCES");
                NetworkUtil.getInstance(context).onLogin();
                resetManager(context);
                break;
            case 5:
                Logger.debug("CorePlatform", "ResponseCode.PLATFORM_LOGOUT");
                NetworkUtil.getInstance(context).onLogout();
                // After a logout the float service is stopped only when the host never set float
                // visibility through updateFloatVisibility.
                if (!FloatViewManager.getInstance().isFloatStarted()) {
                    FloatWindowManager.getInstance().stopFloatService(false);
                }
                break;
            case 6:
                Logger.debug("CorePlatform", "ResponseCode.PLATFORM_CHANGE_ACCOUNT");
                NetworkUtil.getInstance(context).onLogin();
                resetManager(context);
                ActivityStack.getInstance().onAccountChanged();
                break;
            case 7:
                Logger.debug("CorePlatform", "ResponseCode.PLATFORM_LOGIN_SUCCESS_AND_TIP");
                // Rewritten to 1 so listeners and the success branch below treat it as a normal
                // login; showAccount keeps the difference.
                code = 1;
                showAccount = true;
                NetworkUtil.getInstance(context).onLogin();
                resetManager(context);
                ToastUtil.show(context, tip);
                break;
            default:
                Logger.debug("CorePlatform", "Default");
                break;
        }
        // 通知登录监听器登录结果
        notifyLoginFinished(code);
        // Reached with code 1 from both a plain success and a remapped code 7; no line shown here
        // sets loginSucceeded back to false.
        if (code == 1) {
            if(!isPendingFlag()){
                LoginManager.getInstance().openCurrentAccount(context, showAccount);
            }
            if (!loginSucceeded) {
                loginSucceeded = true;
            }
        }
    }

    //起一个带有网页二维码的activity
    private void startScanCodeActivity(Context context) {
        // Acts only once per setScanCodeInfo: the info is cleared after launching, so a later
        // login does not reopen the screen.
        if (scanCodeInfo != null) {
            Bundle bundle = new Bundle();
            bundle.putString("scan_code_gamename", scanCodeInfo.first);
            bundle.putString("scan_code_qrvalue", scanCodeInfo.second);
            bundle.putString("scan_code_pcappid", scanCodeInfo.third);
            final Intent intent = ScanCodeActivity.createIntent(context, PcLoginConfirmFragment.class, bundle);
            // A new-task flag is required because the context passed in may not be an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            scanCodeInfo = null;
        }
    }

    //登录状态统一出口
    private void notifyLoginFinished(int code) {
        // Both the main login listener and the lite listener receive the same code; a missing main
        // listener is only logged.
        if (loginListener != null) {
            loginListener.finishLoginProgress(code);
        } else {
            Logger.error("CorePlatform", "OnLoginListener is null");
        }
        notifyLiteLoginStateChanged(code);
    }

    //设置轻量级登录状态监听
    public void setLiteLoginStateListener(OnLiteLoginStateListener listener) {
        this.liteLoginStateListener = listener;
    }

    public void notifyLiteLoginStateChanged(int code) {
        // Logged at error level for every code, including success.
        Logger.error("CorePlatform", "notifyLiteLoginStateChanged is code = " + code);
        if (liteLoginStateListener != null) {
            liteLoginStateListener.onLoginStateChanged(code);
        }
    }

    //取消登录
    public void onLoginCancelled(String loginType, String errorMsg) {
        // Code 3 goes to the default branch of handleLoginCode, so it is only forwarded to the
        // listeners.
        dispatchLoginCode(appContext, 3);
        LoginManager.getInstance().trackLoginFailure(appContext, loginType, errorMsg, "login cancelled");
    }

    //退出游戏
    public void logout(Context context) {
        Account account = getCurrentAccount(context);
        // Acts only for an account with a positive user id. It clears local data first, then
        // dispatches code 5, and finally asks the server to log out unless the login state is 4.
        if (account != null && account.getUserId() > 0) {
            clearAccount(context, account);
            dispatchLoginCode(context, 5);
            if (getLoginState() != 4) {
                LoginManager.getInstance().logoutCurrentAccount(context);
            }
        }
    }

    public void clearAccount(Context context, Account acc) {
        // Resets the forum account before removing the account row, then drops the in-memory
        // account and token so getCurrentAccount reloads from the database.
        resetManager(context);
        AccountDatabase.getInstance(context).removeAccount(acc);
        setAccount(null);
        setToken(null);
    }

    public synchronized void setAccount(Account account) {
        this.account = account;
    }

    public void resetManager(Context context) {
        ForumManager.getInstance().clearForumAccount(context);
    }

    /**
     * A value of -1 means not yet read; the first successful read is kept for the life of the
     * process.
     */
    private int cachedSimType = -1;

    public int getNetworkType(Context context) {
        if (cachedSimType == -1) {
            cachedSimType = AssetUtil.getSimType(context);
        }
        return cachedSimType;
    }

    public boolean isLocalLoginAvailable(Context context) {
        // True when either account caching is enabled or the stored login settings allow local
        // login.
        return isCacheEnabled(context) || AppPreferences.getInstance().getLoginSettings().isLocalLoginAvailable(context);
    }

    public void setCacheEnabled(Context context, boolean enable) {
        AppPreferences.getInstance().getLoginSettings().setCacheEnabled(context, enable);
        // Account listeners are told to refresh right after the setting changes.
        AccountManager.getInstance().notifyAccountRefresh();
    }

    public boolean isCacheEnabled(Context context) {
        return AppPreferences.getInstance().getLoginSettings().isCacheEnabled(context);
    }



    /**
     * 同步账号的系统消息
     */
    public void syncAccount(Context context, ResultCallback callback) {
        Account account = getCurrentAccount(context);
        // Every condition must hold: an account, an available network, storage permission and
        // writable storage. Otherwise nothing runs and the callback is never invoked.
        if (account != null && NetworkUtil.getInstance(context).isAvailable(false)
                && PermissionUtil.hasStoragePermission(context) && StorageDirs.isWritable()) {
            new AccountSyncTask(context, account, callback).execute();
        }
    }

    private class AccountSyncTask extends ResponseDialogCallback {

        private ResultCallback callback;
        private Context context;
        private Account account;

        private AccountSyncTask(Context context, Account account, ResultCallback callback) {
            // Built on the application context, so the task does not keep the caller's Activity
            // alive while it runs.
            super(context.getApplicationContext(), "", false);
            this.context = context.getApplicationContext();
            this.account = account;
            this.callback = callback;
        }


        @Override
        protected Object doInBackground(Object... params) {
            StandardBaseResult<?> result = loadAccountData(params);
            return result;
        }

        @Override
        protected void onPostExecute(StandardBaseResult<?> result) {
            // A null result payload skips both saving and the callback, so the caller gets no
            // notification on that path.
            if (result.getResult() != null) {
                List systemSessions = (List) result.getResult();
                ChatDataManager.getInstance(context).saveSystemSessions(account, systemSessions);

                if (callback != null) {
                    callback.onResult(result);
                }
            }
        }

        protected StandardBaseResult<?> loadAccountData(Object... args) {
            ApiClient client = new ApiClient(context);
            // The latest stored message id for each of the types 2, 1 and 3 is passed to
            // fetchSystemMessages for the current account.
            long lastSubId = ChatDataManager.getInstance(context).getLastSystemMessageId(account, 2);
            long lastCusId = ChatDataManager.getInstance(context).getLastSystemMessageId(account, 1);

            long lastRewId = ChatDataManager.getInstance(context).getLastSystemMessageId(account, 3);
            return client.fetchSystemMessages(account, lastSubId, lastCusId, lastRewId);
        }

    }

    /**
     * 网页扫码
     */
    private TextTriple scanCodeInfo;

    public void setScanCodeInfo(TextTriple info) {
        // Picked up by startScanCodeActivity on the next onLoginSucceeded.
        this.scanCodeInfo = info;
    }

    /**
     * 获取支付器
     */
    public BasePayer getPayManager(Context context) {
        return PayController.getInstance(context);
    }

    public void logoutLocal(Context context) {
        // Unlike logout, no user-id check is made and no server logout request is sent.
        Account account = getCurrentAccount(context);
        if (account != null) {
            clearAccount(context, account);
            dispatchLoginCode(context, 5);
        }
    }

    public void deleteAccount(Context context) {
        Account account = getCurrentAccount(context);
        if (account != null) {
            resetManager(context);
            // Deletes by user id through deleteAccount instead of removeAccount, and clears memory
            // and the token exactly as clearAccount does.
            AccountDatabase.getInstance(context).deleteAccount(account.getUserId());
            setAccount(null);
            setToken(null);
            dispatchLoginCode(context, 5);
        }
    }

    public void setDebugMode(boolean enable) {
        EvdavanConfig.getInstance().setEnabled(enable);
    }

    public boolean isDebugMode() {
        return EvdavanConfig.getInstance().isEnabled();
    }

    public int getPlatformState(Context context) {
        Account account = getCurrentAccount(context);
        // Returns the stored QR account platform only while an account exists; otherwise it
        // returns 0.
        if (account != null) {
            return AppPreferences.getInstance().getQrAccountPlatform(context);
        }
        return 0;
    }

    /**
     * Single entry keyed by "userId_type_value"; a null ServiceInfo records a negative answer.
     */
    private Pair<String, ServiceInfo> queryCache;

    public void queryBigR(final Context context, final int type, final String value, final EvdavanPlatform.OnBigRQueryStateListener listener) {
        Account account = CorePlatform.getInstance().getCurrentAccount(context);
        // With no current account the method returns without calling the listener.
        if (account == null) {
            return;
        }
        // For user 42, type 3 and value "abc", the key is "42_3_abc". A matching key answers from
        // the cache without any network request: 1 if info was stored, otherwise 0, with an empty
        // message.
        final String cacheKey =  account.getUserId()+"_"+type + "_" + value;
        if (queryCache != null && cacheKey.equals(queryCache.first)) {
            if (listener != null) {
                listener.onQueryComplete(queryCache.second != null ? 1 : 0, "");
            }
            return;
        }

        NetworkRequest request = new NetworkRequest.Builder()
                .setExecuteCallback(new RequestManager.ExecuteCallback() {
                    @Override
                    public StandardBaseResult<ServiceInfo> onExecuteEvdavanNetworkInterface() {
                        ApiClient apiClient = new ApiClient(context);
                        return apiClient.queryServiceInfo(type, value);
                    }
                })
                .setResultCallback(new RequestManager.SimpleResponseCallback<ServiceInfo>() {
                    @Override
                    public void onSuccess(StandardBaseResult<ServiceInfo> result) {
                        ServiceInfo info = result.getResult();
                        // Only role service level 1 is cached as a positive answer; any other
                        // level is stored as null and reported as 0.
                        if (info.getRoleServiceLevel() == 1) {
                            cacheQueryResult(cacheKey, info);
                            if (listener != null) {
                                listener.onQueryComplete(1, result.getMessage());
                            }
                        } else {
                            cacheQueryResult(cacheKey, null);
                            if (listener != null) {
                                listener.onQueryComplete(0, result.getMessage());
                            }
                        }
                    }

                    @Override
                    public void onFail(StandardBaseResult<ServiceInfo> result) {
                        // A failure is cached as a negative answer too, so repeating the same key
                        // returns 0 without a new request until another key replaces the entry.
                        cacheQueryResult(cacheKey, null);
                        if (listener != null) {
                            listener.onQueryComplete(0, result.getMessage());
                        }
                    }

                    @Override
                    public boolean isShowError(StandardBaseResult<ServiceInfo> result) {
                        // Suppresses the request manager's error display; failures reach the
                        // caller only through the listener.
                        return false;
                    }
                })
                .build();
        RequestManager.getInstance().request(context, request);
    }

    private void cacheQueryResult(String key, ServiceInfo info) {
        queryCache = Pair.create(key, info);
    }

    public ServiceInfo getCachedQueryResult() {
        // Returns whatever the last query cached, whatever its key, and null before any query
        // completes.
        if (queryCache == null) {
            return null;
        } else {
            return queryCache.second;
        }
    }

    public final void runOnMainThread(Runnable task) {
        // The current thread is compared with the main looper's thread to decide between running
        // inline and posting.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            mainHandler.post(task);
        } else {
            task.run();
        }
    }

    private PlatformConfig configInfo;

    public void setConfigInfo(PlatformConfig info) {
        this.configInfo = info;
    }

    public PlatformConfig getConfigInfo() {
        return configInfo;
    }
}
