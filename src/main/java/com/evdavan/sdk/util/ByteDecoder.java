package com.evdavan.sdk.util;

import java.io.UnsupportedEncodingException;

public final class ByteDecoder {

    /**
     * Decode byte[] to String.
     *
     * @param data       The data to decode.
     * @param offset     The start offset in the given byte[].
     * @param length     The number of bytes to decode.
     * @param charsetStr The Charset name.
     * @return String value.
     */
    public static String decode(final byte[] data, int offset, int length,
                              final String charsetStr) {
        if (data == null) {
            throw new IllegalArgumentException
                  ("Parameter may not be null");
        }
        if (charsetStr == null || charsetStr.length() == 0) {
            throw new IllegalArgumentException("charset may not be null or empty");
        }

        String ret = null;
        try {
            // The String constructor throws IndexOutOfBoundsException when offset and length fall
            // outside data.
            ret = new String(data, offset, length, charsetStr);
        } catch (UnsupportedEncodingException ex) {
            // An unknown charset name falls back to the platform default charset instead of
            // failing.
            ret = new String(data, offset, length);
        }
        return ret;
    }

    /**
     * Decode byte[] to String.
     *
     * @param data       The data to decode.
     * @param charsetStr The Charset name.
     * @return String value.
     */
    public static String decode(final byte[] data,
                              final String charsetStr) {
        if (data == null) {
            throw new IllegalArgumentException("Parameter may not be null");
        }
        return decode(data, 0, data.length, charsetStr);
    }
}
