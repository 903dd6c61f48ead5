package unnamed;

import com.stringee.StringeeClient;
import com.stringee.exception.StringeeError;
import com.stringee.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Handles status responses that report a generic error on failure.
 *
 * <p>Resolves the request ID and invokes the appropriate success or error
 * callback on the {@link StatusListener}.</p>
 */
public final class ErrorStatusHandler extends BaseResponseHandler {

    @Override
    public final void handle(ResponseData responseData, StringeeClient client) {
        client.h().execute(() -> handleErrorStatus(responseData));
    }

    /**
     * Processes the error status response. If the response indicates success,
     * calls {@link StatusListener#onSuccess()}; otherwise calls
     * {@link StatusListener#onError(StringeeError)} with a generic error.
     */
    public static void handleErrorStatus(ResponseData responseData) {
        responseData.parse();
        try {
            int responseCode = responseData.getInt("r");
            int requestId = responseData.getInt("requestId");

            // With no listener for requestId, the response is consumed silently in both branches.
            StatusListener listener = RequestRegistry.statusListeners.get(requestId);
            if (responseCode == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
            } else if (listener != null) {
                // A failure always carries the fixed text "Error", so only the response code tells
                // errors apart.
                listener.onError(new StringeeError(responseCode, "Error"));
            }
        } catch (JSONException e) {
            Logger.getLogger(ErrorStatusHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
