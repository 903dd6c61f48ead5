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
 * A call whose media goes through a room (v): the local track (w) is published there and the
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
    public String c;
    /** toAlias */
    public String d;
    /** encryptedFrom */
    public String f;
    /** roomToken */
    public String g;
    /** customData */
    public String k;
    /** callId */
    public String l;
    /** on 200, subscribe to the room's remote tracks */
    public boolean m = true;
    public SignalingState n;
    /** status code */
    public int o;
    /** handled on another device */
    public boolean p;
    /** remote capture allowed */
    public boolean r;
    public final Context t;
    public final StringeeClient u;
    public StringeeRoom v;
    /** local track */
    public StringeeVideoTrack w;
    /** first remote track that is not a screen capture */
    public StringeeVideoTrack y;
    public StringeeCallListener z;
    /** zero-bitrate samples in a row */
    public int G;
    /** time of the last stats sample, in seconds */
    public double H;
    /** bytes received at the last stats sample */
    public int I;
    /** received audio bitrate, bit/s */
    public long J;
    /** media restart needed */
    public boolean K;
    /** media restart suppressed */
    public boolean L;
    /** client IP seen at the last check */
    public String M;

    /** how often the media is watched (CallStatsTask) while the call is up */
    private static final long STATS_PERIOD_MILLIS = 1000;

    private final String from;
    private final String to;
    private CallType callType;
    private boolean videoCall;
    private boolean ended;
    private Timer statsTimer;

    /** An outgoing call from one user to another; makeCall starts it. */
    public StringeeCall2(StringeeClient client, String from, String to) {
        this(client, null, from, to);
    }

    public StringeeCall2(StringeeClient client, String callId, String from, String to) {
        this.u = client;
        this.t = client.context;
        this.l = callId;
        this.from = from;
        this.to = to;
        this.M = client.clientIp != null ? client.clientIp : "";
        if (callId != null && !callId.isEmpty()) {
            client.calls2.put(callId, this);
        }
    }

    public void setListener(StringeeCallListener listener) {
        z = listener;
    }

    /**
     * Starts the call. The server's reply (CallResponseHandler) gives its id and room token; the
     * call then joins its room with its local track.
     */
    public void makeCall(CallbackListener<StringeeCall2> listener) {
        int requestId = MessageSender.nextRequestId();
        u.calls2ByRequestId.put(requestId, this);
        MessageSender.send(u, requestId, MessageType.CALL2_START, new CallbackListener<StringeeCall2>() {
            @Override
            public void onSuccess(StringeeCall2 call) {
                u.calls2.put(l, call);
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
        MessageSender.send(u, MessageType.CALL2_ANSWER, new StatusListener() {
            @Override
            public void onSuccess() {
                n = SignalingState.ANSWERED;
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
        }, "callId", l);
    }

    /**
     * Ends the call. Before the server's start reply it has no id yet: it is marked 487 and the
     * reply's handler ends it on the server.
     */
    public void hangup(StatusListener listener) {
        u.h().execute(() -> {
            if (l == null || l.isEmpty()) {
                o = 487;
                f();
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                end(listener);
            }
        });
    }

    /**
     * Lets the other party ask for a frame of the local track (a capture-request custom message).
     */
    public void allowRemoteCapture(boolean allow) {
        r = allow;
    }

    /**
     * Joins the call's room (token g) with a new local track; once the call is answered, the other
     * party's tracks are subscribed, those already there on 200 (CallSignalingHandler) and those
     * that come later (here). The media watch starts when the local track's media is up.
     */
    private void joinRoom() {
        w = StringeeVideo.createLocalVideoTrack(u, true, videoCall, false);
        w.setListener(new StringeeVideoTrack.Listener() {
            @Override
            public void onMediaAvailable() {
                startStats();
            }

            @Override
            public void onMediaStateChange(StringeeVideoTrack.MediaState mediaState) {
            }
        });
        v = new StringeeRoom(u);
        v.join(g, new StringeeRoomListener() {
            @Override
            public void onConnected(StringeeRoom room) {
                room.publish(w, null);
                for (StringeeVideoTrack track : room.h.values()) {
                    subscribe(track);
                }
            }

            @Override
            public void onVideoTrackAdded(StringeeRoom room, StringeeVideoTrack track) {
                subscribe(track);
            }

            @Override
            public void onError(StringeeRoom room, StringeeError error) {
                f();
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
        if (n != SignalingState.ANSWERED || track.isLocal() || track.e || track.p != null) {
            return;
        }
        track.setListener(new CallVideoTrackListener(z, this, track));
        StringeeVideoTrack.Options options = new StringeeVideoTrack.Options();
        options.video(videoCall);
        v.subscribe(track, options, null);
    }

    private synchronized void startStats() {
        if (statsTimer == null && !ended) {
            statsTimer = new Timer("call-stats", true);
            statsTimer.schedule(new CallStatsTask(this), STATS_PERIOD_MILLIS, STATS_PERIOD_MILLIS);
        }
    }

    /**
     * Restarts the media: the local track and the remote track are negotiated again with a new
     * offer (TrackPublisher), and the stats start over. Runs on the client's handler executor.
     */
    public void e() {
        K = false;
        G = 0;
        H = 0;
        I = 0;
        J = 0;
        u.h().execute(() -> {
            if (ended) {
                return;
            }
            renegotiate(w);
            renegotiate(y);
        });
    }

    private void renegotiate(StringeeVideoTrack track) {
        if (track == null || track.p == null) {
            return;
        }
        // Candidates from the server wait for the new answer.
        track.m = false;
        track.p.createOffer(new TrackPublisher(track, true), true, videoCall);
    }

    /**
     * Ends the call on this device, once: unless another device handled it, the server is told
     * (VIDEO_ROOM_END_CALL); the media of the call's tracks is closed, its room is dropped and the
     * client forgets the call. Restarts are suppressed and the media watch stops from then on.
     */
    public void f() {
        end(null);
    }

    private void end(StatusListener listener) {
        boolean already;
        synchronized (this) {
            already = ended;
            ended = true;
            if (statsTimer != null) {
                statsTimer.cancel();
            }
        }
        if (already) {
            if (listener != null) {
                ErrorNotifier.reportError(-1, "The call is ended", listener);
            }
            return;
        }
        L = true;
        K = false;
        if (!p && l != null && !l.isEmpty()) {
            MessageSender.send(u, MessageType.VIDEO_ROOM_END_CALL, listener, "callId", l, "reason", "Current call is ended");
        } else if (listener != null) {
            listener.onSuccess();
        }
        List<StringeeVideoTrack> tracks = new ArrayList<>();
        tracks.add(w);
        tracks.add(y);
        StringeeRoom room = v;
        if (room != null) {
            tracks.addAll(room.h.values());
            room.b = StringeeRoom.State.DISCONNECTED;
            if (room.a != null) {
                u.rooms.remove(room.a);
            }
        }
        for (StringeeVideoTrack track : tracks) {
            if (track != null && track.p != null) {
                track.p.close();
            }
        }
        if (l != null) {
            u.calls2.remove(l);
        }
    }

    public int getCallStatus() {
        return o;
    }

    public String getCallId() {
        return l;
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
