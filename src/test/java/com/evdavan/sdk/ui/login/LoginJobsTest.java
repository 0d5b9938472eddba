/*
 * Robolectric tests walk the SDK's login activity through its pages. They tap views found by
 * resource name, then check which fragment is shown, which toasts and dialogs appear, what the
 * stub server's account records hold, and which codes reach the game's login listener. The helpers
 * chain together: loginScreen starts the flow, next moves from the phone page to the page that
 * follows, and tap clicks, drains the main looper with idle and then polls a condition with
 * waitFor. JUnit builds a new instance for each test, so the codes list starts empty in every
 * test.
 */
package com.evdavan.sdk.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evdavan.pay.common.VersionInfo;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.JobTestBase;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.db.AccountDatabase;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.ui.setting.BindPhoneFragment2;
import com.evdavan.sdk.util.ResourceUtil;
import com.evdavan.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The player logs in on the SDK's login screens. */
public class LoginJobsTest extends JobTestBase {

    /**
     * Listener codes in arrival order; tests compare it with one-element lists, so a second
     * callback or a missing one fails the assertion.
     */
    private final List<Integer> codes = new ArrayList<>();
    private final EvdavanPlatform.OnLoginListener listener = codes::add;

    /** The game asks for a login (without auto-login); the player agrees to the terms. */
    private Activity loginScreen() throws Exception {
        platform.loginForGame(game, listener, false);
        // Terms are agreed before the activity is taken, so the returned screen is the login page
        // and not the terms page that disagreeingToTheServerTermsStopsTheLogin opens.
        agreeTerms();
        return startedActivity();
    }

    /** A view of the fragment on screen (hidden fragments below it share ids). */
    private <T extends View> T view(Activity screen, String name) {
        // The lookup goes through the shown fragment rather than the activity, so a matching id in
        // a hidden page below is not returned.
        return view(shown(screen), name);
    }

    /** Types into a field of the page on screen. */
    private void type(Activity screen, String field, String text) {
        this.<TextView>view(screen, field).setText(text);
    }

    /** Taps a button of the page on screen and waits for the worker it starts. */
    private void tap(Activity screen, String button, Callable<Boolean> until) throws Exception {
        view(screen, button).performClick();
        // idle runs the click's queued main-thread work first; waitFor then polls for results that
        // arrive later, so a bare idle could return before the server answer is handled.
        idle();
        waitFor(until);
    }

