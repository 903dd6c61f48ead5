/*
 * Names the client and chat notifications, each with a fixed dotted string that getValue returns.
 * The client group covers connection state, token renewal, incoming calls and custom or topic
 * messages; the chat group covers conversation, message, typing and live-chat request changes. All
 * the strings are distinct, so one string matches at most one constant, but this enum offers no
 * lookup from a string back to its constant.
 */
package com.stringee.common.event;

public enum EventNotify {
    CLIENT_CONNECTION_CONNECTED("com.stringee.client.connection.connected"),
    CLIENT_CONNECTION_DISCONNECTED("com.stringee.client.connection.disconnected"),
    CLIENT_CONNECTION_ERROR("com.stringee.client.connection.error"),
    CLIENT_REQUEST_NEW_TOKEN("com.stringee.client.request.new.token"),
    CLIENT_INCOMING_CALL("com.stringee.client.incoming.call"),
    CLIENT_INCOMING_CALL2("com.stringee.client.incoming.call2"),
    CLIENT_RECEIVE_CUSTOM_MESSAGE("com.stringee.client.receive.custom.message"),
    CLIENT_RECEIVE_TOPIC_MESSAGE("com.stringee.client.receive.topic.message"),
    CHAT_CONVERSATION_CHANGE("com.stringee.chat.conversation.change"),
    CHAT_MESSAGE_CHANGE("com.stringee.chat.message.change"),
    CHAT_CONVERSATION_ENDED("com.stringee.chat.conversation.ended"),
    CHAT_USER_END_TYPING("com.stringee.chat.user.end.typing"),
    CHAT_RECEIVE_CHAT_REQUEST("com.stringee.chat.receive.chat.request"),
    CHAT_CHAT_REQUEST_HANDLE_ON_ANOTHER_DEVICE("com.stringee.chat.chat.request.handle.on.another.device"),
    CHAT_CHAT_REQUEST_TIMEOUT_ANSWER("com.stringee.chat.chat.request.timeout.answer"),
    CHAT_TIMEOUT_IN_QUEUE("com.stringee.chat.timeout.in.queue");

    private final String value;

    EventNotify(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
