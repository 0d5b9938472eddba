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
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        assertFalse(ClickUtils.isFastClick());
        assertTrue(ClickUtils.isFastClick());
    }
}
