/*
 * Drives one track's SDP exchange as a WebRTC SdpObserver. For a local track, a created
 * description is stored in sdpPayload and set as the local description with this same observer.
 * The resulting onSetSuccess sends it to the server as a VIDEO_ENDPOINT_SDP offer. For a non-local
 * observer, onSetSuccess follows the setting of the remote description, so the track is marked
 * ready and its queued ICE candidates are applied.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.video.StringeeVideoTrack;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * SDP observer for publishing tracks
 */
public final class TrackPublisher implements SdpObserver {
    public final StringeeVideoTrack track;
    /**
     * Chooses the branch in both applyLocalDescription and publishTrack, and is fixed at
     * construction.
     */
    public final boolean local;
    /**
     * Written by applyLocalDescription before setLocalDescription is called, so publishTrack finds
     * it set when the set succeeds. It stays null for a non-local observer.
     */
    public StatusResult sdpPayload;

    public TrackPublisher(StringeeVideoTrack tr, boolean l) {
        track = tr;
        local = l;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        // Both callbacks hand their work to track.client.h() instead of running it on the calling
        // thread.
        track.client.h().execute(() -> {
            applyLocalDescription(sessionDescription);
        });
    }

    @Override
    public void onSetSuccess() {
        track.client.h().execute(this::publishTrack);
    }

    /**
     * Create and set failures are ignored: no message is sent, and offerSent and
     * remoteDescriptionSet stay as they were.
     */
    @Override
    public void onCreateFailure(String s) {

    }

    @Override
    public void onSetFailure(String s) {

    }

    public void publishTrack() {
        if (local) {
            // offerSent is set before the send, so it is true even when no channel holder exists.
            track.offerSent = true;
            int requestId;
            synchronized (RequestRegistry.lock) {
                requestId = ++RequestRegistry.startSeconds;
            }
            StringeeClient client = track.client;
            StatusResult payload = sdpPayload;
            ResponseData sdpRequest = new ResponseData(MessageType.VIDEO_ENDPOINT_SDP);
            sdpRequest.put("requestId", requestId);
            sdpRequest.put("serverTrackId", track.getId());
            sdpRequest.put("serverPcId", track.peerConnectionId);
            sdpRequest.put("roomId", track.getRoomId());
            sdpRequest.put("isLocal", true);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("sdp", payload.payload);
                jsonObject.put("type", "offer");
            } catch (JSONException ex) {
                Logger.getLogger(MessageSender.class.getName()).log(Level.SEVERE, null, ex);
            }
            sdpRequest.put("data", jsonObject);
            //Send SDP offer
            ChannelHolder holder = client.channelHolder;
            if (holder != null) {
                holder.send(sdpRequest);
            }
        } else {
            track.remoteDescriptionSet = true;
            // Draining empties the queue, and a null entry is skipped rather than stopping the
            // loop.
            if (track.pendingCandidates != null) {
                while (!track.pendingCandidates.isEmpty()) {
                    IceCandidateData candidateData = track.pendingCandidates.poll();
                    if (candidateData != null) {
                        this.track.applyCandidate(candidateData);
                    }
                }
            }
        }
    }

    public void applyLocalDescription(SessionDescription sessionDescription) {
        if (local) {
            SessionDescription.Type type = sessionDescription.type;
            // OFFER and any other type map to 1, PRANSWER maps to 2 and ANSWER maps to 3.
            int returnType = 1;
            if (type == SessionDescription.Type.PRANSWER) {
                returnType = 2;
            } else if (type == SessionDescription.Type.ANSWER) {
                returnType = 3;
            }
            sdpPayload = new StatusResult(returnType, sessionDescription.description);
            track.peerConnection.setLocalDescription(this, sessionDescription);
        }
    }
}
