/*
 * Reports the result code r of a request to the StatusListener registered under its requestId,
 * from a task queued through client.h(). A zero r calls onSuccess. Any other r calls onError with
 * r as the code and the reply's "message" as the text.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.exception.StringeeError;
import com.stringee.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Class dùng để xử lý kết quả (r) của một request và báo về StatusListener tương ứng
 */
public final class StatusResponseHandler4 extends BaseResponseHandler {
    @Override
    public void handle(ResponseData rd, StringeeClient client) {
        client.h().execute(() -> onStatusResponse(rd));
    }

    public static void onStatusResponse(ResponseData rd) {
        rd.parse();
        try {
            int r = rd.getInt("r");
            int requestId = rd.getInt("requestId");
            // When no listener is registered, the reply is ignored.
            StatusListener listener = RequestRegistry.statusListeners.get(requestId);
            if (r == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                if (listener != null) {
                    // Read through rd.optString, so a reply without "message" still produces an
                    // error.
                    String message = rd.optString("message");
                    StringeeError error = new StringeeError(r, message);
                    listener.onError(error);
                }
            }
        } catch (JSONException ex) {
            // A missing "r" or "requestId" ends here, and the listener is not called.
            Logger.getLogger(StatusResponseHandler4.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
