/*
 * Handles a participant-left notification for a known room. It removes the named user from the
 * room's participants and reports that disconnect. When the reason is ROOM_DELETED, it also
 * reports the room as disconnected. handle runs this through client.h().
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.listener.StringeeRoomListener;
import com.stringee.video.RemoteParticipant;
import com.stringee.video.StringeeRoom;

import org.json.JSONObject;

public final class ParticipantLeftHandler extends BaseResponseHandler {

    /**
     * Reports a participant leaving, and drops it from remoteParticipants, only if its userId is there; an
     * unknown userId gets no participant callback.
     */
    public static void handleParticipantLeft(ResponseData responseData, StringeeClient client) {
        responseData.parse();
        String roomId = responseData.optString("roomId");
        String reason = responseData.optString("reason");

        StringeeRoom stringeeRoom = client.rooms.get(roomId);
        if (stringeeRoom != null) {
            StringeeRoomListener room_listener = stringeeRoom.listener;
            JSONObject user = responseData.optJSONObject("user");
            String userId = user.optString("userId");
            // remove both fetches and drops the entry, so a second left event for the same user
            // finds nothing.
            RemoteParticipant participant = stringeeRoom.remoteParticipants.remove(userId);
            if (participant != null) {
                if (room_listener != null) {
                    room_listener.onParticipantDisconnected(stringeeRoom, participant);
                }
            }
            // Checked independently of the participant lookup, so onDisconnected fires even for an
            // unknown userId. A missing reason reads as "" from optString and never matches.
            if (reason.equals("ROOM_DELETED")) {
                if (room_listener != null) {
                    room_listener.onDisconnected(stringeeRoom);
                }
            }
        }
    }

    @Override
    public final void handle(final ResponseData responseData, final StringeeClient client) {
        client.h().execute(() -> handleParticipantLeft(responseData, client));
    }
}
