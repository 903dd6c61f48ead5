package com.stringee.messaging;

/**
 * Common supertype of the chat objects a change or a pending request can carry (Conversation,
 * Message).
 */
public abstract class StringeeObject {
}
