/*
 * Carries a negotiation round on once a peer connection has set a description. The outcome moves
 * to the client's frame executor, where a local description is sent to the other party and a
 * remote offer gets an answer. Each success then applies the signals that the call kept. Failures
 * are only logged, and the call's flags stay as they were.
 */
package com.stringee.call;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import unnamed.LocalSdpObserver;

/**
 * Observes setting a description of a StringeeCall's peer connection. local: the description is
 * the local one, which is then sent to the other party; otherwise it is the remote one, and a
 * remote offer is answered. outgoing: this side made the offer of the round.
 */
public final class SetDescriptionObserver implements SdpObserver {

    private final boolean local;
    private final boolean outgoing;
    private final StringeeCall call;

    public SetDescriptionObserver(boolean local, boolean outgoing, StringeeCall call) {
        this.local = local;
        this.outgoing = outgoing;
        this.call = call;
    }

    // Only set operations are observed here; LocalSdpObserver observes create.
    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
    }

    @Override
    public void onCreateFailure(String error) {
    }

    @Override
    public void onSetSuccess() {
        // Both follow-ups run on the client's frame executor, in order with the frame handling
        // that also changes these flags and callStatus.
        call.client.h().execute(local ? this::localSet : this::remoteSet);
    }

    @Override
    public void onSetFailure(String error) {
        Logger.getLogger(SetDescriptionObserver.class.getName()).log(Level.WARNING,
                "Call " + call.callId + ": setting the " + (local ? "local" : "remote") + " description failed: " + error);
    }

    /**
     * The local description is in place: from now on the other party's SDP can be applied as it
     * arrives (remoteSdpAllowed), and candidates once the remote one is set too
     * (localDescriptionSet and remoteDescriptionSet). It goes to the other party,
     * and kept candidates may now apply.
     */
    private void localSet() {
        call.localDescriptionSet = true;
        // Set before the early return below, so they hold even when there is nothing to send.
        call.remoteSdpAllowed = true;
        CallMediaSession session = call.mediaSession;
        // localDescription is null when startNegotiation has cleared it for a new round: then
        // nothing is sent and kept signals wait for a later success.
        if (session == null || session.localDescription == null) {
            return;
        }
        JSONObject data = new JSONObject();
        try {
            data.put("type", session.localDescription.type.canonicalForm());
            data.put("sdp", session.localDescription.description);
        } catch (JSONException e) {
            Logger.getLogger(SetDescriptionObserver.class.getName()).log(Level.SEVERE, null, e);
            return;
        }
        // The description is sent before kept signals are applied, so the other party gets this
        // side's SDP first.
        session.signal("sdp", data);
        call.applyKeptSignals();
    }

    /**
     * The remote description is in place (remoteDescriptionSet). A remote offer gets an answer with the call's media;
     * the first remote answer to this side's offer means the other party answered (200). Kept
     * candidates may now apply.
     */
    private void remoteSet() {
        call.remoteDescriptionSet = true;
        CallMediaSession session = call.mediaSession;
        if (session == null) {
            return;
        }
        // The description just set is read back, to tell an offer from an answer.
        SessionDescription remote = session.peerConnection.getRemoteDescription();
        if (remote != null && remote.type == SessionDescription.Type.OFFER) {
            // outgoing is passed on unchanged, so the answer's own set keeps telling who made the
            // offer of this round.
            session.peerConnection.createAnswer(new LocalSdpObserver(outgoing, call), true, call.isVideoCall());
        } else if (outgoing && call.callStatus < 200) {
            call.callStatus = 200;
            call.signalingState = StringeeCall.SignalingState.ANSWERED;
        }
        call.applyKeptSignals();
    }
}
