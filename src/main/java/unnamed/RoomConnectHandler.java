/*
 * Handles the server's reply to a room connect. The room waiting in client.roomsByRequestId is
 * removed first. On success it is filled in: id, CONNECTED state, recorded flag, a local
 * participant with its permissions, every remote track in room.videoTracks, and a
 * RemoteParticipant for each listed user holding that user's tracks. The room is then registered
 * in client.rooms under its id and the listener gets onConnected, while failures go to the room's
 * listener.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.exception.StringeeError;
import com.stringee.listener.StringeeRoomListener;
import com.stringee.video.LocalParticipant;
import com.stringee.video.RemoteParticipant;
import com.stringee.video.StringeeRoom;
import com.stringee.video.StringeeVideoTrack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RoomConnectHandler extends BaseResponseHandler {
    @Override
    public final void handle(final ResponseData msg, final StringeeClient client) {
        client.h().execute(new Runnable() {
            public void run() {
                RoomConnectHandler.handleRoomConnect(msg, client);
            }
        });
    }

    /** A remote track of the room as the server describes it. */
    static StringeeVideoTrack track(JSONObject trackObject, StringeeClient client, String roomId) throws JSONException {
        // serverId, audio, video, screen and userPublish are required, so a missing one throws
        // JSONException and aborts the whole connect; isPlayer defaults to false.
        StringeeVideoTrack track = new StringeeVideoTrack();
        track.client = client;
        track.id = trackObject.getString("serverId");
        track.audio = trackObject.getBoolean("audio");
        track.video = trackObject.getBoolean("video");
        track.screenCapture = trackObject.getBoolean("screen");
        track.player = trackObject.optBoolean("isPlayer", false);
        track.userId = trackObject.getString("userPublish");
        track.roomId = roomId;
        if (track.player) {
            track.trackType = StringeeVideoTrack.TrackType.PLAYER;
        }
        // Checked after the player flag, so a track that is both ends up as SCREEN.
        if (track.isScreenCapture()) {
            track.trackType = StringeeVideoTrack.TrackType.SCREEN;
        }
        return track;
    }

    public static void handleRoomConnect(ResponseData msg, StringeeClient client) {
        msg.parse();

        String name = RoomConnectHandler.class.getName();
        try {
            int r = msg.getInt("r");
            int requestId = msg.getInt("requestId");
            // A requestId with no waiting room is ignored, and since the entry is removed below, a
            // second reply for the same id does nothing.
            final StringeeRoom room = client.roomsByRequestId.get(requestId);
            if (room == null) {
                return;
            }
            // Removed before the result is checked, so each room gets only one outcome.
            client.roomsByRequestId.remove(requestId);
            StringeeRoomListener listener = room.listener;

            if (r != 0) {
                if (listener != null) {
                    listener.onError(room, new StringeeError(r, "Failed to connect the room"));
                }
                return;
            }

            final String roomId = msg.getString("roomId");
            // An empty roomId counts as failure even with r equal to 0, so that error carries code
            // 0.
            if (ValueUtils.isEmpty(roomId)) {
                if (listener != null) {
                    listener.onError(room, new StringeeError(r, "Failed to connect the room"));
                }
                return;
            }

            // All four flags are required: a missing one throws, the exception is only logged, and
            // the listener never hears, because the room has already left roomsByRequestId.
            boolean permissionControlRoom = msg.getBoolean("permissionControlRoom");
            boolean permissionPublish = msg.getBoolean("permissionPublish");
            boolean permissionSubscribe = msg.getBoolean("permissionSubscribe");
            boolean record = msg.getBoolean("record");
            JSONArray participants = (JSONArray) msg.get("users");
            JSONArray tracks = (JSONArray) msg.get("tracks");

            room.id = roomId;
            room.state = StringeeRoom.State.CONNECTED;
            room.recorded = record;
            LocalParticipant localParticipant = new LocalParticipant(client.getUserId());
            localParticipant.canControlRoom = permissionControlRoom;
            localParticipant.canPublish = permissionPublish;
            localParticipant.canSubscribe = permissionSubscribe;
            room.localParticipant = localParticipant;
            // Groups tracks by publishing user. Example: tracks A(u1), B(u2) and C(u1) give u1 →
            // [A, C] and u2 → [B].
            Map<String, List<StringeeVideoTrack>> userTracks = new HashMap<>();
            if (tracks != null) {
                for (int i = 0; i < tracks.length(); i++) {
                    StringeeVideoTrack track = track(tracks.getJSONObject(i), client, roomId);
                    room.videoTracks.put(track.getId(), track);
                    List<StringeeVideoTrack> list = userTracks.get(track.getUserId());
                    if (list == null) {
                        list = new ArrayList<>();
                        userTracks.put(track.getUserId(), list);
                    }
                    list.add(track);
                }
            }
            // Only users in "users" become participants. Tracks from publishers not in that list
            // stay only in room.videoTracks, and a user with no tracks gets a participant with
            // none.
            if (participants != null) {
                for (int i = 0; i < participants.length(); i++) {
                    JSONObject participantObject = participants.getJSONObject(i);
                    final String userId = participantObject.getString("userId");
                    RemoteParticipant remoteParticipant = new RemoteParticipant(userId);
                    List<StringeeVideoTrack> list = userTracks.get(userId);
                    if (list != null && !list.isEmpty()) {
                        for (int j = 0; j < list.size(); j++) {
                            StringeeVideoTrack videoTrack = list.get(j);
                            remoteParticipant.videoTracks.put(videoTrack.getId(), videoTrack);
                        }
                    }
                    room.remoteParticipants.put(userId, remoteParticipant);
                }
            }

            // Registered under the server's roomId only after the room is fully filled in.
            client.rooms.put(roomId, room);

            if (listener != null) {
                listener.onConnected(room);
            }
        } catch (JSONException e) {
            Logger.getLogger(name).log(Level.SEVERE, null, e);
        }

    }
}
