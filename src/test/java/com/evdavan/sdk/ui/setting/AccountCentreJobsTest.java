/*
 * Drives the person-centre pages and the platform's lite calls under Robolectric against the stub
 * server: opening home and settings, nickname and avatar changes, binding, verifying and changing
 * a phone, binding an e-mail address, and changing the password. Tests change StubServer.Acc
 * fields directly to set up server state, act through platform calls or by clicking views found by
 * resource name, and then check the server account, AccountDatabase, current() and the text on
 * screen. Helpers share the steps of the flows: settings() opens settings and drains requests,
 * enterAccount fills a bind page, enterCode types the code the stub server recorded in
 * server.lastCode, and phoneBroadcasts collects the values of the bind-or-verify broadcast.
 */
package com.evdavan.sdk.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.TextView;

import com.evdavan.sdk.JobTestBase;
import com.evdavan.sdk.db.AccountDatabase;
import com.evdavan.sdk.lite.EvdavanResponseCallback;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.ui.BaseAuthCodeFragment;
import com.evdavan.sdk.ui.theme.AccountHomeFragment;
import com.evdavan.sdk.ui.view.AlertDialog;
import com.evdavan.sdk.ui.view.VerifyCodeView;
import com.evdavan.sdk.util.StringUtils;
import com.evdavan.sdk.util.avatar.CropImage;
import com.evdavan.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Person centre jobs: account pages, nickname, avatar, phone and e-mail binding, password. */
public class AccountCentreJobsTest extends JobTestBase {

    /** The Activity the SDK started last, by class name, without building it. */
    private static String nextStarted() {
        // Pops the intent the SDK last started and gives its class name without creating the
        // activity; null when nothing was started.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void accountPagesShowTheServersAccountAndAskForLoginFirst() throws Exception {
        // No one is logged in yet, so account management must send the player to a screen in the
        // login package.
        later();
        platform.startAccountManage(game);
        waitForStart();
        String loginScreen = nextStarted();
        assertTrue(loginScreen, loginScreen.contains(".ui.login."));

        StubServer.Acc acc = loggedIn("13900000011");
        // Changed at the server after login, so the settings page can only show these values if it
        // fetches the account from the server.
        acc.nick = "ServerNick";
        acc.email = "player@mail.example.com";
        later();
        platform.startAccountHome(game);
        ActivityPersonCenter home = startedActivity();
        assertTrue(shown(home) instanceof AccountHomeFragment);
        assertEquals(string("lib_account_home"), text(find(view(shown(home), "lib_title_layout"), TextView.class)));
        // The account has no avatar, so a non-null background shows the placeholder was set.
        assertNotNull(view(shown(home), "lib_account_avatar").getBackground()); // the placeholder of an account without one
        view(shown(home), "lib_home_setting").performClick();
        Fragment settings = shown(home);
        assertTrue(settings instanceof AccountSettingFragment);
        // The nickname appears only after the asynchronous load, hence the wait.
        waitFor(() -> "ServerNick".equals(text(view(settings, "lib_nickname"))));
        // The phone number is masked to its first three and last four digits.
        assertEquals("139****0011", text(view(settings, "lib_phone_number")));
        assertEquals(StringUtils.maskAccount("player@mail.example.com"), text(view(settings, "lib_email")));

        later();
        // Now that someone is logged in, account management opens settings directly.
        platform.startAccountManage(game);
        assertTrue(shown(startedActivity()) instanceof AccountSettingFragment);
    }

    /** The home's real-name row leads a player without a real name to enter it, then shows the record. */
    @Test
    public void homeRealNameRowEntersTheNameThenShowsIt() throws Exception {
        StubServer.Acc acc = loggedIn("13900000012");
        later();
        platform.startAccountHome(game);
        ActivityPersonCenter home = startedActivity();
        // With no real name on record the row opens the entry page; confirming finishes the
        // activity and stores the name at the server.
        view(shown(home), "lib_home_real_name").performClick();
        assertTrue(shown(home) instanceof RealNameFragment);
        ((EditText) view(shown(home), "etRealNameInput")).setText("Zhang San");
        ((EditText) view(shown(home), "etIdNumberInput")).setText("110105199001011234");
        view(shown(home), "btnConfirm").performClick();
        waitFor(home::isFinishing);
        assertEquals("Zhang San", acc.realName);

        later();
        platform.startAccountHome(game);
        ActivityPersonCenter again = startedActivity();
        view(shown(again), "lib_home_real_name").performClick();
        // Once a real name exists the same row opens RealNameFragment2, whose text ends with the
        // current account's real name.
        assertTrue(shown(again) instanceof RealNameFragment2);
        assertTrue(text(view(shown(again), "lib_real_name_confirmed_text_view"))
                .endsWith(current().getIdentification().getRealName()));
    }

