/*
 * Exercises account services through the platform's public calls against StubServer. Each test
 * logs a player in through helpers from the base class, drives the SDK's activities, fragments and
 * dialogs by view id, and then checks both what the game's listeners heard and what the server
 * recorded. Web pages are checked by the address their WebView last loaded. Results arrive
 * asynchronously; they are awaited with waitFor and collected by small listener objects (Heard,
 * BindHeard, AuthHeard). Phone and face checks depend on system properties that the tests set
 * before a check and that clearStandIns clears after every test.
 */
package com.evdavan.sdk.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.Manifest;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.EvdavanConfig;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.JobTestBase;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.OnlineDevice;
import com.evdavan.sdk.bean.UserAuthResult;
import com.evdavan.sdk.bean.UserAuthResult2;
import com.evdavan.sdk.db.AccountDatabase;
import com.evdavan.sdk.lite.params.AuthType;
import com.evdavan.sdk.manager.AppPreferences;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.ui.auth.VoiceAuthFragment;
import com.evdavan.sdk.ui.login.PasswordLoginFragment;
import com.evdavan.sdk.ui.setting.AccountSettingFragment;
import com.evdavan.sdk.ui.setting.CancelBindFragment;
import com.evdavan.sdk.ui.setting.RealNameFragment;
import com.evdavan.sdk.ui.setting.LoginDeviceManageFragment;
import com.evdavan.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Account services: login devices, web pages, passport link, real name, extra verification, VIP, lite account calls. */
public class AccountServiceJobsTest extends JobTestBase {

    /** A returning player whom the game logs in (loginForGame, automatic login of the stored account). */
    private Account playing(String name) throws Exception {
        // storedPlayer keeps an account on the device, which loginForGame then logs in without a
        // login form.
        storedPlayer(name);
        List<Integer> codes = new ArrayList<>();
        platform.loginForGame(game, codes::add);
        agreeTerms();
        waitFor(() -> !codes.isEmpty());
        // The game's login listener reports success as 1, unlike the 0 returned by the lite calls.
        assertEquals(1, (int) codes.get(0));
        return current();
    }

    private List<OnlineDevice> onlineDevices() throws Exception {
        Heard<List<OnlineDevice>> heard = new Heard<>();
        // Heard keeps the listener's code and data; code 0 means the list came back.
        platform.getOnlineDevices(context, "0", heard);
        waitFor(() -> heard.done);
        assertEquals(0, heard.code);
        return heard.data;
    }

    @Test
    public void otherLoginDeviceIsForcedOffline() throws Exception {
        StubServer.Acc acc = loggedIn("13900000021");
        String otherToken = current().getToken();
        // Logs the same account in a second time. The first session, whose token was saved just
        // above, becomes the other device, and devices index 1 belongs to this one.
        assertEquals(0, LoginManager.getInstance().loginByUsername(context, acc.phone, "pass-1234").getCode());
        String myDevice = (String) acc.devices.get(1).get("deviceId");

        later();
        platform.startAccountHome(game);
        FragmentActivity home = startedActivity();
        view(shown(home), "lib_home_device").performClick();
        Fragment devices = shown(home);
        assertTrue(devices instanceof LoginDeviceManageFragment);
        ListView list = view(devices, "lib_login_device_manage_list_view");
        // The device list loads from the server, so the test waits until both sessions are listed.
        waitFor(() -> list.getAdapter().getCount() == 2);
        View mine = list.getAdapter().getView(0, null, list);
        View other = list.getAdapter().getView(1, null, list);
        assertTrue(text(view(mine, "lib_login_device_description_text_view")).endsWith(
                string("lib_device_your_device")));
        // This device's own row keeps the force-offline button INVISIBLE, so a player cannot cut
        // their own session.
        assertEquals(View.INVISIBLE, view(mine, "lib_force_device_to_off_line").getVisibility());

        view(other, "lib_force_device_to_off_line").performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);

