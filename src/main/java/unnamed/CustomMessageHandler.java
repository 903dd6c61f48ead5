/*
 * Handles a custom message sent by another user. A "capture-request" message is handled here. If
 * it names a known call in client.calls2 that allows remote capture and has a local track, a
 * snapshot is taken and CaptureResultCallback replies to the sender; otherwise the message is
 * dropped silently. Any other message goes to every registered connection listener, to the single
 * connectionListener, and out as an EventManager event.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.call.StringeeCall2;
import com.stringee.common.event.Event;
import com.stringee.common.event.EventManager;
import com.stringee.common.event.EventNotify;
import com.stringee.listener.StringeeConnectionListener;
import com.stringee.video.StringeeVideoTrack;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class CustomMessageHandler extends BaseResponseHandler {
    @Override
    public final void handle(final ResponseData data, final StringeeClient client) {
        client.h().execute(new Runnable() {
            public void run() {
                CustomMessageHandler.handleCustomMessage(data, client);
            }
        });
    }

    public static void handleCustomMessage(ResponseData response, StringeeClient client) {
        response.parse();
        String name = CustomMessageHandler.class.getName();
        try {
            final String from = response.getString("fromUser");
            final JSONObject message = (JSONObject) response.get("message");
            if (message == null) {
                return;
            }

            String type = message.optString("type");
            // Capture requests never reach app listeners, not even when they are dropped for lack
            // of a call, permission or track.
            if (!ValueUtils.isEmpty(type) && type.equals("capture-request")) {
                String callId = message.optString("call_id");
                // Optional; it is sent back as "" when absent.
                String requestId = message.optString("requestId");

                if (ValueUtils.isEmpty(callId)) {
                    return;
                }
                final StringeeCall2 call = client.calls2.get(callId);
                if (call == null) {
                    return;
                }
                if (!call.remoteCaptureAllowed) {
                    return;
                }
                StringeeVideoTrack localTrack = call.localTrack;
                if (localTrack == null) {
                    return;
                }
                // The reply is sent later by the callback, once the snapshot completes.
                localTrack.snapshotLocal(new CaptureResultCallback(call, requestId, from));
                return;
            }

            // Each listener call is its own task passed to client.i(); from and message are final
            // so the lambdas can capture them.
            for (final StringeeConnectionListener l : client.getConnectionListeners()) {
                client.i().execute(() -> l.onCustomMessage(from, message));
            }
            final StringeeConnectionListener listener = client.connectionListener;
            if (listener != null) {
                client.i().execute(() -> listener.onCustomMessage(from, message));
            }

            // The event carries the client, sender and message under the keys shown, for receivers
            // registered with EventManager.
            Event event = new Event(EventNotify.CLIENT_RECEIVE_CUSTOM_MESSAGE.getValue());
            event.put("com.stringee.stringee_client", client);
            event.put("com.stringee.from", from);
            event.put("com.stringee.message", message);
            EventManager.getInstance().sendEvent(event);
        } catch (JSONException e) {
            Logger.getLogger(name).log(Level.SEVERE, null, e);
        }

    }
}
