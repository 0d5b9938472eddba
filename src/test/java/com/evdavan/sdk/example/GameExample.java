package com.evdavan.sdk.example;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The game's part of starting the SDK: init with the app id and key, then ask for a login and
 * listen for the result. Runs against the stand-in server: mvn -B test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void gameStartsTheSdkAndAsksForALogin() throws Exception {
        StubServer server = StubServer.start();
        server.pointSdkHere();
        try {
            Activity game = Robolectric.buildActivity(Activity.class).setup().get();

            // --- the game's code ---
            EvdavanPlatform sdk = EvdavanPlatform.getInstance();
            sdk.init(game, Integer.parseInt(StubServer.APP_ID), StubServer.APP_KEY, 3);
            sdk.loginForGame(game, code -> System.out.println("game got login code " + code));
            // --- end of the game's code ---

            Intent shown = null;
            for (int i = 0; i < 500 && shown == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
                shown = shadowOf(game.getApplication()).peekNextStartedActivity();
            }
            assertNotNull("the SDK showed no screen", shown);
            System.out.println("the SDK shows " + shown.getComponent().getShortClassName()
                    + " (terms, then login; code 1 reaches the listener)");
        } finally {
            server.stop();
        }
    }
}
