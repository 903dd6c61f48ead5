/*
 * Callback for a conversation fetched after a message edit. It announces the conversation as
 * updated only when the edited message is still the conversation's last message. In that case it
 * builds one UPDATE StringeeChange for the conversation, hands it to every change listener through
 * client.i(), and sends CHAT_CONVERSATION_CHANGE on the EventManager.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.common.event.Event;
import com.stringee.common.event.EventManager;
import com.stringee.common.event.EventNotify;
import com.stringee.messaging.Conversation;
import com.stringee.messaging.Message;
import com.stringee.messaging.StringeeChange;
import com.stringee.messaging.listeners.CallbackListener;
import com.stringee.messaging.listeners.ChangeEventListener;

import java.util.List;

public final class ConversationUpdateCallback2 extends CallbackListener<Conversation> {

	/**
	 * This is the edited message whose id is compared with the id of the fetched conversation's
	 * last message.
	 */
	public final Message message;
	public final StringeeClient client;

	public ConversationUpdateCallback2(Message mess, StringeeClient mClient) {
		this.message = mess;
		this.client = mClient;
	}

	@Override
	public void onSuccess(Conversation conversation2) {
		// For example, if this message has id m5 but the conversation's last message is m6,
		// nothing is announced.
		if (message.getId().equals(conversation2.getLastMessage().getId())) {
			final StringeeChange change = new StringeeChange(StringeeChange.Type.UPDATE, conversation2);

			// Each listener from client.getChangeEventListeners() and the one in client.changeEventListener get their own task on
			// client.i(), followed by a broadcast on the event bus.
			List<ChangeEventListener> changeEventListeners = client.getChangeEventListeners();
			ChangeEventListener changeEventListener = client.changeEventListener;
			for (final ChangeEventListener l : changeEventListeners) {
				client.i().execute(() -> l.onChangeEvent(change));
			}
			if (changeEventListener != null) {
				client.i().execute(() -> changeEventListener.onChangeEvent(change));
			}

			Event event = new Event(EventNotify.CHAT_CONVERSATION_CHANGE.getValue());
			event.put("com.stringee.stringee_client", client);
			event.put("com.stringee.change_type", StringeeChange.Type.UPDATE);
			event.put("com.stringee.conversation", conversation2);
			EventManager.getInstance().sendEvent(event);
		}
	}

}
