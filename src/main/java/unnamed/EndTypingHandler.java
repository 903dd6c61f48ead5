/*
 * Moves the work off the calling thread onto client.h(), then builds the sender User from the from
 * and displayName fields. The EndTypingNotifier gets the conversation directly when the store has
 * it, and otherwise serves as the server fetch callback.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.messaging.Conversation;
import com.stringee.messaging.User;

/**
 * Handles the push that a participant stopped typing: resolves the conversation from the store,
 * or from the server when it is not stored, and lets EndTypingNotifier tell the listeners.
 */
public final class EndTypingHandler extends BaseResponseHandler {
    @Override
    public void handle(ResponseData response, StringeeClient client) {
        client.h().execute(() -> handleEndTyping(response, client));
    }

    public static void handleEndTyping(ResponseData response, StringeeClient client) {
        response.parse();
        String convId = response.optString("convId");
        User user = new User(response.optString("from"));
        user.setName(response.optString("displayName"));
        EndTypingNotifier notifier = new EndTypingNotifier(client, user);
        Conversation conversation = ConversationStore.getInstance(client.context).getConversation(convId, client.getUserId());
        if (conversation != null) {
            notifier.onSuccess(conversation);
        } else {
            // A null store result falls through to here, and the same notifier serves as the
            // callback, so both paths end in the same notification.
            client.getConversationFromServer(convId, notifier);
        }
    }
}
