/*
 * Null-tolerant file checks: a null File counts as neither existing nor deleted, so both methods
 * return false for it.
 */
package com.evdavan.sdk.util;

import java.io.File;

public class FileUtil {

    public static boolean exists(File file) {
        return file != null && file.exists();
    }

    public static boolean delete(File file) {
        return file != null && file.delete();
    }
}
