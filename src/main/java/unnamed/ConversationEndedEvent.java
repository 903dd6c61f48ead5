/*
 * Marks a conversation as ended when the server reports it, and tells the interested parties.
 * handle passes the work to client.h().execute. handleConversationEnded loads the conversation
 * from ConversationStore for the current user and sets its ended flag. It then queues
 * onConversationEnded for every live-chat listener through client.i(), posts a
 * CHAT_CONVERSATION_ENDED event to EventManager, and finally queues the store save through
 * client.g().
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.common.event.Event;
import com.stringee.common.event.EventManager;
import com.stringee.common.event.EventNotify;
import com.stringee.messaging.Conversation;
import com.stringee.messaging.User;
import com.stringee.messaging.listeners.LiveChatEventListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class ConversationEndedEvent extends BaseResponseHandler {
    public static void handleConversationEnded(ResponseData response, StringeeClient client) {
        response.parse();
        try {
            // convId is required and throws if missing. endedby is optional and becomes an empty
            // string, which is still passed to getUser.
            String conversationId = response.getString("convId");
            String endedBy = response.optString("endedby");
            ConversationStore conversationStore = ConversationStore.getInstance(client.context);
            Conversation conversation = conversationStore.getConversation(conversationId, client.getUserId());
            // Unknown conversations and ones already ended are skipped, so a repeated end event
            // neither dispatches nor saves a second time.
            if (conversation != null && !conversation.isEnded()) {
                // ended is set before dispatch, so the listeners and the queued save all get the
                // updated object.
                conversation.ended = true;
                User user = conversationStore.getUser(endedBy);
                LiveChatEventListener liveChatEventListener = client.liveChatEventListener;
                // Each listener from client.getLiveChatEventListeners() gets its own task on client.i().
                // The listener in field liveChatEventListener is called in addition.
                for (LiveChatEventListener listener : client.getLiveChatEventListeners()) {
                    client.i()
                            .execute(
                                    () -> listener.onConversationEnded(conversation, user));
                }
                if (liveChatEventListener != null) {
                    client.i()
                            .execute(
                                    () -> liveChatEventListener.onConversationEnded(conversation, user));
                }
                Event notification = new Event(EventNotify.CHAT_CONVERSATION_ENDED.getValue());
                notification.put("com.stringee.stringee_client", client);
                notification.put("com.stringee.conversation", conversation);
                // The event goes out in the handler's own flow, while the listener calls wait in
                // client.i().
                EventManager.getInstance().sendEvent(notification);

                // The save is queued after the listener tasks and the event, and all of them share
                // this one Conversation instance.
                client.g()
                        .execute(
                                () -> {
                                    conversationStore.saveConversation(conversation);
                                });
            }
        } catch (JSONException ex) {
            Logger.getLogger(ConversationEndedEvent.class.getName())
                    .log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public final void handle(ResponseData response, StringeeClient client) {
        client.h()
                .execute(
                        () ->
                                handleConversationEnded(response, client));
    }
}
