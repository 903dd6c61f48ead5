/*
 * Parses a fetch notice and asks the server for the conversation named by convId, with a
 * QueueTimeoutListener for the same client as the callback.
 */
package unnamed;

import com.stringee.StringeeClient;

/**
 * Handler for Conversation Fetch
 */
public final class ConversationFetchHandler extends BaseResponseHandler {
    @Override
    public void handle(ResponseData response, StringeeClient client) {
        client.h().execute(() -> {
            response.parse();
            String convId = response.optString("convId");
            client.getConversationFromServer(convId, new QueueTimeoutListener(client));
        });
    }
}
