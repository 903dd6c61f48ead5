/*
 * Handles the server's reply to an outgoing call create request, matched to the pending
 * StringeeCall and its CallbackListener by requestId. handle passes the work to
 * client.h().execute, and handleCallCreateResponse does all reading and reporting inside that
 * task. A zero r fills the call with the server's callId, call type, ICE servers and custom data
 * and reports success, unless the call already has status 487, in which case a CALL_STOP is sent
 * instead. A nonzero r becomes a StringeeError with a fixed text per code.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.call.CallType;
import com.stringee.call.StringeeCall;
import com.stringee.exception.StringeeError;
import com.stringee.messaging.listeners.CallbackListener;

import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CallCreateResponseHandler extends BaseResponseHandler {

	public CallCreateResponseHandler() {
	}

	/**
	 * Completes an outgoing call once the server answers its create request. The call and its
	 * callback are found by requestId in client.callsByRequestId and client.callbackListeners; a
	 * reply whose id is not in client.callsByRequestId is ignored.
	 */
	public static void handleCallCreateResponse(ResponseData serverMessage, final StringeeClient client) {
		serverMessage.parse();
		try {
			// A JSONException from any read in this block, such as a missing r or requestId, is
			// only logged in the catch block, and the callback is not told.
			int r = serverMessage.getInt("r");
			Integer requestId = serverMessage.getInt("requestId");
			// Without a data object the custom data stays an empty string.
			String customDataFromYourServer = "";
			if (serverMessage.data != null)
				customDataFromYourServer = serverMessage.data.optString("customDataFromYourServer", "");

			// A reply for a request no longer tracked, such as one already handled and removed at
			// the end of this method, returns here before the callback is touched.
			final StringeeCall call = client.callsByRequestId.get(requestId);
			if (call == null) {
				return;
			}
			// The listener may be null, and each use below checks for that.
			CallbackListener<StringeeCall> callbackListener = client.callbackListeners.get(requestId);

			if (r == 0) {
				String callId = serverMessage.optString("callId");
				// Status 487 means the call was stopped before this reply arrived. A stop is sent
				// for the server-assigned callId, the callback is never called, and this return
				// skips the removal from client.callsByRequestId.
				if (call.getCallStatus() == 487) {
					// call is stopped
					int startSeconds = 1;
					synchronized (RequestRegistry.lock) {
						// The stop request gets its own id by adding 1 to the shared counter under
						// the lock. For example, 41 becomes 42, and 42 is sent as requestId.
						RequestRegistry.startSeconds += startSeconds;
						startSeconds = RequestRegistry.startSeconds;
					}
					ResponseData serverMessage1 = new ResponseData(MessageType.CALL_STOP);
					serverMessage1.put("requestId", startSeconds);
					serverMessage1.put("callId", callId);
					serverMessage1.put("reason", "Current call is ended");

					ChannelHolder channelHolder = client.channelHolder;
					// With no channelHolder the stop is not sent, but the method still returns.
					if (channelHolder != null) {
						channelHolder.send(serverMessage1);
					}
					return;
				} else {
					boolean peerToPeerCall = false;
					if (serverMessage.data != null) {
						peerToPeerCall = serverMessage.data.optBoolean("peerToPeerCall", false);
					}

					String toType = serverMessage.optString("toType");
					// A toType of "external", in any letter case, makes the call APP_TO_PHONE, and
					// any other value gives APP_TO_APP_OUTGOING.
					final boolean mIsPhone = toType.equalsIgnoreCase("external");
					JSONArray iceServers = serverMessage.getJSONArray("iceServers");
					LinkedList<IceServer> iceServerList = new LinkedList<>();
					// When ValueUtils.isEmpty reports the array empty, the call gets an empty
					// list.
					if (!ValueUtils.isEmpty(iceServers)) {
						for (int i = 0; i < iceServers.length(); i++) {
							JSONObject server = iceServers.getJSONObject(i);
							// Each entry needs urls; a server without username or credential
							// (plain STUN) gets "".
							IceServer iceServer = new IceServer(server.getString("urls"), server.optString("username"), server.optString("credential"));
							iceServerList.add(iceServer);
						}
					}

					// Every field is set before onSuccess, so the callback receives a fully filled
					// call.
					call.peerToPeer = peerToPeerCall;
					call.signalingState = StringeeCall.SignalingState.CALLING;
					call.callId = callId;
					call.setCallType(mIsPhone ? CallType.APP_TO_PHONE : CallType.APP_TO_APP_OUTGOING);
					call.customDataFromYourServer = customDataFromYourServer;
					call.iceServers = iceServerList;

					if (callbackListener != null) {
						callbackListener.onSuccess(call);
					}
				}
			} else {
				String error;
				// Codes 1 to 11 have their own texts. Any other nonzero code, such as 12 or -1,
				// falls to the default text.
				switch (r) {
					case 1:
						error = "answer_url is empty.";
						break;
					case 2:
						error = "answer_url SCCO format is incorrect.";
						break;
					case 3:
						error = "To type is not internal or external.";
						break;
					case 4:
						error = "From number not found.";
						break;
					case 5:
						error = "From number is not your account's answer.";
						break;
					case 6:
						error = "Sip trunk not found.";
						break;
					case 7:
						error = "Sip trunk is not linked to your account.";
						break;
					case 8:
						error = "Your balance is not enough to make a call.";
						break;
					case 9:
						error = "Can not connect to charging server.";
						break;
					case 10:
						error = "Pricing table is not configured.";
						break;
					case 11:
						error = "This call is blocked.";
						break;
					default:
						error = "Can not make a call.";
						break;
				}
				if (callbackListener != null) {
					// The error keeps the server's raw code r along with the chosen text.
					callbackListener.onError(new StringeeError(r, error));
				}
			}
			// Only the client.callsByRequestId entry is removed here; the client.callbackListeners entry stays.
			client.callsByRequestId.remove(requestId);
		} catch (JSONException e) {
			Logger.getLogger(CallCreateResponseHandler.class.getName()).log(Level.SEVERE, null, e);
		}
	}

	@Override
	public void handle(final ResponseData serverMessage, final StringeeClient client) {
		client.h().execute(() -> handleCallCreateResponse(serverMessage, client));
	}

}
