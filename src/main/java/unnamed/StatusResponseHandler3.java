/*
 * Generic reply handler for requests that need only success or failure. On a task passed to
 * client.h(), it reads r and requestId, then finds the StatusListener in
 * RequestRegistry.statusListeners. It calls onSuccess when r is 0, and otherwise onError with r
 * and the server's message. The client is not used beyond scheduling.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.exception.StringeeError;
import com.stringee.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class StatusResponseHandler3 extends BaseResponseHandler {
    @Override
    public final void handle(final ResponseData data, final StringeeClient client) {
        client.h().execute(new Runnable() {
            public void run() {
                handleStatus(data);
            }
        });
    }

    public static void handleStatus(ResponseData data) {
        data.parse();
        String name = StatusResponseHandler3.class.getName();
        try {
            int r = data.getInt("r");
            int requestId = data.getInt("requestId");
            StatusListener listener = RequestRegistry.statusListeners.get(requestId);
            if (r == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                // An absent message becomes "".
                String message = data.optString("message");
                if (listener != null) {
                    listener.onError(new StringeeError(r, message));
                }
            }
        } catch (JSONException e) {
            // JSON errors are only logged, and the listener never hears back.
            Logger.getLogger(name).log(Level.SEVERE, null, e);
        }

    }
}
