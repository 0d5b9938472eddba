/*
 * Runs the game's login jobs on top of JobTestBase against its local server. In one test a stored
 * account logs in again once the terms are agreed. In another the server refuses the stored token,
 * which opens ActivityStartAccount or, in cloud game mode, ends in a logout. The third test reads
 * the logged-in account's fields through the platform and then logs out. Every test reports its
 * login codes into the shared codes list through the listener field.
 */
package com.evdavan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.manager.AccountManager;
import com.evdavan.sdk.ui.login.ActivityStartAccount;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The game starts the SDK and logs the player in. */
public class StartJobsTest extends JobTestBase {

    /**
     * JUnit makes a new instance for each test, so every test starts with an empty list.
     */
    private final List<Integer> codes = new ArrayList<>();
    /**
     * Each code the SDK reports is appended in the order it arrives.
     */
    private final EvdavanPlatform.OnLoginListener listener = codes::add;

    @Test
    public void storedAccountLogsInAutomatically() throws Exception {
        Account player = storedPlayer("13900000011");

        platform.loginForGame(game, listener);
        agreeTerms();
        waitFor(() -> !codes.isEmpty());
        // One more idle lets the welcome toast and the float window posted after the callback
        // appear.
        idle();

        // Code 1 is the logged-in result.
        assertEquals(1, (int) codes.get(0));
        assertEquals(player.getUserId(), current().getUserId());
        TextView welcome = ShadowToast.getLatestToast().getView().findViewById(id("lib_welcome"));
        assertEquals(player.getNick(), welcome.getText().toString());
        // After a login the SDK has added a float window over the game.
        assertFalse(floatWindows().isEmpty());
    }

    @Test
    public void refusedTokenOpensLoginScreenOrInCloudGameModeLogsOut() throws Exception {
        Account player = storedPlayer("13900000012");
        // The server now refuses this player's stored token, so the automatic login cannot
        // succeed.
        server.revokeTokens(player.getUserId());

        platform.loginForGame(game, listener);
        agreeTerms();
        waitForStart();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityStartAccount.class.getName(), next.getComponent().getClassName());
        // The login screen is opened instead, and no success code was reported.
        assertFalse(codes.contains(1));

        // (other parts of the SDK that meet the refused token may have logged out meanwhile)
        AccountManager.getInstance().setCurrentAccount(context, player);
        // Clearing the list means the next checks see only codes from the cloud-mode attempt.
        codes.clear();
        // The platform is a singleton, so finally turns cloud mode off again even if the wait
        // times out.
        platform.setCloudGameMode(true);
        try {
            platform.loginForGame(game, listener);
            agreeTerms();
            waitFor(() -> !codes.isEmpty());
        } finally {
            platform.setCloudGameMode(false);
        }
        // In cloud mode a refused token ends in code 5 and no current account, and no screen is
        // opened.
        assertTrue(codes.contains(5));
        assertNull(current());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void gameReadsTheLoggedInAccountThenLogsOut() throws Exception {
        // The email is set on the server's account before the login copies it to the device.
        server.addAccount("13900000091", "pass-1234").email = "p91@mail.example.com";
        Account player = storedPlayer("13900000091");
        platform.setLoginListener(listener);

        Account seen = platform.getCurrentAccount(context);
        assertEquals(player.getUserId(), seen.getUserId());
        // The platform's copy shows only "0091" and an empty email, while CorePlatform's own
        // account keeps the full number.
        assertEquals("0091", seen.getPhone());
        assertEquals("", seen.getEmail());
        assertEquals("13900000091", current().getPhone());
        assertEquals(1, platform.getLoginStatus(context));
        assertTrue(platform.isHasBindCellphone(context));
        // Both bind checks report true even though the game's copy shows an empty email.
        assertTrue(platform.isHasBindEmail(context));
        assertFalse(platform.isHasIdentification(context));
        assertFalse(platform.isCurrentAccountTemporary(context));

        List<Account> valid = new ArrayList<>();
        // getValidAccount answers through its callback later, so the test waits for it.
        platform.getValidAccount(game, valid::add);
        waitFor(() -> !valid.isEmpty());
        assertEquals(player.getUserId(), valid.get(0).getUserId());
        assertEquals("0091", valid.get(0).getPhone());

        platform.logoutAccount(context);
        idle();
        // The logout reaches the listener registered with setLoginListener as code 5.
        assertEquals(5, (int) codes.get(0));
        assertNull(platform.getCurrentAccount(context));
        assertEquals(0, platform.getLoginStatus(context));
    }
}
