/*
 * Finishes a create-conversation request once the conversation has been fetched from the server.
 * The original caller's callback gets the Conversation. Then an INSERT change goes to each
 * registered change listener, to the single changeEventListener, and out through EventManager. If
 * the fetch fails, the caller gets a StringeeError with the create reply's result code, not the
 * fetch error.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.common.event.Event;
import com.stringee.common.event.EventManager;
import com.stringee.common.event.EventNotify;
import com.stringee.exception.StringeeError;
import com.stringee.messaging.Conversation;
import com.stringee.messaging.StringeeChange;
import com.stringee.messaging.listeners.CallbackListener;
import com.stringee.messaging.listeners.ChangeEventListener;

import java.util.List;

public final class InsertConversationCallback extends CallbackListener<Conversation> {
    /**
     * The caller's listener from client.callbackListeners; if it is null, only the broadcasts
     * happen.
     */
    public final CallbackListener delegate;
    public final StringeeClient client;
    /**
     * The create reply's r, which is 0 or 2 as CreateConversationHandler passes it.
     */
    public final int resultCode;

    public InsertConversationCallback(CallbackListener delegate, StringeeClient client, int resultCode) {
        this.delegate = delegate;
        this.client = client;
        this.resultCode = resultCode;
    }

    @Override
    public final void onSuccess(Conversation conversation) {
        final StringeeChange change;
        final ChangeEventListener eventListener;
        if (delegate != null) {
            // The caller is told directly, before any broadcast is queued.
            delegate.onSuccess(conversation);
        }
        List<ChangeEventListener> eventListeners = client.getChangeEventListeners();
        change = new StringeeChange(StringeeChange.Type.INSERT, conversation);
        eventListener = client.changeEventListener;
        for (final ChangeEventListener eventListener2 : eventListeners) {
            client.i().execute(() -> eventListener2.onChangeEvent(change));
        }
        if (eventListener != null) {
            client.i().execute(() -> eventListener.onChangeEvent(change));
        }
        Event event = new Event(EventNotify.CHAT_CONVERSATION_CHANGE.getValue());
        event.put("com.stringee.stringee_client", client);
        event.put("com.stringee.change_type", StringeeChange.Type.INSERT);
        event.put("com.stringee.conversation", conversation);
        EventManager.getInstance().sendEvent(event);

    }

    @Override
    public final void onError(StringeeError error) {
        // The fetch error itself goes only to the base class, and nothing is broadcast on failure.
        super.onError(error);
        if (delegate != null) {
            delegate.onError(new StringeeError(resultCode, "Failed to create a conversation"));
        }
    }
}