        // Forcing the other device offline removes its token on the server.
        assertFalse(server.tokens.containsKey(otherToken));
        // The row view is built again so it reflects the adapter's updated data, which now shows
        // the offline label.
        View shown = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, view(shown, "lib_device_off_line_text_view").getVisibility());
        List<OnlineDevice> left = onlineDevices();
        assertEquals(1, left.size());
        assertEquals(myDevice, left.get(0).getDeviceId());

        // the lite call does the same from the game's own screen
        assertEquals(0, LoginManager.getInstance().loginByUsername(context, acc.phone, "pass-1234").getCode());
        List<OnlineDevice> two = onlineDevices();
        assertEquals(2, two.size());
        Heard<Void> off = new Heard<>();
        platform.offLineOneDevice(context, two.get(1).getDeviceId(), null, off);
        waitFor(() -> off.done);
        assertEquals(0, off.code);
        assertEquals(1, onlineDevices().size());
    }

    /** The address the SDK web page the SDK started last loads. */
    private String loadedPage() throws Exception {
        FragmentActivity page = startedActivity();
        // find takes the first WebView under the decor view; its shadow records the last address
        // passed to it.
        WebView web = find(page.getWindow().getDecorView(), WebView.class);
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void webPagesLoadThePlayersAddresses() throws Exception {
        Account player = playing("13900000022");
        // The role and server set here appear in the query parameters checked below.
        platform.setRoleAndServer(game, "role-7", "Knight", 12, "Server 12");

        later();
        platform.startCustomer(game);
        Uri kefu = Uri.parse(loadedPage());
        // Only scheme, authority and path are compared; the query parameters are checked one by
        // one after this.
        assertEquals(server.url() + "/m/toKefu", kefu.getScheme() + "://" + kefu.getAuthority() + kefu.getPath());
        assertEquals(String.valueOf(player.getUserId()), kefu.getQueryParameter("userId"));
        assertEquals(player.getToken(), kefu.getQueryParameter("token"));
        assertEquals("role-7", kefu.getQueryParameter("roleId"));
        assertEquals("12", kefu.getQueryParameter("serverId"));
        assertEquals("Server 12", kefu.getQueryParameter("serverName"));

        later();
        platform.startAccountManage(game);
        FragmentActivity manage = startedActivity();
        assertTrue(shown(manage) instanceof AccountSettingFragment);
        // The close-account row opens a web page whose query carries the token, the app id, and
        // the role and server.
        view(shown(manage), "lib_rl_close_account").performClick();
        Uri close = Uri.parse(loadedPage());
        assertEquals("/m/newApi/kefu/closeAccount", close.getPath());
        assertEquals(player.getToken(), close.getQueryParameter("token"));
        assertEquals(StubServer.APP_ID, close.getQueryParameter("appId"));
        assertEquals("12", close.getQueryParameter("serverId"));
        assertEquals("role-7", close.getQueryParameter("roleId"));

        platform.openPolicyOnWebView(game, server.url() + "/web/terms");
        assertEquals(server.url() + "/web/terms", loadedPage());

        // The invite address has a fixed host, not the server's address, and its sign is the app
        // id, the user id and 1, joined by colons.
        assertEquals("http://user.evdavan.com/m/toApp?sign=" + StubServer.APP_ID + ":" + player.getUserId() + ":1",
                platform.getExternalInviteUrl(game));
    }

    @Test
    public void passportIsLinkedForTheGameAndUnlinkedInSettings() throws Exception {
        playing("13900000023");
        StubServer.Acc acc = server.findAccount("13900000023");
        // Creates on the server the passport account and password that the link form below
        // submits.
        server.addPassport("wm-linker", "pp-secret");

        BindHeard listener = new BindHeard();
        platform.gameBindWmPassport(game, listener);
        FragmentActivity link = startedActivity();
        Fragment form = shown(link);
        ((TextView) view(form, "et_account")).setText("wm-linker");
        ((TextView) view(form, "et_password")).setText("pp-secret");
        view(form, "btn_link").performClick();
        // A successful link switches the page to CancelBindFragment; clicking its lib_change_bind
        // button closes the page.
        waitFor(() -> shown(link) instanceof CancelBindFragment);
        view(shown(link), "lib_change_bind").performClick();
        idle();

        // Exactly one callback: success, with the linked passport's name.
        assertEquals(Arrays.asList("success wm-linker"), listener.heard);
        assertTrue(link.isFinishing());
        assertEquals("wm-linker", acc.wmAccount);
        assertEquals("wm-linker", platform.showWmPassport(game));
        // once linked, the game hears the passport at once
        BindHeard again = new BindHeard();
        platform.gameBindWmPassport(game, again);
        waitFor(() -> !again.heard.isEmpty());
        assertEquals(Arrays.asList("success wm-linker"), again.heard);

        // the settings page shows the server's link (not the copy cached in memory, gone after a restart)
        CorePlatform.getInstance().setToken((String) null);
        later();
        platform.startAccountManage(game);
        FragmentActivity manage = startedActivity();
        Fragment settings = shown(manage);
        waitFor(() -> "wm-linker".equals(text(view(settings, "lib_wm_passport"))));
        view(settings, "lib_rl_wanmei_pass").performClick();
        view(shown(manage), "lib_change_bind").performClick();
        ShadowDialog.getLatestDialog().findViewById(
                id("positiveButton")).performClick();
        // Unlinking clears the account's wmUid on the server, and the page then returns to the
        // settings fragment.
        waitFor(() -> acc.wmUid == null);
        waitFor(() -> shown(manage) instanceof AccountSettingFragment);
        assertEquals(null, platform.showWmPassport(game));
    }

    /** Opens the in-game real-name page; returns the page's activity. */
    private FragmentActivity realNamePage(List<Integer> heard) throws Exception {
        // Each result code the real-name listener reports is appended to heard.
        platform.realNameAuthentication(game, heard::add);
        FragmentActivity page = startedActivity();
        assertTrue(shown(page) instanceof RealNameFragment);
        return page;
    }

    private void submit(FragmentActivity page, String name, String id) {
        ((TextView) view(shown(page), "etRealNameInput")).setText(name);
        ((TextView) view(shown(page), "etIdNumberInput")).setText(id);
        view(shown(page), "btnConfirm").performClick();
    }

    /** The SDK's message dialog on screen, once one shows. */
    private Dialog messageDialog() throws Exception {
        Dialog[] found = new Dialog[1];
        // Checks every dialog Robolectric has seen each time waitFor polls. Dismissed dialogs stay
        // in that list, so only one still showing with a tv_msg view is taken; if several match,
        // the last one wins.
        waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && view(dialog.getWindow().getDecorView(), "tv_msg") != null) {
                    found[0] = dialog;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private String dialogText() throws Exception {
        return text(view(messageDialog().getWindow().getDecorView(), "tv_msg"));
    }

    private void confirmDialog() throws Exception {
        view(messageDialog().getWindow().getDecorView(), "positiveButton").performClick();
        // Runs the work the click posts, such as closing the page or calling the listener.
        idle();
    }

    @Test
    public void playerIsRealNamedInGame() throws Exception {
        StubServer.Acc acc = loggedIn("13900000024");
        assertFalse(platform.isHasIdentification(game));
        List<Integer> heard = new ArrayList<>();

        FragmentActivity page = realNamePage(heard);
        submit(page, "Zhang San", "110105199001011234");
        // A successful submission finishes the page.
        waitFor(() -> page.isFinishing());

        assertEquals(Arrays.asList(0), heard);
        assertEquals(string("lib_real_name_commit_card_info_success"), ShadowToast.getTextOfLatestToast());
        assertEquals("Zhang San", acc.realName);
        assertTrue(platform.isHasIdentification(game));
        assertEquals("Zhang San", current().getIdentification().getRealName());
        // The real name is stored in the account database as well as in the account held in
        // memory.
        assertEquals("Zhang San", AccountDatabase.getInstance(context).getAllAccounts().get(0)
                .getIdentification().getRealName());

        // Asking again once the player is real-named shows a toast and starts no activity.
        platform.realNameAuthentication(game, heard::add);
        assertEquals(string("lib_toast_has_realnamed_tips"), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void identificationDropsTheAccountForAFreshLogin() throws Exception {
        StubServer.Acc acc = loggedIn("13900000034");
        // Makes the server demand a real name from this account.
        acc.realNameRequired = true;
        later();
        platform.startAccountHome(game);
        FragmentActivity home = startedActivity();
        List<Integer> states = new ArrayList<>();

        // The cast picks the listener type that identification takes.
        platform.identification(game, (EvdavanPlatform.OnIdentificationStateListener) states::add);

        // The call finishes the open account home, logs the player out and deletes every stored
        // account, so the login status falls to 0.
        assertTrue(home.isFinishing());
        assertEquals(null, current());
        assertTrue(AccountDatabase.getInstance(context).getAllAccounts().isEmpty());
        assertEquals(0, platform.getLoginStatus(game));

        // told of the logout (5), the game logs in afresh; the server's real-name gate stops it until a name is given
        List<Integer> codes = new ArrayList<>();
        platform.loginForGame(game, codes::add, false);
        agreeTerms();
        FragmentActivity login = startedActivity();
        ((CheckBox) view(shown(login), "lib_cb_user_protocol")).setChecked(true);
        ((TextView) view(shown(login), "lib_account")).setText(acc.phone);
        view(shown(login), "lib_next").performClick();
        waitFor(() -> shown(login) instanceof PasswordLoginFragment);
        ((TextView) view(shown(login), "lib_password")).setText("pass-1234");
        view(shown(login), "lib_login_button").performClick();
        FragmentActivity realName = startedActivity();
        // The login listener hears nothing while the real-name page is still open after the
        // password login.
        assertTrue(codes.isEmpty());
        ((TextView) view(shown(realName), "lib_real_name_input_edit_text")).setText("Li Lei");
        ((TextView) view(shown(realName), "lib_ID_number_input_edit_text")).setText("110101199003077777");
        view(shown(realName), "lib_real_name_authenticate_confirm_button").performClick();
        waitFor(() -> !codes.isEmpty());

        // the login-time page reports to the login listener only
        assertEquals(Arrays.asList(1), codes);
        // The identification listener from before the logout hears nothing from this page.
        assertTrue(states.isEmpty());
        assertEquals("Li Lei", acc.realName);
        assertTrue(platform.isHasIdentification(game));
    }

    @Test
    public void reviewDialogsFollowTheServerAndBackReportsMinusOne() throws Exception {
        loggedIn("13900000026");
        FragmentActivity first = realNamePage(new ArrayList<>());
        // This first account takes the ID number that the second player tries to reuse below.
        submit(first, "Wang Wu", "110105199001015678");
        waitFor(() -> first.isFinishing());

        loggedIn("13900000027");
        List<Integer> heard = new ArrayList<>();
        FragmentActivity page = realNamePage(heard);
        // no such birth date: the review fails, the player may edit and send again
        submit(page, "Li Si", "110105199013011234");
        // Html.fromHtml strips the markup from the string resource so it matches the plain text
        // the dialog shows.
        assertEquals(Html.fromHtml(string("lib_real_name_review_failed")).toString(), dialogText());
        confirmDialog();
        // Confirming the failure dialog leaves the page open for another try.
        assertFalse(page.isFinishing());
        assertFalse(platform.isHasIdentification(game));
        // Backing out of the page reports -1 to the listener.
        page.onBackPressed();
        assertEquals(Arrays.asList(-1), heard);

        // a number another account gave already: under review, kept once the player confirms
        heard.clear();
        FragmentActivity again = realNamePage(heard);
        submit(again, "Li Si", "110105199001015678");
        assertEquals(Html.fromHtml(string("lib_real_name_under_review")).toString(), dialogText());
        assertFalse(platform.isHasIdentification(game));
        confirmDialog();
        assertTrue(again.isFinishing());
        assertEquals(Arrays.asList(0), heard);
        // The identification is kept with status 2 while it is under review.
        assertEquals(2, current().getIdentification().getStatus());
    }

    /** Records what the auth listener heard: "ok", "fail <code>" or "cancel". */
    private static class AuthHeard implements EvdavanPlatform.OnAuthListener {
        /**
         * Each callback appends one entry built with the auth type's toString. Tests compare the
         * whole list, so a second callback would show up as an extra entry.
         */
        final List<String> heard = new ArrayList<>();

        @Override
        public void onAuthSuccess(AuthType authType) {
            heard.add("ok " + authType);
        }

        @Override
        public void onAuthFail(AuthType authType, int code, String message) {
            heard.add("fail " + authType + " " + code);
        }

        @Override
        public void onAuthCancel(AuthType authType) {
            heard.add("cancel " + authType);
        }
    }

    @After
    public void clearStandIns() {
        // Clears all three properties after every test, so a value one test sets cannot steer the
        // next test's phone or face check.
        for (String key : new String[]{"stub.geetest.token", "stub.cmcc.token", "stub.face"}) {
            System.clearProperty(key);
        }
    }

    private List<String> auth(AuthType type, String gameToken) throws Exception {
        AuthHeard listener = new AuthHeard();
        platform.authAccount(game, type, gameToken, listener);
        // Returns as soon as the first callback arrives; tests then compare the list as it stands.
        waitFor(() -> !listener.heard.isEmpty());
        return listener.heard;
    }

    private UserAuthResult authResult(String gameToken) throws Exception {
        UserAuthResult[] result = new UserAuthResult[1];
        platform.queryAuthResult(game, gameToken, new EvdavanPlatform.OnQueryAuthResultListener() {
            @Override
            public void onQuerySuccess(UserAuthResult r) {
                result[0] = r;
            }

            @Override
            public void onQueryFail(int code, String message) {
                // A failed query throws on the thread that calls back, which fails the test with
                // the code and message.
                throw new AssertionError(code + " " + message);
            }
        });
        waitFor(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void phoneIsVerifiedThroughTheServersChannels() throws Exception {
        playing("13900000028");
        // Marks the SIM as ready for the phone checks below.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(TelephonyManager.SIM_STATE_READY);
        // Status 0 for a game token that has not been verified.
        assertEquals(0, authResult("game-1").getStatus());

        // one-click (Geetest) first: the SIM's number is the bound phone
        System.setProperty("stub.geetest.token", "13900000028");
        assertEquals(Arrays.asList("ok MOBILE"), auth(AuthType.MOBILE, "game-1"));
        UserAuthResult result = authResult("game-1");
        assertEquals(1, result.getStatus());
        // A verified result carries a token.
        assertTrue(result.getToken() != null);

        // without one-click, the carrier's one-key login; a SIM of another number is refused
        System.clearProperty("stub.geetest.token");
        System.setProperty("stub.cmcc.token", "13700000000");
        // Code 1 when the number from the SIM is not the account's bound phone.
        assertEquals(Arrays.asList("fail MOBILE 1"), auth(AuthType.MOBILE, "game-2"));
        System.setProperty("stub.cmcc.token", "13900000028");
        assertEquals(Arrays.asList("ok MOBILE"), auth(AuthType.MOBILE, "game-2"));
        assertEquals(1, authResult("game-2").getStatus());

        // neither: the voice code page
        System.clearProperty("stub.cmcc.token");
        AuthHeard listener = new AuthHeard();
        platform.authAccount(game, AuthType.MOBILE, "game-3", listener);
        FragmentActivity page = startedActivity();
        Fragment voice = shown(page);
        assertTrue(voice instanceof VoiceAuthFragment);
        // The voice page shows the bound phone with its middle digits masked.
        waitFor(() -> "139****0028".equals(text(view(voice, "tvNumber"))));
        ((CheckBox) view(voice, "cbUserProtocol")).setChecked(true);
        view(voice, "btnConfirm").performClick();
        // Confirming asks the server to send a code, so the test waits until one exists for the
        // phone.
        waitFor(() -> server.lastCode("13900000028") != null);
        assertEquals("17", server.outbox.get(server.outbox.size() - 1).type);
        // Typing the server's code into the code view's EditText completes the check without
        // another click.
        find(view(voice, "vcvAuthCode"), EditText.class).setText(server.lastCode("13900000028"));
        waitFor(() -> !listener.heard.isEmpty());
        assertEquals(Arrays.asList("ok MOBILE"), listener.heard);
        assertTrue(page.isFinishing());
        assertEquals(1, authResult("game-3").getStatus());
    }

    /** A player with a real name asks for an identity check and agrees to the face-check terms. */
    private AuthHeard agreeToFaceCheck(String phone, String gameId) throws Exception {
        StubServer.Acc acc = server.addAccount(phone, "pass-1234");
        // Gives the account a real name and a masked ID number before it logs in.
        acc.realName = "Zhao Liu";
        acc.idNumber = "1101**********1234";
        assertEquals(0, LoginManager.getInstance().loginByUsername(context, acc.phone, "pass-1234").getCode());

        AuthHeard listener = new AuthHeard();
        platform.authAccount(game, AuthType.IDENTITY, gameId, listener);
        // The face-check terms are a DialogFragment added to the game's fragment manager under
        // this tag.
        waitFor(() -> game.getFragmentManager().findFragmentByTag("facial_terms_dialog") != null);
        DialogFragment terms = (DialogFragment) game.getFragmentManager()
                .findFragmentByTag("facial_terms_dialog");
        view(terms.getDialog().getWindow().getDecorView(), "btn_positive").performClick();
        return listener;
    }

    @Test
    public void identityIsVerifiedByFaceCapture() throws Exception {
        // The camera permission is granted beforehand, so no permission request gets in the way.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        System.setProperty("stub.face", "pass");

        AuthHeard listener = agreeToFaceCheck("13900000029", "game-4");
        // Takes the face-capture activity the check starts, so it is not left for a later
        // startedActivity call.
        startedActivity();
        waitFor(() -> !listener.heard.isEmpty());

        assertEquals(Arrays.asList("ok IDENTITY"), listener.heard);
        assertEquals(1, authResult("game-4").getStatus());
    }

    @Test
    public void identityCheckIsCancelledWhenTheCameraIsRefused() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);

        AuthHeard listener = agreeToFaceCheck("13900000092", "game-6");
        // Runs pending fragment transactions so the permission fragment exists before it is looked
        // up by tag.
        game.getFragmentManager().executePendingTransactions();
        // the player says no when asked for the camera
        game.getFragmentManager().findFragmentByTag("evdavan_permission_request")
                .onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                        new int[]{PackageManager.PERMISSION_DENIED});
        waitFor(() -> !listener.heard.isEmpty());

        // A refused camera is reported as a cancel, not a fail.
        assertEquals(Arrays.asList("cancel IDENTITY"), listener.heard);
    }

    @Test
    public void phoneCheckSkipsAChannelItDoesNotKnow() throws Exception {
        playing("13900000093");
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(TelephonyManager.SIM_STATE_READY);
        // Mobile channels are configured in the order 109 then 101; the check must still succeed
        // through the second one.
        UserAuthResult2 config = new UserAuthResult2();
        config.userAuthTypes = new UserAuthResult2.AuthTypeGroup();
        config.userAuthTypes.mobile = new ArrayList<>();
        for (int code : new int[]{109, 101}) {
            UserAuthResult2.AuthCodeItem item = new UserAuthResult2.AuthCodeItem();
            item.code = code;
            config.userAuthTypes.mobile.add(item);
        }
        EvdavanConfig.getInstance().setConfigInfo(config);
        try {
            System.setProperty("stub.cmcc.token", "13900000093");
            assertEquals(Arrays.asList("ok MOBILE"), auth(AuthType.MOBILE, "game-7"));
        } finally {
            // Puts the config back in finally, so later tests do not inherit this channel list.
            EvdavanConfig.getInstance().setConfigInfo(null);
        }
    }

    @Test
    public void verificationNeedsABoundPhoneOrARealName() throws Exception {
        // An e-mail account with no phone and no real name fails the mobile check with 9002 and
        // the identity check with 9001, and nothing is recorded for the game token.
        loggedIn("player@mail.example.com");
        assertEquals(Arrays.asList("fail MOBILE 9002"), auth(AuthType.MOBILE, "game-5"));
        assertEquals(Arrays.asList("fail IDENTITY 9001"), auth(AuthType.IDENTITY, "game-5"));
        assertEquals(0, authResult("game-5").getStatus());
    }

    private int bigRState() throws Exception {
        List<Integer> states = new ArrayList<>();
        platform.loadBigRState(game, (state, message) -> states.add(state));
        waitFor(() -> !states.isEmpty());
        // Returns the first state the listener reports; any message that comes with it is ignored.
        return states.get(0);
    }

    @Test
    public void vipServicePageOpensOnlyForALevelOneAccount() throws Exception {
        StubServer.Acc vip = loggedIn("13900000030");
        // The service level is changed on the server after login and is read when loadBigRState
        // queries it.
        vip.serviceLevel = 1;
        assertEquals(1, bigRState());
        platform.showBigRService(game);
        assertEquals(server.url() + "/web/vip?userId=" + vip.userId, loadedPage());

        loggedIn("13900000031");
        assertEquals(0, bigRState());
        platform.showBigRService(game);
        // At level 0 the service page opens no activity.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void liteAccountCallsReadAndForgetTheStoredAccounts() throws Exception {
        StubServer.Acc first = loggedIn("13900000032");
        StubServer.Acc second = loggedIn("13900000033");
        // The nick is changed on the server after login, so getUserInfo must fetch it fresh to see
        // NewNick.
        second.nick = "NewNick";

        Heard<Account> info = new Heard<>();
        platform.getUserInfo(context, info);
        waitFor(() -> info.done);
        assertEquals("NewNick", info.data.getNick());
        // the public form hides the e-mail and all but the phone's last four digits
        assertEquals("0033", info.data.getPhone());

        List<Account> history = platform.getAccountHistory(context);
        assertEquals(2, history.size());
        // The last login is the second account, and its phone is masked in the same way.
        assertEquals(second.userId, platform.getLastLoginAccount(context).getUserId());
        assertEquals("0033", platform.getLastLoginAccount(context).getPhone());

        // Removing the current account logs the player out and leaves only the first account in
        // the history.
        assertTrue(platform.removeAccount(context, platform.getLastLoginAccount(context)));
        assertEquals(null, current());
        assertEquals(1, platform.getAccountHistory(context).size());
        assertEquals(first.userId, platform.getAccountHistory(context).get(0).getUserId());
    }

    @Test
    public void countryCodesComeFromTheCacheAndAreLoadedWhenMissing() throws Exception {
        // The first call finds the cache empty, returns null and starts a load; later calls return
        // the loaded list.
        assertEquals(null, platform.getCountryCodeList(context));
        waitFor(() -> platform.getCountryCodeList(context) != null);
        // Index 1 of the list the server returns has code 852.
        assertEquals("852", platform.getCountryCodeList(context).get(1).getCode());
    }

    @Test
    public void updateConfigsBringsWhatTheServerChangedSince() throws Exception {
        server.appConfig.put("qq_app_id", "1100000077");
        platform.updateConfigs(context);
        waitFor(() -> "1100000077".equals(AppPreferences.getInstance().getQqAppId(context)));

        // A second update with a changed value shows that each call fetches what changed since the
        // last one, not only the first values.
        server.appConfig.put("qq_app_id", "1100000078");
        platform.updateConfigs(context);
        waitFor(() -> "1100000078".equals(AppPreferences.getInstance().getQqAppId(context)));
    }
}
