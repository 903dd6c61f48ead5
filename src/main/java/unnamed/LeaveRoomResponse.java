/*
 * Finishes leaving a video room after the server replies. handle passes handleLeaveRoom to
 * client.h().execute. That method requires r, requestId and roomId, so a reply missing any of them
 * is only logged, and neither the listener nor the room changes.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.exception.StringeeError;
import com.stringee.listener.StatusListener;
import com.stringee.video.StringeeRoom;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class LeaveRoomResponse extends BaseResponseHandler {
    /**
     * Completes a leave-room request: reports to the listener registered under requestId and, on r
     * == 0, marks the room DISCONNECTED and drops it from client.rooms.
     */
    public static void handleLeaveRoom(ResponseData response, StringeeClient client) {
        response.parse();
        try {
            int r = response.getInt("r");
            int requestId = response.getInt("requestId");
            String roomId = response.getString("roomId");
            StatusListener listener = RequestRegistry.statusListeners.get(requestId);
            if (r == 0) {
                if (listener != null) {
                    // The request listener hears of success before the room's own listener is told
                    // it disconnected.
                    listener.onSuccess();
                }

                // Update room
                StringeeRoom room = client.rooms.get(roomId);
                if (room != null) {
                    // The state is set first, so onDisconnected sees DISCONNECTED.
                    room.state = StringeeRoom.State.DISCONNECTED;
                    if (room.listener != null) {
                        room.listener.onDisconnected(room);
                    }
                }
                // Removal runs whether or not the room was found. On failure the room stays in
                // client.rooms with its state unchanged.
                client.rooms.remove(roomId);
            } else {
                if (listener != null) {
                    String message = "Failed to leave the room";
                    if (response.data != null) {
                        // The server's message replaces the default text only when data holds one.
                        message = response.data.optString("message", message);
                    }
                    listener.onError(new StringeeError(r, message));
                }
            }
        } catch (JSONException ex) {
            Logger.getLogger(LeaveRoomResponse.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public final void handle(ResponseData response, StringeeClient client) {
        client.h().execute(() -> handleLeaveRoom(response, client));
    }
}
