/*
 * Read-only contract for a chat message, giving its timestamp and text.
 */
package com.evdavan.sdk.bean;

public interface ChatMessage {

    long getTimestamp();

    String getText();
}
