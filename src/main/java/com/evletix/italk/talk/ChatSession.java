package com.evletix.italk.talk;

/**
 * The conversation a chat screen holds open. ChatActivity keeps a field of this type and calls
 * nothing on it: the open friend or group lives in ChatManager's currentFriend and currentGroup.
 */
public final class ChatSession {
}
