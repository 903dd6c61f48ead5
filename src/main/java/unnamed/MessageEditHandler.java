/*
 * Applies an edit pushed by the server to a stored chat message. handle passes the work to
 * client.h().execute. handleMessageEdit reads convId, msgId and the JSON newContent, replaces the
 * local message text, and writes the row through client.g(). It then notifies change listeners
 * through client.i() and the EventManager, and fetches the conversation so
 * ConversationUpdateCallback2 can report it as changed.
 */
package unnamed;

import android.content.ContentValues;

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

import org.json.JSONException;
import org.json.JSONObject;

public final class MessageEditHandler extends BaseResponseHandler {

	/**
	 * Updates only the messages row whose message_id and user_id equal the message's id and client
	 * id. If no row matches, nothing changes and nothing is inserted.
	 */
	public static void updateMessageInDb(ConversationStore chatDatabase, Message message) {
		ContentValues values = ConversationStore.toContentValues(message);
		String messageId = message.getId();
		String userId = message.getClientId();
		chatDatabase.database.update("messages", values, "message_id = ? AND user_id = ?", new String[]{messageId, userId});
	}

	@Override
	public void handle(ResponseData serverMessage, StringeeClient client) {
		client.h().execute(() -> handleMessageEdit(serverMessage, client));
	}

	public void handleMessageEdit(ResponseData serverMessage, final StringeeClient client) {
		serverMessage.parse();
		try {
			String convId = serverMessage.getString("convId");
			String msgId = serverMessage.getString("msgId");
			String newContent = serverMessage.getString("newContent");
			final ConversationStore chatDatabase = ConversationStore.getInstance(client.context);
			// An empty newContent leaves the message untouched. Otherwise newContent must be JSON
			// with a content string, or the edit is only logged.
			if (!ValueUtils.isEmpty(newContent)) {
				JSONObject dataObj = new JSONObject(newContent);
				String content = dataObj.getString("content");
				final Message message = chatDatabase.getMessage(convId, msgId, client.getUserId());
				// Edits to messages not in the local store are ignored, and so is the conversation
				// refresh.
				if (message != null) {
					message.text = content;

					client.g().execute(() -> updateMessageInDb(chatDatabase, message));

					final StringeeChange change = new StringeeChange(StringeeChange.Type.UPDATE, message);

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

					// The conversation fetch starts only after the message change has been handed
					// to the listeners and the event bus.
					client.getConversationFromServer(convId, new ConversationUpdateCallback2(message, client));
				}
			}
		} catch (JSONException e) {
			Logger.getLogger(MessageEditHandler.class.getName()).log(Level.SEVERE, null, e);
		}
	}

}
