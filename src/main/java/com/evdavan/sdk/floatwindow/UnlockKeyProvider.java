package com.evdavan.sdk.floatwindow;

/**
 * The key (type and value) the big-R service query is made with; 0 and "" until set.
 */
public final class UnlockKeyProvider {

    private static final UnlockKeyProvider INSTANCE = new UnlockKeyProvider();

    private int keyCode;
    private String keyToken = "";

    private UnlockKeyProvider() {
    }

    public static UnlockKeyProvider getInstance() {
        return INSTANCE;
    }

    public synchronized void setKey(int keyCode, String keyToken) {
        this.keyCode = keyCode;
        this.keyToken = keyToken == null ? "" : keyToken;
    }

    public synchronized int getKeyCode() {
        return keyCode;
    }

    public synchronized String getKeyToken() {
        return keyToken;
    }
}
