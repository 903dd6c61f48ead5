package com.stringee.video;

import com.stringee.StringeeClient;
import com.stringee.listener.StatusListener;
import com.stringee.listener.StringeeRoomListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import unnamed.MessageSender;
import unnamed.MessageType;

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

    private final StringeeClient client;

    public StringeeRoom(StringeeClient client) {
        this.client = client;
    }

    public String getId() {
        return a;
    }

    public List<RemoteParticipant> getRemoteParticipants() {
        return new ArrayList<>(e.values());
    }

    /**
     * Joins the room the token names; the listener hears onConnected (with the participants and
     * tracks already there) or onError.
     */
    public void join(String roomToken, StringeeRoomListener listener) {
        f = listener;
        int requestId = MessageSender.nextRequestId();
        client.roomsByRequestId.put(requestId, this);
        MessageSender.send(client, requestId, MessageType.ROOM_JOIN, null, "roomToken", roomToken);
    }

    /**
     * Leaves the room; its tracks are dropped and their media closed at once.
     */
    public void leave(StatusListener listener) {
        for (StringeeVideoTrack track : h.values()) {
            track.close();
        }
        h.clear();
        MessageSender.send(client, MessageType.ROOM_LEAVE, listener, "roomId", a);
    }

    /**
     * Publishes a local track: the server keeps it under the id the track is given here, then its
     * connection is negotiated.
     */
    public void publish(StringeeVideoTrack track, StatusListener listener) {
        track.g = a;
        track.h = UUID.randomUUID().toString();
        track.a = track.getLocalId();
        track.f_2 = client.getUserId();
        h.put(track.getLocalId(), track);
        MessageSender.send(client, MessageType.ROOM_PUBLISH, listener, "roomId", a, "trackId", track.a,
                "localTrackId", track.getLocalId(), "serverPcId", track.h, "audio", track.b, "video", track.c, "screen", track.d);
        track.connect(track.b, track.c);
    }

    public void unpublish(StringeeVideoTrack track, StatusListener listener) {
        h.remove(track.getLocalId());
        track.close();
        MessageSender.send(client, MessageType.ROOM_UNPUBLISH, listener, "roomId", a, "trackId", track.getId());
    }

    /**
     * Subscribes to another user's track: sends ROOM_SUBSCRIBE {requestId, roomId, trackId,
     * localTrackId, serverPcId, audio, video}, whose reply goes to the listener, then negotiates
     * the track's connection (the server's answer and candidates name it by its local id).
     */
    public void subscribe(StringeeVideoTrack track, StringeeVideoTrack.Options options, StatusListener listener) {
        boolean audio = options == null || options.audio;
        boolean video = options == null || options.video;
        track.j = client;
        track.g = a;
        track.h = UUID.randomUUID().toString();
        h.put(track.getLocalId(), track);
        MessageSender.send(client, MessageType.ROOM_SUBSCRIBE, listener, "roomId", a, "trackId", track.getId(),
                "localTrackId", track.getLocalId(), "serverPcId", track.h, "audio", audio, "video", video);
        track.connect(audio, video);
    }

    public void unsubscribe(StringeeVideoTrack track, StatusListener listener) {
        h.remove(track.getLocalId());
        String pcId = track.h;
        track.close();
        MessageSender.send(client, MessageType.ROOM_UNSUBSCRIBE, listener, "roomId", a, "trackId", track.getId(), "serverPcId", pcId);
    }

    /**
     * Sends a message to the other participants.
     */
    public void sendMessage(JSONObject msg, StatusListener listener) {
        MessageSender.send(client, MessageType.ROOM_MESSAGE, listener, "roomId", a, "msg", msg);
    }
}
