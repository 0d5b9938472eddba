/*
 * Pins StringUtils' account checks and masking with sample inputs and the exact results expected.
 */
package com.evdavan.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    @Test
    public void accountRules() {
        // For type "1", the 11-digit number starting 138 passes, while one starting with 2 or one
        // with only 10 digits fails.
        assertTrue(StringUtils.isValidAccount("1", "13812345678"));
        assertFalse(StringUtils.isValidAccount("1", "23812345678"));
        assertFalse(StringUtils.isValidAccount("1", "1381234567"));
        // For type "2", 6 digits pass, while 5 digits, 17 digits or letters fail.
        assertTrue(StringUtils.isValidAccount("2", "123456"));
        assertFalse(StringUtils.isValidAccount("2", "12345"));
        assertFalse(StringUtils.isValidAccount("2", "12345678901234567"));
        assertFalse(StringUtils.isValidAccount("2", "abc123"));
        assertTrue(StringUtils.isEmail("player.one@mail.example.com"));
        // An address whose domain has no dot is refused.
        assertFalse(StringUtils.isEmail("player@localhost"));
    }

    @Test
    public void masks() {
        assertEquals("138****5678", StringUtils.maskPhone("13812345678"));
        // Six characters keep 2 at each end and put four stars where the 2 middle ones were, so
        // the stars are not one per hidden character; "abc" comes back unchanged.
        assertEquals("ab****ef", StringUtils.maskPhone("abcdef"));
        assertEquals("abc", StringUtils.maskPhone("abc"));
        assertEquals("pla**@**.com", StringUtils.maskAccount("player@mail.com"));
        assertEquals("ab@**.com", StringUtils.maskEmail("ab@mail.com"));
        // Takes the first 16 characters of the sample, appends a 7, and expects getParityFlag to
        // return the string "true".
        assertEquals("true", StringUtils.getParityFlag("11010519491231002X".substring(0, 16) + "7"));
    }
}
