/*
 * Drives the SDK's login against the stub server, acting as the player: each test puts the login
 * option numbers into the server's app config, starts the game's login request, agrees to the
 * terms and then taps icons or dialog buttons. A third-party answer is simulated by a system
 * property that a test sets just before the attempt that should succeed; clearSettings removes
 * those properties after every test and turns debug mode off. Each login result reaches the shared
 * listener, which appends the result code to codes, so a test waits for codes to fill and then
 * checks that it is exactly [1] and what platform the current account has. With debug mode on, the
 * SDK's events go to the log under "EventTracker", and loggedEvent searches them.
 */
package com.evdavan.sdk.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.JobTestBase;
import com.evdavan.sdk.common.ThirdPlatform;
import com.evdavan.sdk.jsbridge.SliderCaptchaCallNative;
import com.evdavan.sdk.util.ProtocolUtil;
import com.evdavan.sdk.util.ResourceUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The player logs in with WeChat, QQ, Weibo, the carrier's one-key login or the passport. */
public class ThirdPartyLoginJobsTest extends JobTestBase {

    /**
     * Result codes handed to the login listener, in arrival order; after a success a test expects
     * exactly one entry, 1, and after a failure or a fallback to the phone page it expects none.
     */
    private final List<Integer> codes = new ArrayList<>();
    /**
     * One listener for every login request in a test, so every result lands in the same list.
     */
    private final EvdavanPlatform.OnLoginListener listener = codes::add;

    /**
     * Runs after each test so that a stub answer or debug mode left by one test cannot make the
     * next test's login succeed or fill its log.
     */
    @After
    public void clearSettings() {
        platform.setDebugMode(context, false);
        // These are the properties tests set to give a WeChat, QQ, Weibo or carrier attempt an
        // answer.
        for (String key : new String[]{"stub.weixin.code", "stub.qq.token", "stub.weibo.token", "stub.cmcc.token"}) {
            System.clearProperty(key);
        }
    }

    /** The game asks for login with the server offering these login options; the player agrees to the terms. */
    private void askLogin(Integer... options) throws Exception {
        // The options are the icon numbers the page offers; e.g. loginPage(1, 2) offers QQ and
        // Weibo, and tapIcon uses the same numbers.
        server.appConfig.put("loginOptionConfig", Arrays.asList(options));
        platform.loginForGame(game, listener);
        // The terms must be accepted before the login page starts, so startedActivity after this
        // returns that page.
        agreeTerms();
    }

    /** The phone login page, reached as the game asks for login. */
    private Activity loginPage(Integer... options) throws Exception {
        askLogin(options);
        Activity page = startedActivity();
        assertTrue(page instanceof ActivityStartAccount);
        return page;
    }

    /**
     * Clicks a button, found by its resource name, in the dialog shown last, then idles so the
     * click's work on the main thread is done before the test asserts.
     */
    private static void clickDialog(String button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.findViewById(ResourceUtil.getId(dialog.getContext(), button)).performClick();
        idle();
    }

    @Test
    public void weChatIconLogsIn() throws Exception {
        // Set before the page opens so the first WeChat attempt gets a code.
        System.setProperty("stub.weixin.code", "wx-code-1");
        Activity page = loginPage(13);

        tapIcon(page, 13);
        clickDialog("positiveButton"); // the sensitive-info notice
        startedActivity(); // WeChat answers the SDK's WXEntryActivity
        // The login finishes off the test thread, so the test waits for the listener rather than
        // asserting at once.
        waitFor(() -> !codes.isEmpty());

        assertEquals(Arrays.asList(1), codes);
        // 13 is both the icon tapped and the platform recorded on the logged-in account.
        assertEquals(13, current().getPlatform());
    }

