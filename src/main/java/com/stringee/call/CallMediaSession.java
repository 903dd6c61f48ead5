/*
 * Carries one StringeeCall's WebRTC exchange. Locally gathered ICE candidates are posted to the
 * client's frame executor and sent as signals. Remote SDP and candidates come in through
 * setRemoteSdp and addRemoteCandidate. A local offer is created here by startNegotiation, and
 * LocalSdpObserver and SetDescriptionObserver carry each description through to signal. When ICE
 * connects, an answered call moves from 200 to 1000 on the frame executor.
 */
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
 * The media of a StringeeCall: its peerConnection and the SDP and candidate exchange with the
 * other party. Both go out as CALL_SDP_CANDIDATE signals {callId, type "sdp" or "candidate", data}
 * whose data is JSON text, the form CallSignalHandler reads on the other side. The server relays
 * them and does not reply.
 */
public final class CallMediaSession {

    public PeerConnection peerConnection;
    /** the local description, kept when it is created */
    public SessionDescription localDescription;
    /** the camera of a video call */
    public final CameraVideoCapturer capturer = new CameraVideoCapturer();

    private final StringeeCall call;
    /**
     * Only candidates and ICE state are observed; every other peer-connection event is ignored
     * here.
     */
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
                // Runs on the frame executor so the status change is ordered with frame handling
                // that also reads and writes callStatus.
                call.client.h().execute(() -> {
                    // Only 200 moves: a call not yet answered, or one already at 1000 after a
                    // renegotiation, keeps its status.
                    if (call.callStatus == 200) {
                        call.callStatus = 1000;
                    }
                });
            }
        }
    };

    public CallMediaSession(StringeeCall call) {
        this.call = call;
        this.peerConnection = new PeerConnection(observer);
    }

    /**
     * Starts a negotiation round with the call's media: audio, and video for a video call. With
     * offer the local offer is created and sent now; otherwise the round waits for the other
     * party's offer, which is answered when it is applied.
     */
    public void startNegotiation(boolean offer, boolean restart) {
        // Cleared so that SetDescriptionObserver sends nothing until the new local description of
        // this round is kept.
        localDescription = null;
        if (offer) {
            // Video is asked for only when the call is a video call.
            peerConnection.createOffer(new LocalSdpObserver(true, call), true, call.isVideoCall());
        }
    }

    /**
     * Applies a remote SDP signal {"type": "offer" or "answer", "sdp": text}. A remote offer is
     * answered once it is set (see SetDescriptionObserver).
     */
    public void setRemoteSdp(StringeeCall stringeeCall, JSONObject data) {
        SessionDescription.Type type;
        try {
            // An unrecognised type throws here; the signal is logged and dropped, and the peer
            // connection is left as it was.
            type = SessionDescription.Type.fromCanonicalForm(data.optString("type"));
        } catch (IllegalArgumentException e) {
            Logger.getLogger(CallMediaSession.class.getName()).log(Level.WARNING, "Unknown SDP type: " + data.optString("type"));
            return;
        }
        SessionDescription description = new SessionDescription(type, data.optString("sdp"));
        // A remote answer means this side made the offer.
        peerConnection.setRemoteDescription(new SetDescriptionObserver(false, type != SessionDescription.Type.OFFER, stringeeCall), description);
    }

    /**
     * Applies a remote candidate signal {"sdpMid", "sdpMLineIndex", "candidate"}.
     */
    public void addRemoteCandidate(JSONObject data) {
        // optInt gives 0 when sdpMLineIndex is missing, so such a candidate is tied to the first
        // media line.
        IceCandidate candidate = new IceCandidate(data.optString("sdpMid"), data.optInt("sdpMLineIndex"), data.optString("candidate"));
        // A rejected candidate is only logged; the call goes on.
        if (!peerConnection.addIceCandidate(candidate)) {
            Logger.getLogger(CallMediaSession.class.getName()).log(Level.WARNING, "Candidate not applied for call " + call.callId);
        }
    }

    private void sendCandidate(IceCandidate candidate) {
        // Sent from the frame executor, so candidates go out in order with the call's other
        // signals.
        call.client.h().execute(() -> {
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
        // data goes as JSON text, not as an object; a null listener means no reply is waited for.
        MessageSender.send(call.client, MessageType.CALL_SDP_CANDIDATE, null, "callId", call.callId, "type", type, "data", data.toString());
    }
}
