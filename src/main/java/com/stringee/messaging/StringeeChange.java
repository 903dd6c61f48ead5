/*
 * Pairs a change kind with the chat object it applies to; both are fixed at construction and only
 * read afterwards, so one instance can be handed to every change listener as it is.
 */
package com.stringee.messaging;

/**
 * A change of a conversation or a message, given to the change listeners.
 */
public class StringeeChange {
    private final Type changeType;
    private final StringeeObject object;

    public StringeeChange(Type changeType, StringeeObject object) {
        this.changeType = changeType;
        this.object = object;
    }

    public Type getChangeType() {
        return changeType;
    }

    /**
     * The Conversation or Message that changed.
     */
    public StringeeObject getObject() {
        return object;
    }

    public enum Type {
        INSERT,
        UPDATE,
        DELETE
    }
}
