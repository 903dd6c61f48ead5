/*
 * Processes the server's reply to a message send, matched by requestId to the pending message and
 * status listener. An r code of 0 confirms delivery: the local Message gets its server id,
 * sequence and creation time and is marked SENT. It is then announced as an UPDATE to the change
 * listeners and the event bus, and saved to the messages table. Any other code reports an error,
 * deletes the local copy and announces a DELETE. handle only schedules this work through
 * client.h().
 */
package unnamed;

import android.content.ContentValues;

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

import org.json.JSONException;
import org.json.JSONObject;

public final class MessageSendResponseHandler extends BaseResponseHandler {
    public final void handleMessageResponse(ResponseData responseData, StringeeClient client) {
        responseData.parse();
        try {
            int r = responseData.getInt("r");
            Integer requestId = responseData.getInt("requestId");
            String convId = responseData.getString("convId");
            String localDbId = responseData.getString("localDbId");
            StatusListener listener = RequestRegistry.statusListeners.get(requestId);
            List<ChangeEventListener> clientChangeEventListenerList = client.getChangeEventListeners();
            ChangeEventListener changeEventListener = client.changeEventListener;
            // Null when no pending message was stored for this requestId; both branches then stop
            // right after notifying the status listener.
            Message message = client.messagesByRequestId.get(requestId);

            if (r == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }

                // update conversation
                client.getConversationFromServer(convId, new ConversationUpdateCallback(client));

                String serverId = responseData.getString("msgId");
                int sequence = responseData.getInt("seq");
                JSONObject data = responseData.data;
                long createdAt;
                // Without a data object, the created time falls back to 0. A data object lacking
                // "created" throws JSONException, which ends the handler after onSuccess has
                // already fired.
                if (data != null) {
                    createdAt = data.getLong("created");
                } else {
                    createdAt = 0L;
                }
                if (message == null) return;
                // All fields, including the SENT state, are set before any notification, so
                // listeners and the saved row see the server-assigned id and sequence.
                message.conversationId = convId;
                message.localId = localDbId;
                message.id = serverId;
                message.setCreatedAt(createdAt);
                message.updatedAt = createdAt;
                message.sequence = sequence;
                message.setState(Message.State.SENT);
                StringeeChange change = new StringeeChange(StringeeChange.Type.UPDATE, message);
                // The same StringeeChange instance goes to every listener, each dispatch submitted
                // separately through client.i().
                for (ChangeEventListener changeEvent : clientChangeEventListenerList) {
                    client.i().execute(() -> changeEvent.onChangeEvent(change));
                }
                if (changeEventListener != null) {
                    client.i().execute(() -> changeEventListener.onChangeEvent(change));
                }
                Event event = new Event(EventNotify.CHAT_MESSAGE_CHANGE.getValue());
                event.put("com.stringee.stringee_client", client);
                event.put("com.stringee.change_type", StringeeChange.Type.UPDATE);
                event.put("com.stringee.message", message);
                EventManager.getInstance().sendEvent(event);
                // Saving is submitted after the listeners and the event bus have been notified.
                client.g().execute(() -> {
                    saveMessage(client, message);
                });
            } else {
                // The nonzero r value is passed on unchanged as the StringeeError code.
                if (listener != null) {
                    listener.onError(new StringeeError(r, "Failed to send a message"));
                }
                if (message == null) return;
                // Removal of the local copy is submitted before the DELETE notifications go out.
                client.g().execute(() -> deleteMessage(client, convId, message));
                StringeeChange change = new StringeeChange(StringeeChange.Type.DELETE, message);
                for (ChangeEventListener changeEvent : clientChangeEventListenerList) {
                    client.i().execute(() -> changeEvent.onChangeEvent(change));
                }
                if (changeEventListener != null) {
                    client.i().execute(() -> changeEventListener.onChangeEvent(change));
                }
                Event event = new Event(EventNotify.CHAT_MESSAGE_CHANGE.getValue());
                event.put("com.stringee.stringee_client", client);
                event.put("com.stringee.change_type", StringeeChange.Type.DELETE);
                event.put("com.stringee.message", message);
                EventManager.getInstance().sendEvent(event);
            }
            // Reached only when a pending message existed, since both early returns above skip it.
            client.messagesByRequestId.remove(requestId);
        } catch (JSONException ex) {
            Logger.getLogger(MessageSendResponseHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public final void handle(final ResponseData responseData, final StringeeClient client) {
        client.h().execute(() -> handleMessageResponse(responseData, client));
    }

    public static void saveMessage(StringeeClient client, Message message) {
        ConversationStore store = ConversationStore.getInstance(client.context);
        ContentValues values = ConversationStore.toContentValues(message);
        // Updates rather than inserts, so nothing is written when no row has this message's
        // local_id.
        store.database.update("messages", values, "local_id = ?", new String[]{message.getLocalId()});
    }

    public static void deleteMessage(StringeeClient client, String convId, Message message) {
        // Deletes only this message's row, scoped to the given conversation and the current user
        // id.
        ConversationStore.getInstance(client.context).deleteMessages(convId, client.getUserId(), new String[]{message.getLocalId()});
    }
}
