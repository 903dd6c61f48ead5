/*
 * Maps the server's "channelType" number to a channel, with NORMAL as 0 and LIVE_CHAT as 1.
 */
package com.stringee.messaging;

/**
 * Channel a conversation or a chat request comes from, as the server's "channelType" number.
 */
public enum ChannelType {
    NORMAL(0),
    LIVE_CHAT(1);

    private final int value;

    ChannelType(int value) {
        this.value = value;
    }

    /**
     * Returns the channel for the server's number; an unknown number gives NORMAL.
     */
    public static ChannelType getType(int value) {
        for (ChannelType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        // getType(1) returns LIVE_CHAT, while getType(0) and any other number such as 5 both fall
        // through to NORMAL, so the two can't be told apart from the result.
        return NORMAL;
    }
}
