package com.stringee.call;

import com.stringee.StringeeClient;

import java.util.LinkedList;

import org.json.JSONObject;

import unnamed.IceServer;

/**
 * A call whose media runs directly between the two parties (F); the server relays its SDP and
 * candidates. A call built with a callId is known to the client (client.J) from the start.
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

    public StringeeCall(StringeeClient client, String callId, String from, String to) {
        this.E = client;
        this.a = callId;
        this.from = from;
        this.to = to;
        this.F = new CallMediaSession(this);
        if (callId != null && !callId.isEmpty()) {
            client.J.put(callId, this);
        }
    }

    /**
     * Ends the call on this device after another device of the user handled it: ended is true
     * when the call ended or was rejected there, false when it was answered there (the call goes
     * on, without this device). Either way the media is closed and the client forgets the call.
     */
    public void c(boolean ended) {
        q = true;
        if (F != null) {
            F.f.close();
        }
        if (a != null) {
            E.J.remove(a);
            E.L.remove(a);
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
