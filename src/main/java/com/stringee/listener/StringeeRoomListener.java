/*
 * Callbacks for a video room: connection, disconnection and errors for the room, participants
 * joining and leaving, video tracks added or reported per media type, and JSON messages with the
 * participant that sent them.
 */
package com.stringee.listener;

import com.stringee.exception.StringeeError;
import com.stringee.video.RemoteParticipant;
import com.stringee.video.StringeeRoom;
import com.stringee.video.StringeeVideoTrack;

import org.json.JSONObject;

public interface StringeeRoomListener {
    void onConnected(StringeeRoom room);

    void onDisconnected(StringeeRoom room);

    void onError(StringeeRoom room, StringeeError error);

    void onParticipantConnected(StringeeRoom room, RemoteParticipant participant);

    void onParticipantDisconnected(StringeeRoom room, RemoteParticipant participant);

    /** Another participant published a track after this client joined. */
    void onVideoTrackAdded(StringeeRoom room, StringeeVideoTrack track);

    /**
     * Unlike the other callbacks, this one passes no room, only the participant, the track and its
     * media type.
     */
    void onVideoTrackNotification(RemoteParticipant participant, StringeeVideoTrack track, StringeeVideoTrack.MediaType mediaType);

    void onMessage(StringeeRoom room, JSONObject msg, RemoteParticipant from);
}
