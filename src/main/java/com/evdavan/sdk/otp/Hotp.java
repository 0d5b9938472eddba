/*
 * Computes HOTP codes. The builder collects the secret, the digit count and the algorithm; build
 * copies the secret into a final instance; and at turns each counter into one code. Totp reaches
 * at through package access.
 */
package com.evdavan.sdk.otp;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-based one-time password (RFC 4226). Immutable, so one instance may serve any thread.
 */
public class Hotp {
    private final byte[] secret;
    private final int digits;
    private final HmacAlgorithm algorithm;

    private Hotp(Builder builder) {
        // The secret is cloned here, so later changes to the caller's array do not alter codes;
        // the builder itself keeps the caller's array without copying it.
        this.secret = builder.secret.clone();
        this.digits = builder.digits;
        this.algorithm = builder.algorithm;
    }

    /**
     * The code for a counter: HMAC over the 8-byte big-endian counter, dynamic truncation, and the
     * last {@code digits} decimal digits, zero-padded.
     */
    String at(long counter) {
        byte[] hash;
        try {
            // A new Mac is created on each call, so instances hold no shared mutable state.
            Mac mac = Mac.getInstance(algorithm.jcaName);
            mac.init(new SecretKeySpec(secret, algorithm.jcaName));
            hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        // The low four bits of the last byte pick a start from 0 to 15. SHA-256's 32-byte hash
        // keeps offset+3 at most 18, always inside the array.
        int offset = hash[hash.length - 1] & 0x0f;
        // The top bit is masked off, so binary is a non-negative 31-bit value.
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        // With 6 digits the modulus is 1000000, so binary 1284755224 gives 755224; a remainder of
        // 4321 is padded to "004321".
        long modulus = 1;
        for (int i = 0; i < digits; i++) {
            modulus *= 10;
        }
        StringBuilder code = new StringBuilder(Long.toString(binary % modulus));
        while (code.length() < digits) {
            code.insert(0, '0');
        }
        return code.toString();
    }

    public static class Builder {
        private final byte[] secret;
        private int digits = 6;
        private HmacAlgorithm algorithm = HmacAlgorithm.SHA256;

        public Builder(byte[] secret) {
            this.secret = secret;
        }

        public Builder setDigits(int digits) {
            this.digits = digits;
            return this;
        }

        public Builder setAlgorithm(HmacAlgorithm algorithm) {
            this.algorithm = algorithm;
            return this;
        }

        public Hotp build() {
            return new Hotp(this);
        }
    }
}
