/*
 * Reports the result of a request to stop receiving a video track. handle passes
 * handleUnsubscribeResponse to client.h().execute. That method finds the StatusListener stored
 * under requestId in RequestRegistry.statusListeners and calls onSuccess when r is 0, or onError
 * otherwise.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.exception.StringeeError;
import com.stringee.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class UnsubscribeVideoResponse extends BaseResponseHandler {
    public static void handleUnsubscribeResponse(ResponseData response) {
        response.parse();
        try {
            int r = response.getInt("r");
            int requestId = response.getInt("requestId");
            StatusListener listener = RequestRegistry.statusListeners.get(requestId);
            if (r == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                if (listener != null) {
                    // The default text is used unless response.data carries a message. r stays the
                    // error code.
                    String message = "Failed to unsubscribe the video track";
                    if (response.data != null) {
                        message = response.data.optString("message", message);
                    }
                    listener.onError(new StringeeError(r, message));
                }
            }
        } catch (JSONException ex) {
            // A reply missing r or requestId ends here with only a log entry.
            Logger.getLogger(UnsubscribeVideoResponse.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public final void handle(ResponseData response, StringeeClient client) {
        client.h().execute(() -> handleUnsubscribeResponse(response));
    }
}
