/*
 * Handles the server's reply to an end-conversation request and marks the conversation ended
 * locally. handle passes the work to client.h().execute. The StatusListener under requestId in
 * RequestRegistry.statusListeners is told of success, or of the error code with the server's
 * message. On success the stored conversation, if it is found and not yet ended, is flagged, saved
 * through client.g(), announced to each live-chat listener through client.i(), and broadcast as
 * CHAT_CONVERSATION_ENDED on the EventManager.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.common.event.Event;
import com.stringee.common.event.EventManager;
import com.stringee.common.event.EventNotify;
import com.stringee.exception.StringeeError;
import com.stringee.listener.StatusListener;
import com.stringee.messaging.Conversation;
import com.stringee.messaging.User;
import com.stringee.messaging.listeners.LiveChatEventListener;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class ConversationEndedHandler extends BaseResponseHandler {

	public ConversationEndedHandler() {
	}

	public static void handleConversationEnded(ResponseData serverMessage, final StringeeClient client) {
		serverMessage.parse();
		try {
			int r = serverMessage.getInt("r");
			Integer requestId = serverMessage.getInt("requestId");
			requestId.intValue();

			StatusListener statusListener = RequestRegistry.statusListeners.get(requestId);

			if (r == 0) {
				if (statusListener != null) {
					// onSuccess fires before the conversation is looked up, so it is called even
					// when no local conversation exists.
					statusListener.onSuccess();
				}

				final String convId = serverMessage.getString("convId");
				String endedBy = serverMessage.optString("endedby");
				ConversationStore chatDatabase = ConversationStore.getInstance(client.context);
				final Conversation conversation = chatDatabase.getConversation(convId, client.getUserId());
				// The isEnded check keeps a repeated reply from saving and notifying a second
				// time.
				if (conversation != null && !conversation.isEnded()) {
					conversation.ended = true;
					client.g().execute(() -> chatDatabase.saveConversation(conversation));

					User endedBy2;
					// When the reply has no endedby, the current client user is taken as the one
					// who ended it.
					if (ValueUtils.isEmpty(endedBy)) {
						endedBy2 = chatDatabase.getUser(client.getUserId());
					} else {
						endedBy2 = chatDatabase.getUser(endedBy);
					}

					List<LiveChatEventListener> liveChatEventListeners = client.getLiveChatEventListeners();
					LiveChatEventListener liveChatEventListener = client.liveChatEventListener;
					for (final LiveChatEventListener l : liveChatEventListeners) {
						// Each listener gets its own task on client.i(), and all of them receive
						// the same conversation and user objects.
						client.i().execute(() -> l.onConversationEnded(conversation, endedBy2));
					}
					if (liveChatEventListener != null) {
						client.i().execute(() -> liveChatEventListener.onConversationEnded(conversation, endedBy2));
					}

					Event event = new Event(EventNotify.CHAT_CONVERSATION_ENDED.getValue());
					event.put("com.stringee.stringee_client", client);
					event.put("com.stringee.conversation", conversation);
					EventManager.getInstance().sendEvent(event);
				}
			} else {
				if (statusListener != null) {
					// Without a data object the error message is an empty string.
					String message = "";
					if (serverMessage.data != null)
						message = serverMessage.data.optString("message", "");
					statusListener.onError(new StringeeError(r, message));
				}
			}

		} catch (JSONException e) {
			Logger.getLogger(ConversationEndedHandler.class.getName()).log(Level.SEVERE, null, e);
		}
	}

	@Override
	public void handle(ResponseData serverMessage, StringeeClient client) {
		client.h().execute(() -> handleConversationEnded(serverMessage, client));
	}

}
