/*
 * Checks that CryptoUtil.decrypt reads Base64 AES text made by a separate javax.crypto encryption
 * (ECB mode, PKCS5 padding, UTF-8 key bytes), and that a wrong key or text that is not Base64
 * gives no value.
 */
package com.evdavan.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptoUtilTest {

    /**
     * 32 characters long; only its last 16 characters are used as the key, which as UTF-8 bytes
     * make a 16-byte AES-128 key.
     */
    private static final String APP_KEY = "0123456789abcdef" + "Kx5rS5eE0dR6eD6p";

    /** Encrypts as the server does, independently of CryptoUtil. */
    private static String serverEncrypt(String plain, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void decryptsWithLast16CharsOfAppKey() throws Exception {
        String key = APP_KEY.substring(APP_KEY.length() - 16);
        String otpKey = "JBSWY3DPEHPK3PXP-seed";
        assertEquals(otpKey, CryptoUtil.decrypt(serverEncrypt(otpKey, key), key));
    }

    @Test
    public void wrongKeyGivesNoValue() throws Exception {
        String cipherText = serverEncrypt("482913", "Kx5rS5eE0dR6eD6p");
        assertTrue(TextUtils.isEmpty(CryptoUtil.decrypt(cipherText, "0123456789abcdef")));
        // Text that fails Base64 decoding must also give null or empty; a thrown exception would
        // fail the test.
        assertTrue(TextUtils.isEmpty(CryptoUtil.decrypt("not base64 !!", "Kx5rS5eE0dR6eD6p")));
    }
}
