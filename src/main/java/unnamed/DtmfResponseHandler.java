/*
 * Completes a DTMF send: handle passes the reply through h(), and handleDtmfResponse finds the
 * StatusListener stored under the reply's requestId, then calls onSuccess when r is 0 or onError
 * with code r otherwise.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.exception.StringeeError;
import com.stringee.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class DtmfResponseHandler extends BaseResponseHandler {
    public static void handleDtmfResponse(ResponseData response) {
        response.parse();
        try {
            // Get requestId
            Integer requestId = response.getInt("requestId");

            // Get result code
            int ret = response.getInt("r");

            // Get callback from hashmap
            StatusListener listener = RequestRegistry.statusListeners.get(requestId);
            // A reply whose requestId has no stored listener is ignored. The entry is removed
            // after the callback, so a repeated reply for the same id does nothing.
            if (listener != null) {
                if (ret == 0) {
                    listener.onSuccess();
                } else {
                    listener.onError(new StringeeError(ret, "Failed to send a DTMF"));
                }
                RequestRegistry.statusListeners.remove(requestId);
            }
        } catch (JSONException e) {
            Logger.getLogger(DtmfResponseHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    @Override
    public final void handle(ResponseData response, StringeeClient stringeeClient) {
        stringeeClient.h().execute(() -> handleDtmfResponse(response));
    }
}
