/*
 * Handles a server notice that messages were deleted from a conversation. Each listed message ID
 * still found in the ConversationStore is reported as a DELETE change to each registered
 * ChangeEventListener, to the single changeEventListener and to EventManager. Every listed ID is
 * then passed to store.deleteMessages through client.g().execute. Finally the conversation is
 * fetched again, so a ConversationUpdateCallback can report its updated state.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.common.event.Event;
import com.stringee.common.event.EventManager;
import com.stringee.common.event.EventNotify;
import com.stringee.messaging.Message;
import com.stringee.messaging.StringeeChange;
import com.stringee.messaging.listeners.ChangeEventListener;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;

public final class DeleteMessagesHandler extends BaseResponseHandler {

    @Override
    public void handle(ResponseData response, StringeeClient client) {
        client.h().execute(() -> handleDeleteMessages(response, client));
    }

    public void handleDeleteMessages(ResponseData response, StringeeClient client) {
        response.parse();
        try {
            String convId = response.optString("convId");
            JSONArray msgIds = (JSONArray) response.get("msgIds");
            ConversationStore store = ConversationStore.getInstance(client.context);
            // When ValueUtils.isEmpty reports msgIds empty, nothing follows: there are no events,
            // no deletion and no refetch.
            if (!ValueUtils.isEmpty(msgIds)) {
                String[] ids = new String[msgIds.length()];
                List<ChangeEventListener> changeEventListeners = client.getChangeEventListeners();
                ChangeEventListener globalHandler = client.changeEventListener;

                for (int i = 0; i < msgIds.length(); i++) {
                    ids[i] = msgIds.getString(i);
                    // The lookup runs before the deletion is submitted, so the message is read
                    // while the store still holds it. An ID with no stored copy gets no change
                    // event but still goes into ids for deletion.
                    Message message = store.getMessage(convId, ids[i], client.getUserId());
                    if (message != null) {
                        // One change object is shared by every listener call and the event for
                        // this message.
                        StringeeChange change = new StringeeChange(StringeeChange.Type.DELETE, message);
                        for (ChangeEventListener handler : changeEventListeners) {
                            client.i().execute(() -> handler.onChangeEvent(change));
                        }
                        if (globalHandler != null) {
                            client.i().execute(() -> globalHandler.onChangeEvent(change));
                        }
                        Event event = new Event(EventNotify.CHAT_MESSAGE_CHANGE.getValue());
                        event.put("com.stringee.stringee_client", client);
                        event.put("com.stringee.change_type", StringeeChange.Type.DELETE);
                        event.put("com.stringee.message", message);
                        EventManager.getInstance().sendEvent(event);
                    }
                }
                // Delete messages from db
                client.g().execute(() -> store.deleteMessages(convId, client.getUserId(), ids));
                // And get conversation with latest info
                client.getConversationFromServer(convId, new ConversationUpdateCallback(client));
            }
        } catch (JSONException ex) {
            Logger.getLogger(DeleteMessagesHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
