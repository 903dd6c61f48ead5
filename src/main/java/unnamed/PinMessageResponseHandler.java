/*
 * Handles the server's reply to a pin or unpin request that this client sent. handle queues
 * handlePinMessage on client.h(). That method finds the StatusListener by request id in
 * RequestRegistry.statusListeners and the message in client.messagesByRequestId. On r == 0 it
 * reports success, updates the stored conversation's pinnedMsgId, queues the save and notifies
 * change listeners and EventManager. Any other r goes to the listener's onError with r and the
 * server's message.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.common.event.Event;
import com.stringee.common.event.EventManager;
import com.stringee.common.event.EventNotify;
import com.stringee.exception.StringeeError;
import com.stringee.listener.StatusListener;
import com.stringee.messaging.Conversation;
import com.stringee.messaging.Message;
import com.stringee.messaging.StringeeChange;
import com.stringee.messaging.listeners.ChangeEventListener;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class PinMessageResponseHandler extends BaseResponseHandler {

    @Override
    public final void handle(final ResponseData responseData, final StringeeClient client) {
        client.h().execute(() -> handlePinMessage(responseData, client));
    }

    public static void handlePinMessage(final ResponseData responseData, final StringeeClient client) {
        responseData.parse();
        // A missing "r" or "requestId" throws JSONException. That exception is only logged, so
        // the listener gets neither onSuccess nor onError.
        try {
            final int r = responseData.getInt("r");
            final int requestId = responseData.getInt("requestId");
            // optBoolean gives false when "isPin" is missing, so such a reply is treated as an
            // unpin.
            final boolean isPin = responseData.data.optBoolean("isPin"); // true: pin message, false: unpin message
            // A request with no registered listener still updates the conversation on success.
            final StatusListener listener = RequestRegistry.statusListeners.get(requestId);
            final ConversationStore conversationStore = ConversationStore.getInstance(client.context);
            if (r == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
                // The message was stored under the same request id, which is how the reply finds
                // the conversation to change.
                final Message pinnedMessage = client.messagesByRequestId.get(requestId);
                if (pinnedMessage != null) {
                    final Conversation conversation = conversationStore.getConversation(pinnedMessage.getConversationId(), client.getUserId());
                    if (conversation != null) {
                        if (isPin) {
                            // The pinned id comes from the stored message, not from the reply.
                            conversation.pinnedMsgId = pinnedMessage.getId();
                        } else {
                            conversation.pinnedMsgId = "";
                        }
                        // The save is queued on client.g(), and listeners get the same
                        // conversation object.
                        client.g().execute(() -> conversationStore.saveConversation(conversation));
                        final StringeeChange change = new StringeeChange(StringeeChange.Type.UPDATE, conversation);
                        final List<ChangeEventListener> listenerList = client.getChangeEventListeners();
                        final ChangeEventListener ls = client.changeEventListener;
                        // Each listener call is queued separately on client.i(), and
                        // changeEventListener last.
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
                    // Removed whether or not the conversation was stored. On a non-zero "r" the
                    // entry stays in messagesByRequestId.
                    client.messagesByRequestId.remove(requestId);
                }
            } else {
                if (listener != null) {
                    // The error code is the reply's r, and the text is its "message", or empty
                    // when absent.
                    listener.onError(new StringeeError(r, responseData.optString("message")));
                }
            }
        } catch (JSONException ex) {
            // A parse failure is only logged at SEVERE.
            Logger.getLogger(PinMessageResponseHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
