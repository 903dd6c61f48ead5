/*
 * Holds one peer-to-peer call and its signalling state. Start, answer, reject, stop, info, DTMF
 * and hold requests go out through MessageSender, while the media lives in its CallMediaSession.
 * Remote SDP and candidates that come before the call can use them wait in client.pendingSignals
 * under callId plus deviceId. applyKeptSignals drains them after answering and after each
 * description is set. release closes the peer connection and removes the call, its incoming notice
 * and its kept signals from the client.
 */
package com.stringee.call;

import com.stringee.StringeeClient;
import com.stringee.exception.StringeeError;
import com.stringee.listener.StatusListener;
import com.stringee.messaging.listeners.CallbackListener;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CameraSwitchCallback;
import unnamed.ErrorNotifier;
import unnamed.IceServer;
import unnamed.MessageSender;
import unnamed.MessageType;
import unnamed.StringPair;

/**
 * A call whose media runs directly between the two parties (mediaSession); the server relays its SDP and
 * candidates. A call built with a callId is known to the client (client.calls) from the start; an
 * outgoing call gets its callId from the reply to makeCall.
 */
public class StringeeCall {

    public enum SignalingState {
        CALLING, RINGING, ANSWERED, BUSY, ENDED
    }

    public interface StringeeCallListener {
        void onCallInfo(StringeeCall call, JSONObject info);

        void onHandledOnAnotherDevice(StringeeCall call, SignalingState state, String description);
    }

    /** server callId */
    public String callId;
    /** fromAlias */
    public String fromAlias;
    /** toAlias */
    public String toAlias;
    /** encryptPhone.from */
    public String encryptedFrom;
    /** status code */
    public int callStatus;
    /** device pinning: SDP is taken only from deviceId */
    public boolean pinnedToDevice;
    /** the device that sends or answered */
    public String deviceId;
    /** handled on another device: later signals are dropped */
    public boolean handledOnAnotherDevice;
    /** customDataFromYourServer */
    public String customDataFromYourServer;
    public SignalingState signalingState;
    /** peerToPeerCall */
    public boolean peerToPeer;
    public StringeeCallListener callListener;
    public final StringeeClient client;
    public CallMediaSession mediaSession;
    /** the remote SDP may be applied as soon as it arrives */
    public boolean remoteSdpAllowed;
    /** local description set */
    public boolean localDescriptionSet;
    /** remote description set */
    public boolean remoteDescriptionSet;
    public LinkedList<IceServer> iceServers = new LinkedList<>();

    private final String from;
    private final String to;
    private CallType callType;
    private boolean videoCall;

    /**
     * An outgoing call from a number (the user's id, or one of the account's numbers toward a
     * phone) to a user's id or a phone number.
     */
    public StringeeCall(StringeeClient client, String from, String to) {
        this(client, null, from, to);
    }

    /**
     * The media session, and so its peer connection, exists from construction. A null or empty
     * callId leaves the call out of client.calls until its start succeeds.
     */
    public StringeeCall(StringeeClient client, String callId, String from, String to) {
        this.client = client;
        this.callId = callId;
        this.from = from;
        this.to = to;
        this.mediaSession = new CallMediaSession(this);
        if (callId != null && !callId.isEmpty()) {
            client.calls.put(callId, this);
        }
    }

    /**
     * Ends the call on this device after another device of the user handled it: ended is true
     * when the call ended or was rejected there, false when it was answered there (the call goes
     * on, without this device). Either way the media is closed and the client forgets the call.
     */
    public void endOnThisDevice(boolean ended) {
        // The call is marked first, then its media and client entries are dropped.
        handledOnAnotherDevice = true;
        release();
    }

    /** Closes the media and forgets the call and the signals kept for it. */
    private void release() {
        if (mediaSession != null) {
            mediaSession.peerConnection.close();
        }
        if (callId != null) {
            client.calls.remove(callId);
            client.incomingCallNotices.remove(callId);
            // Every key for the call is dropped whatever the deviceId, since a key is callId +
            // deviceId: e.g. for "c1", both "c1" and "c1d2" are removed.
            client.pendingSignals.keySet().removeIf(key -> key.startsWith(callId));
        }
    }

    /**
     * Asks the server to call the other party. On success the call has its callId, is known to
     * the client and sends its offer.
     */
    public void makeCall(CallbackListener<StringeeCall> listener) {
        int requestId = MessageSender.nextRequestId();
        // Registered before sending, so the start reply can find this call by its request id.
        client.callsByRequestId.put(requestId, this);
        MessageSender.send(client, requestId, MessageType.CALL_START, new CallbackListener<StringeeCall>() {
            @Override
            public void onSuccess(StringeeCall call) {
                // Registered under the callId that the start reply gives the call.
                client.calls.put(callId, StringeeCall.this);
                // As the caller, this side makes the offer now that the server has the call.
                mediaSession.startNegotiation(true, false);
                if (listener != null) {
                    listener.onSuccess(call);
                }
            }

            @Override
            public void onError(StringeeError error) {
                if (listener != null) {
                    listener.onError(error);
                }
            }
        }, "from", from, "to", to, "video", videoCall);
    }

