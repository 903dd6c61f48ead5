/*
 * Completes a block-user request once the server answers. handle passes handleBlockResponse to
 * client.h().execute, and that method parses the response, finds the StatusListener stored in
 * RequestRegistry.statusListeners under the response's requestId, and reports success when r is 0
 * or an error otherwise.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.exception.StringeeError;
import com.stringee.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class BlockUserResponse extends BaseResponseHandler {
    public static void handleBlockResponse(ResponseData response) {
        response.parse();
        try {
            int r = response.getInt("r");
            int requestId = response.getInt("requestId");
            // If no listener is stored under this id, the result is read and then dropped without
            // any call.
            StatusListener listener = RequestRegistry.statusListeners.get(requestId);
            if (r == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                if (listener != null) {
                    // The server's r becomes the error code, and the message is fixed text.
                    listener.onError(new StringeeError(r, "Fail to block"));
                }
            }
        } catch (JSONException ex) {
            Logger.getLogger(BlockUserResponse.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public final void handle(ResponseData response, StringeeClient client) {
        client.h().execute(() -> handleBlockResponse(response));
    }
}
