/*
 * Callbacks for an agent's live-chat flow: new and transferred chat requests, a request handled on
 * another device together with its resulting state, answer and queue timeouts, and the end of a
 * conversation with the user who ended it.
 */
package com.stringee.messaging.listeners;

import com.stringee.messaging.ChatRequest;
import com.stringee.messaging.Conversation;
import com.stringee.messaging.User;

/**
 * Told about live-chat events of an agent.
 */
public interface LiveChatEventListener {
    void onReceiveChatRequest(ChatRequest request);

    void onReceiveTransferChatRequest(ChatRequest request);

    void onHandleOnAnotherDevice(ChatRequest request, ChatRequest.State state);

    void onTimeoutAnswerChat(ChatRequest request);

    void onTimeoutInQueue(Conversation conversation);

    void onConversationEnded(Conversation conversation, User endedBy);
}
