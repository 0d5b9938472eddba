/*
 * Checks that PasswordUtil.encrypt, given an RSA public key as Base64 X.509 bytes, returns Base64
 * text that the matching private key decrypts with RSA/ECB/PKCS1Padding back to the UTF-8
 * password.
 */
package com.evdavan.sdk.util;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasswordUtilTest {

    @Test
    public void passportServerDecryptsPassword() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A fresh 2048-bit pair is made on each run, so the test depends on no fixed key.
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        String encryptKey = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());

        String sent = PasswordUtil.encrypt("s3cret-Pass", encryptKey);

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        assertEquals("s3cret-Pass", new String(cipher.doFinal(Base64.getDecoder().decode(sent)), StandardCharsets.UTF_8));
    }
}
