/*
 * Handles a conversation fetched from the server. It reads the cached copy and then saves the new
 * one in ConversationStore under the current user. The change is INSERT when no cached copy
 * existed and UPDATE otherwise. It then goes to each registered change listener, to
 * client.changeEventListener and, as a CHAT_CONVERSATION_CHANGE event, to EventManager.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.common.event.Event;
import com.stringee.common.event.EventManager;
import com.stringee.common.event.EventNotify;
import com.stringee.messaging.Conversation;
import com.stringee.messaging.StringeeChange;
import com.stringee.messaging.listeners.CallbackListener;
import com.stringee.messaging.listeners.ChangeEventListener;

import java.util.List;

public final class ConversationFetchCallback extends CallbackListener<Conversation> {

    public final ConversationStore cache;
    public final String conversationId;
    public final StringeeClient client;

    public ConversationFetchCallback(ConversationStore store, String conversationId, StringeeClient client) {
        this.cache = store;
        this.conversationId = conversationId;
        this.client = client;
    }

    @Override
    public final void onSuccess(final Conversation conversation) {
        // The lookup must come before the save; in the other order a copy would always be found
        // and every change would report UPDATE.
        final Conversation oldConv = cache.getConversation(conversationId, client.getUserId());
        cache.saveConversation(conversation, client.getUserId());

        final StringeeChange.Type type;
        if (oldConv != null) {
            type = StringeeChange.Type.UPDATE;
        } else {
            type = StringeeChange.Type.INSERT;
        }

        // The fetched conversation object itself goes into the change, not the old cached copy.
        final StringeeChange change = new StringeeChange(type, conversation);

        final List<ChangeEventListener> listenerList = client.getChangeEventListeners();

        final ChangeEventListener listener = client.changeEventListener;

        // Each listener call is queued as its own task on client.i(). The single
        // changeEventListener is queued after the list.
        for (final ChangeEventListener ls : listenerList) {
            client.i().execute(() -> ls.onChangeEvent(change));
        }

        if (listener != null) {
            client.i().execute(() -> listener.onChangeEvent(change));
        }

        // The event carries the client, the change type and the conversation under the string keys
        // below.
        final Event event = new Event(EventNotify.CHAT_CONVERSATION_CHANGE.getValue());
        event.put("com.stringee.stringee_client", client);
        event.put("com.stringee.change_type", type);
        event.put("com.stringee.conversation", conversation);
        EventManager.getInstance().sendEvent(event);
    }
}
