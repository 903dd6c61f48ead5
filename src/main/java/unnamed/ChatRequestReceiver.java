/*
 * Delivers a batch of incoming chat requests to every live-chat listener on the client. Requests
 * are handled in list order. For each one, a callback is queued for every entry of
 * getLiveChatEventListeners(), one more is queued for the client's liveChatEventListener field
 * when it is non-null, and then a CHAT_RECEIVE_CHAT_REQUEST event is broadcast. The listener list
 * and the single listener are read once before the loop.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.common.event.Event;
import com.stringee.common.event.EventManager;
import com.stringee.common.event.EventNotify;
import com.stringee.messaging.ChatRequest;
import com.stringee.messaging.listeners.CallbackListener;
import com.stringee.messaging.listeners.LiveChatEventListener;

import java.util.List;

public final class ChatRequestReceiver extends CallbackListener<List<ChatRequest>> {
    public final StringeeClient client;
    public ChatRequestReceiver(StringeeClient client) {
        this.client = client;
    }

    @Override
    public void onSuccess(List<ChatRequest> chatRequests) {
        List<LiveChatEventListener> listeners = this.client.getLiveChatEventListeners();
        LiveChatEventListener chatEventListener = this.client.liveChatEventListener;
        for (int i = 0; i < chatRequests.size(); i++) {
            ChatRequest chatRequest = chatRequests.get(i);
            for (LiveChatEventListener l : listeners) {
                this.client.i().execute(() -> {
                    // Only the NORMAL type goes to onReceiveChatRequest; any other request type,
                    // including null, is handled as a transfer.
                    if (chatRequest.getRequestType() == ChatRequest.RequestType.NORMAL) {
                        l.onReceiveChatRequest(chatRequest);
                    } else {
                        l.onReceiveTransferChatRequest(chatRequest);
                    }
                });
            }

            if (chatEventListener != null) {
                this.client.i().execute(() -> {
                    if (chatRequest.getRequestType() == ChatRequest.RequestType.NORMAL) {
                        chatEventListener.onReceiveChatRequest(chatRequest);
                    } else {
                        chatEventListener.onReceiveTransferChatRequest(chatRequest);
                    }
                });
            }

            // Sent once per request after its callbacks are queued; the type is stored separately
            // so receivers need not inspect the request.
            Event event = new Event(EventNotify.CHAT_RECEIVE_CHAT_REQUEST.getValue());
            event.put("com.stringee.stringee_client", this.client);
            event.put("com.stringee.chat_request", chatRequest);
            event.put("com.stringee.chat_request_type", chatRequest.getRequestType());
            EventManager.getInstance().sendEvent(event);
        }
    }
}
