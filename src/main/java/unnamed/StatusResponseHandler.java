package unnamed;

import com.stringee.StringeeClient;
import com.stringee.exception.StringeeError;
import com.stringee.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles status responses.
 *
 * <p>Resolves the request ID and invokes the appropriate success or error
 * callback on the {@link StatusListener}.</p>
 */
public final class StatusResponseHandler extends BaseResponseHandler {

    @Override
    public final void handle(ResponseData responseData, StringeeClient client) {
        client.h().execute(() -> handleStatusResponse(responseData));
    }

    /**
     * Processes the status response. If the response indicates success, calls
     * {@link StatusListener#onSuccess()}; otherwise calls
     * {@link StatusListener#onError(StringeeError)} with an error description
     * extracted from the response data.
     */
    public static void handleStatusResponse(ResponseData responseData) {
        responseData.parse();
        try {
            int responseCode = responseData.getInt("r");
            int requestId = responseData.getInt("requestId");

            // The listener is only read, not removed from the registry. With no listener
            // registered, the response is consumed without any callback.
            StatusListener listener = RequestRegistry.statusListeners.get(requestId);
            // Only code 0 is success. Any other value becomes the error code as received.
            if (responseCode == 0) {
                // Success
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                // Error - extract message from response data
                JSONObject data = responseData.data;
                // A missing data object and a missing "message" both give an empty message, never
                // null.
                String message = (data != null) ? data.optString("message", "") : "";
                if (listener != null) {
                    listener.onError(new StringeeError(responseCode, message));
                }
            }
        } catch (JSONException e) {
            Logger.getLogger(StatusResponseHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
