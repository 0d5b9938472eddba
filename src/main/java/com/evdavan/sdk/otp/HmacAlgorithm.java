package com.evdavan.sdk.otp;

/**
 * HMAC algorithms for one-time passwords, with their JCA names.
 */
public enum HmacAlgorithm {
    SHA256("HmacSHA256");

    final String jcaName;

    HmacAlgorithm(String jcaName) {
        this.jcaName = jcaName;
    }
}
