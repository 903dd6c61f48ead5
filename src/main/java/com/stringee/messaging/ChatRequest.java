/*
 * Holds a live-chat request as public fields and answers it. accept and reject both pass a
 * CHAT_REQUEST_ANSWER message to MessageSender.send with the conversation id, and they differ only
 * in the answer flag and the listener type. Both read convId at call time, so it must be filled in
 * before either is called. requestType starts as NORMAL until a caller sets it.
 */
package com.stringee.messaging;

import com.stringee.StringeeClient;
import com.stringee.listener.StatusListener;
import com.stringee.messaging.listeners.CallbackListener;

import unnamed.MessageSender;
import unnamed.MessageType;

/**
 * A live-chat customer's request to talk with an agent (the current user).
 */
public class ChatRequest {
    /** Conversation id. */
    public String convId;
    /** The agent's user id. */
    public String agentId;
    /** Customer name. */
    public String customerName;
    /** Customer id. */
    public String customerId;
    /** Channel of the request. */
    public ChannelType channelType;
    /** Normal or transferred request. */
    public RequestType requestType = RequestType.NORMAL;
    /** True once the request timed out unanswered. */
    public boolean timedOut;

    public ChatRequest() {
    }

    public RequestType getRequestType() {
        return requestType;
    }

    /**
     * Accepts the request as the client's agent; the listener gets the conversation, fetched
     * from the server once it is accepted. The agent's other devices hear it as handled there.
     */
    public void accept(StringeeClient client, CallbackListener<Conversation> listener) {
        // The listener here is typed for a Conversation, unlike reject's StatusListener; the
        // key-value pairs after it go out as convId and answer true.
        MessageSender.send(client, MessageType.CHAT_REQUEST_ANSWER, listener, "convId", convId, "answer", true);
    }

    /**
     * Rejects the request as the client's agent. The agent's other devices hear it as handled
     * there.
     */
    public void reject(StringeeClient client, StatusListener listener) {
        // Same message type and conversation id as accept, with answer false.
        MessageSender.send(client, MessageType.CHAT_REQUEST_ANSWER, listener, "convId", convId, "answer", false);
    }

    public enum RequestType {
        NORMAL,
        TRANSFER
    }

    public enum State {
        ACCEPTED,
        REJECTED
    }
}
