/*
 * Delivers a message sent within a video room. The parsed msg object and a RemoteParticipant built
 * from fromUser's userId are passed to the room's StringeeRoomListener.onMessage.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.listener.StringeeRoomListener;
import com.stringee.video.RemoteParticipant;
import com.stringee.video.StringeeRoom;

import org.json.JSONObject;

public final class RoomMessageHandler extends BaseResponseHandler {
    @Override
    public void handle(ResponseData response, StringeeClient client) {
        client.h().execute(() -> handleRoomMessage(response, client));
    }

    public static void handleRoomMessage(ResponseData response, StringeeClient client) {
        response.parse();
        String roomId = response.optString("roomId");
        JSONObject message = response.getJSONObject("msg");
        JSONObject fromUser = response.getJSONObject("fromUser");
        String userId = fromUser.optString("userId");
        RemoteParticipant participant = new RemoteParticipant(userId);
        StringeeRoom currentRoom = client.rooms.get(roomId);
        // An unknown roomId, or a room without a listener, drops the message. The listener is
        // called within this task, not through client.i().
        if (currentRoom != null) {
            StringeeRoomListener stringeeRoomListener = currentRoom.listener;
            if (stringeeRoomListener != null) {
                stringeeRoomListener.onMessage(currentRoom, message, participant);
            }
        }
    }
}
