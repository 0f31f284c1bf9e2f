package com.freshchat.consumer.sdk;

/**
 * Stand-in for the Freshchat support chat SDK: the identified user and its restore id.
 */
public class FreshchatUser {
    String restoreId;

    public String getRestoreId() {
        return restoreId;
    }
}
