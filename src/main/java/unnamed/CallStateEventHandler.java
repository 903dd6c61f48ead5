/*
 * Reacts to server events saying a call was ended, rejected or answered on another device, or is
 * ringing there. handle passes the work to client.h().execute. handleCallState then picks the
 * StringeeCall map (client.calls) or the StringeeCall2 map (client.calls2) by the event type's
 * prefix. It writes handledOnAnotherDevice, signalingState and callStatus on the matched call
 * before calling its listener's onHandledOnAnotherDevice. For outcomes that finish the call, the
 * call's own teardown (endOnThisDevice or end) runs last, after the listener returns.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.call.StringeeCall;
import com.stringee.call.StringeeCall2;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class CallStateEventHandler extends BaseResponseHandler {
    /**
     * Handles calls acted on from another device. CALL_* types update a StringeeCall in client.calls,
     * and CALL2_* types update a StringeeCall2 in client.calls2. Unknown call ids are ignored.
     */
    public static void handleCallState(ResponseData response, StringeeClient client) {
        response.parse();
        try {
            // Types other than the four compared below fall through both branches and are ignored
            // without a log entry.
            String type = response.getString("type");
            if (type.equals("CALL_STATE") || type.equals("CALL_END")) {
                // getJSONObject throws when data is absent or not an object, so such an event is
                // only logged and no call changes.
                JSONObject data = response.getJSONObject("data");
                // optString gives an empty string for a missing callId, so the lookup simply
                // misses. The CALL2 branch uses getString, so a missing callId throws there
                // instead.
                String callId = data.optString("callId");
                StringeeCall call = client.calls.get(callId);
                if (call != null) {
                    // The listener is read once here. It may be null, so each branch checks it
                    // before calling.
                    StringeeCall.StringeeCallListener listener = call.callListener;
                    // CALL_END carries no code, so 487 is stored in callStatus instead.
                    if (type.equals("CALL_END")) {
                        StringeeCall.SignalingState signalingState = StringeeCall.SignalingState.ENDED;
                        String reason = "This call is ended from another device.";
                        // Fields are set before the listener runs, so the listener sees the new
                        // values. endOnThisDevice(true) is called only after the listener returns.
                        call.handledOnAnotherDevice = true;
                        call.signalingState = signalingState;
                        call.callStatus = 487;
                        if (listener != null) {
                            listener.onHandledOnAnotherDevice(call, signalingState, reason);
                        }
                        call.endOnThisDevice(true);
                    } else {
                        // A missing or non-numeric code throws here, before callStatus is written,
                        // so the call is left as it was.
                        int code = data.getInt("code");
                        // Codes other than 486, 200, 183 and 180 stop after this assignment:
                        // callStatus changes, but signalingState and the listener are left alone.
                        // Example: code 603 stores 603 and nothing else happens.
                        call.callStatus = code;
                        // 486 and 200 both set handledOnAnotherDevice and call endOnThisDevice, with
                        // true for 486 and false for 200. 183 and 180 both map to RINGING and only
                        // update signalingState.
                        if (code == 486) {
                            StringeeCall.SignalingState signalingState = StringeeCall.SignalingState.BUSY;
                            String reason = "This call is rejected from another device.";
                            call.handledOnAnotherDevice = true;
                            call.signalingState = signalingState;
                            if (listener != null) {
                                listener.onHandledOnAnotherDevice(call, signalingState, reason);
                            }
                            call.endOnThisDevice(true);
                        } else if (code == 200) {
                            StringeeCall.SignalingState signalingState = StringeeCall.SignalingState.ANSWERED;
                            String reason = "This call is answered from another device.";
                            call.handledOnAnotherDevice = true;
                            call.signalingState = signalingState;
                            if (listener != null) {
                                listener.onHandledOnAnotherDevice(call, signalingState, reason);
                            }
                            call.endOnThisDevice(false);
                        } else if (code == 183) {
                            StringeeCall.SignalingState signalingState = StringeeCall.SignalingState.RINGING;
                            String reason = "This call is ringing from another device.";
                            call.signalingState = signalingState;
                            if (listener != null) {
                                listener.onHandledOnAnotherDevice(call, signalingState, reason);
                            }
                        } else if (code == 180) {
                            StringeeCall.SignalingState signalingState = StringeeCall.SignalingState.RINGING;
                            String reason = "This call is ringing from another device.";
                            call.signalingState = signalingState;
                            if (listener != null) {
                                listener.onHandledOnAnotherDevice(call, signalingState, reason);
                            }
                        }
                    }
                }
            } else if (type.equals("CALL2_STATE") || type.equals("CALL2_END")) {
                JSONObject data = response.getJSONObject("data");
                String callId = data.getString("callId");
                // calls2 is searched separately from calls, so a CALL2_* event never touches a
                // StringeeCall that has the same id.
                StringeeCall2 call2 = client.calls2.get(callId);
                if (call2 != null) {
                    StringeeCall2.StringeeCallListener listener = call2.callListener;
                    // Same steps as the CALL branch, except that end() is called for ENDED, BUSY and
                    // ANSWERED alike.
                    if (type.equals("CALL2_END")) {
                        StringeeCall2.SignalingState signalingState = StringeeCall2.SignalingState.ENDED;
                        String reason = "This call is ended from another device.";
                        call2.handledOnAnotherDevice = true;
                        call2.signalingState = signalingState;
                        call2.callStatus = 487;
                        if (listener != null) {
                            listener.onHandledOnAnotherDevice(call2, signalingState, reason);
                        }
                        call2.end();
                    } else {
                        // getInt throws on a missing code before callStatus is touched, leaving the call
                        // unchanged.
                        int code = data.getInt("code");
                        // As in the CALL branch, a code outside the four handled values only
                        // updates callStatus.
                        call2.callStatus = code;
                        if (code == 486) {
                            StringeeCall2.SignalingState signalingState = StringeeCall2.SignalingState.BUSY;
                            String reason = "This call is rejected from another device.";
                            call2.handledOnAnotherDevice = true;
                            call2.signalingState = signalingState;
                            if (listener != null) {
                                listener.onHandledOnAnotherDevice(call2, signalingState, reason);
                            }
                            call2.end();
                        } else if (code == 200) {
                            StringeeCall2.SignalingState signalingState = StringeeCall2.SignalingState.ANSWERED;
                            String reason = "This call is answered from another device.";
                            call2.handledOnAnotherDevice = true;
                            call2.signalingState = signalingState;
                            if (listener != null) {
                                listener.onHandledOnAnotherDevice(call2, signalingState, reason);
                            }
                            call2.end();
                        } else if (code == 183) {
                            StringeeCall2.SignalingState signalingState = StringeeCall2.SignalingState.RINGING;
                            String reason = "This call is ringing from another device.";
                            call2.signalingState = signalingState;
                            if (listener != null) {
                                listener.onHandledOnAnotherDevice(call2, signalingState, reason);
                            }
                        } else if (code == 180) {
                            StringeeCall2.SignalingState signalingState = StringeeCall2.SignalingState.RINGING;
                            String reason = "This call is ringing from another device.";
                            call2.signalingState = signalingState;
                            if (listener != null) {
                                listener.onHandledOnAnotherDevice(call2, signalingState, reason);
                            }
                        }
                    }

                }
            }
        } catch (JSONException ex) {
            // Only JSON errors are caught. They are logged at SEVERE with no message, and no
            // listener is told.
            Logger.getLogger(CallStateEventHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public final void handle(ResponseData response, StringeeClient client) {
        // handle returns at once. The parsing and state changes happen when client.h() runs the
        // task.
        client.h().execute(() -> handleCallState(response, client));
    }
}
