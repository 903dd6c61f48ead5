/*
 * Handles a transfer chat request pushed by the server. The work runs in a task queued through
 * client.h(). The reply's fields become a ChatRequest of type TRANSFER, with this client's user as
 * agent, which is cached in client.chatRequests under its convId. It is then announced to the live
 * chat listeners through client.i() and to the event bus.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.common.event.Event;
import com.stringee.common.event.EventManager;
import com.stringee.common.event.EventNotify;
import com.stringee.messaging.ChannelType;
import com.stringee.messaging.ChatRequest;
import com.stringee.messaging.User;
import com.stringee.messaging.listeners.LiveChatEventListener;

import java.util.List;

/**
 * Class dùng để xử lý data khi có transfer chat request đẩy về từ server
 */
public final class TransferChatRequestHandler extends BaseResponseHandler {
    @Override
    public void handle(ResponseData rd, StringeeClient client) {
        client.h().execute(() -> onChatRequestTransfer(rd, client));
    }

    public static void onChatRequestTransfer(ResponseData rd, StringeeClient client) {
        // parse() fills rd.data. Every field below falls back to null when it stays null, so
        // a transfer with missing content still reaches listeners, with null fields.
        rd.parse();
        String convId = rd.data == null ? null : rd.data.optString("convId", null);
        String customerId = rd.data == null ? null : rd.data.optString("customerId", null);
        String customerName = rd.data == null ? null : rd.data.optString("customerName", null);
        // Read through rd.optInt rather than rd.data, so the null check used for the other fields
        // is not needed here.
        ChannelType channelType = ChannelType.getType(rd.optInt("channelType"));
        String from = rd.data == null ? null : rd.data.optString("from", null);
        String fromUsername = rd.data == null ? null : rd.data.optString("fromUsername", null);
        String fromAvatar = rd.data == null ? null : rd.data.optString("fromAvatar", null);
        final ChatRequest chatRequest = new ChatRequest();
        chatRequest.convId = convId;
        chatRequest.customerId = customerId;
        // The agent is always the user this client is signed in as, not a value taken from the
        // reply.
        chatRequest.agentId = client.getUserId();
        chatRequest.customerName = customerName;
        chatRequest.channelType = channelType;
        chatRequest.requestType = ChatRequest.RequestType.TRANSFER;
        User fromUser = new User(from);
        fromUser.setName(fromUsername);
        fromUser.setAvatarUrl(fromAvatar);
        //update client.chatRequests
        client.chatRequests.put(chatRequest.convId, chatRequest);
        final List<LiveChatEventListener> listeners = client.getLiveChatEventListeners();
        final LiveChatEventListener globalLiveChatListener = client.liveChatEventListener;
        // Order of delivery: listeners from client.getLiveChatEventListeners() first, then globalLiveChatListener, then
        // the event bus.
        for (LiveChatEventListener listener : listeners) {
            client.i().execute(() -> listener.onReceiveTransferChatRequest(chatRequest));
        }
        if (globalLiveChatListener != null) {
            client.i().execute(() -> globalLiveChatListener.onReceiveTransferChatRequest(chatRequest));
        }
        // Uses the same event type as other received chat requests; the TRANSFER value under
        // chat_request_type tells them apart.
        final Event event = new Event(EventNotify.CHAT_RECEIVE_CHAT_REQUEST.getValue());
        event.put("com.stringee.stringee_client", client);
        event.put("com.stringee.chat_request", chatRequest);
        event.put("com.stringee.chat_request_type", ChatRequest.RequestType.TRANSFER);
        EventManager.getInstance().sendEvent(event);
    }
}
