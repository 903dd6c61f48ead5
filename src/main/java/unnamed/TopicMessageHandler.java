/*
 * Relays a topic message pushed by the server to every registered connection listener, to the
 * client's main connectionListener and to the global EventManager. processTopicMessage runs on the
 * client's h() executor and reads the sender id from message.userId. It queues each listener
 * callback on the i() executor, then sends the event.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.common.event.Event;
import com.stringee.common.event.EventManager;
import com.stringee.common.event.EventNotify;
import com.stringee.listener.StringeeConnectionListener;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class TopicMessageHandler extends BaseResponseHandler {
    @Override
    public final void handle(final ResponseData response, final StringeeClient client) {
        client.h().execute(() -> processTopicMessage(response, client));
    }

    public static void processTopicMessage(
            final ResponseData response,
            final StringeeClient client) {
        response.parse();
        JSONObject data = response.data;

        try {
            // getJSONObject throws when "message" is absent; the exception is only logged, so no
            // listener or event is notified. A missing userId gives an empty sender.
            String from = data.getJSONObject("message").optString("userId", "");
            List<StringeeConnectionListener> listeners = client.getConnectionListeners();
            StringeeConnectionListener mainListener = client.connectionListener;

            for (StringeeConnectionListener listener : listeners) {
                // Each callback is a separate task on i(), so the event below may be sent before
                // the listeners run.
                client.i().execute(() -> {
                    listener.onTopicMessage(from, data);
                });
            }

            if (mainListener != null) {
                client.i().execute(() -> {
                    mainListener.onTopicMessage(from, data);
                });
            }

            Event event;
            (event = new Event(EventNotify.CLIENT_RECEIVE_TOPIC_MESSAGE.getValue())).put("com.stringee.stringee_client", client);
            event.put("com.stringee.from", from);
            event.put("com.stringee.message", data);
            EventManager.getInstance().sendEvent(event);

        } catch (JSONException e) {
            Logger.getLogger(TopicMessageHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }

}
