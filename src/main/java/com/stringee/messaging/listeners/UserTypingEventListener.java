/*
 * One callback, naming the conversation and the user whose typing ended.
 */
package com.stringee.messaging.listeners;

import com.stringee.messaging.Conversation;
import com.stringee.messaging.User;

/**
 * Told when a user stops typing in a conversation.
 */
public interface UserTypingEventListener {
    void onEndTyping(Conversation conversation, User user);
}
