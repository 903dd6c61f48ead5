/*
 * Processes the server reply to a message-deletion request. On a zero result code it announces
 * each deleted message, removes the messages from the local ConversationStore and, when needed,
 * refreshes the conversation's last-message summary, then calls onSuccess on the StatusListener
 * registered under the reply's requestId. A nonzero code goes to that listener as a StringeeError.
 * Each change is announced three ways: one queued task per listener from
 * getChangeEventListeners(), one for the client's changeEventListener field if set, and an
 * EventManager broadcast. The cleanup and the conversation save are queued through client.g().
 */
package unnamed;

import android.database.Cursor;

import com.stringee.StringeeClient;
import com.stringee.common.event.Event;
import com.stringee.common.event.EventManager;
import com.stringee.common.event.EventNotify;
import com.stringee.exception.StringeeError;
import com.stringee.listener.StatusListener;
import com.stringee.messaging.Conversation;
import com.stringee.messaging.Message;
import com.stringee.messaging.StringeeChange;
import com.stringee.messaging.User;
import com.stringee.messaging.listeners.ChangeEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;

public final class DeleteMessagesHandler2 extends BaseResponseHandler {
    @Override
    public void handle(final ResponseData w, final StringeeClient client) {
        // The reply is parsed and handled inside the task queued through client.h(), not on the
        // caller's thread.
        client.h().execute(() -> handleDeleteMessages(w, client));
    }

    public static void handleDeleteMessages(final ResponseData w, StringeeClient client) {
        w.parse();
        try {
            int r = w.getInt("r");
            Integer i = w.getInt("requestId");
            // Looked up before the result check so both branches share it; a null entry means
            // nobody is told of the outcome.
            StatusListener l = RequestRegistry.statusListeners.get(i);
            if (r == 0) {
                ConversationStore store = ConversationStore.getInstance(client.context);
                String convId = w.getString("convId");
                List<ChangeEventListener> listeners = client.getChangeEventListeners();
                ChangeEventListener mainListener = client.changeEventListener;

                JSONArray messageIds = w.getJSONArray("messageIds");
                // With no ids, nothing is deleted or announced, but the request still counts as a
                // success below.
                if (!ValueUtils.isEmpty(messageIds)) {
                    String[] arrayMessageIds = new String[messageIds.length()];
                    for (int j = 0; j < messageIds.length(); j++) {
                        arrayMessageIds[j] = messageIds.getString(j);
                        // Each message is fetched before deleteMessages runs so the DELETE change
                        // carries its stored contents; ids not found locally are still passed for
                        // deletion but produce no change or event.
                        Message deletedMessage = store.getMessage(convId, messageIds.getString(j), client.getUserId());
                        if (deletedMessage != null) {
                            StringeeChange change = new StringeeChange(StringeeChange.Type.DELETE, deletedMessage);

                            for (ChangeEventListener listener : listeners) {
                                client.i().execute(() -> listener
                                        .onChangeEvent(change));
                            }

                            if (mainListener != null) {
                                client.i().execute(() -> mainListener
                                        .onChangeEvent(change));
                            }

                            Event event = new Event(EventNotify.CHAT_MESSAGE_CHANGE.getValue());
                            event.put("com.stringee.stringee_client", client);
                            event.put("com.stringee.change_type", StringeeChange.Type.DELETE);
                            event.put("com.stringee.message", deletedMessage);
                            EventManager.getInstance().sendEvent(event);
                        }
                    }
                    // The returned value is compared below with the newest server_created_at read
                    // afterwards to decide whether the conversation summary needs refreshing.
                    long sequence = store.deleteMessages(convId, client.getUserId(), arrayMessageIds);

                    // Server time of the newest stored message in the conversation, 0 if none
                    String userId = client.getUserId();
                    Cursor cursor = store.database.rawQuery(
                            "SELECT server_created_at FROM messages WHERE conversation_id = ? AND user_id = ? ORDER BY server_created_at DESC LIMIT 1",
                            new String[]{convId, userId});
                    long maxSequence;
                    // The cursor is closed on both the found and the empty path; an empty result
                    // or a null cursor leaves maxSequence at 0, so a conversation with no rows
                    // matches a sequence of 0.
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            maxSequence = cursor.getLong(0);
                            if (!cursor.isClosed()) {
                                cursor.close();
                            }
                        } else {
                            if (!cursor.isClosed()) {
                                cursor.close();
                            }
                            maxSequence = 0L;
                        }
                    } else {
                        maxSequence = 0L;
                    }
                    // Cleanup for the same ids is queued rather than run here, so it may finish
                    // after the notifications below.
                    client.g().execute(() ->
                            store.cleanUpDeletedMessages(convId, client.getUserId(), arrayMessageIds));

                    // Example: if deleteMessages returns 500 and the newest row read has
                    // server_created_at 500, the last message is reloaded and an UPDATE is sent;
                    // if the newest row has 620, the summary is left unchanged and no conversation
                    // change is announced.
                    if (sequence == maxSequence) {
                        Message lastMessage = store.getLastMessage(convId, client.getUserId());
                        Conversation conversation = store.getConversation(convId, client.getUserId());
                        if (conversation != null) {
                            if (lastMessage != null) {
                                conversation.lastMessageText = lastMessage.getText();
                                conversation.lastMessage = lastMessage;
                            } else {
                                // With no message left, the summary shows empty text and a
                                // placeholder NOTIFICATION message whose sender is the current
                                // user.
                                conversation.lastMessageText = "";
                                Message notiMessage = new Message(Message.Type.NOTIFICATION);
                                notiMessage.sender = new User(client.getUserId());
                                conversation.lastMessage = notiMessage;
                            }
                            // The save is queued, while the UPDATE change below uses the in-memory
                            // conversation right away.
                            client.g().execute(() -> store.saveConversation(conversation));
                            StringeeChange change = new StringeeChange(StringeeChange.Type.UPDATE, conversation);

                            for (ChangeEventListener listener : listeners) {
                                client.i().execute(() -> listener
                                        .onChangeEvent(change));
                            }

                            if (mainListener != null) {
                                client.i().execute(() -> mainListener
                                        .onChangeEvent(change));
                            }

                            Event event = new Event(EventNotify.CHAT_CONVERSATION_CHANGE.getValue());
                            event.put("com.stringee.stringee_client", client);
                            event.put("com.stringee.change_type", StringeeChange.Type.UPDATE);
                            event.put("com.stringee.conversation", conversation);

                            EventManager.getInstance().sendEvent(event);
                        }
                    }
                }

                // Reached for any zero result code, whether or not messageIds had entries.
                if (l != null) {
                    l.onSuccess();
                }
            } else {
                // optString tolerates a missing message field, so the error still carries the
                // numeric code r.
                String msg = w.optString("message");
                if (l != null) {
                    l.onError(new StringeeError(r, msg));
                }
            }
        } catch (JSONException ex) {
            // A malformed reply is only logged; the status listener then receives neither
            // onSuccess nor onError.
            Logger.getLogger(DeleteMessagesHandler2.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
