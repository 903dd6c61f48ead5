package com.stringee.call;

import android.content.Context;

import com.stringee.StringeeClient;
import com.stringee.video.StringeeRoom;
import com.stringee.video.StringeeVideoTrack;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import unnamed.ChannelHolder;
import unnamed.MessageType;
import unnamed.RequestRegistry;
import unnamed.ResponseData;
import unnamed.TrackPublisher;

/**
 * A call whose media goes through a room (v): the local track (w) is published there and the
 * other party's tracks are subscribed. A call built with a callId is known to the client
 * (client.K) from the start.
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

    private final String from;
    private final String to;
    private CallType callType;
    private boolean videoCall;
    private boolean ended;

    public StringeeCall2(StringeeClient client, String callId, String from, String to) {
        this.u = client;
        this.t = client.n;
        this.l = callId;
        this.from = from;
        this.to = to;
        this.M = client.A != null ? client.A : "";
        if (callId != null && !callId.isEmpty()) {
            client.K.put(callId, this);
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
     * client forgets the call. Restarts are suppressed from then on.
     */
    public void f() {
        synchronized (this) {
            if (ended) {
                return;
            }
            ended = true;
        }
        L = true;
        K = false;
        if (!p && l != null && !l.isEmpty()) {
            int requestId;
            synchronized (RequestRegistry.lock) {
                requestId = ++RequestRegistry.startSeconds;
            }
            ResponseData request = new ResponseData(MessageType.VIDEO_ROOM_END_CALL);
            request.put("requestId", requestId);
            request.put("callId", l);
            request.put("reason", "Current call is ended");
            ChannelHolder holder = u.j;
            if (holder != null) {
                holder.send(request);
            }
        }
        List<StringeeVideoTrack> tracks = new ArrayList<>();
        tracks.add(w);
        tracks.add(y);
        StringeeRoom room = v;
        if (room != null) {
            tracks.addAll(room.h.values());
            room.b = StringeeRoom.State.DISCONNECTED;
            if (room.a != null) {
                u.T.remove(room.a);
            }
        }
        for (StringeeVideoTrack track : tracks) {
            if (track != null && track.p != null) {
                track.p.close();
            }
        }
        if (l != null) {
            u.K.remove(l);
        }
    }

    public int getCallStatus() {
        return o;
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
