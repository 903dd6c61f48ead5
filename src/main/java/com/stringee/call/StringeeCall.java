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
 * A call whose media runs directly between the two parties (F); the server relays its SDP and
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
    public String a;
    /** fromAlias */
    public String d;
    /** toAlias */
    public String e_2;
    /** encryptPhone.from */
    public String f;
    /** status code */
    public int g_2;
    /** device pinning: SDP is taken only from device p */
    public boolean o;
    /** the device that sends or answered */
    public String p;
    /** handled on another device: later signals are dropped */
    public boolean q;
    /** customDataFromYourServer */
    public String r;
    public SignalingState t;
    /** peerToPeerCall */
    public boolean u;
    public StringeeCallListener v;
    public final StringeeClient E;
    public CallMediaSession F;
    /** the remote SDP may be applied as soon as it arrives */
    public boolean G;
    /** local description set */
    public boolean H;
    /** remote description set */
    public boolean I;
    public LinkedList<IceServer> X_2 = new LinkedList<>();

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

    public StringeeCall(StringeeClient client, String callId, String from, String to) {
        this.E = client;
        this.a = callId;
        this.from = from;
        this.to = to;
        this.F = new CallMediaSession(this);
        if (callId != null && !callId.isEmpty()) {
            client.calls.put(callId, this);
        }
    }

    /**
     * Ends the call on this device after another device of the user handled it: ended is true
     * when the call ended or was rejected there, false when it was answered there (the call goes
     * on, without this device). Either way the media is closed and the client forgets the call.
     */
    public void c(boolean ended) {
        q = true;
        release();
    }

    /** Closes the media and forgets the call and the signals kept for it. */
    private void release() {
        if (F != null) {
            F.f.close();
        }
        if (a != null) {
            E.calls.remove(a);
            E.incomingCallNotices.remove(a);
            E.pendingSignals.keySet().removeIf(key -> key.startsWith(a));
        }
    }

    /**
     * Asks the server to call the other party. On success the call has its callId, is known to
     * the client and sends its offer.
     */
    public void makeCall(CallbackListener<StringeeCall> listener) {
        int requestId = MessageSender.nextRequestId();
        E.callsByRequestId.put(requestId, this);
        MessageSender.send(E, requestId, MessageType.CALL_START, new CallbackListener<StringeeCall>() {
            @Override
            public void onSuccess(StringeeCall call) {
                E.calls.put(a, StringeeCall.this);
                F.a(true, false);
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
        MessageSender.send(E, MessageType.CALL_ANSWER, new StatusListener() {
            @Override
            public void onSuccess() {
                g_2 = 200;
                t = SignalingState.ANSWERED;
                G = true;
                b();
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
        }, "callId", a);
    }

    /** Rejects an incoming call; the user's other devices stop ringing. */
    public void reject(StatusListener listener) {
        MessageSender.send(E, MessageType.CALL_REJECT, listener, "callId", a);
        t = SignalingState.BUSY;
        release();
    }

    /**
     * Ends the call. Before the reply to makeCall has given the call its id, the call is only
     * marked stopped (487): the stop goes out with that reply.
     */
    public void hangup(StatusListener listener) {
        // on the frame executor, so it cannot fall between the create reply's 487 check and its use
        E.h().execute(() -> {
            t = SignalingState.ENDED;
            if (a == null) {
                g_2 = 487;
                release();
                if (listener != null) {
                    E.i().execute(listener::onSuccess);
                }
                return;
            }
            MessageSender.send(E, MessageType.CALL_STOP, listener, "callId", a, "reason", "Call ended by the user");
            release();
        });
    }

    /** Sends the other party a JSON object it gets in onCallInfo. */
    public void sendCallInfo(JSONObject info, StatusListener listener) {
        MessageSender.send(E, MessageType.CALL_INFO, listener, "callId", a, "info", info);
    }

    /** Sends one DTMF key: 0-9, * or #. */
    public void sendDtmf(String key, StatusListener listener) {
        MessageSender.send(E, MessageType.CALL_DTMF, listener, "callId", a, "key", key);
    }

    /** Holds the call (hold true) or takes it off hold. */
    public void hold(boolean hold, StatusListener listener) {
        MessageSender.send(E, MessageType.CALL_HOLD, listener, "callId", a, "hold", hold);
    }

    /** Switches between the front and the back camera of a video call. */
    public void switchCamera(StatusListener listener) {
        if (!videoCall || F == null) {
            if (listener != null) {
                ErrorNotifier.reportError(-1, "The call has no video.", listener);
            }
            return;
        }
        F.capturer.switchCamera(new CameraSwitchCallback(listener));
    }

    public void setCallListener(StringeeCallListener listener) {
        v = listener;
    }

    public String getCallId() {
        return a;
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
    void b() {
        String key = a + (p == null ? "" : p);
        List<StringPair> kept = E.pendingSignals.remove(key);
        if (kept == null || F == null) {
            return;
        }
        for (StringPair signal : kept) {
            try {
                JSONObject data = new JSONObject(signal.second);
                if (signal.first.equalsIgnoreCase("sdp")) {
                    F.a(this, data);
                } else if (H && I) {
                    F.a(data);
                } else {
                    E.keepSignal(key, signal);
                }
            } catch (JSONException e) {
                Logger.getLogger(StringeeCall.class.getName()).log(Level.SEVERE, null, e);
            }
        }
    }

    public int getCallStatus() {
        return g_2;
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
