/*
 * Turns a successfully loaded conversation into an UPDATE change and broadcasts it to every
 * registered change listener, then to the client's own change listener, and finally to the global
 * event bus. The client given at construction supplies the listener list, the single listener
 * field and the i() executor that each listener call is queued on.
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

/**
 * Callback that broadcasts an update change for the received conversation.
 */
public final class ConversationChangeListener extends CallbackListener<Conversation> {

    public final StringeeClient client;

    public ConversationChangeListener(StringeeClient client) {
        this.client = client;
    }

    @Override
    public final void onSuccess(Conversation conv) {
        StringeeChange change = new StringeeChange(StringeeChange.Type.UPDATE, conv);

        List<ChangeEventListener> objectChangeListeners = client.getChangeEventListeners();
        ChangeEventListener clientChangeListener = client.changeEventListener;

        // Each listener gets its own task on i(), so listener code never runs inside this loop or
        // on the calling thread.
        for (ChangeEventListener l : objectChangeListeners) {
            client.i().execute(() -> l.onChangeEvent(change));
        }
        if (clientChangeListener != null) {
            client.i().execute(() -> clientChangeListener.onChangeEvent(change));
        }

        // The event is sent after the listener tasks are only queued, so its order relative to
        // those callbacks depends on the i() executor.
        Event event = new Event(EventNotify.CHAT_CONVERSATION_CHANGE.getValue());
        event.put("com.stringee.stringee_client", client);
        event.put("com.stringee.change_type", StringeeChange.Type.UPDATE);
        event.put("com.stringee.conversation", conv);
        EventManager.getInstance().sendEvent(event);
    }
}
