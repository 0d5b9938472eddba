package com.evdavan.sdk.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.ui.login.ActivityLogin;
import com.evdavan.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The game's part of starting the SDK: init with the app id and key, then ask for a login and
 * listen for the result (a player who logged in before is logged in again once the terms are agreed). Runs against the stand-in server: mvn -B test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void gameStartsTheSdkAndAsksForALogin() throws Exception {
        StubServer server = StubServer.start();
        server.pointSdkHere();
        try {
            Activity game = Robolectric.buildActivity(Activity.class).setup().get();
            final List<Integer> codes = new ArrayList<>();

            // --- the game's code: start the SDK ---
            EvdavanPlatform sdk = EvdavanPlatform.getInstance();
            sdk.init(game, Integer.parseInt(StubServer.APP_ID), StubServer.APP_KEY, 3);

            // (a player who logged in on this device before)
            server.addAccount("13900000001", "pass-1234");
            LoginManager.getInstance().loginByUsername(game, "13900000001", "pass-1234");
            CorePlatform.getInstance().setAccount(null);

            // --- the game's code: ask for a login ---
            sdk.loginForGame(game, code -> {
                System.out.println("game got login code " + code);
                codes.add(code);
            });
            // --- end of the game's code ---

            // the player agrees to the terms page the SDK shows, and is logged in again
            Intent terms = null;
            for (int i = 0; i < 500 && terms == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
                terms = shadowOf(game.getApplication()).getNextStartedActivity();
            }
            assertNotNull("the SDK showed no screen", terms);
            Activity page = Robolectric.buildActivity(ActivityLogin.class, terms).setup().get();
            page.findViewById(page.getResources().getIdentifier("lib_btn_goto", "id", page.getPackageName()))
                    .performClick();
            for (int i = 0; i < 500 && codes.isEmpty(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(Collections.singletonList(1), codes);
            System.out.println("the game's player: " + sdk.getCurrentAccount(game).getNick());
        } finally {
            server.stop();
        }
    }
}
