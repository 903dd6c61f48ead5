/*
 * Applies the server's SDP answer to the peer connection of a local track in a room.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.video.StringeeRoom;
import com.stringee.video.StringeeVideoTrack;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SessionDescription;

/**
 * Handler for Room SDP Answer
 */
public final class SdpAnswerHandler extends BaseResponseHandler {
    @Override
    public void handle(ResponseData response, StringeeClient client) {
        client.h().execute(() -> handleSdpAnswer(response, client));
    }

    public static void handleSdpAnswer(ResponseData response, StringeeClient client) {
        response.parse();
        try {
            String localTrackId = response.getString("localTrackId");
            String roomId = response.getString("roomId");
            response.optString("serverPeerConnectionId");
            JSONObject data = (JSONObject) response.get("data");
            data.getString("type");
            String sdp = data.getString("sdp");
            // The description is always built with type ANSWER.
            SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, sdp);
            StringeeRoom currentRoom = client.rooms.get(roomId);
            // An unknown room or track ends quietly after the answer has been built.
            if (currentRoom == null) {
                return;
            }
            StringeeVideoTrack localTrack = currentRoom.videoTracks.get(localTrackId);
            if (localTrack != null) {
                // The observer is created with local set to false. Once the remote description is
                // set, TrackPublisher.onSetSuccess takes its non-local branch, marks
                // remoteDescriptionSet and applies the queued ICE candidates.
                localTrack.peerConnection.setRemoteDescription(new TrackPublisher(localTrack, false), answer);
            }
        } catch (JSONException e) {
            // A missing localTrackId, roomId, data or sdp stops here, before any room lookup.
            Logger.getLogger(SdpAnswerHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
