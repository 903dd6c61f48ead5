/*
 * Handles a participant-connected notification. It parses the response, builds a RemoteParticipant
 * from the user's userId, stores it in the matching room and then tells that room's listener.
 * handle defers the work through client.h() instead of running it on the caller's thread.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.listener.StringeeRoomListener;
import com.stringee.video.RemoteParticipant;
import com.stringee.video.StringeeRoom;

import org.json.JSONObject;

public final class ParticipantConnectedHandler extends BaseResponseHandler {

    /**
     * Registers the participant in remoteParticipants under its userId, then notifies the room
     * listener; events for a roomId not found in rooms are dropped without any callback.
     */
    public static void handleParticipantConnected(ResponseData responseData, StringeeClient client) {
        responseData.parse();
        String roomId = responseData.optString("roomId");
        JSONObject user = responseData.optJSONObject("user");
        String userId = user.optString("userId");
        RemoteParticipant participant = new RemoteParticipant(userId);
        StringeeRoom stringeeRoom = client.rooms.get(roomId);
        if (stringeeRoom != null) {
            // put replaces any participant already stored under the same userId. A repeated
            // connect event therefore keeps only the newest object and still fires the callback
            // again.
            stringeeRoom.remoteParticipants.put(userId, participant);
            StringeeRoomListener room_listener = stringeeRoom.listener;
            if (room_listener != null) {
                room_listener.onParticipantConnected(stringeeRoom, participant);
            }
        }
    }

    @Override
    public final void handle(final ResponseData responseData, final StringeeClient client) {
        client.h().execute(() -> handleParticipantConnected(responseData, client));
    }
}
