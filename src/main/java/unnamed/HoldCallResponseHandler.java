/*
 * Turns the server's reply to a hold or unhold request into a call on the StatusListener
 * registered under its requestId. The reply is handled in a task queued through client.h(). A zero
 * r calls onSuccess; any other r calls onError.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.exception.StringeeError;
import com.stringee.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Class dùng để xử lý data khi yêu cầu hold/unhold call có thành công hay không
 */
public final class HoldCallResponseHandler extends BaseResponseHandler {
    @Override
    public void handle(ResponseData rd, StringeeClient client) {
        client.h().execute(() -> onHoldCallResponse(rd));
    }

    public static void onHoldCallResponse(ResponseData rd) {
        rd.parse();
        try {
            int r = rd.getInt("r");
            int requestId = rd.getInt("requestId");
            // A missing listener simply means the reply is ignored.
            StatusListener listener = RequestRegistry.statusListeners.get(requestId);
            if (r == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                if (listener != null) {
                    // The error keeps the server's r as its code, but the text is always this
                    // fixed message; any message the server sent is not used.
                    StringeeError error = new StringeeError(r, "Failed to hold/unhold the call.");
                    listener.onError(error);
                }
            }
        } catch (JSONException ex) {
            Logger.getLogger(HoldCallResponseHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