    @Test
    public void doThirdLoginNeedsWeChatInstalled() throws Exception {
        // Called directly, with no WeChat property set: the SDK shows its "not installed" toast
        // and starts no activity.
        platform.doThirdLogin(game, ThirdPlatform.WEIXIN, listener);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(ResourceUtil.getString(context, "lib_not_install_webchat"), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // With the property set, the same call now reaches the entry activity and completes the
        // login.
        System.setProperty("stub.weixin.code", "wx-code-2");
        platform.doThirdLogin(game, ThirdPlatform.WEIXIN, listener);
        startedActivity();
        waitFor(() -> !codes.isEmpty());
        assertEquals(Arrays.asList(1), codes);
        assertEquals(13, current().getPlatform());
    }

    @Test
    public void qqIconLogsInThroughTheServer() throws Exception {
        platform.setDebugMode(context, true); // the SDK's events go to its log
        Activity page = loginPage(1, 2);

        tapIcon(page, 1);
        clickDialog("positiveButton");
        // Without a QQ token the toast is the SDK's error prefix followed by the reason, and
        // nothing is reported as success.
        assertEquals(ResourceUtil.getString(context, "lib_login_error") + "QQ is not available",
                ShadowToast.getTextOfLatestToast());
        // Only visible because debug mode was switched on above.
        assertTrue(loggedEvent("loginFailSDK"));
        assertTrue(codes.isEmpty());

        // Giving QQ a token; the second tap needs no notice dialog.
        System.setProperty("stub.qq.token", "qq-token-1");
        tapIcon(page, 1); // the notice was accepted once
        waitFor(() -> !codes.isEmpty());
        assertEquals(Arrays.asList(1), codes);
        assertEquals(1, current().getPlatform());
    }

    @Test
    public void weiboIconLogsIn() throws Exception {
        Activity page = loginPage(2);

        tapIcon(page, 2);
        clickDialog("positiveButton");
        // Unlike QQ, Weibo's failure toast carries no prefix.
        assertEquals("Weibo is not available", ShadowToast.getTextOfLatestToast());

        System.setProperty("stub.weibo.token", "wb-token-1");
        tapIcon(page, 2);
        waitFor(() -> !codes.isEmpty());
        assertEquals(Arrays.asList(1), codes);
        assertEquals(2, current().getPlatform());
    }

    /** Without the protocol agreed, Weibo's SDK is registered first, then the login runs once. */
    @Test
    public void weiboRegistersItsSdkOnce() throws Exception {
        // Called directly without the terms agreed: the first call only logs from the Weibo
        // handler and gives no result.
        platform.doThirdLogin(game, ThirdPlatform.SINA, listener);
        waitFor(() -> ShadowLog.getLogsForTag("SinaLoginHandler").size() > 0);
        // Idling after the log appears lets any queued main-thread work run, so an empty codes
        // list really means no login happened.
        idle();
        assertTrue(codes.isEmpty());
        assertFalse(ProtocolUtil.isAgreed());

        System.setProperty("stub.weibo.token", "wb-token-2");
        platform.doThirdLogin(game, ThirdPlatform.SINA, listener);
        waitFor(() -> !codes.isEmpty());
        idle();
        assertEquals(Arrays.asList(1), codes);
        // Two calls, one login and one account on the server.
        assertEquals(1, server.accounts.size());
    }

    /**
     * True when any line logged under "EventTracker" starts with "event=<name> "; the trailing
     * space stops e.g. "loginFail" from matching "loginFailSDK".
     */
    private static boolean loggedEvent(String event) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventTracker")) {
            if (item.msg.startsWith("event=" + event + " ")) {
                return true;
            }
        }
        return false;
    }

    /** The server offers one-key login (option 15, the carrier's app, 100% for every carrier). */
    private void offerOneKeyLogin() {
        Map<String, Object> oneKey = new HashMap<>();
        oneKey.put("appId", "300000000001");
        oneKey.put("appKey", "cmcc-app-key");
        // One chance per carrier, separated by dashes; a later test cuts this to "100" so a SIM on
        // the third carrier has none.
        oneKey.put("probability", "100-100-100");
        server.appConfig.put("oneKeySmsLogin", oneKey);
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A ready SIM is needed for one-key login to be tried; operator 46000 is a carrier that
        // the default chances cover.
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimOperator("46000");
    }

    @Test
    public void carrierOneKeyLogsIn() throws Exception {
        // With a carrier token the login completes without the phone page ever opening.
        System.setProperty("stub.cmcc.token", "cmcc-token-1");
        offerOneKeyLogin();
        askLogin(15, 13);

        Activity setPassword = startedActivity(); // the new account has no password yet: the player skips
        setPassword.findViewById(id("lib_skip")).performClick();
        idle();

        assertEquals(Arrays.asList(1), codes);
        assertEquals(1, server.accounts.size());
        // The logged-in user is the only account on the server, so the one-key login created it.
        assertEquals(server.accounts.keySet().iterator().next().longValue(),
                current().getUserId());
    }

    /** The server lists a chance for the first carrier only; a player on the third gets the phone page. */
    @Test
    public void oneKeyChanceMissingForTheCarrierShowsPhonePage() throws Exception {
        offerOneKeyLogin();
        ((Map<String, Object>) server.appConfig.get("oneKeySmsLogin")).put("probability", "100");
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Same config but the SIM now belongs to operator 46003, whose chance is missing from
        // "100".
        shadowOf(tm).setSimOperator("46003");
        askLogin(15, 13);

        Activity page = startedActivity();
        assertTrue(page instanceof ActivityStartAccount);
        // lib_next is on the phone-number page, which proves the fallback page was shown.
        assertNotNull(page.findViewById(id("lib_next")));
        assertTrue(codes.isEmpty());
    }

    @Test
    public void oneKeyWithoutCarrierTokenFallsBackToPhonePage() throws Exception {
        // Debug mode lets the failure event be logged; no carrier token is set, so the carrier's
        // authorisation fails.
        platform.setDebugMode(context, true);
        offerOneKeyLogin();
        askLogin(15, 13);

        Activity page = startedActivity();
        assertTrue(page instanceof ActivityStartAccount);
        assertNotNull(page.findViewById(id("lib_next")));
        assertTrue(loggedEvent("OneClickViewAuthFailed"));
        assertTrue(codes.isEmpty());
    }

    @Test
    public void passportIconLogsIn() throws Exception {
        // A passport account with these credentials exists on the stub server.
        long passportId = server.addPassport("wm_player", "wm-pass-1");
        Activity page = loginPage(93);
        tapIcon(page, 93);
        Activity login = startedActivity();
        EditText account = login.findViewById(id("lib_account"));
        EditText password = login.findViewById(id("lib_password"));
        // the page says what it is and what each field takes
        assertEquals(string("lib_wanmei_passport_login"), text(find(login.findViewById(id("lib_title_layout")), TextView.class)));
        assertEquals(string("lib_input_passport"), account.getHint().toString());
        assertEquals(string("lib_input_password"), password.getHint().toString());

        account.setText("wm_player");
        password.setText("wrong-pass");
        login.findViewById(id("lib_login_button")).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The wrong password is rejected with the server's message, and no login result arrives.
        assertEquals("wrong passport account or password", ShadowToast.getTextOfLatestToast());

        // after a wrong password the passport asks for the slider captcha; its page answers through the bridge
        password.setText("wm-pass-1");
        login.findViewById(id("lib_login_button")).performClick();
        // The second try brings up the slider captcha dialog; pending fragment transactions and
        // the main looper are run so its WebView exists before the lookup.
        waitFor(() -> login.getFragmentManager().findFragmentByTag("slider_captcha_dialog") != null);
        login.getFragmentManager().executePendingTransactions();
        idle();
        DialogFragment slider = (DialogFragment) login.getFragmentManager().findFragmentByTag("slider_captcha_dialog");
        SliderCaptchaCallNative bridge = (SliderCaptchaCallNative) shadowOf((WebView) slider.getDialog()
                .findViewById(id("lib_webview"))).getJavascriptInterface("sliderCaptcha");
        // The bridge gives out the captcha ticket as JSON; the stub server's answer for that
        // ticket is sent back through onResult, as the captcha page would.
        String ticket = new JSONObject(bridge.getAppTicket()).getString("ticket");
        bridge.onResult(new JSONObject().put("ticket", ticket).put("ecCode", server.solveSlider(ticket)).toString());
        waitFor(() -> !codes.isEmpty());
        assertEquals(Arrays.asList(1), codes);
        // A passport login is recorded as platform 3, not as its icon number 93.
        assertEquals(3, current().getPlatform());
    }
}
