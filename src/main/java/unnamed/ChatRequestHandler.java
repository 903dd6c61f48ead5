/*
 * Handles an incoming live-chat request by building a ChatRequest from the parsed response and
 * storing it in client.chatRequests under its convId. The request is then announced three ways: to
 * each listener in getLiveChatEventListeners, to the single liveChatEventListener field if it is
 * set, and through EventManager as a CHAT_RECEIVE_CHAT_REQUEST event. Every listener call is
 * passed to client.i().execute rather than run inline.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.common.event.Event;
import com.stringee.common.event.EventManager;
import com.stringee.common.event.EventNotify;
import com.stringee.messaging.ChannelType;
import com.stringee.messaging.ChatRequest;
import com.stringee.messaging.listeners.LiveChatEventListener;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class ChatRequestHandler extends BaseResponseHandler {
    @Override
    public void handle(ResponseData response, StringeeClient client) {
        client.h().execute(() -> handleChatRequest(response, client));
    }

    public static void handleChatRequest(ResponseData response, StringeeClient client) {
        response.parse();
        try {
            String convId = response.optString("convId");
            // An empty convId skips everything. If convId is present but customerId, customerName
            // or channelType is missing, the read throws before anything is stored or announced.
            if (!ValueUtils.isEmpty(convId)) {
                String customerId = response.getString("customerId");
                String name = response.getString("customerName");
                ChannelType channelType = ChannelType.getType(response.getInt("channelType"));
                final ChatRequest request = new ChatRequest();
                request.convId = convId;
                request.customerId = customerId;
                // agentId is the current client's user, not a value taken from the response.
                request.agentId = client.getUserId();
                request.customerName = name;
                request.channelType = channelType;
                // A second request with the same convId replaces the first one in the map.
                client.chatRequests.put(convId, request);
                List<LiveChatEventListener> requestHandlers = client.getLiveChatEventListeners();
                LiveChatEventListener globalHandler = client.liveChatEventListener;
                for (LiveChatEventListener handler : requestHandlers) {
                    client.i().execute(() -> handler.onReceiveChatRequest(request));
                }
                if (globalHandler != null) {
                    client.i().execute(() -> globalHandler.onReceiveChatRequest(request));
                }
                Event event = new Event(EventNotify.CHAT_RECEIVE_CHAT_REQUEST.getValue());
                event.put("com.stringee.stringee_client", client);
                // Event consumers read the client, the request and its type under these string
                // keys.
                event.put("com.stringee.chat_request", request);
                event.put("com.stringee.chat_request_type", ChatRequest.RequestType.NORMAL);
                EventManager.getInstance().sendEvent(event);
            }
        } catch (JSONException ex) {
            Logger.getLogger(ChatRequestHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
