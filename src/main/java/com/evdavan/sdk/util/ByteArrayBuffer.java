package com.evdavan.sdk.util;

import java.io.ByteArrayOutputStream;

/**
 * An in-memory byte sink; closing it has no effect and the bytes stay readable.
 */
public class ByteArrayBuffer extends ByteArrayOutputStream {

    public ByteArrayBuffer() {
        super();
    }
}
