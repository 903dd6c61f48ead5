package com.stringee.video;

import com.stringee.StringeeClient;
import com.stringee.exception.StringeeError;
import com.stringee.listener.StatusListener;
import com.stringee.listener.StringeeRoomListener;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.ChannelHolder;
import unnamed.MessageType;
import unnamed.RequestRegistry;
import unnamed.ResponseData;

/**
 * A video room: its participants (e, by userId) and tracks (h, by server id and, once negotiated,
 * by local id).
 */
public class StringeeRoom {

    public enum State {
        CONNECTED, DISCONNECTED
    }

    /** roomId */
    public String a;
    public State b = State.DISCONNECTED;
    /** recorded */
    public boolean c;
    public LocalParticipant d;
    public final Map<String, RemoteParticipant> e = new ConcurrentHashMap<>();
    public StringeeRoomListener f;
    public final Map<String, StringeeVideoTrack> h = new ConcurrentHashMap<>();

    /**
     * Subscribes to another user's track: sends ROOM_SUBSCRIBE {requestId, roomId, trackId,
     * localTrackId, serverPcId, audio, video}, whose reply goes to the listener, then negotiates
     * the track's connection (the server's answer and candidates name it by its local id).
     */
    public void subscribe(StringeeVideoTrack track, StringeeVideoTrack.Options options, StatusListener listener) {
        StringeeClient client = track.j;
        ChannelHolder holder = client != null ? client.j : null;
        String error = null;
        if (holder == null || a == null) {
            error = "The room is not connected";
        } else if (track.isLocal()) {
            error = "A local track cannot be subscribed";
        } else if (track.p != null) {
            error = "The track is already subscribed";
        }
        if (error != null) {
            if (listener != null) {
                listener.onError(new StringeeError(-1, error));
            }
            return;
        }
        boolean audio = options == null || options.audio;
        boolean video = options == null || options.video;
        track.g = a;
        track.h = UUID.randomUUID().toString();
        h.put(track.getLocalId(), track);

        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = ++RequestRegistry.startSeconds;
        }
        if (listener != null) {
            RequestRegistry.statusListeners.put(requestId, listener);
        }
        ResponseData request = new ResponseData(MessageType.ROOM_SUBSCRIBE);
        request.put("requestId", requestId);
        request.put("roomId", a);
        request.put("trackId", track.getId());
        request.put("localTrackId", track.getLocalId());
        request.put("serverPcId", track.h);
        request.put("audio", audio);
        request.put("video", video);
        holder.send(request);

        track.connect(audio, video);
    }
}
