/*
 * handle only passes handleTrackAdded to client.h().execute. handleTrackAdded parses the frame and
 * looks up the room by roomId, ignoring frames for rooms this client does not hold. It builds the
 * track with RoomConnectHandler.track, stores it, and then calls the room's listener.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.video.RemoteParticipant;
import com.stringee.video.StringeeRoom;
import com.stringee.video.StringeeVideoTrack;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A track another participant published after this client joined: it is added to the room (and
 * to its participant) as the join reply adds the tracks already there, then the listener is told.
 */
public final class TrackAddedHandler extends BaseResponseHandler {
    @Override
    public void handle(ResponseData response, StringeeClient client) {
        client.h().execute(() -> handleTrackAdded(response, client));
    }

    public static void handleTrackAdded(ResponseData response, StringeeClient client) {
        response.parse();
        try {
            StringeeRoom room = client.rooms.get(response.getString("roomId"));
            if (room == null) {
                return;
            }
            StringeeVideoTrack track = RoomConnectHandler.track((JSONObject) response.get("track"), client, room.id);
            // Keyed by track id, so a second notice for the same id replaces the earlier track.
            room.videoTracks.put(track.getId(), track);
            // The participant is found by the track's user id. When none is known, the track is
            // kept only in the room.
            RemoteParticipant participant = room.remoteParticipants.get(track.getUserId());
            if (participant != null) {
                participant.videoTracks.put(track.getId(), track);
            }
            // The listener is called directly, after both maps are updated.
            if (room.listener != null) {
                room.listener.onVideoTrackAdded(room, track);
            }
        } catch (JSONException ex) {
            Logger.getLogger(TrackAddedHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
