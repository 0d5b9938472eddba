/*
 * Checks the app-key length rule in EvdavanPlatform.init. A 16-character key marks CorePlatform
 * initialised and stores the app id. A shorter key leaves it uninitialised and shows the init
 * error toast, and each login entry point then only repeats that toast. setUp clears the
 * initialised flag because the CorePlatform singleton outlives each test.
 */
package com.evdavan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.evdavan.sdk.common.ThirdPlatform;
import com.evdavan.sdk.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EvdavanPlatformInitTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Without this, a flag set by an earlier test would make the short-key case look
        // initialised.
        CorePlatform.getInstance().setInitialized(false);
    }

    @Test
    public void initWithAppKeyOf16OrMoreInitialises() {
        // This key is exactly 16 characters, the shortest length that still initialises.
        EvdavanPlatform.getInstance().init(app, 1001, "0123456789abcdef", 0);

        assertTrue(CorePlatform.getInstance().isInitialized());
        assertEquals(1001, CorePlatform.getInstance().getAppId(app));
    }

    @Test
    public void shortAppKeyLeavesSdkUninitialisedAndLoginDoesNothing() {
        final List<Integer> codes = new ArrayList<>();
        EvdavanPlatform.OnLoginListener listener = new EvdavanPlatform.OnLoginListener() {
            @Override
            public void finishLoginProgress(int code) {
                codes.add(code);
            }
        };

        EvdavanPlatform.getInstance().init(app, 1001, "short-key", 0);
        String initError = ResourceUtil.getString(app, "lib_init_app_error");
        assertEquals(initError, ShadowToast.getTextOfLatestToast());
        // The toast count restarts here, so the later count covers only the three login calls.
        ShadowToast.reset();

        EvdavanPlatform.getInstance().loginForGame(app, listener);
        EvdavanPlatform.getInstance().doEvdavanLogin(app, listener);
        EvdavanPlatform.getInstance().doThirdLogin(app, ThirdPlatform.QQ, listener);
        // Any callback or Activity start the login calls posted has run before the asserts.
        ShadowLooper.idleMainLooper();

        assertFalse(CorePlatform.getInstance().isInitialized());
        assertTrue(codes.isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Each of the three login calls shows the init error once, and none reaches the listener
        // or starts a screen.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(initError, ShadowToast.getTextOfLatestToast());
    }
}
