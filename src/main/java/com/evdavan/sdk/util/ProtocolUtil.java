package com.evdavan.sdk.util;

/**
 * Whether the player agreed to the login protocol in this process.
 */
public class ProtocolUtil {

    private static volatile boolean agreed;

    public static void setProtocolChecked(boolean checked) {
        agreed = checked;
    }

    public static boolean isAgreed() {
        return agreed;
    }
}
