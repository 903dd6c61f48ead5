/*
 * Handles the reply to a create-conversation request on a task passed to client.h(). On success it
 * does not answer the caller directly. Instead it fetches the full conversation with
 * getConversationFromServer, and InsertConversationCallback delivers it to the caller and
 * broadcasts an INSERT change, or reports r if that fetch fails.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.exception.StringeeError;
import com.stringee.messaging.listeners.CallbackListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class CreateConversationHandler extends BaseResponseHandler {
    @Override
    public final void handle(final ResponseData response, final StringeeClient client) {
        client.h().execute(new Runnable() {
            public void run() {
                handleCreateConversation(response, client);
            }
        });
    }

    public final void handleCreateConversation(ResponseData response, StringeeClient client) {
        response.parse();
        String name = CreateConversationHandler.class.getName();
        try {
            int r = response.getInt("r");
            int requestId = response.getInt("requestId");
            // May be null; the conversation is then still fetched and broadcast.
            CallbackListener callback = client.callbackListeners.get(requestId);
            // 2 is treated as success as well (conversation already exists)
            if (r == 0 || r == 2) {
                String convId = response.getString("convId");
                // r is passed on so that a failed fetch reports the create reply's own result
                // code.
                client.getConversationFromServer(convId, new InsertConversationCallback(callback, client, r));
            } else if (callback != null) {
                callback.onError(new StringeeError(r, "Failed to create a conversation"));
            }
        } catch (JSONException e) {
            // Only logged; the caller is not told.
            Logger.getLogger(name).log(Level.SEVERE, null, e);
        }

    }
}
