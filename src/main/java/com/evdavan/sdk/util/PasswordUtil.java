package com.evdavan.sdk.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class PasswordUtil {

    private static final String TAG = "PasswordUtil";

    /**
     * Encrypts the password with the passport server's RSA public key (Base64 of the X.509 key),
     * RSA/ECB/PKCS1Padding, and returns Base64 without line breaks. An unusable key gives "", which
     * the server rejects like a wrong password.
     */
    public static String encrypt(String password, String encryptKey) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(encryptKey, Base64.DEFAULT)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return Base64.encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.warn(TAG, "encrypt failed: " + e);
            return "";
        }
    }
}
