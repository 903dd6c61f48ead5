package unnamed;

import com.stringee.StringeeClient;
import com.stringee.common.event.Event;
import com.stringee.common.event.EventManager;
import com.stringee.common.event.EventNotify;
import com.stringee.messaging.Conversation;
import com.stringee.messaging.StringeeChange;
import com.stringee.messaging.User;
import com.stringee.messaging.listeners.ChangeEventListener;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles notifications that a participant was removed from a group conversation.
 */
public final class ParticipantRemovedHandler extends BaseResponseHandler {

    @Override
    public final void handle(ResponseData responseData, StringeeClient client) {
        // All parsing and store access happen inside the submitted task. handle() itself only
        // schedules the work and returns.
        client.h().execute(() -> handleParticipantRemoved(responseData, client));
    }

    /**
     * Processes a participant removal from a group conversation.
     *
     * <p>If the local user was removed, the conversation is deleted locally and a
     * {@link StringeeChange.Type#DELETE} event is fired. Otherwise, the removed
     * participant is removed from the conversation's participant list and a
     * {@link StringeeChange.Type#UPDATE} event is fired.</p>
     */
    public static void handleParticipantRemoved(ResponseData responseData,
                                          StringeeClient client) {
        // parse() must run before the getString calls below, which read the parsed fields.
        responseData.parse();
        try {
            ConversationStore store = ConversationStore.getInstance(client.context);
            String convId = responseData.getString("groupId");
            responseData.getString("removedBy");
            String removedInfo = responseData.getString("removedInfo");

            // Without removedInfo the notification is dropped: nothing is changed and no event
            // fires.
            if (removedInfo != null) {
                JSONObject removedJson = new JSONObject(removedInfo);
                // optString gives an empty string rather than null when "user" is absent, so the
                // equals calls below cannot throw on removedUserId.
                String removedUserId = removedJson.optString("user");

                Conversation conv = store.getConversation(convId, client.getUserId());
                // If the conversation is not stored locally, no store change and no notification
                // happen.
                if (conv != null) {
                    List<User> participants = conv.getParticipants();
                    boolean deleteConv;
                    // The in-memory list is edited directly and the store removal is only
                    // submitted to g(). The break stops at the first matching participant.
                    for (int i = 0; i < participants.size(); i++) {
                        if (removedUserId.equals(participants.get(i).getUserId())) {
                            participants.remove(i);
                            client.g().execute(() ->
                                    store.removeParticipants(convId, new String[] {removedUserId}));
                            break;
                        }
                    }
                    // This check does not depend on the loop above, so a self-removal deletes the
                    // conversation even when the local list no longer held the user.
                    deleteConv = removedUserId.equals(client.getUserId());

                    if (deleteConv) {
                        client.g().execute(() ->
                                deleteConversationLocally(store, convId, client));
                    } else {
                        // Writes the edited list back before the save task, which reads conv when
                        // it runs.
                        conv.participants = participants;
                        client.g().execute(() ->
                        store.saveConversation(conv));
                    }

                    // DELETE and UPDATE both carry the same conv object, already without the
                    // removed participant.
                    StringeeChange change = deleteConv
                            ? new StringeeChange(StringeeChange.Type.DELETE, conv)
                            : new StringeeChange(StringeeChange.Type.UPDATE, conv);

                    List<ChangeEventListener> objectChangeListeners = client.getChangeEventListeners();
                    ChangeEventListener clientListener = client.changeEventListener;
                    // Each registered listener gets its own task on i(), and all of them are
                    // queued before the client-level listener.
                    for (ChangeEventListener objectChangeListener : objectChangeListeners) {
                        client.i().execute(() ->
                                objectChangeListener.onChangeEvent(change));
                    }
                    if (clientListener != null) {
                        client.i().execute(() ->
                                clientListener.onChangeEvent(change));
                    }
                    // The event carries the change type so bus subscribers can tell a self-removal
                    // (DELETE) from another participant's removal (UPDATE).
                    Event event = new Event(EventNotify.CHAT_CONVERSATION_CHANGE.getValue());
                    event.put("com.stringee.stringee_client", client);
                    event.put("com.stringee.change_type", change.getChangeType());
                    event.put("com.stringee.conversation", conv);
                    EventManager.getInstance().sendEvent(event);
                }
            }
        } catch (JSONException e) {
            // A malformed removedInfo fails before any list or store change and is only logged.
            Logger.getLogger(ParticipantRemovedHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    /**
     * Removes all local data for a conversation (conversation row, messages, and
     * participant mappings). Called when the local user is removed from a group.
     *
     * @param store    the local conversation store
     * @param convId   the conversation ID to delete
     * @param client   the Stringee client instance
     */
    public static void deleteConversationLocally(ConversationStore store, String convId,
                                           StringeeClient client) {
        String userId = client.getUserId();
        // Delete conversation
        store.database.execSQL(
                "DELETE FROM conversations WHERE conversation_id = ? AND user_id = ?",
                new String[] {convId, userId}
        );
        // Delete messages
        userId = client.getUserId();
        // Messages are matched on the same user as the conversation row. The participant rows
        // below are removed for every user, keyed by conversation only.
        store.database.execSQL(
                "DELETE FROM messages WHERE conversation_id = ? AND user_id = ?",
                new String[] {convId, userId}
        );
        // Delete all participant records of the conversation
        store.database.execSQL(
                "DELETE FROM participants WHERE conversation_id = ?",
                new String[] {convId}
        );
    }
}
