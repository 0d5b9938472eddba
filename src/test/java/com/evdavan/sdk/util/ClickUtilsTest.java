package com.evdavan.sdk.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ClickUtilsTest {

    @Test
    public void secondClickAtOnceIsRefused() {
        // the shadow clock restarts with each test, while the guard keeps the last click of an earlier one
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        assertFalse(ClickUtils.isFastClick());
        assertTrue(ClickUtils.isFastClick());
    }
}
