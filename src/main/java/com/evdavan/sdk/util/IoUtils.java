/*
 * Stream helpers that copy an InputStream to an OutputStream, or a Reader to a Writer, in
 * 4096-unit chunks until read returns -1. They also collect a whole stream as bytes or as text.
 * The int-returning copy methods wrap the long ones. None of them close the streams they are
 * given, so callers keep ownership.
 */
package com.evdavan.sdk.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;

public class IoUtils {

    /**
     * The system file separator character.
     */
    public static final char fileSeparator = File.separatorChar;

    /**
     * The system line separator string.
     */
    public static final String lineSeparator;

    static {
        // println writes the platform line separator into the in-memory writer, so the captured
        // string is exactly that separator.
        StringBuilderWriter buf = new StringBuilderWriter(4);
        PrintWriter out = new PrintWriter(buf);
        out.println();
        lineSeparator = buf.toString();
        out.close();
    }

    public static byte[] readBytes(final InputStream input) throws IOException {
        ByteArrayBuffer buffer = new ByteArrayBuffer();
        copyStream(input, buffer);
        return buffer.toByteArray();
    }

    public static String readString(final InputStream input) throws IOException {
        StringBuilderWriter sw = new StringBuilderWriter();
        copyStreamToWriter(input, sw);
        return sw.toString();
    }

    public static int copyStream(final InputStream input, final OutputStream output) throws IOException {
        // Every byte is still copied when the count exceeds Integer.MAX_VALUE; only the returned
        // count is replaced by -1.
        long count = copyStreamLong(input, output);
        if (count > Integer.MAX_VALUE) {
            return -1;
        }
        return (int) count;
    }

    public static long copyStreamLong(final InputStream input, final OutputStream output) throws IOException {
        final byte[] buffer = new byte[4096];
        long count = 0;
        int n = 0;
        // Loops until end of stream; a read that returns 0 adds nothing and the loop reads again.
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    public static void copyStreamToWriter(final InputStream input, final Writer output) throws IOException {
        // InputStreamReader without a charset decodes with the platform default charset.
        Reader reader = new InputStreamReader(input);
        copyReader(reader, output);
    }

    public static int copyReader(final Reader input, final Writer output) throws IOException {
        long count = copyReaderLong(input, output);
        if (count > Integer.MAX_VALUE) {
            return -1;
        }
        return (int) count;
    }

    public static long copyReaderLong(final Reader input, final Writer output) throws IOException {
        char[] buffer = new char[4096];
        long count = 0;
        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

}
