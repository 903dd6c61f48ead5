/*
 * Applies a pin or unpin notice from the server to a conversation that is already stored. handle
 * queues handlePinConversation on client.h(). That method parses "msgId", "convId" and "isPin" and
 * sets or clears the conversation's pinnedMsgId. It queues the save on client.g(), then reports an
 * UPDATE change to the listeners and to EventManager.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.common.event.Event;
import com.stringee.common.event.EventManager;
import com.stringee.common.event.EventNotify;
import com.stringee.messaging.Conversation;
import com.stringee.messaging.StringeeChange;
import com.stringee.messaging.listeners.ChangeEventListener;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class ConversationPinHandler extends BaseResponseHandler {

    @Override
    public final void handle(final ResponseData responseData, final StringeeClient client) {
        client.h().execute(() -> handlePinConversation(responseData, client));
    }

    public static void handlePinConversation(final ResponseData responseData, final StringeeClient client) {
        responseData.parse();
        try {
            // getString and getBoolean throw JSONException on a missing key; the catch only logs
            // it, so nothing is updated or reported.
            final String messageId = responseData.getString("msgId");
            final String conversationId = responseData.getString("convId");
            final boolean isPin = responseData.getBoolean("isPin"); // true: pin message, false: unpin message
            final ConversationStore conversationStore = ConversationStore.getInstance(client.context);
            // An id with no stored conversation for this user ends the method with no save and no
            // notification.
            final Conversation conversation = conversationStore.getConversation(conversationId, client.getUserId());
            if (conversation != null) {
                if (isPin) {
                    conversation.pinnedMsgId = messageId;
                } else {
                    // Unpinning clears the field to an empty string whatever "msgId" held.
                    conversation.pinnedMsgId = "";
                }
                // The save goes to client.g() while the same conversation object is handed to
                // listeners below.
                client.g().execute(() -> conversationStore.saveConversation(conversation));
                final StringeeChange change = new StringeeChange(StringeeChange.Type.UPDATE, conversation);
                final List<ChangeEventListener> listenerList = client.getChangeEventListeners();
                final ChangeEventListener ls = client.changeEventListener;
                // Each listener call is queued separately on client.i(), with changeEventListener
                // queued last.
                for (final ChangeEventListener l : listenerList) {
                    client.i().execute(() -> l.onChangeEvent(change));
                }
                if (ls != null) {
                    client.i().execute(() -> ls.onChangeEvent(change));
                }
                final Event event = new Event(EventNotify.CHAT_CONVERSATION_CHANGE.getValue());
                event.put("com.stringee.stringee_client", client);
                event.put("com.stringee.change_type", StringeeChange.Type.UPDATE);
                event.put("com.stringee.conversation", conversation);
                EventManager.getInstance().sendEvent(event);
            }
        } catch (JSONException e) {
            // A parse failure is logged at SEVERE and otherwise ignored.
            Logger.getLogger(ConversationPinHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
