package unnamed;

import com.stringee.StringeeClient;
import com.stringee.common.event.Event;
import com.stringee.common.event.EventManager;
import com.stringee.common.event.EventNotify;
import com.stringee.messaging.ChatRequest;
import com.stringee.messaging.listeners.LiveChatEventListener;

import java.util.List;

/**
 * Handles chat request answer timeouts.
 *
 * <p>When the agent fails to respond to a chat request within the allotted time,
 * this handler marks the request as timed out, updates the local map, and fires
 * corresponding event/listener notifications.</p>
 */
public final class ChatRequestTimeoutHandler extends BaseResponseHandler {

    @Override
    public final void handle(ResponseData responseData, StringeeClient client) {
        client.h().execute(() -> handleChatRequestTimeout(responseData, client));
    }

    /**
     * Processes a chat request timeout. Retrieves the corresponding
     * {@link ChatRequest} object, flags it as timed out, updates the local map,
     * and notifies listeners via both the event bus and the callback mechanism.
     */
    public static void handleChatRequestTimeout(ResponseData responseData,
                                          StringeeClient client) {
        // There is no JSON error path here. An unknown or missing convId simply finds no request.
        responseData.parse();
        String convId = responseData.optString("convId");
        // Only requests stored in chatRequests under this convId can time out. Any other timeout is ignored.
        ChatRequest request = client.chatRequests.get(convId);

        if (request != null) {
            // The flag is set on the shared instance, so the map entry already reflects it. The
            // put keeps convId mapped to this same object.
            request.timedOut = true;
            client.chatRequests.put(convId, request);

            List<LiveChatEventListener> chatListeners = client.getLiveChatEventListeners();
            LiveChatEventListener clientChatListener = client.liveChatEventListener;

            ChatRequest timedOutRequest = request;
            for (LiveChatEventListener listener : chatListeners) {
                // Each listener gets its own task on i(). The bus event after this is sent
                // directly with the same request object.
                client.i().execute(() -> listener.onTimeoutAnswerChat(timedOutRequest));
            }

            if (clientChatListener != null) {
                client.i().execute(() -> clientChatListener.onTimeoutAnswerChat(timedOutRequest));
            }

            Event event = new Event(EventNotify.CHAT_CHAT_REQUEST_TIMEOUT_ANSWER.getValue());
            event.put("com.stringee.stringee_client", client);
            event.put("com.stringee.chat_request", request);
            EventManager.getInstance().sendEvent(event);
        }
    }
}
