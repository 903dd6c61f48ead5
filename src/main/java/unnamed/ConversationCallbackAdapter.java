package unnamed;

import com.stringee.messaging.Conversation;
import com.stringee.messaging.listeners.CallbackListener;

/**
 * Adapter để tạo ra một callback mới từ callback được pass từ bên ngoài vào.
 *
 */
public final class ConversationCallbackAdapter extends CallbackListener {

    public final CallbackListener delegate;

    public ConversationCallbackAdapter(CallbackListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onSuccess(Object data) {
        // Assumes the result is a Conversation. Any other type throws ClassCastException here,
        // before the delegate is reached.
        Conversation conversation = (Conversation) data;
        delegate.onSuccess(conversation);
    }
}
