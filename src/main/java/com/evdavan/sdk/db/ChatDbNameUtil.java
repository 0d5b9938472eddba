package com.evdavan.sdk.db;

/**
 * Each account keeps its chat in a database file of its own.
 */
public class ChatDbNameUtil {

    private ChatDbNameUtil() {
    }

    public static String getDbName(long userId) {
        return "chat_" + userId + ".db";
    }
}
