/*
 * Completes an outgoing call once the server answers the request that started it. The requestId
 * picks the StringeeCall2 from client.calls2ByRequestId and its CallbackListener from
 * client.callbackListeners. On success the call gets its callId, type and roomToken, unless its
 * status is already 487, in which case an end-call message for the new callId is sent instead.
 * Error results go to the callback as a StringeeError.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.call.CallType;
import com.stringee.call.StringeeCall2;
import com.stringee.exception.StringeeError;
import com.stringee.messaging.listeners.CallbackListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class CallResponseHandler extends BaseResponseHandler {
    @Override
    public void handle(ResponseData response, StringeeClient client) {
        client.h().execute(() -> handleCallResponse(response, client));
    }

    public static void handleCallResponse(ResponseData response, StringeeClient client) {
        response.parse();
        try {
            int r = response.getInt("r");
            Integer requestId = response.getInt("requestId");
            StringeeCall2 currentCall = client.calls2ByRequestId.get(requestId);
            // An unknown requestId returns at once, so no callback runs and nothing is removed.
            if (currentCall == null) {
                return;
            }
            CallbackListener<StringeeCall2> callback = client.callbackListeners.get(requestId);
            if (r == 0) {
                String callId = response.getString("callId");
                // This path returns without calling the callback and before the remove step at the
                // end of the method.
                if (currentCall.getCallStatus() == 487) {
                    int seq;
                    String message;
                    synchronized (RequestRegistry.lock) {
                        // The shared counter is bumped under RequestRegistry.lock so each outgoing
                        // request gets its own id. If startSeconds is 41, this message goes out
                        // with requestId 42.
                        seq = ++RequestRegistry.startSeconds;
                        message = "Current call is ended";
                    }
                    ResponseData request = new ResponseData(MessageType.VIDEO_ROOM_END_CALL);
                    request.put("requestId", seq);
                    request.put("callId", callId);
                    request.put("reason", message);
                    //Send end call
                    ChannelHolder holder = client.channelHolder;
                    // With no channel holder the end-call message is not sent.
                    if (holder != null) {
                        holder.send(request);
                    }
                    return;
                }
                response.optString("roomId");
                String roomToken = response.optString("roomToken");
                currentCall.callId = callId;
                currentCall.setCallType(CallType.APP_TO_APP_OUTGOING);
                currentCall.roomToken = roomToken;
                if (callback != null) {
                    callback.onSuccess(currentCall);
                }
            } else {
                if (callback != null) {
                    String message = "";
                    JSONObject body = response.data;
                    if (body != null) {
                        message = body.optString("message", message);
                    }
                    callback.onError(new StringeeError(r, message));
                }
            }
            // Runs after both the success and error outcomes, so a later response with the same
            // requestId finds no call and returns early.
            client.calls2ByRequestId.remove(requestId);
        } catch (JSONException ex) {
            Logger.getLogger(CallResponseHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
