package com.stringee.messaging;

/**
 * A live-chat customer's request to talk with an agent (the current user).
 */
public class ChatRequest {
    /** Conversation id. */
    public String a;
    /** The agent's user id. */
    public String b;
    /** Customer name. */
    public String c;
    /** Customer id. */
    public String d;
    /** Channel of the request. */
    public ChannelType e;
    /** Normal or transferred request. */
    public RequestType f = RequestType.NORMAL;
    /** True once the request timed out unanswered. */
    public boolean g;

    public ChatRequest() {
    }

    public RequestType getRequestType() {
        return f;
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
