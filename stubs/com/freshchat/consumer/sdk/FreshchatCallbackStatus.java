package com.freshchat.consumer.sdk;

/**
 * Stand-in for the Freshchat support chat SDK: the outcome of an asynchronous call.
 */
public enum FreshchatCallbackStatus {
    STATUS_SUCCESS
}
