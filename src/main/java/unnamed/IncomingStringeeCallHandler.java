/*
 * Builds a StringeeCall from an incoming-call frame and announces it. handle only passes
 * processIncomingCall to client.h().execute. processIncomingCall parses the frame and drops it
 * when client.calls already holds its callId. It then copies the optional fields into the call and
 * stores the raw frame. Finally it queues onIncomingCall for every connection listener and the
 * main listener, then sends CLIENT_INCOMING_CALL on the EventManager. A missing callId or
 * fromInternal raises JSONException, so nothing is created, stored or announced.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.call.CallType;
import com.stringee.call.StringeeCall;
import com.stringee.common.event.Event;
import com.stringee.common.event.EventManager;
import com.stringee.common.event.EventNotify;
import com.stringee.listener.StringeeConnectionListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns an incoming-call notice into a StringeeCall and announces it to listeners and the event
 * bus.
 */
public final class IncomingStringeeCallHandler extends BaseResponseHandler {
    @Override
    public final void handle(final ResponseData response, final StringeeClient client) {
        client.h().execute(() -> processIncomingCall(response, client));
    }

    /**
     * Public and static, so code holding a frame can run the same steps without going through
     * handle.
     */
    public static void processIncomingCall(final ResponseData response,
                                           final StringeeClient client) {
        // Must come first because every read below goes through data. Without it,
        // getString("callId") throws and the method ends in the catch.
        response.parse();
        boolean peerToPeer = false;
        String fromNumber = "";
        String toNumber = "";
        // Set to 1 or 0 below and used only to pick the call type. The -1 never reaches the call.
        int fromPhone = -1;

        try {
            String callId;
            // Ignore calls that are already known
            if (client.calls.get(callId = response.getString("callId")) != null) {
                return;
            }

            // Each optional field keeps its default when the payload has no data object.
            if (response.data != null) {
                // optBoolean keeps the given default when the key is missing or is not a boolean,
                // so a frame without the flag leaves peerToPeer false.
                peerToPeer = response.data.optBoolean("peerToPeerCall", peerToPeer);
            }

            // ResponseData.optString gives "" when data is null, and JSONObject.optString gives ""
            // for a missing key, so both numbers end up non-null.
            fromNumber = response.optString("fromNumber");
            toNumber = response.optString("toNumber");
            // fromInternal is read with getBoolean, not an opt getter.
            boolean fromInternal = response.getBoolean("fromInternal");
            boolean video = false;
            if (response.data != null) {
                video = response.data.optBoolean("video", video);
            }

            String fromAlias = "";
            if (response.data != null) {
                fromAlias = response.data.optString("fromAlias", fromAlias);
            }

            String toAlias = "";
            if (response.data != null) {
                toAlias = response.data.optString("toAlias", toAlias);
            }

            String customData = "";
            if (response.data != null) {
                customData = response.data.optString("customDataFromYourServer", customData);
            }

            String encryptedFrom = "";
            JSONObject encryptPhone;
            // ResponseData.getJSONObject returns null instead of throwing when the key is missing
            // or is not an object, so a frame without encryptPhone keeps encryptedFrom as "".
            if ((encryptPhone = response.getJSONObject("encryptPhone")) != null) {
                encryptedFrom = encryptPhone.optString("from", "");
            }

            // Calls not marked internal are treated as coming from a phone, which selects
            // PHONE_TO_APP below.
            if (!fromInternal) {
                fromPhone = 1;
            } else {
                fromPhone = 0;
            }

            StringeeCall call = new StringeeCall(client, callId, fromNumber, toNumber);
            // For example, fromInternal false gives fromPhone 1 and PHONE_TO_APP, while true gives
            // 0 and APP_TO_APP_INCOMING.
            call.setCallType(fromPhone != 0 ? CallType.PHONE_TO_APP : CallType.APP_TO_APP_INCOMING);
            call.setVideoCall(video);
            call.fromAlias = fromAlias;
            call.toAlias = toAlias;
            call.pinnedToDevice = false;
            call.customDataFromYourServer = customData;
            call.peerToPeer = peerToPeer;
            call.encryptedFrom = encryptedFrom;
            // The raw notice is stored under the callId in client.incomingCallNotices.
            client.incomingCallNotices.put(callId, response);

            // Each listener gets its own task on client.i(). The main listener is notified after
            // the listener list.
            for (StringeeConnectionListener listener : client.getConnectionListeners()) {
                // The lambda captures call and listener, which are effectively final, so every
                // queued task reports the same call object.
                client.i().execute(() -> {
                    listener.onIncomingCall(call);
                });
            }

            StringeeConnectionListener mainListener;
            if ((mainListener = client.connectionListener) != null) {
                client.i().execute(() -> {
                    mainListener.onIncomingCall(call);
                });

            }

            // The event carries the client and the call under these two keys, and whoever reads
            // the event must use the same strings.
            Event event;
            (event = new Event(EventNotify.CLIENT_INCOMING_CALL.getValue())).put("com.stringee.stringee_client", client);
            event.put("com.stringee.stringee_call", call);
            EventManager.getInstance().sendEvent(event);
        } catch (JSONException e) {
            // A malformed notice is only logged, and no call is created or announced.
            Logger.getLogger(IncomingStringeeCallHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }

}
