/*
 * Read-only view of a chat session: peer avatar, session type, sale and system flags, and its
 * latest message.
 */
package com.evdavan.sdk.bean;

public interface ChatSession {

    String getToUserHead();

    int getSessionType();

    boolean isGameSale();

    ChatMessage getLastMessage();

    boolean isHasNewMessage();

    boolean isSystemSession();
}
