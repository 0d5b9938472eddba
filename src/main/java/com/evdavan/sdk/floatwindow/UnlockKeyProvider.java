package com.evdavan.sdk.floatwindow;

/**
 * The key (type and value) the big-R service query is made with; nothing in the SDK sets one, so
 * it stays 0 and "".
 */
public final class UnlockKeyProvider {

    private static final UnlockKeyProvider INSTANCE = new UnlockKeyProvider();

    private UnlockKeyProvider() {
    }

    public static UnlockKeyProvider getInstance() {
        return INSTANCE;
    }

    public int getKeyCode() {
        return 0;
    }

    public String getKeyToken() {
        return "";
    }
}
