/*
 * Read-only contract for one conversation row: pin, mute, block and friend flags, level and
 * priority, unread count, timestamp, avatar, title and last text.
 */
package com.evdavan.sdk.bean;

public interface ChatSessionInfo {

    boolean isTop();

    boolean isMuted();

    int getLevel();

    int getPriority();

    boolean isBlocked();

    boolean isFriend();

    int getUnreadCount();

    long getTimestamp();

    String getAvatarUrl();

    String getTitle();

    String getLastText();
}
