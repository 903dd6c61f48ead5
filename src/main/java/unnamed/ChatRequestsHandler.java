package unnamed;

import com.stringee.StringeeClient;
import com.stringee.exception.StringeeError;
import com.stringee.messaging.ChannelType;
import com.stringee.messaging.ChatRequest;
import com.stringee.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles chat request list responses.
 *
 * <p>Parses the chat request list, updates the client's internal request map,
 * and invokes the corresponding {@link CallbackListener} with the result.</p>
 */
public final class ChatRequestsHandler extends BaseResponseHandler {

    @Override
    public final void handle(ResponseData responseData, StringeeClient client) {
        client.h().execute(() -> handleChatRequests(responseData, client));
    }

    /**
     * Processes the chat requests response. On success, builds a list of
     * {@link ChatRequest} objects, updates the internal map, and calls
     * {@link CallbackListener#onSuccess}. On failure, calls
     * {@link CallbackListener#onError(StringeeError)}.
     */
    public static void handleChatRequests(ResponseData responseData,
                                    StringeeClient client) {
        responseData.parse();
        // The listener may be absent. Every branch below checks it before calling.
        CallbackListener listener = null;
        try {
            int responseCode = responseData.getInt("r");
            int requestId = responseData.getInt("requestId");
            listener = client.callbackListeners.get(requestId);

            ArrayList<ChatRequest> requests = new ArrayList<>();
            if (responseCode == 0) {
                JSONArray jsonArray = responseData.getJSONArray("chatRequests");
                // An empty or missing list is reported as error -3, not as success with an empty
                // list.
                if (!ValueUtils.isEmpty(jsonArray)) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject json = jsonArray.getJSONObject(i);
                        String convId = json.optString("convId");
                        String customerId = json.optString("customerId");
                        String type = json.optString("type");
                        String customerName = json.optString("customerName");
                        ChannelType channelType = ChannelType.getType(json.getInt("channelType"));

                        ChatRequest request = new ChatRequest();
                        request.convId = convId;
                        request.customerId = customerId;
                        request.agentId = client.getUserId();
                        request.customerName = customerName;
                        request.channelType = channelType;
                        // optString never returns null, so this equals call cannot throw. Only
                        // "transfer" sets the request type; any other value leaves requestType unset.
                        if (type.equals("transfer")) {
                            request.requestType = ChatRequest.RequestType.TRANSFER;
                        }
                        requests.add(request);
                        // Entries are keyed by convId, so a later request for the same
                        // conversation replaces the earlier one in chatRequests. All entries are stored
                        // before onSuccess runs.
                        client.chatRequests.put(convId, request);
                    }
                    if (listener != null) {
                        listener.onSuccess(requests);
                    }
                } else if (listener != null) {
                    listener.onError(new StringeeError(-3, "No chat request found."));
                }
            } else if (listener != null) {
                // Non-zero codes get a fixed message; no text from the response is used.
                listener.onError(new StringeeError(responseCode, "Failed to load chat request"));
            }
        } catch (JSONException e) {
            // A malformed element stops the loop. Requests already put into chatRequests stay there, and the
            // listener gets the error.
            Logger.getLogger(ChatRequestsHandler.class.getName()).log(Level.SEVERE, null, e);
            if (listener != null) {
                listener.onError(new StringeeError(-1, "Failed to load chat request"));
            }
        }
    }
}
