/*
 * Reports whether a user-info update succeeded. handle passes handleUpdateUserInfoResponse to
 * client.h().execute. That method looks up the StatusListener under requestId and calls onSuccess
 * when r is 0, or otherwise onError with r and a fixed message.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.exception.StringeeError;
import com.stringee.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class UpdateUserInfoResponse extends BaseResponseHandler {
    public static void handleUpdateUserInfoResponse(ResponseData response) {
        response.parse();
        try {
            int r = response.getInt("r");
            int requestId = response.getInt("requestId");
            StatusListener listener = RequestRegistry.statusListeners.get(requestId);
            // Without a registered listener, the reply is read and then dropped.
            if (listener != null) {
                if (r == 0) {
                    listener.onSuccess();
                } else {
                    listener.onError(new StringeeError(r, "Failed to update user info."));
                }
            }
        } catch (JSONException ex) {
            Logger.getLogger(UpdateUserInfoResponse.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public final void handle(ResponseData response, StringeeClient client) {
        client.h().execute(() -> handleUpdateUserInfoResponse(response));
    }
}
