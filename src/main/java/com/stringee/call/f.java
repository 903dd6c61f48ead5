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
public final class f implements SdpObserver {

    private final boolean local;
    private final boolean outgoing;
    private final StringeeCall call;

    public f(boolean local, boolean outgoing, StringeeCall call) {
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
        call.E.h().execute(local ? this::localSet : this::remoteSet);
    }

    @Override
    public void onSetFailure(String error) {
        Logger.getLogger(f.class.getName()).log(Level.WARNING,
                "Call " + call.a + ": setting the " + (local ? "local" : "remote") + " description failed: " + error);
    }

    /**
     * The local description is in place: from now on the other party's SDP can be applied as it
     * arrives (G), and candidates once the remote one is set too (H and I). It goes to the other party,
     * and kept candidates may now apply.
     */
    private void localSet() {
        call.H = true;
        call.G = true;
        CallMediaSession session = call.F;
        if (session == null || session.i == null) {
            return;
        }
        JSONObject data = new JSONObject();
        try {
            data.put("type", session.i.type.canonicalForm());
            data.put("sdp", session.i.description);
        } catch (JSONException e) {
            Logger.getLogger(f.class.getName()).log(Level.SEVERE, null, e);
            return;
        }
        session.signal("sdp", data);
        call.b();
    }

    /**
     * The remote description is in place (I). A remote offer gets an answer with the call's media;
     * the first remote answer to this side's offer means the other party answered (200). Kept
     * candidates may now apply.
     */
    private void remoteSet() {
        call.I = true;
        CallMediaSession session = call.F;
        if (session == null) {
            return;
        }
        SessionDescription remote = session.f.getRemoteDescription();
        if (remote != null && remote.type == SessionDescription.Type.OFFER) {
            session.f.createAnswer(new LocalSdpObserver(outgoing, call), true, call.isVideoCall());
        } else if (outgoing && call.g_2 < 200) {
            call.g_2 = 200;
            call.t = StringeeCall.SignalingState.ANSWERED;
        }
        call.b();
    }
}
