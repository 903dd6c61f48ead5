/*
 * Drives one room's lifecycle over the client's signalling. join registers the room under a
 * request id so the reply can be routed back here. publish and subscribe give each track a fresh
 * peer connection id, file it in videoTracks under its local id and then start its negotiation.
 * unpublish, unsubscribe and leave drop tracks from that map and close their connections before
 * the request goes out. Every request after join carries the room's id, which this class never
 * sets itself.
 */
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
 * A video room: its participants (remoteParticipants, by userId) and tracks (videoTracks, by
 * server id and, once negotiated, by local id).
 */
public class StringeeRoom {

    public enum State {
        CONNECTED, DISCONNECTED
    }

    /** roomId */
    public String id;
    /**
     * Starts DISCONNECTED; nothing in this class changes it.
     */
    public State state = State.DISCONNECTED;
    /** recorded */
    public boolean recorded;
    public LocalParticipant localParticipant;
    public final Map<String, RemoteParticipant> remoteParticipants = new ConcurrentHashMap<>();
    public StringeeRoomListener listener;
    /**
     * publish and subscribe key this map by each track's local id; leave empties it.
     */
    public final Map<String, StringeeVideoTrack> videoTracks = new ConcurrentHashMap<>();

    private final StringeeClient client;

    public StringeeRoom(StringeeClient client) {
        this.client = client;
    }

    public String getId() {
        return id;
    }

    public List<RemoteParticipant> getRemoteParticipants() {
        return new ArrayList<>(remoteParticipants.values());
    }

    /**
     * Joins the room the token names; the listener hears onConnected (with the participants and
     * tracks already there) or onError.
     */
    public void join(String roomToken, StringeeRoomListener listener) {
        // Set before the request is sent, so the listener is already in place when the reply is
        // handled.
        this.listener = listener;
        int requestId = MessageSender.nextRequestId();
        // Filed under the request id so the reply to that request can be matched back to this
        // room.
        client.roomsByRequestId.put(requestId, this);
        MessageSender.send(client, requestId, MessageType.ROOM_JOIN, null, "roomToken", roomToken);
    }

    /**
     * Leaves the room; its tracks are dropped and their media closed at once.
     */
    public void leave(StatusListener listener) {
        // Tracks are closed locally before ROOM_LEAVE is sent, so media stops even if the leave
        // request fails; remoteParticipants is left as it is.
        for (StringeeVideoTrack track : videoTracks.values()) {
            track.close();
        }
        videoTracks.clear();
        MessageSender.send(client, MessageType.ROOM_LEAVE, listener, "roomId", id);
    }

    /**
     * Publishes a local track: the server keeps it under the id the track is given here, then its
     * connection is negotiated.
     */
    public void publish(StringeeVideoTrack track, StatusListener listener) {
        track.roomId = id;
        // A new UUID for every publish, so publishing the same track again gives the server a new
        // peer connection id.
        track.peerConnectionId = UUID.randomUUID().toString();
        // The server id is set to the local id, so a published track carries the same name in both
        // fields.
        track.id = track.getLocalId();
        track.userId = client.getUserId();
        videoTracks.put(track.getLocalId(), track);
        MessageSender.send(client, MessageType.ROOM_PUBLISH, listener, "roomId", id, "trackId", track.id,
                "localTrackId", track.getLocalId(), "serverPcId", track.peerConnectionId, "audio", track.audio, "video", track.video, "screen", track.screenCapture);
        // Negotiation starts right after the request is handed to MessageSender and uses the
        // track's own audio and video flags.
        track.connect(track.audio, track.video);
    }

    public void unpublish(StringeeVideoTrack track, StatusListener listener) {
        // Removed by local id, matching the key publish used.
        videoTracks.remove(track.getLocalId());
        track.close();
        MessageSender.send(client, MessageType.ROOM_UNPUBLISH, listener, "roomId", id, "trackId", track.getId());
    }

    /**
     * Subscribes to another user's track: sends ROOM_SUBSCRIBE {requestId, roomId, trackId,
     * localTrackId, serverPcId, audio, video}, whose reply goes to the listener, then negotiates
     * the track's connection (the server's answer and candidates name it by its local id).
     */
    public void subscribe(StringeeVideoTrack track, StringeeVideoTrack.Options options, StatusListener listener) {
        // A null options asks for both audio and video; otherwise the Options flags are used, and
        // they default to true.
        boolean audio = options == null || options.audio;
        boolean video = options == null || options.video;
        // A subscribed track may have no client yet, and sendCandidate and mediaStateChanged do
        // nothing without one.
        track.client = client;
        track.roomId = id;
        track.peerConnectionId = UUID.randomUUID().toString();
        videoTracks.put(track.getLocalId(), track);
        MessageSender.send(client, MessageType.ROOM_SUBSCRIBE, listener, "roomId", id, "trackId", track.getId(),
                "localTrackId", track.getLocalId(), "serverPcId", track.peerConnectionId, "audio", audio, "video", video);
        track.connect(audio, video);
    }

    public void unsubscribe(StringeeVideoTrack track, StatusListener listener) {
        videoTracks.remove(track.getLocalId());
        // The peer connection id the track was subscribed with is read before close and sent with
        // the request.
        String pcId = track.peerConnectionId;
        track.close();
        MessageSender.send(client, MessageType.ROOM_UNSUBSCRIBE, listener, "roomId", id, "trackId", track.getId(), "serverPcId", pcId);
    }

    /**
     * Sends a message to the other participants.
     */
    public void sendMessage(JSONObject msg, StatusListener listener) {
        // The JSON payload is passed to MessageSender as given, under "msg".
        MessageSender.send(client, MessageType.ROOM_MESSAGE, listener, "roomId", id, "msg", msg);
    }
}
