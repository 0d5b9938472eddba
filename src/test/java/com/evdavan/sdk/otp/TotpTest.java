/*
 * Checks a Totp configured like the security lock's (six digits, HMAC-SHA256, a 30-second step)
 * against an independent RFC 6238 computation built on javax.crypto. The expected helper turns
 * seconds into the step counter as eight big-endian bytes, MACs it with the seed, applies dynamic
 * truncation and keeps six digits. For 59 seconds the counter is 1; for 1111111109 it is 37037036.
 */
package com.evdavan.sdk.otp;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class TotpTest {
    // RFC 6238 appendix B, SHA-256 seed
    private static final byte[] SEED = "12345678901234567890123456789012".getBytes();

    /** The security lock's unlock code, built as LiteCommon.initTotp builds it. */
    private static Totp lockTotp() {
        return new Totp.Builder(SEED)
                .setConfigurator(new Totp.Builder.Configurator() {
                    @Override
                    public void configure(Hotp.Builder configuration) {
                        configuration.setDigits(6);
                        configuration.setAlgorithm(HmacAlgorithm.SHA256);
                    }
                })
                .setTimeStep(30L)
                .build();
    }

    private static String expected(long seconds) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SEED, "HmacSHA256"));
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(seconds / 30).array());
        // The low four bits of the last byte pick the offset of the four bytes that are read.
        int o = h[h.length - 1] & 0xf;
        // Masking the top bit keeps bin a non-negative 31-bit number before the modulo.
        int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
        // %06d keeps leading zeros, which the 084774 vector needs.
        return String.format("%06d", bin % 1000000);
    }

    @Test
    public void unlockCodeMatchesRfc6238Sha256Vectors() throws Exception {
        Totp totp = lockTotp();
        // RFC values 46119246 and 68084774, last six digits; the second needs its leading zero
        assertEquals("119246", expected(59));
        assertEquals("084774", expected(1111111109));
        assertEquals(expected(59), totp.at(59));
        assertEquals(expected(1111111109), totp.at(1111111109));
    }
}
