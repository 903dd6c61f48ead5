/*
 * Reports the server's answer to a sent call info back to the StatusListener registered under the
 * reply's requestId in RequestRegistry.statusListeners. handle passes the work to
 * client.h().execute. An r of 0 calls onSuccess, and any other r calls onError with that code and
 * a fixed text.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.exception.StringeeError;
import com.stringee.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class CallInfoResponseHandler extends BaseResponseHandler {

	public CallInfoResponseHandler() {
	}

	public static void handleCallInfoResponse(ResponseData serverMessage) {
		serverMessage.parse();
		try {
			int r = serverMessage.getInt("r");
			Integer requestId = serverMessage.getInt("requestId");
			requestId.intValue();

			// With no listener under this id, the result is dropped without notice.
			StatusListener statusListener = RequestRegistry.statusListeners.get(requestId);

			if (r == 0) {
				if (statusListener != null) {
					statusListener.onSuccess();
				}
			} else {
				if (statusListener != null) {
					statusListener.onError(new StringeeError(r, "Failed to send call info."));
				}
			}
		} catch (JSONException e) {
			Logger.getLogger(CallInfoResponseHandler.class.getName()).log(Level.SEVERE, null, e);
		}
	}

	@Override
	public void handle(ResponseData serverMessage, StringeeClient client) {
		client.h().execute(() -> handleCallInfoResponse(serverMessage));
	}

}
