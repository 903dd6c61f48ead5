/*
 * Handles the server's reply to a message update request identified by requestId. handle passes
 * the work to client.h().execute. A zero r tells the StatusListener from
 * RequestRegistry.statusListeners of success. If client.messagesByRequestId holds the message, it
 * also stamps updatedAt, writes the row through client.g(), notifies change listeners and the
 * EventManager, and fetches the conversation with a MessageConversationCallback. A nonzero r
 * reports the code and the reply's message as a StringeeError.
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

public final class MessageUpdateHandler extends BaseResponseHandler {

	/**
	 * Updates only the messages row whose message_id and user_id equal the message's id and client
	 * id.
	 */
	public static void updateMessageInDb(StringeeClient client, Message message) {
		ConversationStore chatDatabase = ConversationStore.getInstance(client.context);
		ContentValues values = ConversationStore.toContentValues(message);
		String messageId = message.getId();
		String userId = message.getClientId();
		chatDatabase.database.update("messages", values, "message_id = ? AND user_id = ?", new String[]{messageId, userId});
	}

	@Override
	public void handle(final ResponseData serverMessage, final StringeeClient client) {
		client.h().execute(() -> handleMessageChange(serverMessage, client));
	}

	public void handleMessageChange(ResponseData serverMessage, final StringeeClient client) {
		serverMessage.parse();
		try {
			int r = serverMessage.getInt("r");
			Integer requestId = serverMessage.getInt("requestId");
			StatusListener statusListener = RequestRegistry.statusListeners.get(requestId);
			if (r == 0) {
				if (statusListener != null) {
					statusListener.onSuccess();
				}

				Message message = client.messagesByRequestId.get(requestId);
				if (message != null) {
					// updatedAt is the local time at which this reply is handled, in milliseconds
					// since the epoch.
					message.updatedAt = System.currentTimeMillis();
					client.g().execute(() -> updateMessageInDb(client, message));

					final StringeeChange change = new StringeeChange(StringeeChange.Type.UPDATE, message);

					// Every listener from client.getChangeEventListeners() and the one held in client.changeEventListener each get their
					// own task on client.i(), sharing one change object.
					List<ChangeEventListener> changeEventListeners = client.getChangeEventListeners();
					ChangeEventListener changeEventListener = client.changeEventListener;
					for (final ChangeEventListener l : changeEventListeners) {
						client.i().execute(() -> l.onChangeEvent(change));
					}
					if (changeEventListener != null) {
						client.i().execute(() -> changeEventListener.onChangeEvent(change));
					}

					Event event = new Event(EventNotify.CHAT_MESSAGE_CHANGE.getValue());
					event.put("com.stringee.stringee_client", client);
					event.put("com.stringee.change_type", StringeeChange.Type.UPDATE);
					event.put("com.stringee.message", message);
					EventManager.getInstance().sendEvent(event);

					client.getConversationFromServer(message.getConversationId(), new MessageConversationCallback(message, client));
				}
				// The pending entry is removed on every zero r, even when no message was found. On
				// a nonzero r it stays.
				client.messagesByRequestId.remove(requestId);
			} else {
				if (statusListener != null) {
					// The error pairs the server's code r with the reply's message field.
					statusListener.onError(new StringeeError(r, serverMessage.optString("message")));
				}
			}
		} catch (JSONException e) {
			Logger.getLogger(MessageUpdateHandler.class.getName()).log(Level.SEVERE, null, e);
		}
	}

}
