/*
 * Represents one media track and runs its WebRTC negotiation. connect opens a fresh PeerConnection
 * and starts an offer handed to TrackPublisher. Local ICE candidates go to the server as
 * VIDEO_ENDPOINT_CANDIDATE frames, while remote candidates come in through addRemoteCandidate,
 * which holds them until remoteDescriptionSet is true. ICE state changes become listener calls.
 * StringeeRoom sets roomId, peerConnectionId and, for subscriptions, client before it calls
 * connect, and close drops the connection.
 */
package com.stringee.video;

import android.graphics.Bitmap;

import com.stringee.StringeeClient;
import com.stringee.exception.StringeeError;
import com.stringee.listener.StatusListener;
import com.stringee.messaging.listeners.CallbackListener;

import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;

import unnamed.IceCandidateData;
import unnamed.MessageSender;
import unnamed.MessageType;
import unnamed.TrackPublisher;

/**
 * A track of a room: published by this client (local) or by another user and subscribed here. Its
 * media runs over its own peerConnection to the server; the local id names it in the
 * server's SDP answers and candidates.
 */
public class StringeeVideoTrack {

    /**
     * Both flags default to true; StringeeRoom.subscribe reads the two package-private fields
     * directly.
     */
    public static class Options {
        boolean audio = true;
        boolean video = true;

        public Options() {
        }

        public void audio(boolean audio) {
            this.audio = audio;
        }

        public void video(boolean video) {
            this.video = video;
        }
    }

    public interface Listener {
        void onMediaAvailable();

        void onMediaStateChange(MediaState mediaState);
    }

    public enum MediaState {
        CONNECTED, DISCONNECTED
    }

    public enum MediaType {
        /**
         * AUDIO and VIDEO map to the server values 1 and 2.
         */
        AUDIO(1), VIDEO(2);

        private final int value;

        MediaType(int value) {
            this.value = value;
        }

        /** The media type of a server value; null for an unknown one. */
        public static MediaType getType(int value) {
            for (MediaType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }

    public enum TrackType {
        CAMERA, SCREEN, PLAYER
    }

    /** size of the frame snapshotLocal gives */
    private static final int SNAPSHOT_WIDTH = 320;
    private static final int SNAPSHOT_HEIGHT = 240;

    /** server id */
    public String id;
    /** has audio */
    public boolean audio;
    /** has video */
    public boolean video;
    /** is a screen capture */
    public boolean screenCapture;
    /** is a player track: never subscribed */
    public boolean player;
    /** the user who publishes it */
    public String userId;
    /** roomId */
    public String roomId;
    /** id of its peer connection on the server */
    public String peerConnectionId;
    /**
     * Needed for signalling; sendCandidate and mediaStateChanged return at once while it is null.
     */
    public StringeeClient client;
    /** remote candidates waiting for the remote description */
    public final Queue<IceCandidateData> pendingCandidates = new ConcurrentLinkedQueue<>();
    /** the local offer was sent */
    public boolean offerSent;
    /** the remote description is set */
    public boolean remoteDescriptionSet;
    /**
     * Null until connect and again after close; applyCandidate drops candidates while it is null.
     */
    public PeerConnection peerConnection;
    /**
     * CAMERA unless createLocalVideoTrack made a screen track.
     */
    public TrackType trackType = TrackType.CAMERA;

    /** made by this client (StringeeVideo.createLocalVideoTrack) */
    boolean local;

    /**
     * Random for each instance and never changed; the room's videoTracks map is keyed by it.
     */
    private final String localId = UUID.randomUUID().toString();
    /**
     * Volatile because mediaStateChanged reads it on the callback executor while setListener may
     * run on another thread.
     */
    private volatile Listener listener;
    /**
     * Becomes true on the first CONNECTED state and is never reset, not even by connect, so
     * onMediaAvailable fires at most once per track.
     */
    private boolean mediaAvailable;

    public StringeeVideoTrack() {
    }

    /**
     * Adds a remote candidate: queued until the remote description is set, applied after.
     */
    public void addRemoteCandidate(IceCandidateData candidate) {
        // A candidate cannot be applied before the remote description, so it waits in
        // pendingCandidates; connect empties that queue for each new negotiation.
        if (remoteDescriptionSet) {
            applyCandidate(candidate);
        } else {
            pendingCandidates.add(candidate);
        }
    }

    /**
     * Applies a remote candidate to the peer connection.
     */
    public void applyCandidate(IceCandidateData candidate) {
        // Without a peer connection, that is before connect or after close, the candidate is
        // dropped.
        if (peerConnection != null) {
            peerConnection.addIceCandidate(new IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.candidate));
        }
    }

    public String getId() {
        return id;
    }

