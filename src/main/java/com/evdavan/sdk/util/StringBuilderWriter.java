/*
 * A Writer whose output stays in memory and is read back through toString. The Writer base class
 * routes its other write forms to write(char[], int, int), which appends to the single builder.
 */
package com.evdavan.sdk.util;

import java.io.Writer;

/**
 * A Writer that collects into a StringBuilder; flush and close do nothing.
 */
public class StringBuilderWriter extends Writer {

    private final StringBuilder builder;

    public StringBuilderWriter() {
        builder = new StringBuilder();
    }

    public StringBuilderWriter(int capacity) {
        builder = new StringBuilder(capacity);
    }

    @Override
    public void write(char[] cbuf, int off, int len) {
        // StringBuilder.append checks off and len itself and throws IndexOutOfBoundsException when
        // they fall outside cbuf.
        builder.append(cbuf, off, len);
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }

    @Override
    public String toString() {
        // Each call copies the text collected so far. Writing can continue afterwards, even after
        // close.
        return builder.toString();
    }
}
