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
 * media runs over its own peer connection (p) to the server; the local id names it in the
 * server's SDP answers and candidates.
 */
public class StringeeVideoTrack {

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
    public String a;
    /** has audio */
    public boolean b;
    /** has video */
    public boolean c;
    /** is a screen capture */
    public boolean d;
    /** is a player track: never subscribed */
    public boolean e;
    /** the user who publishes it */
    public String f_2;
    /** roomId */
    public String g;
    /** id of its peer connection on the server */
    public String h;
    public StringeeClient j;
    /** remote candidates waiting for the remote description */
    public final Queue<IceCandidateData> k = new ConcurrentLinkedQueue<>();
    /** the local offer was sent */
    public boolean l;
    /** the remote description is set */
    public boolean m;
    public PeerConnection p;
    public TrackType z = TrackType.CAMERA;

    /** made by this client (StringeeVideo.createLocalVideoTrack) */
    boolean local;

    private final String localId = UUID.randomUUID().toString();
    private volatile Listener listener;
    private boolean mediaAvailable;

    public StringeeVideoTrack() {
    }

    /**
     * Adds a remote candidate: queued until the remote description is set, applied after.
     */
    public void a(IceCandidateData candidate) {
        if (m) {
            b(candidate);
        } else {
            k.add(candidate);
        }
    }

    /**
     * Applies a remote candidate to the peer connection.
     */
    public void b(IceCandidateData candidate) {
        if (p != null) {
            p.addIceCandidate(new IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.candidate));
        }
    }

    public String getId() {
        return a;
    }

    public String getLocalId() {
        return localId;
    }

    public String getRoomId() {
        return g;
    }

    public String getUserId() {
        return f_2;
    }

    public boolean isLocal() {
        return local;
    }

    public boolean isScreenCapture() {
        return d;
    }

    public boolean isAudioEnabled() {
        return b;
    }

    public boolean isVideoEnabled() {
        return c;
    }

    /**
     * Turns the track's audio and video on or off in its room: a local track's own, or, with the
     * room's control permission, another user's. The other participants are told.
     */
    public void enableMedia(boolean audio, boolean video, StatusListener listener) {
        if (local) {
            b = audio;
            c = video;
        }
        MessageSender.send(j, MessageType.TRACK_MEDIA_STATE, listener, "roomId", g, "trackId", a, "audio", audio, "video", video);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Gives a frame of the local track to the listener. The stand-in capturer has no camera, so the
     * frame is a blank bitmap of the capture size.
     */
    public void snapshotLocal(CallbackListener<Bitmap> callbackListener) {
        if (callbackListener == null) {
            return;
        }
        if (!local) {
            callbackListener.onError(new StringeeError(-1, "Only a local track can be captured"));
            return;
        }
        callbackListener.onSuccess(Bitmap.createBitmap(SNAPSHOT_WIDTH, SNAPSHOT_HEIGHT, Bitmap.Config.ARGB_8888));
    }

    /**
     * Opens a new peer connection to the server (h names it there) and sends the offer with the
     * media asked; TrackPublisher takes it from there.
     */
    void connect(boolean audio, boolean video) {
        if (p != null) {
            p.close();
        }
        l = false;
        m = false;
        k.clear();
        p = new PeerConnection(new PeerConnection.Observer() {
            @Override
            public void onIceCandidate(IceCandidate candidate) {
                sendCandidate(candidate);
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
                mediaStateChanged(state);
            }
        });
        p.createOffer(new TrackPublisher(this, true), audio, video);
    }

    /** Ends the track's connection, if any. */
    void close() {
        PeerConnection connection = p;
        p = null;
        if (connection != null) {
            connection.close();
        }
    }

    private void sendCandidate(IceCandidate candidate) {
        StringeeClient client = j;
        if (client == null) {
            return;
        }
        client.h().execute(() -> {
            try {
                MessageSender.send(client, MessageType.VIDEO_ENDPOINT_CANDIDATE, null, "roomId", g, "serverTrackId", a,
                        "serverPcId", h, "localTrackId", localId, "data", MessageSender.candidate(candidate).toString());
            } catch (JSONException ex) {
                Logger.getLogger(StringeeVideoTrack.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
    }

    /**
     * Tells the listener, on the client's callback executor: media becomes available the first
     * time the connection is up; any other state is a disconnection.
     */
    private void mediaStateChanged(PeerConnection.IceConnectionState state) {
        StringeeClient client = j;
        if (client == null) {
            return;
        }
        client.i().execute(() -> {
            Listener current = listener;
            if (state == PeerConnection.IceConnectionState.CONNECTED) {
                boolean first = !mediaAvailable;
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