    public String getLocalId() {
        return localId;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isLocal() {
        return local;
    }

    public boolean isScreenCapture() {
        return screenCapture;
    }

    public boolean isAudioEnabled() {
        return audio;
    }

    public boolean isVideoEnabled() {
        return video;
    }

    /**
     * Turns the track's audio and video on or off in its room: a local track's own, or, with the
     * room's control permission, another user's. The other participants are told.
     */
    public void enableMedia(boolean audio, boolean video, StatusListener listener) {
        // Only a local track stores the new flags; for another user's track the request goes out
        // and the local fields keep their old values.
        if (local) {
            this.audio = audio;
            this.video = video;
        }
        // Sends the requested flags rather than the stored ones, and names the track by its server
        // id.
        MessageSender.send(client, MessageType.TRACK_MEDIA_STATE, listener, "roomId", roomId, "trackId", id, "audio", audio, "video", video);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Gives a frame of the local track to the listener. The stand-in capturer has no camera, so the
     * frame is a blank bitmap of the capture size.
     */
    public void snapshotLocal(CallbackListener<Bitmap> callbackListener) {
        // A null listener makes the call a no-op.
        if (callbackListener == null) {
            return;
        }
        if (!local) {
            // Error code -1 marks a track that this client did not create.
            callbackListener.onError(new StringeeError(-1, "Only a local track can be captured"));
            return;
        }
        // Example: 320 by 240 pixels at 4 bytes each in ARGB_8888 is 307,200 bytes.
        callbackListener.onSuccess(Bitmap.createBitmap(SNAPSHOT_WIDTH, SNAPSHOT_HEIGHT, Bitmap.Config.ARGB_8888));
    }

    /**
     * Opens a new peer connection to the server (peerConnectionId names it there) and sends the
     * offer with the media asked; TrackPublisher takes it from there.
     */
    void connect(boolean audio, boolean video) {
        // Any earlier connection is closed first, so a track never keeps two open at once.
        if (peerConnection != null) {
            peerConnection.close();
        }
        // The flags and queued candidates belong to the previous negotiation, so they are reset
        // before the new offer is made.
        offerSent = false;
        remoteDescriptionSet = false;
        pendingCandidates.clear();
        // The observer forwards each local candidate to the server and each ICE state change to
        // the listener.
        peerConnection = new PeerConnection(new PeerConnection.Observer() {
            @Override
            public void onIceCandidate(IceCandidate candidate) {
                sendCandidate(candidate);
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
                mediaStateChanged(state);
            }
        });
        // The offer carries the media the caller asked for, which for a subscription may differ
        // from the track's own audio and video fields.
        peerConnection.createOffer(new TrackPublisher(this, true), audio, video);
    }

    /** Ends the track's connection, if any. */
    void close() {
        // The field is cleared before the connection closes, so applyCandidate finds no connection
        // from then on.
        PeerConnection connection = peerConnection;
        peerConnection = null;
        if (connection != null) {
            connection.close();
        }
    }

    private void sendCandidate(IceCandidate candidate) {
        // Read once, so the queued task uses the same client even if the field changes meanwhile.
        StringeeClient client = this.client;
        if (client == null) {
            return;
        }
        // The send runs on the executor from client.h() rather than on the thread that reported
        // the candidate.
        client.h().execute(() -> {
            try {
                // Names the track three ways: by its server id, by the server's peer connection id
                // and by its local id; data is the candidate built by MessageSender.candidate,
                // sent as text.
                MessageSender.send(client, MessageType.VIDEO_ENDPOINT_CANDIDATE, null, "roomId", roomId, "serverTrackId", id,
                        "serverPcId", peerConnectionId, "localTrackId", localId, "data", MessageSender.candidate(candidate).toString());
            } catch (JSONException ex) {
                // A candidate that cannot be encoded is logged and dropped, and the other
                // candidates are still sent.
                Logger.getLogger(StringeeVideoTrack.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
    }

    /**
     * Tells the listener, on the client's callback executor: media becomes available the first
     * time the connection is up; any other state is a disconnection.
     */
    private void mediaStateChanged(PeerConnection.IceConnectionState state) {
        // Read once, so the queued task uses the same client even if the field changes meanwhile.
        StringeeClient client = this.client;
        if (client == null) {
            return;
        }
        client.i().execute(() -> {
            // The listener is read once, so every call made in this run goes to the same listener.
            Listener current = listener;
            if (state == PeerConnection.IceConnectionState.CONNECTED) {
                // Example: states CONNECTED, DISCONNECTED, CONNECTED give one onMediaAvailable,
                // then onMediaStateChange with CONNECTED, DISCONNECTED and CONNECTED.
                boolean first = !mediaAvailable;
                // Set even when no listener is attached, so a listener added later never hears
                // onMediaAvailable.
                mediaAvailable = true;
                if (current != null) {
                    if (first) {
                        current.onMediaAvailable();
                    }
                    current.onMediaStateChange(MediaState.CONNECTED);
                }
            } else if (current != null) {
                current.onMediaStateChange(MediaState.DISCONNECTED);
            }
        });
    }
}
