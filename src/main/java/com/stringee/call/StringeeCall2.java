/*
 * Runs one call through a StringeeRoom rather than a direct peer connection. A successful makeCall
 * or answer leads to joinRoom, which creates the local track, joins the room with roomToken,
 * publishes the track once connected and subscribes the other party's tracks while the call is
 * ANSWERED. When the local media is available, a daemon timer runs CallStatsTask every second, and
 * restartMedia renegotiates the tracks. end stops the timer, tells the server, closes every
 * track's peer connection and removes the room and the call from the client. The ended flag, under
 * the object's lock, lets end and startStats do their work at most once.
 */
package com.stringee.call;

import android.content.Context;

import com.stringee.StringeeClient;
import com.stringee.exception.StringeeError;
import com.stringee.listener.StatusListener;
import com.stringee.listener.StringeeRoomListener;
import com.stringee.messaging.listeners.CallbackListener;
import com.stringee.video.RemoteParticipant;
import com.stringee.video.StringeeRoom;
import com.stringee.video.StringeeVideo;
import com.stringee.video.StringeeVideoTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.json.JSONObject;

import unnamed.CallStatsTask;
import unnamed.CallVideoTrackListener;
import unnamed.ErrorNotifier;
import unnamed.MessageSender;
import unnamed.MessageType;
import unnamed.TrackPublisher;

/**
 * A call whose media goes through a room: the local track is published there and the
 * other party's tracks are subscribed. A call built with a callId is known to the client
 * (client.calls2) from the start.
 */
public class StringeeCall2 {

    public enum SignalingState {
        CALLING, RINGING, ANSWERED, BUSY, ENDED
    }

    public enum MediaState {
        CONNECTED, DISCONNECTED
    }

    /**
     * Each cause carries a readable reason text, given by getValue.
     */
    public enum EndCallCause {
        NORMAL("Normal call clearing"),
        USER_BUSY("User busy");

        private final String value;

