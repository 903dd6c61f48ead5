/*
 * Relays an end-of-typing notice for one user. When a conversation reaches onSuccess, each
 * registered typing listener and the client's single cached listener are called on the client.i()
 * executor, and then an app-wide CHAT_USER_END_TYPING event carrying the client, conversation and
 * user is sent.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.common.event.Event;
import com.stringee.common.event.EventManager;
import com.stringee.common.event.EventNotify;
import com.stringee.messaging.Conversation;
import com.stringee.messaging.User;
import com.stringee.messaging.listeners.CallbackListener;
import com.stringee.messaging.listeners.UserTypingEventListener;

import java.util.List;

public final class EndTypingNotifier extends CallbackListener<Conversation> {
    public final StringeeClient client;
    public final User user;

    public EndTypingNotifier(StringeeClient client, User user) {
        this.client = client;
        this.user = user;
    }

    @Override
    public final void onSuccess(Conversation obj) {
        // A null conversation produces no callbacks and no event.
        if (obj == null) return;
        List<UserTypingEventListener> listeners = client.getUserTypingEventListeners();
        // The cached listener is kept apart from the registered list and is queued after them.
        UserTypingEventListener cacheListener = client.userTypingEventListener;
        for (UserTypingEventListener listener : listeners) {
            client.i().execute(() -> listener.onEndTyping(obj, user));
        }
        if (cacheListener != null){
            client.i().execute(() -> cacheListener.onEndTyping(obj, user));
        }
        Event event = new Event(EventNotify.CHAT_USER_END_TYPING.getValue());
        event.put("com.stringee.stringee_client", client);
        event.put("com.stringee.conversation", obj);
        event.put("com.stringee.user", user);
        EventManager.getInstance().sendEvent(event);
    }
}
