/*
 * Turns an incoming-call push into a StringeeCall2 on the client's h() executor. It skips callIds
 * already in calls2, reads the required fields with get methods and the optional ones with
 * fallbacks, and fills in the call. The call is then announced three ways: each connection
 * listener and the client's own listener get onIncomingCall2 as separate tasks on i(), and an
 * EventManager event carrying the client and the call is sent directly.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.call.CallType;
import com.stringee.call.StringeeCall2;
import com.stringee.common.event.Event;
import com.stringee.common.event.EventManager;
import com.stringee.common.event.EventNotify;
import com.stringee.listener.StringeeConnectionListener;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles incoming call notification responses.
 *
 * <p>When a new call arrives, this handler checks if the call is already tracked.
 * If not, it constructs a {@link StringeeCall2} from the response data and
 * notifies listeners.</p>
 */
public final class IncomingStringeeCall2Handler extends BaseResponseHandler {

    @Override
    public final void handle(ResponseData responseData, StringeeClient client) {
        client.h().execute(() -> handleIncomingCall(responseData, client));
    }

    /**
     * Parses the incoming call notification data, creates a {@link StringeeCall2}
     * instance, and notifies listeners.
     */
    public static void handleIncomingCall(ResponseData responseData, StringeeClient client) {
        responseData.parse();
        try {
            String callId = responseData.optString("callId");

            // Check if the call already exists (duplicate notification)
            StringeeCall2 existingCall = client.calls2.get(callId);
            // A callId already held in calls2 marks a repeated notification. Returning here avoids
            // building a second StringeeCall2 and sending duplicate onIncomingCall2 callbacks.
            if (existingCall != null) {
                return;
            }

            String from = responseData.getString("fromNumber");
            String to = responseData.getString("toNumber");
            JSONObject data = responseData.data;
            // Each optional field falls back to false or an empty string, both when data is null
            // and when its key is missing.
            boolean video = (data != null) ? data.optBoolean("video", false) : false;
            String fromAlias = (data != null) ? data.optString("fromAlias", "") : "";
            String toAlias = (data != null) ? data.optString("toAlias", "") : "";
            String customData = (data != null) ? data.optString("customDataFromYourServer", "") : "";
            responseData.getString("roomId");
            String roomToken = responseData.getString("roomToken");

            // getJSONObject here is checked for null rather than relied on to throw, so a missing
            // encryptPhone object does not end the handling.
            JSONObject encryptPhoneObj = responseData.getJSONObject("encryptPhone");
            String encryptedFrom = "";
            // encryptPhone is optional. Without it, encryptedFrom stays empty.
            if (encryptPhoneObj != null) {
                encryptedFrom = encryptPhoneObj.optString("from", "");
            }

            // The call is constructed only after every field read above has returned, so a read
            // that throws leaves no partly filled call behind.
            StringeeCall2 call = new StringeeCall2(client, callId, from, to);
            call.setVideoCall(video);
            call.fromAlias = fromAlias;
            call.toAlias = toAlias;
            // Calls built here are always typed APP_TO_APP_INCOMING.
            call.setCallType(CallType.APP_TO_APP_INCOMING);
            call.roomToken = roomToken;
            call.customData = customData;
            call.encryptedFrom = encryptedFrom;

            // The listener list and the single connectionListener field are each read once, before
            // any task is queued, and the tasks use these local references.
            List<StringeeConnectionListener> connectionListeners = client.getConnectionListeners();
            StringeeConnectionListener clientListener = client.connectionListener;

            // The lambdas capture callRef, which refers to the same object as call.
            StringeeCall2 callRef = call;
            // Each listener is notified in its own task on i(). The bus event below is sent
            // directly within this task, without waiting for those tasks.
            for (StringeeConnectionListener listener : connectionListeners) {
                client.i().execute(() -> listener.onIncomingCall2(callRef));
            }

            // The client's own listener is queued after every list listener, and a null field
            // simply skips it.
            if (clientListener != null) {
                client.i().execute(() -> clientListener.onIncomingCall2(callRef));
            }

            // Bus subscribers read the client and the call from the event using these two string
            // keys.
            Event event = new Event(EventNotify.CLIENT_INCOMING_CALL2.getValue());
            event.put("com.stringee.stringee_client", client);
            event.put("com.stringee.stringee_call2", call);
            EventManager.getInstance().sendEvent(event);
        } catch (JSONException e) {
            // A JSONException from the required fields aborts before the call is built, so no
            // listener hears of it.
            Logger.getLogger(IncomingStringeeCall2Handler.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
