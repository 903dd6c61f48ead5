/*
 * Settles a pending request from a server acknowledgement: the parsed requestId selects a
 * StatusListener from RequestRegistry.statusListeners, and r decides between onSuccess and
 * onError. handle only passes the work to client.h().execute, and handleAckResponse does the
 * parsing and dispatch.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.exception.StringeeError;
import com.stringee.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class AckResponseHandler extends BaseResponseHandler {
    @Override
    public void handle(ResponseData response, StringeeClient client) {
        client.h().execute(() -> handleAckResponse(response));
    }

    public static void handleAckResponse(ResponseData response) {
        response.parse();
        try {
            int r = response.getInt("r");
            Integer requestId = response.getInt("requestId");
            StatusListener statusListener = RequestRegistry.statusListeners.get(requestId);
            // An r of 0 means success, and every other value takes the error path. A requestId
            // with no registered listener is read and then ignored.
            if (r == 0) {
                if (statusListener != null) {
                    statusListener.onSuccess();
                }
            } else {
                if (statusListener != null) {
                    String message = "Error";
                    JSONObject body = response.data;
                    if (body != null) {
                        // Falls back to "Error" when data is null or has no message. For example,
                        // r=5 with no data gives StringeeError(5, "Error").
                        message = body.optString("message", message);
                    }
                    StringeeError error = new StringeeError(r, message);
                    statusListener.onError(error);
                }
            }
        } catch (JSONException ex) {
            Logger.getLogger(AckResponseHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
