/*
 * Broadcasts an UPDATE change for a conversation fetched from the server, as AddUsersHandler does
 * after members are added. Each registered change listener and the single changeEventListener gets
 * onChangeEvent in its own task passed to client.i(). An EventManager event then carries the
 * client, UPDATE and the conversation. A failed fetch is left to the base class.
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

public final class UpdateConversationCallback extends CallbackListener<Conversation> {
    public final StringeeClient client;

    public UpdateConversationCallback(StringeeClient client) {
        this.client = client;
    }

    @Override
    public final void onSuccess(Conversation conversation) {
        // One StringeeChange object is shared by all recipients.
        final StringeeChange change = new StringeeChange(StringeeChange.Type.UPDATE, conversation);
        List<ChangeEventListener> eventListeners = client.getChangeEventListeners();
        final ChangeEventListener eventListener = client.changeEventListener;
        for (final ChangeEventListener eventListener2 : eventListeners) {
            client.i().execute(() -> eventListener2.onChangeEvent(change));
        }
        if (eventListener != null) {
            client.i().execute(() -> eventListener.onChangeEvent(change));
        }
        Event eventSendChange = new Event(EventNotify.CHAT_CONVERSATION_CHANGE.getValue());
        eventSendChange.put("com.stringee.stringee_client", client);
        eventSendChange.put("com.stringee.change_type", StringeeChange.Type.UPDATE);
        eventSendChange.put("com.stringee.conversation", conversation);
        EventManager.getInstance().sendEvent(eventSendChange);
    }
}
