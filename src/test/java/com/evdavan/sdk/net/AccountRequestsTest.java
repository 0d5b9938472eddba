/*
 * Calls the SDK's request layer directly, without screens: ApiClient, LoginManager, ConfigCache,
 * LiteCommon and AccountUpdateTasks. Each result is checked against the stub server's state and
 * the local account database. The synchronous calls return a StandardBaseResult whose code 0 means
 * success, and the callback-based ones are awaited with waitFor. The cases covered are
 * registration by SMS code, setting a password and logging back in with it, server config reaching
 * local settings, authorizing a device with the lock code, and the logout that follows an
 * invalidated token.
 */
package com.evdavan.sdk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.EvdavanConfig;
import com.evdavan.sdk.JobTestBase;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.bean.SecurityLockInfo;
import com.evdavan.sdk.bean.ServerConfig;
import com.evdavan.sdk.bean.StandardTimeInfo;
import com.evdavan.sdk.db.AccountDatabase;
import com.evdavan.sdk.lite.LiteCommon;
import com.evdavan.sdk.manager.AppPreferences;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.ui.setting.recovery.AccountUpdateTasks;
import com.evdavan.sdk.ui.setting.recovery.ConfigCache;
import com.evdavan.stubserver.StubServer;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's own request paths (LoginManager, RequestManager, the lite calls) against the stand-in
 * account server.
 */
public class AccountRequestsTest extends JobTestBase {

    @Test
    public void newPhoneRegistersWithSmsCode() {
        String phone = "13800000001";
        // A successful request leaves the code on the server, where lastCode reads it for this
        // phone.
        assertEquals(0, new ApiClient(context).requestAuthCode("1", phone, 16).getCode());
        String code = server.lastCode(phone);
        assertNotNull(code);

        // EmailOrPhoneLoginTask's order: country id, phone, code, code type
        StandardBaseResult<Account> result = LoginManager.getInstance().loginByAuthCode(context, "1", phone, code, 16);

        assertEquals(0, result.getCode());
        // The phone had no account, so the login registers one and flags the result as a new
        // login; the server's new account becomes the current one.
        assertTrue(result.getResult().isNewLogin());
        StubServer.Acc registered = server.findAccount(phone);
        assertNotNull(registered);
        assertEquals(registered.userId, current().getUserId());
    }

    @Test
    public void smsAccountLogsInWithThePasswordItSet() throws Exception {
        String phone = "13800000004";
        new ApiClient(context).requestAuthCode("1", phone, 16);
        String code = server.lastCode(phone);

        assertEquals(0, LoginManager.getInstance().loginByAuthCode(context, "1", phone, code, 16).getCode());
        // SetPasswordFragment's call, for the current account
        Account account = current();
        // Sets the password on the account the SMS login created; after logout the database has no
        // current account, so the next login must rely on the password alone.
        assertEquals(0, new ApiClient(context).setPassword(account, "new-pass-1").getCode());
        CorePlatform.getInstance().logout(context);
        assertNull(AccountDatabase.getInstance(context).getCurrentAccount());

        assertEquals(0, LoginManager.getInstance().loginByUsername(context, phone, "new-pass-1").getCode());
        // The password login reaches the same userId that the SMS login registered, not a new
        // account.
        assertEquals(account.getUserId(), AccountDatabase.getInstance(context).getCurrentAccount().getUserId());
    }

    @Test
    public void serverConfigReachesEvdavanConfigAndPreferences() throws Exception {
        // Both entries are placed in the server's app config before loading; oneKeySmsLogin is a
        // nested map of carrier id and key.
        server.appConfig.put("qq_app_id", "1100000077");
        Map<String, Object> oneKey = new HashMap<>();
        oneKey.put("appId", "300000000077");
        oneKey.put("appKey", "carrier-key-77");
        server.appConfig.put("oneKeySmsLogin", oneKey);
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
        // The load calls back asynchronously, so the checks below wait until the config has
        // arrived.
        waitFor(() -> !loaded.isEmpty());

        // QqLoginHandler creates its QQ session from this id
        assertEquals("1100000077", AppPreferences.getInstance().getQqAppId(context));
        // the one-key auth handlers read the carrier's key here
        assertEquals("carrier-key-77", EvdavanConfig.getInstance().getAdConfig(context).getAppKey());
    }

    @Test
    public void securityLockCodeArrivesDecryptedAndAuthorizesTheDevice() throws Exception {
        loggedIn("13900000003");
        LiteCommon lite = new LiteCommon();

        Heard<SecurityLockInfo> info = new Heard<>();
        // The lock info supplies the authorization code, which the second device call uses.
        lite.queryLocksInfo(context, 7, info);
        waitFor(() -> info.done);
        Heard<StandardTimeInfo> wrong = new Heard<>();
        // Each call is awaited before the next, so the rejected code (reported as 1) and the
        // accepted one reach the server in that order.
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
        // Accepting the code hands back an OTP key, and the device then validates with code 0.
        assertNotNull(added.data.getOtpKey());
        assertEquals(0, valid.code);
    }

    @Test
    public void unknownTokenLogsTheAccountOut() throws Exception {
        loggedIn("13900000002");
        Account account = current();
        // Revoking the tokens leaves the current Account holding a token the server no longer
        // knows.
        server.revokeTokens(account.getUserId());

        final List<Integer> reported = new ArrayList<>();
        new AccountUpdateTasks(context).updateNickname(account, "NewNick", false, reported::add);
        waitFor(() -> !reported.isEmpty());

        // 2 = token invalid, heard first
        assertEquals(2, (int) reported.get(0));
        assertNull(current());
        // The server nick is still "user" plus the id, so the rename never applied, and the local
        // account has been logged out.
        assertEquals("user" + account.getUserId(), server.accounts.get(account.getUserId()).nick);
    }
}
