/*
 * Routes a signalling message for a known StringeeCall to the call's mediaSession, or parks it
 * with client.keepSignal under callId plus the sending device id. The message is either an SDP or,
 * for any other type, a candidate. handle passes the work to client.h().execute. Whether a signal
 * is applied at once depends on the call type, pinnedToDevice, remoteSdpAllowed, the call status
 * and whether both descriptions are set. An SDP that turns a status-1000 voice call into a video
 * call restarts negotiation.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.call.CallType;
import com.stringee.call.StringeeCall;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class CallSignalHandler extends BaseResponseHandler {

	public CallSignalHandler() {
	}

	@Override
	public void handle(final ResponseData serverMessage, final StringeeClient client) {
		client.h().execute(() -> handleCallSignal(serverMessage, client));
	}

	public static void handleCallSignal(ResponseData serverMessage, StringeeClient client) {
		serverMessage.parse();
		try {
			String callId = serverMessage.optString("callId");
			String fromDeviceId = "";
			// Without a data object the device id is empty, so the keep key is just the callId.
			if (serverMessage.data != null)
				fromDeviceId = serverMessage.data.optString("deviceId", "");

			StringeeCall stringeeCall = client.calls.get(callId);
			// Signals for unknown calls, or for calls with handledOnAnotherDevice set, are dropped.
			if (stringeeCall == null)
				return;

			if (stringeeCall.handledOnAnotherDevice) {
				return;
			}

			String signalType = serverMessage.optString("type");
			String signalData = serverMessage.optString("data");
			StringPair pair = new StringPair(signalType, signalData);

			// Unless pinnedToDevice is set, the sending device overwrites deviceId; in the
			// pinnedToDevice branch below, SDP applies only from that device.
			if (!stringeeCall.pinnedToDevice)
				stringeeCall.deviceId = fromDeviceId;

			boolean hasVideo = false;
			// The check runs only for status 1000, a call not yet marked video, and a type of
			// exactly "sdp". The first a=group:BUNDLE line decides, and the loop stops there
			// whether or not that line names video.
			if (stringeeCall.getCallStatus() == 1000 && !stringeeCall.isVideoCall() && signalType.equals("sdp")) {
				// Check if sdp has video
				JSONObject jsonObject = new JSONObject(signalData);
				String rawSdp = jsonObject.getString("sdp");
				String[] lines = rawSdp.split("\r\n");
				for (String line : lines) {
					if (line != null && line.contains("a=group:BUNDLE")) {
						if (line.contains("video")) {
							hasVideo = true;
							stringeeCall.setVideoCall(true);
						}
						break;
					}
				}
			}

			// For example, callId "c1" and deviceId "d2" give the key "c1d2", so kept signals are
			// grouped per call and per sending device.
			String key = callId + fromDeviceId;
			int callStatus = stringeeCall.getCallStatus();

			// Data that is not a JSON object throws here, and the signal is then only logged,
			// neither applied nor kept.
			JSONObject data = new JSONObject(pair.second);
			if (pair.first.equalsIgnoreCase("sdp")) {
				// Both description flags are cleared before negotiation restarts and the new
				// remote SDP is applied.
				if (hasVideo) {
					stringeeCall.localDescriptionSet = false;
					stringeeCall.remoteDescriptionSet = false;
					stringeeCall.mediaSession.startNegotiation(false, false);
					stringeeCall.mediaSession.setRemoteSdp(stringeeCall, data);
				} else {
					// APP_TO_PHONE calls apply remote SDP at any call status.
					if (stringeeCall.getCallType() == CallType.APP_TO_PHONE) {
						stringeeCall.mediaSession.setRemoteSdp(stringeeCall, data);
					} else if (stringeeCall.getCallType() == CallType.PHONE_TO_APP) {
						// For PHONE_TO_APP calls, SDP is applied at status 200 or 1000. At any
						// other status it is kept for later.
						if (callStatus == 200 || callStatus == 1000) {
							stringeeCall.mediaSession.setRemoteSdp(stringeeCall, data);
						} else {
							client.keepSignal(key, pair);
						}
					} else if (stringeeCall.pinnedToDevice) {
						// A pinned call also needs the stored deviceId to equal the sender's, so
						// SDP from any other device is kept instead of applied.
						if ((callStatus == 200 || callStatus == 1000) && stringeeCall.deviceId != null && stringeeCall.deviceId.equals(fromDeviceId)) {
							stringeeCall.mediaSession.setRemoteSdp(stringeeCall, data);
						} else {
							client.keepSignal(key, pair);
						}
					} else if (stringeeCall.remoteSdpAllowed) {
						stringeeCall.mediaSession.setRemoteSdp(stringeeCall, data);
					} else {
						client.keepSignal(key, pair);
					}
				}
			} else {
				// Non-SDP signals are ignored at status 1000. They are added only at status 200
				// once both descriptions are set, and kept in every other case.
				if (callStatus != 1000) {
					if (callStatus == 200 && (stringeeCall.localDescriptionSet && stringeeCall.remoteDescriptionSet)) {
						stringeeCall.mediaSession.addRemoteCandidate(data);
					} else {
						client.keepSignal(key, pair);
					}
				}
			}
		} catch (JSONException e) {
			Logger.getLogger(CallSignalHandler.class.getName()).log(Level.SEVERE, null, e);
		}
	}

}
