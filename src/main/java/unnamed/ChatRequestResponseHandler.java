/*
 * Handles the server's reply to accepting or rejecting a chat request. handle queues
 * onChatRequestResponse through client.h(), which parses the reply and removes the pending
 * CallbackListener and StatusListener registered under its requestId. When r is 0 and a listener
 * is waiting, that listener gets the result. When none is waiting, the ChatRequest cached in
 * client.chatRequests is reported as ACCEPTED or REJECTED through onHandleOnAnotherDevice and the
 * event bus. A nonzero r becomes a StringeeError for whichever listener was registered.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.common.event.Event;
import com.stringee.common.event.EventManager;
import com.stringee.common.event.EventNotify;
import com.stringee.exception.StringeeError;
import com.stringee.listener.StatusListener;
import com.stringee.messaging.ChatRequest;
import com.stringee.messaging.listeners.CallbackListener;
import com.stringee.messaging.listeners.LiveChatEventListener;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Class dùng để xử lý data khi accept hoặc reject chat request có thành công hay không
 */
public final class ChatRequestResponseHandler extends BaseResponseHandler {
    /**
     * Only queues the work; parsing and every listener call happen inside the task given to
     * client.h().execute.
     */
    @Override
    public void handle(ResponseData rd, StringeeClient client) {
        client.h().execute(() -> onChatRequestResponse(rd, client));
    }

    public void onChatRequestResponse(ResponseData rd, StringeeClient client) {
        // Must come first: the reads below depend on what parse fills in. If any read throws
        // JSONException, control jumps to the catch at the end and no listener is called.
        rd.parse();
        try {
            Integer requestId = rd.getInt("requestId");
            int r = rd.getInt("r");
            String message;
            boolean answer = rd.getBoolean("answer");
            // Accept uses callbacks from client.callbackListeners, reject uses status listeners. Both are taken
            // out by requestId.
            CallbackListener callback = client.callbackListeners.remove(requestId);
            // Both entries are removed whatever r and answer are, so a second reply with the same
            // requestId finds no listener and falls through to the cached-request path.
            StatusListener statusListener = RequestRegistry.statusListeners.remove(requestId);
            // 0 means the server carried out the accept or reject; any other value is treated as
            // an error code.
            if (r == 0) {
                // convId is the key for the ChatRequest cache that TransferChatRequestHandler
                // fills with client.chatRequests.put.
                final String convId = rd.getString("convId");
                final List<LiveChatEventListener> listeners = client.getLiveChatEventListeners();
                final LiveChatEventListener globalLiveChatListener = client.liveChatEventListener;
                if (answer) {
                    //accept
                    if (callback != null) {
                        // On the accept path with a waiting callback, no live chat listener is
                        // told anything. The conversation is fetched from the server, and
                        // ConversationCallbackAdapter passes it to the callback's onSuccess.
                        client.getConversationFromServer(convId, new ConversationCallbackAdapter(callback));
                    } else {
                        // With no waiting callback the accept is reported for the cached request.
                        // If convId is not in client.chatRequests, nothing is reported at all.
                        ChatRequest chatRequest = client.chatRequests.get(convId);
                        if (chatRequest != null) {
                            for (LiveChatEventListener listener : listeners) {
                                // Each listener call is a separate task on client.i(), so the
                                // listeners run after this method has queued them, not inside this
                                // loop.
                                client.i().execute(() -> listener.onHandleOnAnotherDevice(chatRequest, ChatRequest.State.ACCEPTED));
                            }
                            if (globalLiveChatListener != null) {
                                client.i().execute(() -> globalLiveChatListener.onHandleOnAnotherDevice(chatRequest, ChatRequest.State.ACCEPTED));
                            }
                            //Publish event
                            final Event event = new Event(EventNotify.CHAT_CHAT_REQUEST_HANDLE_ON_ANOTHER_DEVICE.getValue());
                            event.put("com.stringee.stringee_client", client);
                            event.put("com.stringee.chat_request", chatRequest);
                            event.put("com.stringee.chat_request_state", ChatRequest.State.ACCEPTED);
                            // The event is sent after the listener tasks are queued, with the
                            // client, the request and the ACCEPTED state under the keys above.
                            EventManager.getInstance().sendEvent(event);
                        }
                    }
                } else {
                    //reject
                    if (statusListener != null) {
                        // Unlike the live chat listeners, the reject listener is called directly
                        // on the thread running this task.
                        statusListener.onSuccess();
                    } else {
                        // Same reporting as the accept branch but with REJECTED; an unknown convId
                        // again reports nothing.
                        ChatRequest chatRequest = client.chatRequests.get(convId);
                        if (chatRequest != null) {
                            for (LiveChatEventListener listener : listeners) {
                                client.i().execute(() -> listener.onHandleOnAnotherDevice(chatRequest, ChatRequest.State.REJECTED));
                            }
                            if (globalLiveChatListener != null) {
                                client.i().execute(() -> globalLiveChatListener.onHandleOnAnotherDevice(chatRequest, ChatRequest.State.REJECTED));
                            }
                            //Publish event
                            final Event event = new Event(EventNotify.CHAT_CHAT_REQUEST_HANDLE_ON_ANOTHER_DEVICE.getValue());
                            event.put("com.stringee.stringee_client", client);
                            event.put("com.stringee.chat_request", chatRequest);
                            event.put("com.stringee.chat_request_state", ChatRequest.State.REJECTED);
                            EventManager.getInstance().sendEvent(event);
                        }
                    }
                }
            } else {
                // Both listeners can be called for one failed reply if both were registered under
                // this requestId.
                if (callback != null) {
                    // Example: r = 3 with data {"message":"busy"} gives StringeeError(3, "busy");
                    // with data null or no message key, the text is "".
                    message = rd.data == null ? "" : rd.data.optString("message", "");
                    StringeeError error = new StringeeError(r, message);
                    callback.onError(error);
                }
                if (statusListener != null) {
                    message = rd.data == null ? "" : rd.data.optString("message", "");
                    StringeeError error = new StringeeError(r, message);
                    statusListener.onError(error);
                }
            }
        } catch (JSONException ex) {
            // Logged with a null message; the exception itself carries the detail.
            Logger.getLogger(ChatRequestResponseHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
