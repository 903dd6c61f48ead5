/*
 * Builds request frames and hands them to client.channelHolder, except the connect request, which
 * goes straight onto a fresh connection. Every request gets an id from one shared counter. A
 * listener passed in is registered under that id before the frame leaves, so a reply that arrives
 * at once can find it. The other helpers fill in the fields of particular requests or turn
 * candidates and users into JSON.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.listener.StatusListener;
import com.stringee.messaging.Message;
import com.stringee.messaging.User;
import com.stringee.messaging.listeners.CallbackListener;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;

/**
 * Builds and sends the client's requests.
 */
public final class MessageSender {

    public static int nextRequestId() {
        // Incrementing under RequestRegistry.lock keeps ids distinct across threads. The id
        // returned is the counter's value after the increment.
        synchronized (RequestRegistry.lock) {
            return ++RequestRegistry.startSeconds;
        }
    }

    public static int send(StringeeClient client, short cmd, Object listener, Object... keysAndValues) {
        return send(client, nextRequestId(), cmd, listener, keysAndValues);
    }

    /**
     * Registers the listener under requestId, then sends the request with the given fields.
     */
    public static int send(StringeeClient client, int requestId, short cmd, Object listener, Object... keysAndValues) {
        // Only a StatusListener or a CallbackListener is kept. A null or any other type registers
        // nothing, as with the push token requests.
        if (listener instanceof StatusListener) {
            RequestRegistry.statusListeners.put(requestId, (StatusListener) listener);
        } else if (listener instanceof CallbackListener) {
            client.callbackListeners.put(requestId, (CallbackListener) listener);
        }
        ResponseData request = new ResponseData(cmd);
        request.put("requestId", requestId);
        // Pairs are read as key then value, and i + 1 < length drops a trailing key that has no
        // value. For example, ("a", 1, "b") puts only a. A key that is not a String fails the
        // cast.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            request.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // With no channelHolder nothing is sent, but the id is still returned.
        if (client.channelHolder != null) {
            client.channelHolder.send(request);
        }
        return requestId;
    }

    /**
     * The connect request goes straight onto a new connection, ahead of the queued frames.
     */
    public static void sendConnect(StringeeClient client, SocketConnection connection) {
        ResponseData request = new ResponseData(MessageType.CONNECT);
        // The connect request takes a fresh id but registers no listener.
        request.put("requestId", nextRequestId());
        request.put("accessToken", client.token);
        connection.write(request);
    }

    public static void registerPushToken(int requestId, StringeeClient client, String token, String packageName) {
        send(client, requestId, MessageType.PUSH_REGISTER, null, "deviceToken", token, "packageName", packageName);
    }

    public static void unregisterPushToken(StringeeClient client, String token, String packageName, String userId, int projectId, int requestId) {
        send(client, requestId, MessageType.PUSH_UNREGISTER, null, "deviceToken", token, "packageName", packageName, "userId", userId, "projectId", projectId);
    }

    /**
     * A local candidate as the other side reads it: {"sdpMid", "sdpMLineIndex", "candidate"}.
     */
    public static JSONObject candidate(IceCandidate candidate) throws JSONException {
        return new JSONObject().put("sdpMid", candidate.sdpMid).put("sdpMLineIndex", candidate.sdpMLineIndex).put("candidate", candidate.sdp);
    }

    /**
     * The users' ids, as the conversation requests carry them.
     */
    public static JSONArray userIds(List<User> users) {
        JSONArray ids = new JSONArray();
        for (User user : users) {
            ids.put(user.getUserId());
        }
        return ids;
    }

    public static void sendMessageState(StringeeClient client, int requestId, Message message, int state) {
        send(client, requestId, MessageType.MESSAGE_STATE, null, "convId", message.getConversationId(), "msgId", message.getId(), "seq", message.sequence, "status", state);
    }
}