    /**
     * Answers an incoming call. Once the server takes the answer, the signals kept for the call
     * are applied: the caller's offer is answered.
     */
    public void answer(StatusListener listener) {
        MessageSender.send(client, MessageType.CALL_ANSWER, new StatusListener() {
            @Override
            public void onSuccess() {
                callStatus = 200;
                signalingState = SignalingState.ANSWERED;
                // Set before applyKeptSignals, so a caller's offer that came before answering is
                // applied now.
                remoteSdpAllowed = true;
                applyKeptSignals();
                if (listener != null) {
                    listener.onSuccess();
                }
            }

            @Override
            public void onError(StringeeError error) {
                if (listener != null) {
                    listener.onError(error);
                }
            }
        }, "callId", callId);
    }

    /** Rejects an incoming call; the user's other devices stop ringing. */
    public void reject(StatusListener listener) {
        MessageSender.send(client, MessageType.CALL_REJECT, listener, "callId", callId);
        // The call is marked and released at once, without waiting for the server's reply to the
        // reject.
        signalingState = SignalingState.BUSY;
        release();
    }

    /**
     * Ends the call. Before the reply to makeCall has given the call its id, the call is only
     * marked stopped (487): the stop goes out with that reply.
     */
    public void hangup(StatusListener listener) {
        // on the frame executor, so it cannot fall between the create reply's 487 check and its use
        client.h().execute(() -> {
            // Set first, in both branches, before anything else happens.
            signalingState = SignalingState.ENDED;
            if (callId == null) {
                // No request goes out: 487 marks the call as stopped before it had an id.
                callStatus = 487;
                release();
                if (listener != null) {
                    // Success is reported on the listener executor, since nothing waits for a
                    // server reply here.
                    client.i().execute(listener::onSuccess);
                }
                return;
            }
            MessageSender.send(client, MessageType.CALL_STOP, listener, "callId", callId, "reason", "Call ended by the user");
            // Released right after sending, without waiting for the reply.
            release();
        });
    }

    /** Sends the other party a JSON object it gets in onCallInfo. */
    public void sendCallInfo(JSONObject info, StatusListener listener) {
        MessageSender.send(client, MessageType.CALL_INFO, listener, "callId", callId, "info", info);
    }

    /** Sends one DTMF key: 0-9, * or #. */
    public void sendDtmf(String key, StatusListener listener) {
        MessageSender.send(client, MessageType.CALL_DTMF, listener, "callId", callId, "key", key);
    }

    /** Holds the call (hold true) or takes it off hold. */
    public void hold(boolean hold, StatusListener listener) {
        MessageSender.send(client, MessageType.CALL_HOLD, listener, "callId", callId, "hold", hold);
    }

    /** Switches between the front and the back camera of a video call. */
    public void switchCamera(StatusListener listener) {
        if (!videoCall || mediaSession == null) {
            if (listener != null) {
                // With a null listener the call is left as it is and nothing is reported.
                ErrorNotifier.reportError(-1, "The call has no video.", listener);
            }
            return;
        }
        mediaSession.capturer.switchCamera(new CameraSwitchCallback(listener));
    }

    public void setCallListener(StringeeCallListener listener) {
        callListener = listener;
    }

    public String getCallId() {
        return callId;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    /**
     * Applies the signals kept for this call (client.keepSignal) from the device it talks to, now that it
     * can take them: an SDP at once, a candidate once both descriptions are set; the others stay
     * kept. Runs on the frame executor, after answering and after each description is set.
     */
    void applyKeptSignals() {
        // E.g. callId "c1" with deviceId "d2" gives "c1d2"; with no deviceId the key is just "c1".
        String key = callId + (deviceId == null ? "" : deviceId);
        // Removed before the loop, so re-kept candidates go into a new list rather than the one
        // being walked.
        List<StringPair> kept = client.pendingSignals.remove(key);
        if (kept == null || mediaSession == null) {
            return;
        }
        for (StringPair signal : kept) {
            try {
                JSONObject data = new JSONObject(signal.second);
                // An SDP is applied whatever the description flags say; a candidate needs both
                // descriptions set.
                if (signal.first.equalsIgnoreCase("sdp")) {
                    mediaSession.setRemoteSdp(this, data);
                } else if (localDescriptionSet && remoteDescriptionSet) {
                    mediaSession.addRemoteCandidate(data);
                } else {
                    // Kept again under the same key, to be drained on a later call of this method.
                    client.keepSignal(key, signal);
                }
            } catch (JSONException e) {
                // A signal whose text is not JSON is logged and dropped.
                Logger.getLogger(StringeeCall.class.getName()).log(Level.SEVERE, null, e);
            }
        }
    }

    public int getCallStatus() {
        return callStatus;
    }

    public CallType getCallType() {
        return callType;
    }

    public void setCallType(CallType callType) {
        this.callType = callType;
    }

    public boolean isVideoCall() {
        return videoCall;
    }

    public void setVideoCall(boolean videoCall) {
        this.videoCall = videoCall;
    }
}