    /** Opens account settings as the game does, once the page has loaded the account from the server. */
    private ActivityPersonCenter settings() throws Exception {
        later();
        platform.startAccountManage(game);
        ActivityPersonCenter centre = startedActivity();
        assertTrue(shown(centre) instanceof AccountSettingFragment);
        // Draining requests here lets callers read views already filled from the server's account.
        finishRequests();
        return centre;
    }

    @Test
    public void newNicknameIsSavedAtTheServerAndInTheDatabase() throws Exception {
        StubServer.Acc acc = loggedIn("13900000021");
        ActivityPersonCenter centre = settings();
        Fragment settings = shown(centre);
        view(settings, "lib_rl_nickname").performClick();
        Fragment modify = shown(centre);
        assertTrue(modify instanceof ModifyNickFragment);

        ((EditText) view(modify, "lib_nick")).setText("Hero2024");
        view(modify, "lib_confirm").performClick();
        // Saving returns to the same settings fragment instance, so the wait compares identity.
        waitFor(() -> shown(centre) == settings);

        // The new nickname must be in the server account, the local database, the in-memory
        // current account and the settings row.
        assertEquals("Hero2024", acc.nick);
        assertEquals("Hero2024", AccountDatabase.getInstance(context).getAccount(acc.userId).getNick());
        assertEquals("Hero2024", current().getNick());
        assertEquals("Hero2024", text(view(settings, "lib_nickname")));
        assertEquals(string("lib_updating_nickname_succeed"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nicknameRulesAndLiteCodes() throws Exception {
        StubServer.Acc acc = loggedIn("13900000022");
        List<Integer> heard = new ArrayList<>();
        // Each of these inputs is refused locally with a toast and never reaches the listener. By
        // the byte count in the comments below, "abc" is 3 bytes and the nine Chinese characters
        // are 18 bytes.
        String[][] refused = {{"", "lib_tips_nickname_not_empty"}, {acc.nick, "lib_tips_nickname_duplicate"},
                {"abc", "lib_modify_nick_error"}, {"一二三四五六七八九", "lib_modify_nick_error"}};
        for (String[] nick : refused) {
            platform.updateNickName(context, nick[0], false, heard::add);
            idle();
            // Uses the refused input as the assertion message, so a failure names the case.
            assertEquals(nick[0], string(nick[1]), ShadowToast.getTextOfLatestToast());
        }
        assertTrue(heard.isEmpty());

        // four spaces pass the byte rule; the server refuses a blank name: 1
        platform.updateNickName(context, "    ", false, heard::add);
        waitFor(() -> heard.size() == 1);
        // Chinese characters count two bytes: 8 of them are 16 bytes
        platform.updateNickName(context, "一二三四五六七八", false, heard::add);
        waitFor(() -> heard.size() == 2);
        assertEquals(Arrays.asList(1, 0), heard);
        assertEquals("一二三四五六七八", acc.nick);

        // a token the server no longer knows: the game hears 2, once
        server.revokeTokens(acc.userId);
        platform.updateNickName(context, "一二三四五六七", false, heard::add);
        waitFor(() -> heard.size() > 2);
        assertEquals(Arrays.asList(1, 0, 2), heard);
    }

    /** A picture file as the album hands it over. */
    private File picture(String name, int size) throws Exception {
        // A solid blue size×size PNG written to the cache dir, so its path works wherever the SDK
        // expects a picked file.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void pickedAndCroppedPictureBecomesTheAvatar() throws Exception {
        StubServer.Acc acc = loggedIn("13900000031");
        ActivityPersonCenter centre = settings();

        // the album answers with the picked file; the photo selector sends it to be cropped
        Intent picked = new Intent().setData(Uri.fromFile(picture("picked.png", 400)));
        // The test feeds in the album's result under request code 9 and expects the photo selector
        // to start cropping under request code 10.
        shadowOf(centre).callOnActivityResult(9, Activity.RESULT_OK, picked);
        ShadowActivity.IntentForResult crop = shadowOf(centre).getNextStartedActivityForResult();
        assertEquals(10, crop.requestCode);
        // Building CropImage with the crop intent runs it to a RESULT_OK result, which
        // receiveResult then delivers back to the centre.
        CropImage cropper = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        shadowOf(centre).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());

        // The avatar URL comes from the server's upload, so the cached account, the database and
        // the server must agree.
        waitFor(() -> current().getAvatar() != null);
        assertEquals(acc.avatar, current().getAvatar());
        assertEquals(acc.avatar, AccountDatabase.getInstance(context).getAccount(acc.userId).getAvatar());
        assertEquals(string("lib_uploading_succeed"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void avatarOverOneMebibyteIsRefused() throws Exception {
        StubServer.Acc acc = loggedIn("13900000032");
        // The file is one byte over 1024×1024, just past the size the test calls one mebibyte.
        File big = new File(context.getCacheDir(), "big.png");
        try (FileOutputStream out = new FileOutputStream(big)) {
            out.write(new byte[1024 * 1024 + 1]);
        }
        List<Integer> heard = new ArrayList<>();
        platform.updateAvatarImg(context, picture("small.png", 96).getPath(), false, heard::add);
        waitFor(() -> !heard.isEmpty());
        platform.updateAvatarImg(context, big.getPath(), false, heard::add);
        // A refused file calls back nothing that could be awaited, so the test sleeps and idles,
        // then checks that only the first upload reported 0.
        Thread.sleep(500);
        idle();

        assertEquals(Arrays.asList(0), heard);
        assertTrue(acc.avatar.endsWith("small.png"));
    }

    /** The bind_or_verify_phone values the SDK broadcast. */
    private List<Integer> phoneBroadcasts() {
        List<Integer> values = new ArrayList<>();
        // Each broadcast appends its bind_or_verify_phone value, or 0 if the extra is absent; the
        // returned list grows as later broadcasts arrive.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                values.add(intent.getIntExtra("bind_or_verify_phone", 0));
            }
        }, new IntentFilter("evdavan.intent.action.BIND_OR_VERIFY_PHONE"));
        return values;
    }

    /** Types the code the server sent to this phone or address into the code page on top. */
    private void enterCode(FragmentActivity activity, String to) throws Exception {
        // Waits for a code page to be on top and for the server to have sent a code to this
        // target; the code can only be typed once both are true.
        waitFor(() -> shown(activity) instanceof BaseAuthCodeFragment && server.lastCode(to) != null);
        // The code is typed into the view's child at index 1, the EditText it reads.
        VerifyCodeView codeView = view(shown(activity), "lib_auth_code_view");
        ((EditText) codeView.getChildAt(1)).setText(server.lastCode(to));
    }

    /** Enters a number or address on the bind page on top and confirms it. */
    private void enterAccount(FragmentActivity activity, String account) {
        ((EditText) view(shown(activity), "lib_bind_account")).setText(account);
        // Confirming the number or address asks the server to send a code, which enterCode then
        // waits for.
        view(shown(activity), "lib_confirm").performClick();
    }

    @Test
    public void gameBindsAPhoneWithTheCodeTheServerSent() throws Exception {
        // Logged in by e-mail, so the account starts with no phone.
        StubServer.Acc acc = loggedIn("player1@mail.example.com");
        List<Integer> broadcasts = phoneBroadcasts();
        BindHeard listener = new BindHeard();
        later();
        platform.startBindPhone(game, listener);
        ActivityPersonCenter centre = startedActivity();
        assertTrue(shown(centre) instanceof BindPhoneFragment2);

        enterAccount(centre, "13900000041");
        enterCode(centre, "13900000041");
        waitFor(() -> !listener.heard.isEmpty());

        // The game hears success with the masked number, and the SDK broadcasts the value 1 for a
        // bind.
        assertEquals(Arrays.asList("success 139****0041"), listener.heard);
        assertEquals(Arrays.asList(1), broadcasts);
        assertEquals("13900000041", acc.phone);
        assertEquals("13900000041", current().getPhone());
        assertTrue(centre.isFinishing());
    }

    /** Taps "confirm" on the confirm dialog the SDK shows. */
    private void confirmDialog() throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(
                id("positiveButton")).performClick();
        idle();
    }

    @Test
    public void phoneOfAnotherAccountIsOfferedAsContactPhone() throws Exception {
        // The phone belongs to another account, so the SDK asks in a dialog before linking it only
        // as the contact phone. The account's own phone stays null, but the game still hears
        // success.
        server.addAccount("13900000051", "other-pass");
        StubServer.Acc acc = loggedIn("player2@mail.example.com");
        BindHeard listener = new BindHeard();
        later();
        platform.startBindPhone(game, listener);
        ActivityPersonCenter centre = startedActivity();

        enterAccount(centre, "13900000051");
        enterCode(centre, "13900000051");
        confirmDialog();
        waitFor(() -> !listener.heard.isEmpty());

        assertEquals("13900000051", acc.contactPhone);
        assertEquals(null, acc.phone);
        assertEquals(Arrays.asList("success 139****0051"), listener.heard);
    }

    @Test
    public void bindPhoneIsLeftRefusedOrNotNeeded() throws Exception {
        StubServer.Acc acc = loggedIn("player3@mail.example.com");
        BindHeard listener = new BindHeard();
        later();
        platform.startBindPhone(game, listener);
        ActivityPersonCenter centre = startedActivity();
        // Leaving the page with back reports "cancel" to the game.
        centre.onBackPressed();
        assertEquals(Arrays.asList("cancel"), listener.heard);

        // bound meanwhile (e.g. on another device): the refresh finds it and the game hears success
        acc.phone = "13900000052";
        later();
        platform.startBindPhone(game, listener);
        // The refresh finds the phone and reports success without the page being used.
        waitFor(() -> listener.heard.size() == 2);
        assertEquals("success 139****0052", listener.heard.get(1));
        later();
        // A third call with the phone bound only shows a toast.
        platform.startBindPhone(game, listener);
        assertEquals(string("lib_tips_bound_phone"), ShadowToast.getTextOfLatestToast());

        // For a GM account the SDK shows a toast, starts no screen and doesn't call the listener,
        // which keeps its two entries.
        StubServer.Acc gm = server.addAccount("gm@mail.example.com", "gm-pass");
        gm.gmAccount = true;
        assertEquals(0, LoginManager.getInstance().loginByUsername(context, gm.email, "gm-pass").getCode());
        later();
        platform.startBindPhone(game, listener);
        assertEquals(string("lib_verify_gm_failed"), ShadowToast.getTextOfLatestToast());
        assertEquals(2, listener.heard.size());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void boundPhoneIsChangedWithCodesToTheOldAndTheNewNumber() throws Exception {
        StubServer.Acc acc = loggedIn("13900000061");
        ActivityPersonCenter centre = settings();
        view(shown(centre), "lib_rl_phone_number").performClick();
        waitFor(() -> shown(centre) instanceof CancelBindFragment);
        // A fresh account's rebind hint is formatted with 3 and 0.
        assertEquals(String.format(string("lib_rebind_times_remain"), 3, 0),
                text(view(shown(centre), "lib_bind_times_tips1")));

        // Changing needs a code to the current number first; only after that does the bind page
        // for the new number open, with its own code.
        view(shown(centre), "lib_change_bind").performClick();
        enterCode(centre, "13900000061");
        waitFor(() -> shown(centre) instanceof BindPhoneFragment2);
        enterAccount(centre, "13900000062");
        enterCode(centre, "13900000062");
        waitFor(() -> shown(centre) instanceof CancelBindFragment);

        assertEquals("13900000062", acc.phone);
        // One completed change raises rebindUsed from 0 to 1.
        assertEquals(1, acc.rebindUsed);
        assertEquals("13900000062", current().getPhone());
        assertEquals("139****0062", text(view(shown(centre), "lib_bind_account")));
    }

    @Test
    public void noRebindTimesLeftOffersNoChange() throws Exception {
        StubServer.Acc acc = loggedIn("13900000063");
        // With rebindUsed at 3 the hint switches to the limit text and the button only confirms.
        // Tapping it returns to settings without sending any code, so the outbox stays empty.
        acc.rebindUsed = 3;
        ActivityPersonCenter centre = settings();
        view(shown(centre), "lib_rl_phone_number").performClick();
        waitFor(() -> shown(centre) instanceof CancelBindFragment);
        assertEquals(String.format(string("lib_rebind_times_remain_limit"), 3),
                text(view(shown(centre), "lib_bind_times_tips1")));
        assertEquals(string("lib_confirm"), text(view(shown(centre), "lib_change_bind")));

        view(shown(centre), "lib_change_bind").performClick();
        assertTrue(shown(centre) instanceof AccountSettingFragment);
        assertEquals(0, server.outbox.size());
    }

    /** Runs one lite call and returns its result code (0 success). */
    private int lite(java.util.function.Consumer<EvdavanResponseCallback<Object>> call) throws Exception {
        // Heard records when the callback ran and its code; waiting on done keeps a call from
        // being read before it answers.
        Heard<Object> heard = new Heard<>();
        call.accept(heard);
        waitFor(() -> heard.done);
        return heard.code;
    }

    @Test
    public void litePhoneCallsBindChangeAndLinkAtTheServer() throws Exception {
        StubServer.Acc acc = loggedIn("player6@mail.example.com");
        server.addAccount("13900000064", "other-pass");
        // The test expects 10008 for a number that already has an account and 0 for a free one.
        assertEquals(10008, lite(cb -> platform.checkUsername(context, "13900000064", cb)));
        assertEquals(0, lite(cb -> platform.checkUsername(context, "13900000065", cb)));

        assertEquals(0, lite(cb -> platform.sendPhoneCaptcha(context, "1", "13900000065", 12, cb)));
        // A wrong code leaves the bind refused with 1, and the correct code then binds.
        assertEquals(1, lite(cb -> platform.checkPhoneCaptchaAndBind(context, null, "000000x", "13900000065", cb)));
        assertEquals(0, lite(cb -> platform.checkPhoneCaptchaAndBind(context, null,
                server.lastCode("13900000065"), "13900000065", cb)));
        assertEquals("13900000065", acc.phone);
        assertEquals("13900000065", current().getPhone());

        // change: a code to the bound phone, then one to the new number
        assertEquals(0, lite(cb -> platform.sendPhoneCaptcha(context, 13, cb)));
        assertEquals(0, lite(cb -> platform.checkPhoneCaptcha(context, server.lastCode("13900000065"), cb)));
        assertEquals(0, lite(cb -> platform.sendPhoneCaptcha(context, "1", "13900000066", 13, cb)));
        assertEquals(0, lite(cb -> platform.checkPhoneCaptchaAndChangeBind(context, null,
                server.lastCode("13900000066"), "13900000066", cb)));
        assertEquals("13900000066", acc.phone);
        assertEquals(1, acc.rebindUsed);

        // another account's phone becomes the contact phone
        assertEquals(0, lite(cb -> platform.sendPhoneCaptcha(context, "1", "13900000064", 12, cb)));
        assertEquals(0, lite(cb -> platform.addContactInfo(context, server.lastCode("13900000064"), "13900000064",
                null, cb)));
        assertEquals("13900000064", acc.contactPhone);
    }

    @Test
    public void gameVerifiesTheBoundPhone() throws Exception {
        loggedIn("13900000071");
        List<Integer> broadcasts = phoneBroadcasts();
        later();
        platform.verifyPhoneState(game);
        FragmentActivity page = startedActivity();
        // With a phone bound, verifying opens the code page for that phone; success broadcasts 2.
        assertTrue(shown(page) instanceof BindPhoneFragment);
        enterCode(page, "13900000071");
        waitFor(() -> !broadcasts.isEmpty());
        assertEquals(Arrays.asList(2), broadcasts);
        assertTrue(page.isFinishing());

        later();
        platform.verifyPhoneState(game);
        FragmentActivity again = startedActivity();
        // Backing out of a second verification broadcasts 3.
        again.onBackPressed();
        idle();
        assertEquals(Arrays.asList(2, 3), broadcasts);
    }

    @Test
    public void verifyingWithoutABoundPhoneOpensTheBindPage() throws Exception {
        loggedIn("player7@mail.example.com");
        later();
        platform.verifyPhoneState(game);
        // With no phone bound, verifying opens the bind page instead.
        assertTrue(shown(startedActivity()) instanceof BindPhoneFragment2);
    }

    @Test
    public void emailIsBoundWithItsCodeAndShown() throws Exception {
        StubServer.Acc acc = loggedIn("13900000081");
        ActivityPersonCenter centre = settings();
        view(shown(centre), "lib_rl_email").performClick();
        assertTrue(shown(centre) instanceof BindEmailFragment);

        enterAccount(centre, "player8@mail.example.com");
        enterCode(centre, "player8@mail.example.com");
        waitFor(() -> shown(centre) instanceof CancelBindFragment);
        assertEquals("player8@mail.example.com", acc.email);
        assertEquals("player8@mail.example.com", current().getEmail());
        // The bound page masks the address with maskEmail, while settings uses maskAccount for the
        // same address.
        assertEquals(StringUtils.maskEmail("player8@mail.example.com"), text(view(shown(centre), "lib_bind_account")));

        view(shown(centre), "lib_change_bind").performClick();
        assertTrue(shown(centre) instanceof AccountSettingFragment);
        assertEquals(StringUtils.maskAccount("player8@mail.example.com"), text(view(shown(centre), "lib_email")));
    }

    /** Opens the change-password page as the game does; the code goes to the account's contact. */
    private FragmentActivity changePasswordPage(String contact) throws Exception {
        later();
        platform.startChangePassword(game);
        FragmentActivity page = startedActivity();
        assertTrue(shown(page) instanceof ForgotVerificationFragment);
        // Opening the page already sends a code to the contact, and no loading dialog may still be
        // showing.
        assertTrue(server.lastCode(contact) != null);
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        return page;
    }

    @Test
    public void changePasswordStopsWithAMessageWhenTheServerNoLongerKnowsThePhone() throws Exception {
        StubServer.Acc acc = loggedIn("13900000092");
        // The server's user name and phone now differ from the cached account's, so the password
        // change is refused with a toast and no screen starts.
        acc.userName = "moved-92";
        acc.phone = "13900000093";
        later();
        platform.startChangePassword(game);
        finishRequests();
        idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        assertEquals(string("AccountManagerFragment_2"), ShadowToast.getTextOfLatestToast());
    }

    private void submitPassword(FragmentActivity page, String code, String password, String again) {
        ((EditText) view(shown(page), "etAuthCode")).setText(code);
        ((EditText) view(shown(page), "etInputPwd")).setText(password);
        ((EditText) view(shown(page), "etConfirmPwd")).setText(again);
        view(shown(page), "btnConfirm").performClick();
    }

    @Test
    public void passwordIsChangedWithAPhoneCodeAndUsedAtTheNextLogin() throws Exception {
        StubServer.Acc acc = loggedIn("13900000091");
        FragmentActivity page = changePasswordPage("13900000091");
        submitPassword(page, server.lastCode("13900000091"), "new-pass-91", "new-pass-91");
        waitFor(page::isFinishing);

        assertEquals(string("lib_update_password_success"), ShadowToast.getTextOfLatestToast());
        assertEquals("new-pass-91", acc.password);
        // The old password now gets 1 and the new one 0.
        assertEquals(1, LoginManager.getInstance().loginByUsername(context, "13900000091", "pass-1234").getCode());
        assertEquals(0, LoginManager.getInstance().loginByUsername(context, "13900000091", "new-pass-91").getCode());
    }

    @Test
    public void newPasswordRulesThenAnEmailCode() throws Exception {
        StubServer.Acc acc = loggedIn("player9@mail.example.com");
        FragmentActivity page = changePasswordPage("player9@mail.example.com");
        String code = server.lastCode("player9@mail.example.com");
        // 5 and 17 characters get the same length toast, and a confirmation that doesn't match
        // gets its own toast. None of these reach the server, which still holds the old password.
        submitPassword(page, code, "12345", "12345");
        assertEquals(string("PasswordForgotResetPasswordFragment_3"), ShadowToast.getTextOfLatestToast());
        submitPassword(page, code, "12345678901234567", "12345678901234567");
        assertEquals(string("PasswordForgotResetPasswordFragment_3"), ShadowToast.getTextOfLatestToast());
        submitPassword(page, code, "new-pass-92", "new-pass-29");
        assertEquals(string("lib_password_not_same"), ShadowToast.getTextOfLatestToast());
        assertEquals("pass-1234", acc.password);

        submitPassword(page, code, "new-pass-92", "new-pass-92");
        waitFor(page::isFinishing);
        assertEquals("new-pass-92", acc.password);
    }
}
