/*
 * Drives the lite login API for a game that draws its own login screens, using the stub server.
 * Each test builds a LoginParams and passes it to platform.login inside an EvdavanLoginActionLite,
 * whose listener appends every reported state to the shared states list; the test then reads that
 * state and the stored account. Success is reported as 1 and rejected credentials or a revoked
 * token as 2, and a game without app info gets no state at all. Because states is shared, login
 * clears it before each attempt and returns only the first entry.
 */
package com.evdavan.sdk.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.JobTestBase;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.common.CaptchaType;
import com.evdavan.sdk.common.ThirdPlatform;
import com.evdavan.sdk.lite.params.AuthCodeLoginParams;
import com.evdavan.sdk.lite.params.CMCCOneFastLoginParams;
import com.evdavan.sdk.lite.params.LoginParams;
import com.evdavan.sdk.lite.params.PasswordLoginParams;
import com.evdavan.sdk.lite.params.ThirdLoginParams;
import com.evdavan.sdk.lite.params.TokenLoginParams;
import com.evdavan.sdk.lite.params.WanmeiLoginParams;
import com.evdavan.sdk.util.ResourceUtil;
import com.evdavan.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A game with its own login UI logs the player in through the lite API. */
public class LiteLoginJobsTest extends JobTestBase {

    /**
     * Filled only by listeners through states::add, in order of arrival; carrierTokenLogsIn
     * compares the whole list with [1], so a second callback there would fail it.
     */
    private final List<Integer> states = new ArrayList<>();

    /**
     * System properties live for the whole JVM, so the Sina token set in eachLoginKindLogsIn would
     * otherwise stay set for every later test.
     */
    @After
    public void clearSettings() {
        System.clearProperty("stub.weibo.token");
    }

    /** Logs in with the params; returns the state the game's listener heard. */
    private int login(LoginParams params) throws Exception {
        // eachLoginKindLogsIn calls this six times, so without the clear the wait below would
        // return at once on the previous login's state.
        states.clear();
        platform.login(game, new EvdavanLoginActionLite(params, true, states::add));
        // Waits for the listener, then idles so main-thread work queued behind the callback has
        // run before the caller reads the current account.
        waitFor(() -> !states.isEmpty());
        idle();
        // Only the first state counts; any later callback for the same login is ignored here.
        return states.get(0);
    }

    private long currentId() {
        return current().getUserId();
    }

    /** Sends a code as the game's own screen asks for it; returns the code the player received. */
    private String sendCode(String phone, CaptchaType type) throws Exception {
        // Holds exactly one entry once either callback runs: the code the server recorded on
        // success, or null on failure, so a failed send surfaces as a failing login below.
        List<String> sent = new ArrayList<>();
        platform.sendAuthCode(game, "1", phone, type, new OnSendCaptchaStateListener() {
            @Override
            public void onSuccess() {
                // Read inside onSuccess, after the server has answered, so lastCode already holds
                // the code it just sent to this phone.
                sent.add(server.lastCode(phone));
            }

            @Override
            public void onFail(int code, String message) {
                sent.add(null);
            }
        });
        waitFor(() -> !sent.isEmpty());
        return sent.get(0);
    }

