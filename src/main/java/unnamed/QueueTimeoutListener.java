/*
 * Tells every live-chat listener that a loaded conversation timed out in the queue, then posts a
 * CHAT_TIMEOUT_IN_QUEUE event carrying the client and the conversation. Listener calls are queued
 * one task each on the client's i() executor, with the client's own listener queued last.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.common.event.Event;
import com.stringee.common.event.EventManager;
import com.stringee.common.event.EventNotify;
import com.stringee.messaging.Conversation;
import com.stringee.messaging.listeners.CallbackListener;
import com.stringee.messaging.listeners.LiveChatEventListener;

import java.util.List;

/**
 * Notifies listeners that a conversation timed out in the queue.
 */
public final class QueueTimeoutListener extends CallbackListener<Conversation> {

    public final StringeeClient client;

    public QueueTimeoutListener(StringeeClient client) {
        this.client = client;
    }

    @Override
    public final void onSuccess(Conversation conv) {
        // A null conversation produces no callback and no event at all.
        if (conv != null) {
            List<LiveChatEventListener> chatListeners = client.getLiveChatEventListeners();
            LiveChatEventListener clientChatListener = client.liveChatEventListener;

            for (LiveChatEventListener listener : chatListeners) {
                client.i().execute(() -> listener.onTimeoutInQueue(conv));
            }
            if (clientChatListener != null) {
                client.i().execute(() -> clientChatListener.onTimeoutInQueue(conv));
            }

            // Unlike the conversation change events, this event carries no change type, only the
            // client and the conversation.
            Event event = new Event(EventNotify.CHAT_TIMEOUT_IN_QUEUE.getValue());
            event.put("com.stringee.stringee_client", client);
            event.put("com.stringee.conversation", conv);
            EventManager.getInstance().sendEvent(event);
        }
    }
}
