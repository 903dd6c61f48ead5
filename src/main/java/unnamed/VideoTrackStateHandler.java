package unnamed;

import com.stringee.StringeeClient;
import com.stringee.exception.StringeeError;
import com.stringee.listener.StatusListener;
import com.stringee.video.StringeeRoom;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles responses to audio/video state updates of a video track.
 *
 * <p>Resolves the request ID for a video track state callback and invokes the
 * appropriate success or error callback on the {@link StatusListener}.</p>
 */
public final class VideoTrackStateHandler extends BaseResponseHandler {

    @Override
    public final void handle(ResponseData responseData, StringeeClient client) {
        client.h().execute(() -> handleVideoTrackState(responseData, client));
    }

    /**
     * Processes the video track state response. On success, verifies that the
     * room is still tracked by the client and then calls
     * {@link StatusListener#onSuccess()}. On failure, calls
     * {@link StatusListener#onError(StringeeError)} with a descriptive message.
     */
    public static void handleVideoTrackState(ResponseData responseData,
                                       StringeeClient client) {
        responseData.parse();
        try {
            int responseCode = responseData.getInt("r");
            int requestId = responseData.getInt("requestId");
            // The listener is looked up before the code is examined and may be null. Both branches
            // check it before calling.
            StatusListener listener = RequestRegistry.statusListeners.get(requestId);

            // Success is reported only while roomId is still found in rooms. Otherwise the response is
            // dropped with no callback at all.
            if (responseCode == 0) {
                String roomId = responseData.optString("roomId");
                StringeeRoom room = client.rooms.get(roomId);
                if (room == null) {
                   return;
                } else if (listener != null) {
                    listener.onSuccess();
                }
            } else if (listener != null) {
                JSONObject data = responseData.data;
                // The fallback text is used both when data is null and when it has no "msg".
                String message = (data != null) ? data.optString("msg", "Failed to send audio/video state of video track") : "Failed to send audio/video state of video track";
                listener.onError(new StringeeError(responseCode, message));
            }
        } catch (JSONException e) {
            // Only logged. The listener gets no callback for a malformed response.
            Logger.getLogger(VideoTrackStateHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
