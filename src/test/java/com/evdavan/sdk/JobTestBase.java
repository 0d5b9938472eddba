package com.evdavan.sdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.db.AccountDatabase;
import com.evdavan.sdk.floatwindow.FloatWindowManager;
import com.evdavan.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * A job as the game starts it: the stand-in server is up, the SDK points at it through its settings,
 * the game's Activity is on screen and has initialised the SDK with the server's test app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {

    protected StubServer server;
    protected Context context;
    protected Activity game;
    protected EvdavanPlatform platform;

    @Before
    public void startGame() throws Exception {
        server = StubServer.start();
        server.pointSdkHere();
        context = RuntimeEnvironment.getApplication();
        forgetAccounts();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        platform = EvdavanPlatform.getInstance();
        platform.init(game, Integer.parseInt(StubServer.APP_ID), StubServer.APP_KEY, 3);
        idle();
    }

    @After
    public void stopGame() {
        // a float window the test started stays in its singleton, tied to this test's application
        FloatWindowManager.getInstance().stopFloatService2(false);
        server.stop();
        forgetAccounts();
    }

    /** The account store and the platform's current account outlive a test: start and end empty. */
    private void forgetAccounts() {
        AccountDatabase db = AccountDatabase.getInstance(context);
        for (Account account : db.getAllAccounts()) {
            db.deleteAccount(account.getUserId());
        }
        CorePlatform.getInstance().setAccount(null);
    }

    /** Runs what the main looper has now. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (workers post their results to it). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle();
        }
    }

    /** Builds and shows the Activity the SDK started last, as the system would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T startedActivity() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }
}
