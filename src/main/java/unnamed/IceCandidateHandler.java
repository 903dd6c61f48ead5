/*
 * Hands a remote ICE candidate from the server to a video track. After handle queues the work on
 * client.h(), addIceCandidate reads the room id, the track id and a JSON "data" string. It finds
 * the track in that room's videoTracks and builds IceCandidateData from the candidate fields. The
 * track then gets the candidate through addRemoteCandidate.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.video.StringeeRoom;
import com.stringee.video.StringeeVideoTrack;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class IceCandidateHandler extends BaseResponseHandler {
    @Override
    public final void handle(final ResponseData responseData, final StringeeClient client) {
        client.h().execute(() -> addIceCandidate(responseData, client));
    }

    public static void addIceCandidate(final ResponseData responseData, final StringeeClient client) {
        responseData.parse();
        try {

            // optString returns an empty string for a missing key rather than throwing.
            final String localTrackId = responseData.optString("localTrackId");
            // A missing or empty "data" string makes this constructor throw JSONException, which
            // is only logged.
            final JSONObject jo = new JSONObject(responseData.optString("data"));
            final String roomId = responseData.optString("roomId");

            // An unknown room id ends the method silently.
            StringeeRoom stringeeRoom = client.rooms.get(roomId);

            if (stringeeRoom == null) {
                return;
            }

            final StringeeVideoTrack videoTrack = stringeeRoom.videoTracks.get(localTrackId);
            if (videoTrack != null) {
                // Each of the three candidate fields is required; if one is absent, getString or
                // getInt throws and the candidate is dropped.
                final IceCandidateData iceCandidateData = new IceCandidateData(jo.getString("sdpMid"), jo.getInt("sdpMLineIndex"), jo.getString("candidate"));
                videoTrack.addRemoteCandidate(iceCandidateData);
            }

        } catch (JSONException ex) {
            Logger.getLogger(IceCandidateHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
