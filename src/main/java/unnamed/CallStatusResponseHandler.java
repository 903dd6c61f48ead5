/*
 * Turns a server result about a call's status into a callback on the StatusListener that
 * RequestRegistry.statusListeners holds under the response's requestId, with the work handed to
 * client.h().execute.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.exception.StringeeError;
import com.stringee.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class CallStatusResponseHandler extends BaseResponseHandler {
    @Override
    public void handle(ResponseData response, StringeeClient client) {
        client.h().execute(() -> crossAppCallStatus(response));
    }

    public static void crossAppCallStatus(ResponseData response) {
        response.parse();
        try {
            int r = response.getInt("r");
            Integer requestId = response.getInt("requestId");
            StatusListener statusHandler = RequestRegistry.statusListeners.get(requestId);

            if (statusHandler != null) {
                // Only r values 0, 1 and 2 reach the listener, each with its own fixed message.
                // Any other value leaves the listener uncalled.
                if (r == 0) {
                    statusHandler.onSuccess();
                } else if (r == 1) {
                    statusHandler.onError(new StringeeError(r, "The call is not existence"));
                } else if (r == 2) {
                    statusHandler.onError(new StringeeError(r, "The call answered on another device"));
                }
            }
        } catch (JSONException ex) {
            // A missing r or requestId lands here, and the listener is not called.
            Logger.getLogger(CallStatusResponseHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