    /** The phone page with the protocol ticked and a number typed; Next is tapped. */
    private void next(Activity screen, String phone, Class<?> page) throws Exception {
        ((CheckBox) view(screen, "lib_cb_user_protocol")).setChecked(true);
        type(screen, "lib_account", phone);
        // The wait ends only when the expected page class is on screen, so a wrong branch
        // (password page versus SMS code page) stalls here instead of failing later on a missing
        // view.
        tap(screen, "lib_next", () -> page.isInstance(shown(screen)));
        idle();
        // After the page change no dialog recorded by Robolectric may still be visible.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    @Test
    public void loginScreenOpensOnPhonePageOrStoredAccountsAndClosesWithCode3() throws Exception {
        Activity screen = loginScreen();
        // With no stored account the flow opens on the phone page; after storedPlayer it opens on
        // the stored-accounts page instead.
        assertTrue(shown(screen) instanceof PhoneLoginFragment);

        storedPlayer("13900000021");
        screen = loginScreen();
        assertTrue(shown(screen) instanceof SelectAccountFragment);

        screen.findViewById(id("login_close")).performClick();
        idle();
        // Closing the screen reports code 3 once, and the activity finishes.
        assertEquals(Arrays.asList(3), codes);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void registeredPhoneLogsInWithItsPassword() throws Exception {
        StubServer.Acc acc = server.addAccount("13900000031", "right-pass");
        Activity screen = loginScreen();
        next(screen, acc.phone, PasswordLoginFragment.class);

        type(screen, "lib_password", "wrong-pass");
        // The wait ends on any toast, and the text is checked next; the page must stay and no code
        // may be sent.
        tap(screen, "lib_login_button", () -> ShadowToast.getLatestToast() != null);
        assertEquals("wrong account or password", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(screen) instanceof PasswordLoginFragment);
        assertTrue(codes.isEmpty());

        type(screen, "lib_password", "right-pass");
        // A right password yields code 1, and the logged-in user is both the platform's current
        // account and the database's current account.
        tap(screen, "lib_login_button", () -> !codes.isEmpty());
        assertEquals(Arrays.asList(1), codes);
        assertEquals(acc.userId, current().getUserId());
        assertEquals(acc.userId, AccountDatabase.getInstance(context).getCurrentAccount().getUserId());
    }

    /** Types a code into the code boxes of the page on screen (a full code submits it). */
    private void enterCode(Activity screen, String code) {
        ViewGroup boxes = view(screen, "lib_auth_code_view");
        ((EditText) boxes.getChildAt(boxes.getChildCount() - 1)).setText(code);
        idle();
    }

    @Test
    public void newPhoneRegistersWithSmsCodeThenSetsAPassword() throws Exception {
        List<Boolean> registered = new ArrayList<>();
        platform.setOnRegisterSuccessListener((type, isNew) -> registered.add(isNew));
        String phone = "13900000041";
        Activity screen = loginScreen();
        next(screen, phone, SmsDynamicCodeVerifyFragment.class);

        // Picks a code that cannot match: if the server's last code is "000000" it types "111111",
        // otherwise "000000", so the wrong-code toast is guaranteed.
        enterCode(screen, "000000".equals(server.lastCode(phone)) ? "111111" : "000000");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("wrong verification code", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(screen) instanceof SmsDynamicCodeVerifyFragment);

        enterCode(screen, server.lastCode(phone));
        waitForStart();
        // The register listener fires once, with isNew true, before any login code arrives.
        assertEquals(Arrays.asList(true), registered);
        StubServer.Acc acc = server.findAccount(phone);
        assertEquals(acc.userId, current().getUserId());
        // After registering, a second activity opens on the set-password page for the new account.
        Activity setPassword = startedActivity();
        assertTrue(shown(setPassword) instanceof SetPasswordFragment);
        type(setPassword, "lib_password", "12345");
        view(setPassword, "lib_confirm").performClick();
        idle();
        // A five-character password is rejected without a server call that finishes the login, so
        // no code is sent yet.
        assertTrue(codes.isEmpty());
        type(setPassword, "lib_password", "new-pass-1");
        tap(setPassword, "lib_confirm", () -> !codes.isEmpty());
        assertEquals(Arrays.asList(1), codes);
        // The stub server's account record now holds the new password.
        assertEquals("new-pass-1", acc.password);
    }

    @Test
    public void emailAccountLogsInOnTheEmailPage() throws Exception {
        StubServer.Acc acc = server.addAccount("player@mail.example.com", "mail-pass");
        // doEvdavanLogin opens directly on the email page rather than the phone page.
        platform.doEvdavanLogin(game, listener);
        Activity screen = startedActivity();
        assertTrue(shown(screen) instanceof EmailLoginFragment);

        type(screen, "lib_email", acc.email);
        type(screen, "lib_password", "mail-pass");
        tap(screen, "lib_login_button", () -> !codes.isEmpty());
        assertEquals(Arrays.asList(1), codes);
        assertEquals(acc.userId, current().getUserId());
    }

    @Test
    public void forgottenEmailPasswordIsResetWithTheMailedCode() throws Exception {
        StubServer.Acc acc = server.addAccount("forgot@mail.example.com", "old-pass");
        platform.doEvdavanLogin(game, listener);
        Activity screen = startedActivity();
        view(screen, "lib_forget_password").performClick();
        idle();
        assertTrue(shown(screen) instanceof SendEmailFragment);

        type(screen, "lib_account", acc.email);
        // Confirming the address moves to the verification page; the code typed next is the one
        // the stub server recorded for that address.
        tap(screen, "lib_confirm", () -> shown(screen) instanceof PasswordForgotVerificationFragment);
        type(screen, "etAuthCode", server.lastCode(acc.email));
        type(screen, "etInputPwd", "new-pass-2");
        type(screen, "etConfirmPwd", "new-pass-2");
        // Resetting the password also logs the player in, so code 1 arrives without a separate
        // login step.
        tap(screen, "btnConfirm", () -> !codes.isEmpty());

        assertEquals(Arrays.asList(1), codes);
        assertEquals(acc.userId, current().getUserId());
        assertEquals("new-pass-2", acc.password);
    }

    /** The stored-accounts popup of the page on screen, opened by tapping the selected account. */
    private ListView accountList(Activity screen) {
        view(screen, "lib_selected_account_layout").performClick();
        idle();
        ViewGroup content = (ViewGroup) ((SelectAccountFragment) shown(screen)).popUp.getContentView();
        // The popup content is either the ListView itself or a container whose first child is the
        // list; both layouts are handled.
        return content instanceof ListView ? (ListView) content : (ListView) content.getChildAt(0);
    }

    private static int row(ListView list, long userId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Account) list.getAdapter().getItem(i)).getUserId() == userId) {
                return i;
            }
        }
        // A missing account fails the test here rather than clicking a row at a wrong index.
        throw new AssertionError("no row for " + userId);
    }

    @Test
    public void storedAccountIsPickedToLogInOrDeletedAfterConfirm() throws Exception {
        storedPlayer("13900000071");
        // Each storedPlayer call makes its player the current account, so the id is read straight
        // after it.
        long first = AccountDatabase.getInstance(context).getCurrentAccount().getUserId();
        storedPlayer("13900000072");
        long second = AccountDatabase.getInstance(context).getCurrentAccount().getUserId();
        Activity screen = loginScreen();

        ListView list = accountList(screen);
        // The row view is built from the adapter for the second account's position, so its delete
        // button can be clicked without scrolling.
        View secondRow = list.getAdapter().getView(row(list, second), null, list);
        // The clock is moved forward by five seconds before the delete tap.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        secondRow.findViewById(id("lib_delete")).performClick();
        idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The delete takes effect only after the confirm dialog's positive button.
        confirm.findViewById(id("positiveButton")).performClick();
        idle();
        assertNull(AccountDatabase.getInstance(context).getAccount(second));
        assertEquals(2, list.getAdapter().getCount()); // the first account and "new account"

        // Picks the first account by its adapter position; the view argument is null and the id is
        // 0.
        list.performItemClick(null, row(list, first), 0);
        tap(screen, "lib_login_layout", () -> !codes.isEmpty());
        assertEquals(Arrays.asList(1), codes);
        assertEquals(first, current().getUserId());
    }

    /** The title bar keeps its own height; the page's text and buttons get room below it, in its window. */
    private void titleAndPartsShow(View title, View... parts) {
        // The title height must equal 48 dp in pixels, rounded; at density 1.5 that is 72 px.
        assertEquals(Math.round(48 * context.getResources().getDisplayMetrics().density), title.getHeight());
        int[] at = new int[2];
        for (View part : parts) {
            part.getLocationInWindow(at);
            // Each part needs a positive height and a bottom edge (top in window plus height) no
            // lower than the root view's height, so nothing is pushed off the window.
            assertTrue(part.getHeight() > 0 && at[1] + part.getHeight() <= title.getRootView().getHeight());
        }
    }

    @Test
    public void disagreeingToTheServerTermsStopsTheLogin() throws Exception {
        platform.loginForGame(game, listener, false);
        Activity terms = startedActivity();
        // Without agreeTerms the login request opens the terms page first.
        assertTrue(shown(terms) instanceof AccountLoginFragment);
        titleAndPartsShow(terms.findViewById(id("lib_title_layout")), view(terms, "lib_textview"),
                view(terms, "lib_btn_cancel"), view(terms, "lib_btn_goto"));
        Spanned text = (Spanned) this.<TextView>view(terms, "lib_textview").getText();
        // The terms text carries exactly one clickable span.
        assertEquals(1, text.getSpans(0, text.length(), ClickableSpan.class).length);

        view(terms, "lib_btn_cancel").performClick(); // first shows why the terms matter
        idle();
        // The first cancel keeps the page open; only the second one finishes it.
        assertTrue(!terms.isFinishing());
        view(terms, "lib_btn_cancel").performClick();
        idle();
        assertTrue(terms.isFinishing());
        // No further activity is started and no code is sent, so the login stops completely.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(codes.isEmpty());
    }

    @Test
    public void inactiveGameAccountMustEnterAnActivationCode() throws Exception {
        StubServer.Acc acc = server.addAccount("13900000081", "pass-1234");
        // The stub account is marked inactive, so the password login stops at the activation page.
        acc.activeState = false;
        Activity activation = passwordLoginStopsAt(acc);
        assertTrue(codes.isEmpty());
        assertTrue(shown(activation) instanceof GameActivateFragment);
        type(activation, "lib_input_activation_num", "ACTIVATE-1");
        tap(activation, "lib_submit", () -> !codes.isEmpty());
        assertEquals(Arrays.asList(1), codes);
        // Submitting the code sets the stub account active again and finishes the login with code
        // 1.
        assertTrue(acc.activeState);
    }

    @Test
    public void simulatorLoginOffersQrLoginAndLogoTapsShowTheSdkVersion() throws Exception {
        platform.setSimulatorLogin(game, true);
        Activity screen;
        try {
            screen = loginScreen();
        } finally {
            // The flag is reset in finally even if opening the screen throws; the screen was
            // already built with the flag on.
            platform.setSimulatorLogin(game, false);
        }
        List<Object> icons = new ArrayList<>();
        for (int i = 1; i <= 5; i++) {
            // Collects the tags of the five other-login icons; the simulator flag must add an icon
            // tagged -100.
            icons.add(view(screen, "lib_other_login_" + i).getTag());
        }
        assertTrue(icons.contains(-100));

        // 21 taps on the logo are sent before one idle; the latest toast must then be the SDK
        // version string.
        for (int i = 0; i < 21; i++) {
            view(screen, "login_logo").performClick();
        }
        idle();
        assertEquals(VersionInfo.getSdkVersion(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverAskingForRealNameOpensTheRealNamePageBeforeLoginFinishes() throws Exception {
        StubServer.Acc acc = server.addAccount("13900000082", "pass-1234");
        // With realNameRequired the password login stops at the real-name page, and no code is
        // sent until the form is confirmed.
        acc.realNameRequired = true;
        Activity realName = passwordLoginStopsAt(acc);
        assertTrue(codes.isEmpty());
        assertTrue(shown(realName) instanceof RealNameInputFragment);
        type(realName, "lib_real_name_input_edit_text", "Li Lei");
        type(realName, "lib_ID_number_input_edit_text", "110101199003077777");
        tap(realName, "lib_real_name_authenticate_confirm_button", () -> !codes.isEmpty());
        assertEquals(Arrays.asList(1), codes);
        assertEquals("Li Lei", acc.realName);
        // After confirmation the name is stored on the stub account, and the platform reports that
        // identification is done.
        assertTrue(platform.isHasIdentification(context));
    }

    /** The player logs in with the account's phone and password; the server stops the login for a check. */
    private Activity passwordLoginStopsAt(StubServer.Acc acc) throws Exception {
        Activity screen = loginScreen();
        next(screen, acc.phone, PasswordLoginFragment.class);
        type(screen, "lib_password", acc.password);
        // Unlike tap, nothing waits on a condition here: the caller gets the next started
        // activity, which is the check page the server asked for.
        view(screen, "lib_login_button").performClick();
        return startedActivity();
    }

    @Test
    public void changedServerTermsShowTheTermsPageInsteadOfLoggingIn() throws Exception {
        StubServer.Acc acc = server.addAccount("13900000083", "pass-1234");
        acc.termsChanged = true;
        Activity terms = passwordLoginStopsAt(acc);
        assertTrue(shown(terms) instanceof ServiceTermsFragment);
        titleAndPartsShow(terms.findViewById(id("lib_title_layout")), view(terms, "lib_textview"),
                view(terms, "lib_btn_cancel"), view(terms, "lib_btn_goto"));
        view(terms, "lib_btn_goto").performClick();
        // Go opens a page whose URL is read from the started intent's extra.
        String link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("extra_url_to_load");
        // The link is the failure message, so a wrong URL shows up in the report.
        assertTrue(link, link.startsWith("https://") && link.endsWith("index"));

        view(terms, "lib_btn_cancel").performClick();
        idle();
        assertTrue(terms.isFinishing());
        assertTrue(codes.isEmpty());
        // Cancelling the changed terms leaves no current account and sends no code.
        assertNull(current());
    }

    @Test
    public void leavingTheRealNamePageAndConfirmingExitReturnsToTheLoginScreen() throws Exception {
        StubServer.Acc acc = server.addAccount("13900000084", "pass-1234");
        acc.realNameRequired = true;
        Activity realName = passwordLoginStopsAt(acc);

        realName.onBackPressed();
        idle();
        // Back on the real-name page shows a warning page and does not leave at once.
        assertTrue(shown(realName) instanceof TipsWarnFragment);
        Button exit = view(realName, "leftBtn");
        assertEquals(ResourceUtil.getString(context, "lib_confirm_and_exit"), exit.getText().toString());
        exit.performClick();
        idle();

        assertTrue(realName.isFinishing());
        // Confirming exit clears the temporary login account and starts the login activity again,
        // with no code and no current account.
        assertNull(LoginManager.getInstance().getAccountTemp());
        assertEquals(ActivityStartAccount.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(codes.isEmpty());
        assertNull(current());
    }

    @Test
    public void serverAskingForAFaceCheckLogsInOnceTheFaceIsVerified() throws Exception {
        StubServer.Acc acc = server.addAccount("13900000085", "pass-1234");
        acc.faceRequired = true;
        // Camera permission is granted before the login, so the face-check flow can go on past its
        // permission step.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity screen = loginScreen();
        next(screen, acc.phone, PasswordLoginFragment.class);
        type(screen, "lib_password", acc.password);
        tap(screen, "lib_login_button", () -> screen.getFragmentManager().findFragmentByTag("facial_terms_dialog") != null);
        // Pending fragment transactions run first, so the dialog fragment has its Dialog before
        // getDialog is called.
        screen.getFragmentManager().executePendingTransactions();
        assertTrue(codes.isEmpty());

        Dialog terms = ((DialogFragment) screen.getFragmentManager().findFragmentByTag("facial_terms_dialog")).getDialog();
        // (the WebView stand-in of the test host takes no size; the buttons below it do)
        titleAndPartsShow(terms.findViewById(id("title_layout")), terms.findViewById(id("btn_negative")),
                terms.findViewById(id("btn_positive")));
        // The property is set only around the positive tap and cleared in finally, so later tests
        // never see it.
        System.setProperty("stub.face", "pass");
        try {
            terms.findViewById(id("btn_positive")).performClick();
            idle();
            startedActivity(); // the face SDK's capture page
            waitFor(() -> !codes.isEmpty());
        } finally {
            System.clearProperty("stub.face");
        }
        assertEquals(Arrays.asList(1), codes);
        assertEquals(acc.userId, current().getUserId());
        // A passed face check clears the stub account's face requirement, and the login ends with
        // code 1.
        assertFalse(acc.faceRequired);
    }

    @Test
    public void thirdPartyAccountThatMustBindAPhoneGetsTheBindPageAndMaySkipIt() throws Exception {
        // The stub server's third-party account under type 1 with this token is marked as needing
        // a phone binding.
        server.thirdAccount(1, "qq-bind-1").bindPhoneRequired = true;
        Activity screen = loginScreen();
        System.setProperty("stub.qq.token", "qq-bind-1");
        try {
            tapIcon(screen, 1); // QQ
            ShadowDialog.getLatestDialog().findViewById(id("positiveButton")).performClick(); // the sensitive-info notice
            idle();
            // The wait must end inside the try, because the property has to stay set until the
            // login reaches the server.
            waitForStart();
        } finally {
            System.clearProperty("stub.qq.token");
        }
        Activity bind = startedActivity();
        assertTrue(shown(bind) instanceof BindPhoneFragment2);
        // The login screen closes and the bind page opens; no code is sent while binding is
        // pending.
        assertTrue(screen.isFinishing());
        assertTrue(codes.isEmpty());

        view(bind, "lib_skip").performClick();
        idle();
        // Skipping the bind finishes the login with code 1.
        assertEquals(Arrays.asList(1), codes);
    }
}
