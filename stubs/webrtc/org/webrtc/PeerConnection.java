// Stand-in for the native WebRTC engine, which cannot load here: only the members the library calls.
// No media flows: descriptions and candidates are kept and observers are answered, nothing is sent.
package org.webrtc;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the local and remote descriptions and the remote candidates it is given. Observers are
 * answered on the caller's thread. Once both descriptions are set and a remote candidate is held
 * the connection counts as connected; close() ends it.
 */
public class PeerConnection {

    /**
     * Only CONNECTED and CLOSED here; WebRTC's enum also has NEW, CHECKING, COMPLETED, FAILED and
     * DISCONNECTED.
     */
    public enum IceConnectionState {
        CONNECTED, CLOSED
    }

    public interface Observer {
        /** A local candidate, gathered once, after the first local description is set. */
        void onIceCandidate(IceCandidate candidate);

        default void onIceConnectionChange(IceConnectionState state) {
        }
    }

    private final Observer observer;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private boolean gathered;
    private boolean connected;
    private boolean closed;

    public PeerConnection(Observer observer) {
        this.observer = observer;
    }

    /**
     * Builds an offer with an audio and/or a video section, as asked.
     */
    public void createOffer(SdpObserver sdpObserver, boolean audio, boolean video) {
        // Takes the sections as flags, whereas WebRTC's createOffer takes MediaConstraints and
        // offers the transceivers added to the connection.
        if (isClosed()) {
            sdpObserver.onCreateFailure("The connection is closed");
            return;
        }
        if (!audio && !video) {
            sdpObserver.onCreateFailure("Nothing to offer");
            return;
        }
        List<String> kinds = new ArrayList<>();
        List<Boolean> accepted = new ArrayList<>();
        if (audio) {
            kinds.add("audio");
            accepted.add(true);
        }
        if (video) {
            kinds.add("video");
            accepted.add(true);
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, buildSdp(kinds, accepted)));
    }

    /**
     * Answers the remote offer: one section per offered section, accepted when its kind was asked,
     * rejected (port 0) otherwise.
     */
    public void createAnswer(SdpObserver sdpObserver, boolean audio, boolean video) {
        // Like createOffer, takes flags where WebRTC takes MediaConstraints.
        SessionDescription remote;
        synchronized (this) {
            remote = closed ? null : remoteDescription;
        }
        if (remote == null || remote.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("No remote offer to answer");
            return;
        }
        List<String> kinds = mediaKinds(remote, false);
        List<Boolean> accepted = new ArrayList<>();
        for (String kind : kinds) {
            accepted.add(kind.equals("audio") ? audio : kind.equals("video") && video);
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, buildSdp(kinds, accepted)));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        boolean gather;
        synchronized (this) {
            if (closed) {
                sdpObserver.onSetFailure("The connection is closed");
                return;
            }
            localDescription = description;
            gather = !gathered;
            gathered = true;
        }
        sdpObserver.onSetSuccess();
        if (gather && observer != null) {
            // One host candidate for the bundled transport, on the first accepted section.
            List<String> kinds = mediaKinds(description, true);
            if (!kinds.isEmpty()) {
                observer.onIceCandidate(new IceCandidate(kinds.get(0), 0,
                        "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host"));
            }
        }
        checkConnected();
    }

    /**
     * Sets any description without parsing it, unlike WebRTC, which fails on malformed SDP or a
     * wrong signaling state.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        synchronized (this) {
            if (closed) {
                sdpObserver.onSetFailure("The connection is closed");
                return;
            }
            remoteDescription = description;
        }
        sdpObserver.onSetSuccess();
        checkConnected();
    }

    public synchronized SessionDescription getLocalDescription() {
        return localDescription;
    }

    public synchronized SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    /**
     * Keeps the candidate; false when the connection is closed or has no remote description yet.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (this) {
            if (closed || remoteDescription == null) {
                return false;
            }
            remoteCandidates.add(candidate);
        }
        checkConnected();
        return true;
    }

    /**
     * Delivers one inbound-rtp entry per section accepted by both descriptions, and one
     * remote-candidate entry per remote candidate held. No media flows, so bytesReceived is always 0.
     */
    public void getStats(RTCStatsCollectorCallback callback) {
        SessionDescription local;
        SessionDescription remote;
        List<IceCandidate> candidates;
        synchronized (this) {
            local = closed ? null : localDescription;
            remote = closed ? null : remoteDescription;
            candidates = new ArrayList<>(remoteCandidates);
        }
        Map<String, RTCStats> stats = new LinkedHashMap<>();
        for (int i = 0; i < candidates.size(); i++) {
            Map<String, Object> members = new HashMap<>();
            members.put("candidate", candidates.get(i).sdp);
            // WebRTC's remote-candidate stats carry address, port and candidateType, not the
            // candidate line kept here.
            stats.put("remote-candidate-" + i, new RTCStats("remote-candidate", members));
        }
        if (local != null && remote != null) {
            List<String> kinds = mediaKinds(remote, true);
            kinds.retainAll(mediaKinds(local, true));
            for (String kind : kinds) {
                Map<String, Object> members = new HashMap<>();
                members.put("kind", kind);
                members.put("bytesReceived", BigInteger.ZERO);
                stats.put("inbound-rtp-" + kind, new RTCStats("inbound-rtp", members));
            }
        }
        callback.onStatsDelivered(new RTCStatsReport(stats));
    }

    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            connected = false;
            remoteCandidates.clear();
        }
        if (observer != null) {
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
        }
    }

    private synchronized boolean isClosed() {
        return closed;
    }

    private void checkConnected() {
        synchronized (this) {
            if (closed || connected || localDescription == null || remoteDescription == null || remoteCandidates.isEmpty()) {
                return;
            }
            // Goes straight to CONNECTED without a connectivity check, whereas WebRTC reports
            // CHECKING first.
            connected = true;
        }
        if (observer != null) {
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        }
    }

    /**
     * The kinds of the m= sections of a description, in order; with acceptedOnly, rejected
     * sections (port 0) are left out.
     */
    private static List<String> mediaKinds(SessionDescription description, boolean acceptedOnly) {
        List<String> kinds = new ArrayList<>();
        for (String line : description.description.split("\r?\n")) {
            if (line.startsWith("m=")) {
                String[] parts = line.substring(2).split(" ");
                if (!acceptedOnly || parts.length < 2 || !parts[1].equals("0")) {
                    kinds.add(parts[0]);
                }
            }
        }
        return kinds;
    }

    /**
     * No ice-ufrag, ice-pwd, fingerprint or setup lines, which every WebRTC-made description
     * carries.
     */
    private static String buildSdp(List<String> kinds, List<Boolean> accepted) {
        StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
        for (int i = 0; i < kinds.size(); i++) {
            if (accepted.get(i)) {
                bundle.append(' ').append(kinds.get(i));
            }
        }
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n");
        sdp.append("o=- ").append(System.nanoTime()).append(" 2 IN IP4 127.0.0.1\r\n");
        sdp.append("s=-\r\n");
        sdp.append("t=0 0\r\n");
        sdp.append(bundle).append("\r\n");
        for (int i = 0; i < kinds.size(); i++) {
            String kind = kinds.get(i);
            boolean on = accepted.get(i);
            boolean audio = kind.equals("audio");
            sdp.append("m=").append(kind).append(on ? " 9" : " 0").append(" UDP/TLS/RTP/SAVPF ")
                    .append(audio ? "111" : "96").append("\r\n");
            sdp.append("c=IN IP4 0.0.0.0\r\n");
            sdp.append("a=mid:").append(kind).append("\r\n");
            sdp.append(on ? "a=sendrecv" : "a=inactive").append("\r\n");
            sdp.append(audio ? "a=rtpmap:111 opus/48000/2" : "a=rtpmap:96 VP8/90000").append("\r\n");
        }
        return sdp.toString();
    }
}
