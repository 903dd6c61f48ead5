/*
 * Finishes a conversation update request and spreads the change. handle passes
 * handleUpdateConversation to client.h().execute. On r 0 it tells the request's StatusListener and
 * takes the Conversation stored for the same requestId in RequestRegistry.stringeeObjects. It then
 * queues its save through client.g(), queues onChangeEvent for every change listener through
 * client.i(), and posts a CHAT_CONVERSATION_CHANGE event of type UPDATE.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.common.event.Event;
import com.stringee.common.event.EventManager;
import com.stringee.common.event.EventNotify;
import com.stringee.exception.StringeeError;
import com.stringee.listener.StatusListener;
import com.stringee.messaging.Conversation;
import com.stringee.messaging.StringeeChange;
import com.stringee.messaging.listeners.ChangeEventListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class UpdateConversationResponse extends BaseResponseHandler {
    public static void handleUpdateConversation(ResponseData response, StringeeClient client) {
        response.parse();
        try {
            int r = response.getInt("r");
            int requestId = response.getInt("requestId");
            // The listener is looked up before r is checked, so both outcomes reach the same
            // listener.
            StatusListener listener = RequestRegistry.statusListeners.get(requestId);
            if (r == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }

                // The object stored under this requestId is cast to Conversation. If none is
                // stored, success is still reported, but nothing is saved or announced.
                Conversation conv = (Conversation) RequestRegistry.stringeeObjects.get(requestId);
                if (conv != null) {
                    client.g().execute(() -> updateConversationLocally(client, conv));

                    // One StringeeChange of type UPDATE is shared by all the listener tasks and is
                    // not copied per listener.
                    StringeeChange change = new StringeeChange(StringeeChange.Type.UPDATE, conv);
                    // Each listener from client.getChangeEventListeners() gets its own task. The
                    // listener in field changeEventListener is called in addition.
                    ChangeEventListener changeEventListener = client.changeEventListener;
                    for (ChangeEventListener eventListener : client.getChangeEventListeners()) {
                        client.i().execute(() -> eventListener.onChangeEvent(change));
                    }
                    if (changeEventListener != null) {
                        client.i().execute(() -> changeEventListener.onChangeEvent(change));
                    }

                    Event notification = new Event(EventNotify.CHAT_CONVERSATION_CHANGE.getValue());
                    notification.put("com.stringee.stringee_client", client);
                    notification.put("com.stringee.change_type", StringeeChange.Type.UPDATE);
                    notification.put("com.stringee.conversation", conv);
                    EventManager.getInstance().sendEvent(notification);
                }
            } else {
                if (listener != null) {
                    // Failures use a fixed message with r as the code, and no local save happens.
                    listener.onError(new StringeeError(r, "Failed to update the conversation."));
                }
            }
        } catch (JSONException ex) {
            Logger.getLogger(UpdateConversationResponse.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static void updateConversationLocally(StringeeClient client, Conversation conv) {
        // Saves the in-memory Conversation object. Nothing from the response itself is written.
        ConversationStore.getInstance(client.context).saveConversation(conv);
    }

    @Override
    public final void handle(ResponseData response, StringeeClient client) {
        client.h().execute(() -> handleUpdateConversation(response, client));
    }
}
