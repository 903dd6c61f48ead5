/*
 * Takes a conversation fetched from the server and reports it as an UPDATE change. The same
 * StringeeChange goes to each registered ChangeEventListener and then to the client's single
 * changeEventListener if set, with each call passed to client.i().execute. Finally a
 * CHAT_CONVERSATION_CHANGE event is sent through EventManager. DeleteMessagesHandler uses this
 * callback after deleting messages, so listeners see the conversation's latest state.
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

public final class ConversationUpdateCallback extends CallbackListener<Conversation> {
    /**
     * Supplies the listener lists, the i() dispatch and the client entry of the event.
     */
    public final StringeeClient client;

    public ConversationUpdateCallback(StringeeClient client) {
        this.client = client;
    }

    @Override
    public void onSuccess(Conversation conversation) {
        StringeeChange change = new StringeeChange(StringeeChange.Type.UPDATE, conversation);
        List<ChangeEventListener> changeEventListeners = client.getChangeEventListeners();
        ChangeEventListener globalHandler = client.changeEventListener;
        for (ChangeEventListener handler : changeEventListeners) {
            client.i().execute(() -> handler.onChangeEvent(change));
        }
        if (globalHandler != null) {
            client.i().execute(() -> globalHandler.onChangeEvent(change));
        }
        Event event = new Event(EventNotify.CHAT_CONVERSATION_CHANGE.getValue());
        event.put("com.stringee.stringee_client", client);
        event.put("com.stringee.change_type", StringeeChange.Type.UPDATE);
        event.put("com.stringee.conversation", conversation);
        EventManager.getInstance().sendEvent(event);
    }
}
