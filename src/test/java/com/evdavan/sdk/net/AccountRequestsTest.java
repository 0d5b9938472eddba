package com.evdavan.sdk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.EvdavanConfig;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.bean.SecurityLockInfo;
import com.evdavan.sdk.bean.ServerConfig;
import com.evdavan.sdk.bean.StandardTimeInfo;
import com.evdavan.sdk.db.AccountDatabase;
import com.evdavan.sdk.lite.EvdavanResponseCallback;
import com.evdavan.sdk.lite.LiteCommon;
import com.evdavan.sdk.manager.AppPreferences;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.ui.login.onefast.WanmeiPassportAuthTask;
import com.evdavan.sdk.ui.login.page.AccountLoginTask;
import com.evdavan.sdk.ui.login.page.EmailOrPhoneLoginTask;
import com.evdavan.sdk.ui.setting.recovery.AccountUpdateTasks;
import com.evdavan.sdk.ui.setting.recovery.ConfigCache;
import com.evdavan.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The SDK's own request paths (LoginManager, the login task, RequestManager) against the stand-in
 * account server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountRequestsTest {

    private StubServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        server.pointSdkHere();
        context = RuntimeEnvironment.getApplication();
        CorePlatform.getInstance().saveAppInfo(context, Integer.parseInt(StubServer.APP_ID), StubServer.APP_KEY, 3);
        ApiUrls.initSyncInfo(context);
        forgetAccounts();
    }

    @After
    public void tearDown() {
        server.stop();
        forgetAccounts();
    }

    /** The account store and the platform's current account outlive a test: start and end empty. */
    private void forgetAccounts() {
        AccountDatabase db = AccountDatabase.getInstance(context);
        for (Account account : db.getAllAccounts()) {
            db.deleteAccount(account.getUserId());
        }
        CorePlatform.getInstance().setAccount(null);
    }

    /** Runs the main looper until the condition holds (workers post their results to it). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void newPhoneRegistersWithSmsCode() {
        String phone = "13800000001";
        assertEquals(0, new ApiClient(context).requestAuthCode("1", phone, 16).getCode());
        String code = server.lastCode(phone);
        assertNotNull(code);

        // EmailOrPhoneLoginTask's order: country id, phone, code, code type
        StandardBaseResult<Account> result = LoginManager.getInstance().loginByAuthCode(context, "1", phone, code, 16);

        assertEquals(0, result.getCode());
        assertTrue(result.getResult().isNewLogin());
        StubServer.Acc registered = server.findAccount(phone);
        assertNotNull(registered);
        assertEquals(registered.userId, CorePlatform.getInstance().getCurrentAccount(context).getUserId());
        // the code is spent
        assertEquals(1, LoginManager.getInstance().loginByAuthCode(context, "1", phone, code, 16).getCode());
    }

    @Test
    public void smsAccountRefusesAWrongCodeThenLogsInWithThePasswordItSet() throws Exception {
        String phone = "13800000004";
        new ApiClient(context).requestAuthCode("1", phone, 16);
        String code = server.lastCode(phone);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // SmsDynamicCodeVerifyFragment's task
        new EmailOrPhoneLoginTask(activity, "1", phone, "000000".equals(code) ? "111111" : "000000", 16).execute();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("wrong verification code", ShadowToast.getTextOfLatestToast());
        assertNull(server.findAccount(phone));

        assertEquals(0, LoginManager.getInstance().loginByAuthCode(context, "1", phone, code, 16).getCode());
        // SetPasswordFragment's call, for the current account
        Account account = CorePlatform.getInstance().getCurrentAccount(context);
        assertEquals(0, new ApiClient(context).setPassword(account, "new-pass-1").getCode());
        CorePlatform.getInstance().logout(context);
        assertNull(AccountDatabase.getInstance(context).getCurrentAccount());

        assertEquals(0, LoginManager.getInstance().loginByUsername(context, phone, "new-pass-1").getCode());
        assertEquals(account.getUserId(), AccountDatabase.getInstance(context).getCurrentAccount().getUserId());
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServerMessage() throws Exception {
        final StubServer.Acc acc = server.addAccount("player@mail.example.com", "right-pass");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        new AccountLoginTask(activity, acc.email, "wrong-pass").execute();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("wrong account or password", ShadowToast.getTextOfLatestToast());
        assertNull(CorePlatform.getInstance().getCurrentAccount(context));

        new AccountLoginTask(activity, acc.email, "right-pass").execute();
        waitFor(() -> CorePlatform.getInstance().getCurrentAccount(context) != null);
        assertEquals(acc.userId, CorePlatform.getInstance().getCurrentAccount(context).getUserId());
    }

    @Test
    public void passportPasswordLogsInToTheAccountServer() throws Exception {
        server.addPassport("wm-player", "pp-secret");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        new WanmeiPassportAuthTask(activity).loginWithPassword("wm-player", "pp-secret");
        waitFor(() -> CorePlatform.getInstance().getCurrentAccount(context) != null);

        // the passport's auth code was exchanged for an account of platform 3
        Account account = CorePlatform.getInstance().getCurrentAccount(context);
        assertEquals(3, account.getPlatform());
        assertEquals(3, server.accounts.get(account.getUserId()).platform);
    }

    /** The server config is kept for the life of the process: a test of its loading starts and ends fresh. */
    private static void freshConfig() throws Exception {
        Field loaded = ConfigCache.class.getDeclaredField("appConfigLoaded");
        loaded.setAccessible(true);
        loaded.set(ConfigCache.getInstance(), false);
        Field firstCheck = EvdavanConfig.class.getDeclaredField("firstCheck");
        firstCheck.setAccessible(true);
        firstCheck.set(EvdavanConfig.getInstance(), true);
    }

    @Test
    public void serverConfigReachesEvdavanConfigAndPreferences() throws Exception {
        server.appConfig.put("qq_app_id", "1100000077");
        Map<String, Object> oneKey = new HashMap<>();
        oneKey.put("appId", "300000000077");
        oneKey.put("appKey", "carrier-key-77");
        server.appConfig.put("oneKeySmsLogin", oneKey);
        freshConfig();
        try {
            final List<ServerConfig> loaded = new ArrayList<>();
            ConfigCache.getInstance().loadAppConfig(context, new ConfigCache.LoadCallback<ServerConfig>() {
                @Override
                public void onSuccess(ServerConfig result) {
                    loaded.add(result);
                }

                @Override
                public void onFailure() {
                    throw new AssertionError("config not loaded");
                }
            }, false);
            waitFor(() -> !loaded.isEmpty());

            // QqLoginHandler creates its QQ session from this id
            assertEquals("1100000077", AppPreferences.getInstance().getQqAppId(context));
            // the one-key auth handlers read the carrier's key here
            assertEquals("carrier-key-77", EvdavanConfig.getInstance().getAdConfig(context).getAppKey());
        } finally {
            freshConfig();
        }
    }

    /** Records what a lite callback heard. */
    private static class Heard<T> implements EvdavanResponseCallback<T> {
        boolean done;
        T data;
        int code = 0;

        @Override
        public void onSuccess(T data) {
            this.data = data;
            done = true;
        }

        @Override
        public void onFail(int code, String message) {
            this.code = code;
            done = true;
        }
    }

    @Test
    public void securityLockCodeArrivesDecryptedAndAuthorizesTheDevice() throws Exception {
        server.addAccount("13900000003", "pass-1234");
        assertEquals(0, LoginManager.getInstance().loginByUsername(context, "13900000003", "pass-1234").getCode());
        LiteCommon lite = new LiteCommon();

        Heard<SecurityLockInfo> info = new Heard<>();
        lite.queryLocksInfo(context, 7, info);
        waitFor(() -> info.done);
        Heard<StandardTimeInfo> wrong = new Heard<>();
        lite.addAuthDeviceWithCaptcha(context, "not-the-code", wrong);
        waitFor(() -> wrong.done);
        Heard<StandardTimeInfo> added = new Heard<>();
        lite.addAuthDeviceWithCaptcha(context, info.data.getAuthorizationCode(), added);
        waitFor(() -> added.done);
        Heard<Void> valid = new Heard<>();
        lite.validateAuthDevice(context, 7, valid);
        waitFor(() -> valid.done);

        assertEquals(1, wrong.code);
        assertEquals(0, added.code);
        assertNotNull(added.data.getOtpKey());
        assertEquals(0, valid.code);
    }

    @Test
    public void unknownTokenLogsTheAccountOut() throws Exception {
        server.addAccount("13900000002", "pass-1234");
        StandardBaseResult<Account> login = LoginManager.getInstance().loginByUsername(context, "13900000002", "pass-1234");
        assertEquals(0, login.getCode());
        Account account = CorePlatform.getInstance().getCurrentAccount(context);
        server.revokeTokens(account.getUserId());

        final List<Integer> reported = new ArrayList<>();
        new AccountUpdateTasks(context).updateNickname(account, "NewNick", false, reported::add);
        waitFor(() -> !reported.isEmpty());

        // 2 = token invalid, heard first
        assertEquals(2, (int) reported.get(0));
        assertNull(CorePlatform.getInstance().getCurrentAccount(context));
        assertEquals("user" + account.getUserId(), server.accounts.get(account.getUserId()).nick);
    }
}