        EndCallCause(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public interface StringeeCallListener {
        void onSignalingStateChange(StringeeCall2 call, SignalingState state, String reason, int sipCode, String sipReason);

        void onMediaStateChange(StringeeCall2 call, MediaState state);

        void onCallInfo(StringeeCall2 call, JSONObject info);

        void onHandledOnAnotherDevice(StringeeCall2 call, SignalingState state, String description);

        void onRemoteStream(StringeeCall2 call);

        void onRemoteTrackAdded(StringeeCall2 call, StringeeVideoTrack track);

        void onVideoTrackAdded(StringeeVideoTrack track);
    }

    /** fromAlias */
    public String fromAlias;
    /** toAlias */
    public String toAlias;
    /** encryptedFrom */
    public String encryptedFrom;
    /** roomToken */
    public String roomToken;
    /** customData */
    public String customData;
    /** callId */
    public String callId;
    /** on 200, subscribe to the room's remote tracks */
    public boolean subscribeOnAnswer = true;
    /**
     * subscribe accepts tracks only while this is ANSWERED.
     */
    public SignalingState signalingState;
    /** status code */
    public int callStatus;
    /** handled on another device */
    public boolean handledOnAnotherDevice;
    /** remote capture allowed */
    public boolean remoteCaptureAllowed;
    public final Context context;
    public final StringeeClient client;
    public StringeeRoom room;
    /** local track */
    public StringeeVideoTrack localTrack;
    /** first remote track that is not a screen capture */
    public StringeeVideoTrack remoteTrack;
    public StringeeCallListener callListener;
    /** zero-bitrate samples in a row */
    public int zeroBitrateCount;
    /** time of the last stats sample, in seconds */
    public double lastStatsTime;
    /** bytes received at the last stats sample */
    public int lastBytesReceived;
    /** received audio bitrate, bit/s */
    public long audioBitrate;
    /** media restart needed */
    public boolean restartNeeded;
    /** media restart suppressed */
    public boolean restartSuppressed;
    /** client IP seen at the last check */
    public String clientIp;

    /** how often the media is watched (CallStatsTask) while the call is up */
    private static final long STATS_PERIOD_MILLIS = 1000;

    private final String from;
    private final String to;
    private CallType callType;
    private boolean videoCall;
    /**
     * Read and set only under this object's lock, in startStats and end.
     */
    private boolean ended;
    /**
     * Created at most once, by startStats; end cancels it.
     */
    private Timer statsTimer;

    /** An outgoing call from one user to another; makeCall starts it. */
    public StringeeCall2(StringeeClient client, String from, String to) {
        this(client, null, from, to);
    }

    public StringeeCall2(StringeeClient client, String callId, String from, String to) {
        this.client = client;
        this.context = client.context;
        this.callId = callId;
        this.from = from;
        this.to = to;
        this.clientIp = client.clientIp != null ? client.clientIp : "";
        if (callId != null && !callId.isEmpty()) {
            client.calls2.put(callId, this);
        }
    }

    public void setListener(StringeeCallListener listener) {
        callListener = listener;
    }

    /**
     * Starts the call. The server's reply (CallResponseHandler) gives its id and room token; the
     * call then joins its room with its local track.
     */
    public void makeCall(CallbackListener<StringeeCall2> listener) {
        int requestId = MessageSender.nextRequestId();
        // Registered before sending, so the start reply can find this call by its request id.
        client.calls2ByRequestId.put(requestId, this);
        MessageSender.send(client, requestId, MessageType.CALL2_START, new CallbackListener<StringeeCall2>() {
            @Override
            public void onSuccess(StringeeCall2 call) {
                // The call passed in by the reply is the one put under callId.
                client.calls2.put(callId, call);
                // The room is joined before the caller's listener is told.
                joinRoom();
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
        }, "toNumber", to, "video", videoCall);
    }

    /**
     * Answers an incoming call: the server tells the caller (200) and this user's other devices;
     * once it accepts, the call joins its room with its local track.
     */
    public void answer(StatusListener listener) {
        MessageSender.send(client, MessageType.CALL2_ANSWER, new StatusListener() {
            @Override
            public void onSuccess() {
                // Set before joinRoom, so that subscribe in onConnected accepts the tracks already
                // in the room.
                signalingState = SignalingState.ANSWERED;
                joinRoom();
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
        }, "callId", callId);
    }

    /**
     * Ends the call. Before the server's start reply it has no id yet: it is marked 487 and the
     * reply's handler ends it on the server.
     */
    public void hangup(StatusListener listener) {
        // Runs on the frame executor, so it is ordered with the start reply's handling of this
        // call.
        client.h().execute(() -> {
            if (callId == null || callId.isEmpty()) {
                // Without an id, end sends nothing to the server, and the listener is told of
                // success directly on the frame executor.
                callStatus = 487;
                end();
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                // With an id, end sends VIDEO_ROOM_END_CALL with the listener, or reports an error
                // if the call has already ended.
                end(listener);
            }
        });
    }

    /**
     * Lets the other party ask for a frame of the local track (a capture-request custom message).
     */
    public void allowRemoteCapture(boolean allow) {
        remoteCaptureAllowed = allow;
    }

    /**
     * Joins the call's room (roomToken) with a new local track; once the call is answered, the other
     * party's tracks are subscribed, those already there on 200 (CallSignalingHandler) and those
     * that come later (here). The media watch starts when the local track's media is up.
     */
    private void joinRoom() {
        localTrack = StringeeVideo.createLocalVideoTrack(client, true, videoCall, false);
        localTrack.setListener(new StringeeVideoTrack.Listener() {
            @Override
            public void onMediaAvailable() {
                // May fire more than once; startStats creates only one timer.
                startStats();
            }

            @Override
            public void onMediaStateChange(StringeeVideoTrack.MediaState mediaState) {
            }
        });
        room = new StringeeRoom(client);
        room.join(roomToken, new StringeeRoomListener() {
            @Override
            public void onConnected(StringeeRoom room) {
                // The local track is published first; then the tracks already in the room are
                // offered to subscribe, which skips the ones it does not want.
                room.publish(localTrack, null);
                for (StringeeVideoTrack track : room.videoTracks.values()) {
                    subscribe(track);
                }
            }

            @Override
            public void onVideoTrackAdded(StringeeRoom room, StringeeVideoTrack track) {
                subscribe(track);
            }

            @Override
            public void onError(StringeeRoom room, StringeeError error) {
                // A room error ends the whole call.
                end();
            }

            @Override
            public void onDisconnected(StringeeRoom room) {
            }

            @Override
            public void onParticipantConnected(StringeeRoom room, RemoteParticipant participant) {
            }

            @Override
            public void onParticipantDisconnected(StringeeRoom room, RemoteParticipant participant) {
            }

            @Override
            public void onVideoTrackNotification(RemoteParticipant participant, StringeeVideoTrack track, StringeeVideoTrack.MediaType mediaType) {
            }

            @Override
            public void onMessage(StringeeRoom room, JSONObject msg, RemoteParticipant participant) {
            }
        });
    }

    /** Subscribes to another party's track, as CallSignalingHandler does on 200. */
    private void subscribe(StringeeVideoTrack track) {
        // A track is skipped when the call is not answered, when it is local or a player, or when
        // it already has a peer connection.
        if (signalingState != SignalingState.ANSWERED || track.isLocal() || track.player || track.peerConnection != null) {
            return;
        }
        // Each subscribed track gets its own listener, tied to this call and the call's listener.
        track.setListener(new CallVideoTrackListener(callListener, this, track));
        StringeeVideoTrack.Options options = new StringeeVideoTrack.Options();
        options.video(videoCall);
        room.subscribe(track, options, null);
    }

    private synchronized void startStats() {
        // Checked under the lock, so a late media event after end never starts a timer that
        // nothing would cancel.
        if (statsTimer == null && !ended) {
            statsTimer = new Timer("call-stats", true);
            // Daemon timer: the first sample runs one period after start, then once every period.
            statsTimer.schedule(new CallStatsTask(this), STATS_PERIOD_MILLIS, STATS_PERIOD_MILLIS);
        }
    }

    /**
     * Restarts the media: the local track and the remote track are negotiated again with a new
     * offer (TrackPublisher), and the stats start over. Runs on the client's handler executor.
     */
    public void restartMedia() {
        // The fields are reset at once; the renegotiation itself waits on the frame executor and
        // is skipped if the call ends first.
        restartNeeded = false;
        zeroBitrateCount = 0;
        lastStatsTime = 0;
        lastBytesReceived = 0;
        audioBitrate = 0;
        client.h().execute(() -> {
            if (ended) {
                return;
            }
            renegotiate(localTrack);
            renegotiate(remoteTrack);
        });
    }

    private void renegotiate(StringeeVideoTrack track) {
        // A missing track, or one with no peer connection yet, is skipped.
        if (track == null || track.peerConnection == null) {
            return;
        }
        // Candidates from the server wait for the new answer.
        track.remoteDescriptionSet = false;
        // The offer is created with a new TrackPublisher, and video is asked for only on a video
        // call.
        track.peerConnection.createOffer(new TrackPublisher(track, true), true, videoCall);
    }

    /**
     * Ends the call on this device, once: unless another device handled it, the server is told
     * (VIDEO_ROOM_END_CALL); the media of the call's tracks is closed, its room is dropped and the
     * client forgets the call. Restarts are suppressed and the media watch stops from then on.
     */
    public void end() {
        end(null);
    }

    private void end(StatusListener listener) {
        boolean already;
        // Test and set under the lock: of concurrent end calls only the first goes on, and the
        // timer is cancelled where startStats cannot start a new one.
        synchronized (this) {
            already = ended;
            ended = true;
            if (statsTimer != null) {
                statsTimer.cancel();
            }
        }
        if (already) {
            if (listener != null) {
                // A second end reports error -1 to its listener, and nothing else happens.
                ErrorNotifier.reportError(-1, "The call is ended", listener);
            }
            return;
        }
        restartSuppressed = true;
        restartNeeded = false;
        // The server is told only when no other device handled the call and it has an id;
        // otherwise the listener's success is called directly.
        if (!handledOnAnotherDevice && callId != null && !callId.isEmpty()) {
            MessageSender.send(client, MessageType.VIDEO_ROOM_END_CALL, listener, "callId", callId, "reason", "Current call is ended");
        } else if (listener != null) {
            listener.onSuccess();
        }
        // The list may hold nulls, as when there is no remote track yet; the loop below skips
        // them.
        List<StringeeVideoTrack> tracks = new ArrayList<>();
        tracks.add(localTrack);
        tracks.add(remoteTrack);
        StringeeRoom room = this.room;
        if (room != null) {
            tracks.addAll(room.videoTracks.values());
            // The room is marked DISCONNECTED and removed from client.rooms by its id.
            room.state = StringeeRoom.State.DISCONNECTED;
            if (room.id != null) {
                client.rooms.remove(room.id);
            }
        }
        for (StringeeVideoTrack track : tracks) {
            if (track != null && track.peerConnection != null) {
                track.peerConnection.close();
            }
        }
        if (callId != null) {
            // Removed last, after the media is closed.
            client.calls2.remove(callId);
        }
    }

    public int getCallStatus() {
        return callStatus;
    }

    public String getCallId() {
        return callId;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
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
