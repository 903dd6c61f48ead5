/*
 * Applies a server notice about a participant's track media. The parsed serverId picks a track in
 * the room, and the track's audio, video and screen flags are overwritten from the notice. For a
 * track not owned by the current user, the room's StringeeRoomListener then gets
 * onVideoTrackNotification with the acting participant and the mediaType value mapped through
 * StringeeVideoTrack.MediaType.getType.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.listener.StringeeRoomListener;
import com.stringee.video.RemoteParticipant;
import com.stringee.video.StringeeRoom;
import com.stringee.video.StringeeVideoTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class VideoTrackNotifyHandler extends BaseResponseHandler {

    @Override
    public void handle(ResponseData response, StringeeClient client) {
        client.h().execute(() -> processVideoTrack(response, client));
    }

    public static void processVideoTrack(ResponseData response, StringeeClient client) {
        response.parse();
        try {
            String roomId = response.getString("roomId");
            String userId = response.optString("actorUserId");
            int type = response.getInt("mediaType");
            JSONObject jsonObject = response.getJSONObject("track");
            String id = jsonObject.getString("serverId");
            boolean audio = jsonObject.getBoolean("audio");
            boolean video = jsonObject.getBoolean("video");
            boolean screen = jsonObject.getBoolean("screen");
            StringeeRoom currentRoom = client.rooms.get(roomId);
            if (currentRoom != null) {
                RemoteParticipant currentParticipant = currentRoom.remoteParticipants.get(userId);
                // If actorUserId names no known participant, the track is left unchanged even when
                // it exists in the room.
                if (currentParticipant != null) {
                    // The loop walks a copy, so putting the track back into currentRoom.videoTracks cannot
                    // disturb the iteration.
                    List<StringeeVideoTrack> allTracks = new ArrayList<>(currentRoom.videoTracks.values());
                    if (!allTracks.isEmpty()) {
                        for (int i = 0; i < allTracks.size(); i++) {
                            StringeeVideoTrack track = allTracks.get(i);
                            // Tracks whose server id is still null are skipped. The break at the
                            // end means only the first matching track is updated.
                            if (track.getId() != null && track.getId().equals(id)) {
                                track.audio = audio;
                                track.video = video;
                                track.screenCapture = screen;
                                // Stores the updated track again in the room's track map, under
                                // getLocalId().
                                currentRoom.videoTracks.put(track.getLocalId(), track);
                                // A notice about the current user's own track updates the flags
                                // but reaches no listener.
                                if (!track.getUserId().equals(client.getUserId())) {
                                    StringeeVideoTrack.MediaType mediaType = StringeeVideoTrack.MediaType.getType(type);
                                    StringeeRoomListener stringeeRoomListener = currentRoom.listener;
                                    if (stringeeRoomListener != null) {
                                        // The listener runs within this task, not through
                                        // client.i().
                                        stringeeRoomListener.onVideoTrackNotification(currentParticipant, track, mediaType);
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
            }
        } catch (JSONException ex) {
            // A missing roomId, mediaType, track or flag aborts here, before any track is touched.
            Logger.getLogger(VideoTrackNotifyHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
