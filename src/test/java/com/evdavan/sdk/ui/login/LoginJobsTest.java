package com.evdavan.sdk.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.support.v4.app.FragmentActivity;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.JobTestBase;
import com.evdavan.sdk.db.AccountDatabase;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The player logs in on the SDK's login screens. */
public class LoginJobsTest extends JobTestBase {

    private final List<Integer> codes = new ArrayList<>();
    private final EvdavanPlatform.OnLoginListener listener = codes::add;

    private int id(String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    /** The fragment on screen: the last one added and not hidden. */
    private static Fragment shown(Activity activity) {
        Fragment top = null;
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (f != null && f.isAdded() && !f.isHidden()) {
                top = f;
            }
        }
        return top;
    }

    private void waitForStart() throws Exception {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
    }

    /** The game asks for a login (without auto-login); the player agrees to the terms. */
    private Activity loginScreen() throws Exception {
        platform.loginForGame(game, listener, false);
        waitForStart();
        startedActivity().findViewById(id("lib_btn_goto")).performClick();
        idle();
        waitForStart();
        return startedActivity();
    }

    /** An account the server knows, logged in once on this device and so stored. */
    private void storedAccount(String phone, String password) {
        server.addAccount(phone, password);
        assertEquals(0, LoginManager.getInstance().loginByUsername(context, phone, password).getCode());
        CorePlatform.getInstance().setAccount(null);
    }

    /** A view of the fragment on screen (hidden fragments below it share ids). */
    private <T extends View> T view(Activity screen, String name) {
        return shown(screen).getView().findViewById(id(name));
    }

    /** Types into a field of the page on screen. */
    private void type(Activity screen, String field, String text) {
        this.<TextView>view(screen, field).setText(text);
    }

    /** Taps a button of the page on screen and waits for the worker it starts. */
    private void tap(Activity screen, String button, Callable<Boolean> until) throws Exception {
        view(screen, button).performClick();
        idle();
        waitFor(until);
    }

    /** The phone page with the protocol ticked and a number typed; Next is tapped. */
    private void next(Activity screen, String phone, Class<?> page) throws Exception {
        ((CheckBox) view(screen, "lib_cb_user_protocol")).setChecked(true);
        type(screen, "lib_account", phone);
        tap(screen, "lib_next", () -> page.isInstance(shown(screen)));
    }

    @Test
    public void loginScreenOpensOnPhonePageOrStoredAccountsAndClosesWithCode3() throws Exception {
        Activity screen = loginScreen();
        assertTrue(shown(screen) instanceof PhoneLoginFragment);

        storedAccount("13900000021", "pass-1234");
        screen = loginScreen();
        assertTrue(shown(screen) instanceof SelectAccountFragment);

        screen.findViewById(id("login_close")).performClick();
        idle();
        assertEquals(Arrays.asList(3), codes);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void registeredPhoneLogsInWithItsPassword() throws Exception {
        StubServer.Acc acc = server.addAccount("13900000031", "right-pass");
        Activity screen = loginScreen();
        next(screen, acc.phone, PasswordLoginFragment.class);

        type(screen, "lib_password", "wrong-pass");
        tap(screen, "lib_login_button", () -> ShadowToast.getLatestToast() != null);
        assertEquals("wrong account or password", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(screen) instanceof PasswordLoginFragment);
        assertTrue(codes.isEmpty());

        type(screen, "lib_password", "right-pass");
        tap(screen, "lib_login_button", () -> !codes.isEmpty());
        assertEquals(Arrays.asList(1), codes);
        assertEquals(acc.userId, CorePlatform.getInstance().getCurrentAccount(context).getUserId());
        assertEquals(acc.userId, AccountDatabase.getInstance(context).getCurrentAccount().getUserId());
    }
}
