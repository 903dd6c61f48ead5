/*
 * Handles the server's reply to a delete-messages request, using the requestId to select a
 * StatusListener from RequestRegistry.statusListeners. When r is 0, that listener is told of
 * success first. Then each listed message still in the ConversationStore is reported as a DELETE
 * change to the registered ChangeEventListeners, the single changeEventListener and EventManager.
 * All listed IDs are deleted through client.g().execute, and the conversation is fetched again
 * with a ConversationChangeListener. On any other r, only the listener hears of the result.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.common.event.Event;
import com.stringee.common.event.EventManager;
import com.stringee.common.event.EventNotify;
import com.stringee.exception.StringeeError;
import com.stringee.listener.StatusListener;
import com.stringee.messaging.Message;
import com.stringee.messaging.StringeeChange;
import com.stringee.messaging.listeners.ChangeEventListener;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;

public final class DeleteMessagesResponseHandler extends BaseResponseHandler {
    @Override
    public void handle(ResponseData response, StringeeClient client) {
        client.h().execute(() -> handleDeleteMessages(response, client));
    }

    public void handleDeleteMessages(ResponseData response, StringeeClient client) {
        response.parse();
        try {
            int r = response.getInt("r");
            Integer requestId = response.getInt("requestId");
            StatusListener listener = RequestRegistry.statusListeners.get(requestId);
            ConversationStore store = ConversationStore.getInstance(client.context);
            if (r == 0) {
                if (listener != null) {
                    // The listener is told of success before the store or the change listeners are
                    // touched. With no listener registered, the cleanup still runs.
                    listener.onSuccess();
                }
                String convId = response.optString("convId");
                JSONArray msgIds = (JSONArray) response.get("msgIds");
                // Nothing past this check runs when ValueUtils.isEmpty reports msgIds empty,
                // though onSuccess has already been called.
                if (!ValueUtils.isEmpty(msgIds)) {
                    String[] ids = new String[msgIds.length()];
                    List<ChangeEventListener> changeEventListeners = client.getChangeEventListeners();
                    ChangeEventListener globalHandler = client.changeEventListener;

                    for (int i = 0; i < msgIds.length(); i++) {
                        ids[i] = msgIds.getString(i);
                        // Each message is read before the deletion below is submitted. IDs with no
                        // stored copy get no change event but still go into ids.
                        Message message = store.getMessage(convId, ids[i], client.getUserId());
                        if (message != null) {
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
                    client.getConversationFromServer(convId, new ConversationChangeListener(client));
                }
            } else {
                if (listener != null) {
                    // The error text comes from response.optString, with no fixed fallback such as
                    // "Error".
                    String message = response.optString("message");
                    listener.onError(new StringeeError(r, message));
                }
            }
        } catch (JSONException ex) {
            // A missing r or requestId ends up here, before any listener or store work.
            Logger.getLogger(DeleteMessagesResponseHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
