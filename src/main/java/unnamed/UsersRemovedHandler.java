/*
 * Applies a successful participant-removal response to local state and reports it. It builds User
 * objects from the response, drops matching participants from the cached conversation, marks the
 * conversation LEFT when the local user is among them, queues the database update on g(), answers
 * the request's callback, and broadcasts an UPDATE change. A failed response only reaches the
 * callback.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.common.event.Event;
import com.stringee.common.event.EventManager;
import com.stringee.common.event.EventNotify;
import com.stringee.exception.StringeeError;
import com.stringee.messaging.Conversation;
import com.stringee.messaging.StringeeChange;
import com.stringee.messaging.User;
import com.stringee.messaging.listeners.CallbackListener;
import com.stringee.messaging.listeners.ChangeEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles responses to a request to remove participants from a conversation.
 *
 * <p>Updates the local conversation store by removing the specified
 * participants, then fires {@link StringeeChange.Type#UPDATE} events and
 * invokes the corresponding {@link CallbackListener}.</p>
 */
public final class UsersRemovedHandler extends BaseResponseHandler {

    @Override
    public final void handle(ResponseData responseData, StringeeClient client) {
        // Parsing and store lookups run as a task on h(), not on the caller's thread.
        client.h().execute(() -> handleUsersRemoved(responseData, client));
    }

    /**
     * Processes the users-removed response. On success, parses the removed user
     * list, updates the local database and in-memory conversation, then fires
     * change events and calls
     * {@link CallbackListener#onSuccess}. On failure, calls
     * {@link CallbackListener#onError(StringeeError)}.
     */
    public static void handleUsersRemoved(ResponseData responseData,
                                    StringeeClient client) {
        responseData.parse();
        try {
            int responseCode = responseData.getInt("r");
            int requestId = responseData.getInt("requestId");
            // A null listener only skips the callbacks; store updates and change events still
            // happen.
            CallbackListener callbackListener = client.callbackListeners.get(requestId);
            ConversationStore store = ConversationStore.getInstance(client.context);

            if (responseCode == 0) {
                // getJSONArray and getString throw when their key is missing, which lands in the
                // catch block before anything is changed.
                JSONArray removedArray = responseData.getJSONArray("removed");
                // removedIds is filled by index i, so its order matches the response array. For an
                // empty array the loop is skipped and it stays length 0.
                String[] removedIds = new String[removedArray.length()];
                ArrayList<User> removedUsers = new ArrayList<>();

                String convId = responseData.getString("convId");
                // conv is null when the conversation is not stored locally. Then only the
                // participant rows are deleted, and no change event fires.
                Conversation conv = store.getConversation(convId, client.getUserId());

                boolean selfRemoved = false;
                if (!ValueUtils.isEmpty(removedArray)) {
                    for (int i = 0; i < removedArray.length(); i++) {
                        JSONObject json = removedArray.getJSONObject(i);
                        // optString returns "" for a missing user, so the equals calls below
                        // cannot throw.
                        String removedUserId = json.optString("user");
                        String name = json.optString("displayName");
                        String avatarUrl = json.optString("avatarUrl");

                        User user = new User(removedUserId);
                        user.setName(name);
                        user.setAvatarUrl(avatarUrl);

                        removedUsers.add(user);
                        removedIds[i] = removedUserId;
                        if (removedUserId.equals(client.getUserId())) {
                            selfRemoved = true;
                        }

                        // Remove from in-memory conversation
                        if (conv != null) {
                            List<User> participants = conv.getParticipants();
                            if (participants != null && !participants.isEmpty()) {
                                // Only the first matching participant is removed per id. Example:
                                // participants [a, b, c] with removed [b] matches at j = 1,
                                // leaving [a, c].
                                for (int j = 0; j < conv.getParticipants().size(); j++) {
                                    if (removedUserId.equals(conv.getParticipants().get(j).getUserId())) {
                                        conv.getParticipants().remove(j);
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // State is set before the save task is queued, so the saved copy includes
                    // LEFT.
                    if (selfRemoved && conv != null) {
                        conv.state = Conversation.State.LEFT;
                    }
                }

                ConversationStore localStore = store;
                String localId = convId;
                // The database work is only queued here. The callback and change listeners may run
                // before removeParticipants and saveConversation finish.
                client.g().execute(() -> {
                    // Update local DB
                    localStore.removeParticipants(localId, removedIds);
                    if (conv != null) {
                        ConversationStore convStore = localStore;
                        // The user id is read when the task runs, not when it was queued.
                        String actualUserId = client.getUserId();
                        convStore.saveConversation(conv, actualUserId);
                    }
                });
                if (callbackListener != null) {
                    // The list holds every removed entry in response order, including users that
                    // were not in the cached conversation.
                    callbackListener.onSuccess(removedUsers);
                }

                if (conv != null) {
                    StringeeChange change =
                            new StringeeChange(StringeeChange.Type.UPDATE, conv);

                    List<ChangeEventListener> objectChangeListeners = client.getChangeEventListeners();
                    ChangeEventListener clientListener = client.changeEventListener;

                    // Listeners and the event share the same conv object that was mutated above.
                    StringeeChange changeRef = change;
                    for (ChangeEventListener changeListener : objectChangeListeners) {
                        client.i().execute(() -> changeListener.onChangeEvent(changeRef));
                    }

                    if (clientListener != null) {
                        client.i().execute(() -> clientListener.onChangeEvent(changeRef));
                    }
                    Event event = new Event(EventNotify.CHAT_CONVERSATION_CHANGE.getValue());
                    event.put("com.stringee.stringee_client", client);
                    event.put("com.stringee.change_type", StringeeChange.Type.UPDATE);
                    event.put("com.stringee.conversation", conv);
                    EventManager.getInstance().sendEvent(event);
                }
            } else {
                // optString yields "" when the response has no message.
                String message = responseData.optString("message");
                if (callbackListener != null) {
                    callbackListener.onError(new StringeeError(responseCode, message));
                }
            }
        } catch (JSONException e) {
            // Parse errors are only logged and no callback is made. If the error happens mid-loop,
            // participants already removed from the in-memory conversation stay removed, but
            // nothing is persisted.
            Logger.getLogger(UsersRemovedHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
