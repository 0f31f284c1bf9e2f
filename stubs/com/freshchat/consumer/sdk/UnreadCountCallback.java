package com.freshchat.consumer.sdk;

/**
 * Stand-in for the Freshchat support chat SDK: receives the unread message count.
 */
public interface UnreadCountCallback {
    void onResult(FreshchatCallbackStatus status, int unreadCount);
}