    @Test
    public void eachLoginKindLogsIn() throws Exception {
        StubServer.Acc player = server.addAccount("13900000071", "pass-1234");

        assertEquals(1, login(new PasswordLoginParams("13900000071", "pass-1234")));
        assertEquals(player.userId, currentId());

        // The stored Account carries the token; clearing the current account makes the token login
        // restore the player instead of finding them still logged in.
        Account stored = current();
        CorePlatform.getInstance().setAccount(null);
        assertEquals(1, login(new TokenLoginParams(stored)));
        assertEquals(player.userId, currentId());

        String sms = sendCode("13900000071", CaptchaType.SMS);
        assertEquals(1, login(new AuthCodeLoginParams("1", "13900000071", sms, CaptchaType.SMS)));
        // The voice request must also leave its message in the outbox, and its type is checked on
        // the newest entry only.
        String voice = sendCode("13900000071", CaptchaType.VOICE);
        assertEquals("17", server.outbox.get(server.outbox.size() - 1).type);
        assertEquals(1, login(new AuthCodeLoginParams("1", "13900000071", voice, CaptchaType.VOICE)));
        assertEquals(player.userId, currentId());

        // Set just before the Sina login, which the stub answers for this token; the @After method
        // clears it.
        System.setProperty("stub.weibo.token", "wb-lite-1");
        assertEquals(1, login(new ThirdLoginParams(ThirdPlatform.SINA)));
        // The account the Sina login lands on is recorded on the server with platform 2, and the
        // passport login below with platform 3.
        assertEquals(2, server.accounts.get(currentId()).platform);

        server.addPassport("wm_lite", "wm-pass-2");
        assertEquals(1, login(new WanmeiLoginParams("wm_lite", "wm-pass-2")));
        assertEquals(3, server.accounts.get(currentId()).platform);
    }

    /** The carrier's token logs a new account in; it has no password yet and the player skips setting one. */
    @Test
    public void carrierTokenLogsIn() throws Exception {
        // This login does not call back at once: it opens a set-password screen, and only after
        // the skip button is pressed does exactly one success state arrive.
        platform.login(game, new EvdavanLoginActionLite(new CMCCOneFastLoginParams("cmcc-lite-1"), true, states::add));
        Activity setPassword = startedActivity();
        setPassword.findViewById(id("lib_skip")).performClick();
        idle();

        assertEquals(Arrays.asList(1), states);
        assertEquals(0, server.accounts.get(currentId()).platform);
    }

    /** The server asks the passport's account to bind a phone: the lite login leaves that to the game. */
    @Test
    public void passportAccountThatMustBindAPhoneLogsInAsOtherLiteLogins() throws Exception {
        long passport = server.addPassport("wm_bind", "wm-pass-3");
        // The flag goes on the platform-3 third-party account keyed by the passport id as a
        // string, the same record the passport login below reaches.
        server.thirdAccount(3, String.valueOf(passport)).bindPhoneRequired = true;

        assertEquals(1, login(new WanmeiLoginParams("wm_bind", "wm-pass-3")));
        // The login still reports 1, and the game's activity is not closed by a bind-phone step.
        assertFalse(game.isFinishing());
    }

    @Test
    public void badTokenOrPasswordFails() throws Exception {
        StubServer.Acc player = server.addAccount("13900000072", "pass-1234");
        assertEquals(2, login(new PasswordLoginParams("13900000072", "wrong-pass")));

        assertEquals(1, login(new PasswordLoginParams("13900000072", "pass-1234")));
        Account stored = current();
        // Revoking the player's tokens on the server leaves the stored Account holding a stale
        // token, which the token login must reject with 2.
        server.revokeTokens(player.userId);
        assertEquals(2, login(new TokenLoginParams(stored)));
    }

    @Test
    public void withoutAppInfoNothingIsCalledBack() throws Exception {
        // a game that never gave the SDK its app info
        context.getSharedPreferences("evdavan_sdk_preferences", Context.MODE_PRIVATE).edit().clear().commit();
        set(CorePlatform.class, CorePlatform.getInstance(), "appInfo", null);

        server.addAccount("13900000073", "pass-1234");
        platform.login(game, new EvdavanLoginActionLite(new PasswordLoginParams("13900000073", "pass-1234"), true,
                states::add));
        // No callback ever comes, so there is nothing for waitFor to wait on; a fixed pause and an
        // idle let the failing attempt finish before the toast and the empty list are checked.
        Thread.sleep(300);
        idle();

        assertEquals(ResourceUtil.getString(context, "lib_init_app_error"), ShadowToast.getTextOfLatestToast());
        assertTrue(states.isEmpty());
    }
}
