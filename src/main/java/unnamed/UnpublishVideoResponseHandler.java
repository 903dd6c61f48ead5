package unnamed;

import com.stringee.StringeeClient;
import com.stringee.exception.StringeeError;
import com.stringee.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Class dùng để xử lý data khi call video có được unpublish thành công không
 */
public final class UnpublishVideoResponseHandler extends BaseResponseHandler {
    @Override
    public void handle(ResponseData rd, StringeeClient client) {
        client.h().execute(() -> onUnpublishVideoResponse(rd));
    }

    /**
     * r == 0 is success. Otherwise the listener for requestId, if any, gets an error with code r.
     */
    public static void onUnpublishVideoResponse(ResponseData rd) {
        rd.parse();
        try {
            int r = rd.getInt("r");
            int requestId = rd.getInt("requestId");
            StatusListener listener = RequestRegistry.statusListeners.get(requestId);
            if (r == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                if (listener != null) {
                    String message = "Failed to unpublish the video track";
                    // The server's "message" wins when present. The fixed text is used when data
                    // is null or has no message.
                    message = rd.data == null ? message : rd.data.optString("message", message);
                    StringeeError error = new StringeeError(r, message);
                    listener.onError(error);
                }
            }
        } catch (JSONException ex) {
            Logger.getLogger(UnpublishVideoResponseHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
