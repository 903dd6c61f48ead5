package unnamed;

import com.stringee.StringeeClient;
import com.stringee.call.StringeeCall;
import com.stringee.call.StringeeCall2;

import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class CallInfoHandler extends BaseResponseHandler {

	public CallInfoHandler() {
	}

	/**
	 * Delivers server-pushed call info to the call's listener. The id is looked up first in
	 * client.calls and, only when it is absent there, in client.calls2. A null callId, an unknown id or a
	 * missing listener drops the info silently.
	 */
	public static void handleCallInfo(ResponseData serverMessage, StringeeClient client) {
		serverMessage.parse();
		try {
			String callId = serverMessage.getString("callId");
			JSONObject info = (JSONObject) serverMessage.get("info");

			ConcurrentHashMap<String, StringeeCall> calls = client.calls;
			if (callId != null) {
				StringeeCall call = calls.get(callId);
				if (call != null) {
					StringeeCall.StringeeCallListener callListener = call.callListener;
					if (callListener != null) {
						callListener.onCallInfo(call, info);
					}
				} else {
					StringeeCall2 call2 = client.calls2.get(callId);
					if (call2 != null) {
						StringeeCall2.StringeeCallListener callListener = call2.callListener;
						if (callListener != null) {
							callListener.onCallInfo(call2, info);
						}
					}
				}
			}
		} catch (JSONException e) {
			Logger.getLogger(CallInfoHandler.class.getName()).log(Level.SEVERE, null, e);
		}
	}

	@Override
	public void handle(final ResponseData serverMessage, final StringeeClient client) {
		client.h().execute(() -> handleCallInfo(serverMessage, client));
	}

}
