package com.evdavan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;
import android.widget.TextView;

import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.floatwindow.FloatWindowManager;
import com.evdavan.sdk.manager.AccountManager;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.ui.login.ActivityStartAccount;
import com.evdavan.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/** The game starts the SDK and logs the player in. */
public class StartJobsTest extends JobTestBase {

    private final List<Integer> codes = new ArrayList<>();
    private final EvdavanPlatform.OnLoginListener listener = codes::add;

    /** The float window auto-login starts belongs to this test's app: take it down with it. */
    @After
    public void stopFloat() {
        FloatWindowManager.getInstance().stopFloatService2(false);
    }

    /** A player who logged in before: the account is stored as current, with a token. */
    private Account storedPlayer(String phone) {
        StubServer.Acc acc = server.addAccount(phone, "pass-1234");
        assertEquals(0, LoginManager.getInstance().loginByUsername(context, phone, "pass-1234").getCode());
        CorePlatform.getInstance().setAccount(null);
        return CorePlatform.getInstance().getCurrentAccount(context);
    }

    /** The server's terms page comes first; the player agrees. */
    private void agreeTerms() throws Exception {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Activity terms = startedActivity();
        terms.findViewById(id("lib_btn_goto")).performClick();
        idle();
    }

    private int id(String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    @Test
    public void storedAccountLogsInAutomatically() throws Exception {
        Account player = storedPlayer("13900000011");

        platform.loginForGame(game, listener);
        agreeTerms();
        waitFor(() -> !codes.isEmpty());
        idle();

        assertEquals(1, (int) codes.get(0));
        assertEquals(player.getUserId(), CorePlatform.getInstance().getCurrentAccount(context).getUserId());
        TextView welcome = ShadowToast.getLatestToast().getView().findViewById(
                context.getResources().getIdentifier("lib_welcome", "id", context.getPackageName()));
        assertEquals(player.getNick(), welcome.getText().toString());
        WindowManager windows = (WindowManager) game.getSystemService(Context.WINDOW_SERVICE);
        assertFalse(((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().isEmpty());
    }

    @Test
    public void refusedTokenOpensLoginScreenOrInCloudGameModeLogsOut() throws Exception {
        Account player = storedPlayer("13900000012");
        server.revokeTokens(player.getUserId());

        platform.loginForGame(game, listener);
        agreeTerms();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityStartAccount.class.getName(), next.getComponent().getClassName());
        assertFalse(codes.contains(1));

        // (other parts of the SDK that meet the refused token may have logged out meanwhile)
        AccountManager.getInstance().setCurrentAccount(context, player);
        codes.clear();
        platform.setCloudGameMode(true);
        try {
            platform.loginForGame(game, listener);
            agreeTerms();
            waitFor(() -> !codes.isEmpty());
        } finally {
            platform.setCloudGameMode(false);
        }
        assertTrue(codes.contains(5));
        assertNull(CorePlatform.getInstance().getCurrentAccount(context));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void gameReadsTheLoggedInAccountThenLogsOut() throws Exception {
        server.addAccount("13900000091", "pass-1234").email = "p91@mail.example.com";
        Account player = storedPlayer("13900000091");
        platform.setLoginListener(listener);

        Account seen = platform.getCurrentAccount(context);
        assertEquals(player.getUserId(), seen.getUserId());
        assertEquals("0091", seen.getPhone());
        assertEquals("", seen.getEmail());
        assertEquals("13900000091", CorePlatform.getInstance().getCurrentAccount(context).getPhone());
        assertEquals(1, platform.getLoginStatus(context));
        assertTrue(platform.isHasBindCellphone(context));
        assertTrue(platform.isHasBindEmail(context));
        assertFalse(platform.isHasIdentification(context));
        assertFalse(platform.isCurrentAccountTemporary(context));

        List<Account> valid = new ArrayList<>();
        platform.getValidAccount(game, valid::add);
        waitFor(() -> !valid.isEmpty());
        assertEquals(player.getUserId(), valid.get(0).getUserId());
        assertEquals("0091", valid.get(0).getPhone());

        platform.logoutAccount(context);
        idle();
        assertEquals(5, (int) codes.get(0));
        assertNull(platform.getCurrentAccount(context));
        assertEquals(0, platform.getLoginStatus(context));
    }
}
