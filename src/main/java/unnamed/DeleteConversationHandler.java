/*
 * Handles the reply to a delete-conversation request. When r is 0, it reads the conversation from
 * the local ConversationStore and schedules removal of its rows through client.g(). It then
 * announces a DELETE change to the change listeners and through EventManager, and reports success
 * to the StatusListener registered under requestId. Any other r only reaches that listener's
 * onError.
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

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class DeleteConversationHandler extends BaseResponseHandler {
    @Override
    public final void handle(final ResponseData data, final StringeeClient client) {
        client.h().execute(new Runnable() {
            public void run() {
                DeleteConversationHandler.handleDeleteConversation(data, client);
            }
        });
    }

    public static void handleDeleteConversation(ResponseData response, StringeeClient client) {
        response.parse();
        String name = DeleteConversationHandler.class.getName();
        try {
            int r = response.getInt("r");
            int requestId = response.getInt("requestId");
            // This handler looks up RequestRegistry.statusListeners, not client.callbackListeners
            // as the add and create handlers do.
            StatusListener listener = RequestRegistry.statusListeners.get(requestId);
            if (r == 0) {
                String convId = response.getString("convId");
                ConversationStore db = ConversationStore.getInstance(client.context);
                // Read before the deletion task is queued, so the DELETE change can still carry
                // the stored conversation.
                final Conversation conversation = db.getConversation(convId, client.getUserId());
                // Deletion is a separate task, so listeners and the caller may be told before the
                // rows are gone.
                client.g().execute(new Runnable() {
                    public void run() {
                        DeleteConversationHandler.deleteLocalConversation(db, convId, client);
                    }
                });
                final StringeeChange change = new StringeeChange(StringeeChange.Type.DELETE, conversation);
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
                eventSendChange.put("com.stringee.change_type", StringeeChange.Type.DELETE);
                eventSendChange.put("com.stringee.conversation", conversation);
                EventManager.getInstance().sendEvent(eventSendChange);
                // The caller hears of success only after the change notifications have been
                // queued.
                if (listener != null) {
                    listener.onSuccess();
                }
                return;
            }

            if (listener != null) {
                listener.onError(new StringeeError(r, "Failed to delete the conversation"));
            }
        } catch (JSONException e) {
            Logger.getLogger(name).log(Level.SEVERE, null, e);
        }

    }

    /**
     * Removes a conversation's local data: the conversation row and its messages, both limited to
     * the current user id, then every participant row for that conversation id whatever the user.
     * Ids are passed as bind arguments rather than placed in the SQL text.
     */
    public static void deleteLocalConversation(ConversationStore db, String convId, StringeeClient client) {
        String selfId = client.getUserId();
        String deleteConversations = "DELETE FROM conversations WHERE conversation_id = ? AND user_id = ?";
        db.database.execSQL(deleteConversations, new String[]{convId, selfId});

        String selfId2 = client.getUserId();
        String deleteMessages = "DELETE FROM messages WHERE conversation_id = ? AND user_id = ?";
        db.database.execSQL(deleteMessages, new String[]{convId, selfId2});

        String deleteParticipants = "DELETE FROM participants WHERE conversation_id = ?";
        db.database.execSQL(deleteParticipants, new String[]{convId});
    }
}
