/*
 * Receives a Conversation loaded for a given message and, when that message is the conversation's
 * latest, announces the conversation as updated. The same UPDATE StringeeChange goes through
 * client.i().execute to each listener from getChangeEventListeners() and to the single
 * changeEventListener. A CHAT_CONVERSATION_CHANGE event carrying the client, the change type and
 * the conversation then goes to EventManager.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.common.event.Event;
import com.stringee.common.event.EventManager;
import com.stringee.common.event.EventNotify;
import com.stringee.messaging.Conversation;
import com.stringee.messaging.Message;
import com.stringee.messaging.StringeeChange;
import com.stringee.messaging.listeners.CallbackListener;
import com.stringee.messaging.listeners.ChangeEventListener;

import java.util.List;

public final class MessageConversationCallback extends CallbackListener<Conversation> {
    public final StringeeClient client;
    public final Message message;

    public MessageConversationCallback(Message message, StringeeClient client) {
        this.message = message;
        this.client = client;
    }

    @Override
    public final void onSuccess(Conversation conversation) {
        // When the message is not the conversation's last message, nothing is sent, so older
        // messages never lead to an update. The two IDs are compared with equals.
        if (message.getId().equals(conversation.getLastMessage().getId())) {
            StringeeChange change = new StringeeChange(StringeeChange.Type.UPDATE, conversation);
            List<ChangeEventListener> listeners = client.getChangeEventListeners();
            ChangeEventListener normalHandler = client.changeEventListener;

            // Each listener from getChangeEventListeners() and the single changeEventListener get the
            // change on the i() executor; the event bus gets the same conversation.
            for (ChangeEventListener listener : listeners) {
                client.i().execute(() -> listener.onChangeEvent(change));
            }
            if (normalHandler != null) {
                client.i().execute(() -> normalHandler.onChangeEvent(change));
            }
            Event event = new Event(EventNotify.CHAT_CONVERSATION_CHANGE.getValue());
            event.put("com.stringee.stringee_client", client);
            event.put("com.stringee.change_type", StringeeChange.Type.UPDATE);
            event.put("com.stringee.conversation", conversation);
            EventManager.getInstance().sendEvent(event);
        }
    }
}
