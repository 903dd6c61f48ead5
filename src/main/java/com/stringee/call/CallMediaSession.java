package com.stringee.call;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

import unnamed.LocalSdpObserver;
import unnamed.MessageSender;
import unnamed.MessageType;

/**
 * The media of a StringeeCall: its peer connection (f) and the SDP and candidate exchange with the
 * other party. Both go out as CALL_SDP_CANDIDATE signals {callId, type "sdp" or "candidate", data}
 * whose data is JSON text, the form CallSignalHandler reads on the other side. The server relays
 * them and does not reply.
 */
public final class CallMediaSession {

    public PeerConnection f;
    /** the local description, kept when it is created */
    public SessionDescription i;
    /** the camera of a video call */
    public final CameraVideoCapturer capturer = new CameraVideoCapturer();

    private final StringeeCall call;
    private final PeerConnection.Observer observer = new PeerConnection.Observer() {
        @Override
        public void onIceCandidate(IceCandidate candidate) {
            sendCandidate(candidate);
        }

        /**
         * Connected media takes an answered call (200) to 1000: the call is in progress, and a
         * later SDP renegotiates it.
         */
        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            if (state == PeerConnection.IceConnectionState.CONNECTED) {
                call.E.h().execute(() -> {
                    if (call.g_2 == 200) {
                        call.g_2 = 1000;
                    }
                });
            }
        }
    };

    public CallMediaSession(StringeeCall call) {
        this.call = call;
        this.f = new PeerConnection(observer);
    }

    /**
     * Starts a negotiation round with the call's media: audio, and video for a video call. With
     * offer the local offer is created and sent now; otherwise the round waits for the other
     * party's offer, which is answered when it is applied.
     */
    public void a(boolean offer, boolean restart) {
        i = null;
        if (offer) {
            f.createOffer(new LocalSdpObserver(true, call), true, call.isVideoCall());
        }
    }

    /**
     * Applies a remote SDP signal {"type": "offer" or "answer", "sdp": text}. A remote offer is
     * answered once it is set (see com.stringee.call.f).
     */
    public void a(StringeeCall stringeeCall, JSONObject data) {
        SessionDescription.Type type;
        try {
            type = SessionDescription.Type.fromCanonicalForm(data.optString("type"));
        } catch (IllegalArgumentException e) {
            Logger.getLogger(CallMediaSession.class.getName()).log(Level.WARNING, "Unknown SDP type: " + data.optString("type"));
            return;
        }
        SessionDescription description = new SessionDescription(type, data.optString("sdp"));
        // A remote answer means this side made the offer.
        f.setRemoteDescription(new f(false, type != SessionDescription.Type.OFFER, stringeeCall), description);
    }

    /**
     * Applies a remote candidate signal {"sdpMid", "sdpMLineIndex", "candidate"}.
     */
    public void a(JSONObject data) {
        IceCandidate candidate = new IceCandidate(data.optString("sdpMid"), data.optInt("sdpMLineIndex"), data.optString("candidate"));
        if (!f.addIceCandidate(candidate)) {
            Logger.getLogger(CallMediaSession.class.getName()).log(Level.WARNING, "Candidate not applied for call " + call.a);
        }
    }

    private void sendCandidate(IceCandidate candidate) {
        call.E.h().execute(() -> {
            try {
                signal("candidate", MessageSender.candidate(candidate));
            } catch (JSONException e) {
                Logger.getLogger(CallMediaSession.class.getName()).log(Level.SEVERE, null, e);
            }
        });
    }

    /**
     * Sends one signal of this call to the other party.
     */
    void signal(String type, JSONObject data) {
        MessageSender.send(call.E, MessageType.CALL_SDP_CANDIDATE, null, "callId", call.a, "type", type, "data", data.toString());
    }
}
