/*
 * Handles the server's reply to a connect request for a StringeeClient: handle passes the reply to
 * handleConnectResponse through h(), which branches on the result code r. On r == 0 it records the
 * session on the client, stores ICE servers and the client IP, moves waiting responses on, resends
 * pending push-token registrations and unregistrations, tells the connection listeners and the
 * event bus, and uploads stored stats. Any other code first closes the current socket. Code 15 may
 * then open a socket to the server named in the reply and reports a slave error; other codes
 * report an authentication error. After a success, registerUser runs through g() to save the user
 * in ConversationStore.
 */
package unnamed;

import android.content.Context;

import androidx.core.util.PatternsCompat;

import com.stringee.StringeeClient;
import com.stringee.common.SocketAddress;
import com.stringee.common.event.Event;
import com.stringee.common.event.EventManager;
import com.stringee.common.event.EventNotify;
import com.stringee.exception.StringeeError;
import com.stringee.listener.StringeeConnectionListener;
import com.stringee.messaging.User;
import com.stringee.video.StringeeVideo;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConnectResponseHandler extends BaseResponseHandler {
    /**
     * Loads the stored user or builds a new one, so a known user keeps its name when the reply has
     * no displayName: an empty displayName never overwrites it. The store is queried a second time
     * to choose update or insert, so the user is written once either way. Example: an unknown
     * userId with an empty displayName is inserted with no name set.
     */
    public static void registerUser(StringeeClient stringeeClient, String userId, String displayName) {
        ConversationStore conversationStore = ConversationStore.getInstance(stringeeClient.context);
        User user = conversationStore.getUser(userId);
        if (user == null) {
            user = new User(userId);
        }
        if (!ValueUtils.isEmpty(displayName)) {
            user.setName(displayName);
        }
        if (conversationStore.getUser(user.getUserId()) != null) {
            conversationStore.updateUser(user);
        } else {
            conversationStore.insertUser(user);
        }
    }

    @Override
    public final void handle(ResponseData response, StringeeClient stringeeClient) {
        stringeeClient.h().execute(() -> handleConnectResponse(response, stringeeClient));
    }

    /**
     * The listener list and connectionListener are fetched once here, so every notification below
     * goes to the same targets. A JSONException thrown anywhere in the try is only logged; if it
     * comes before the listeners are told, nothing reports this reply.
     */
    public final void handleConnectResponse(ResponseData response, StringeeClient stringeeClient) {
        response.parse();
        List<StringeeConnectionListener> stringeeConnectionListenerList = stringeeClient.getConnectionListeners();
        StringeeConnectionListener stringeeConnectionListener = stringeeClient.connectionListener;

        try {
            int ret = response.getInt("r");
            if (ret == 0) {
                // Success resets the client's failure state before anything else: failedIps and
                // refusedTokens are emptied, so addresses and tokens rejected earlier can be used
                // again.
                stringeeClient.connected = true;
                // a successful connect starts the count of failed attempts over, as connect() does
                stringeeClient.failedAttempts = 0;
                ServerAddresses.failedIps.clear();
                stringeeClient.refusedTokens.clear();
                boolean chatAgent = false;
                JSONObject dataObj = new JSONObject();
                String userId = response.getString("userId");
                String displayName = response.optString("displayName");
                // projectId stays 0 when the reply has no data object or no projectId in it;
                // chatAgent likewise stays false without data.
                int projectId = 0;
                if (response.data != null) {
                    projectId = response.data.optInt("projectId", 0);
                }
                int connectionId = response.optInt("connectionId");
                if (response.data != null) {
                    chatAgent = response.data.optBoolean("chatAgent");
                }
                dataObj.put("userId", userId);
                dataObj.put("connectionId", connectionId);
                // An absent or empty ice_servers leaves StringeeVideo.a as it was. Each entry
                // needs urls; a server without username or credential (plain STUN) gets "".
                JSONArray iceServerArray = response.optJSONArray("ice_servers");
                if (!ValueUtils.isEmpty(iceServerArray)) {
                    List<IceServer> iceServers = new LinkedList<>();
                    for (int i = 0; i < iceServerArray.length(); i++) {
                        JSONObject iceServerObj = iceServerArray.getJSONObject(i);
                        iceServers.add(new IceServer(iceServerObj.getString("urls"), iceServerObj.optString("username"), iceServerObj.optString("credential")));
                    }
                    StringeeVideo.iceServers = iceServers;
                }
                // userId and projectId are set on the client before registerUser is handed to g()
                // and before any listener is told of the connection.
                stringeeClient.userId = userId;
                stringeeClient.projectId = projectId;
                // The user is saved through g() rather than inline; the lambda captures the userId
                // and displayName of this reply.
                stringeeClient.g().execute(() -> registerUser(stringeeClient, userId, displayName));
                String clientIp = response.optString("clientIp");
                if (!ValueUtils.isEmpty(clientIp)) {
                    // Only the part of clientIp that matches an IP address pattern becomes the client IP
                    // (the last one when it lists several); a value with no match leaves the old one
                    // unchanged.
                    Matcher m = PatternsCompat.IP_ADDRESS.matcher(clientIp);
                    while (m.find()) {
                        stringeeClient.clientIp = clientIp.substring(m.start(), m.end());
                    }
                }
                ChannelHolder channelHolder = stringeeClient.channelHolder;
                if (channelHolder != null) {
                    // Move the responses that waited for the connection to the working queue
                    while (!channelHolder.pendingQueue.isEmpty()) {
                        // An InterruptedException is only logged, and the loop then checks
                        // pendingQueue again.
                        try {
                            ResponseData res = channelHolder.pendingQueue.take();
                            channelHolder.queue.put(res);
                        } catch (InterruptedException e) {
                            Logger.getLogger(ChannelHolder.class.getName()).log(Level.SEVERE, null, e);
                        }
                    }
                }
                Context context = stringeeClient.context;
                String packageName = context.getPackageName();
                // The result of getInstance is not used; the preferences are read through the
                // static PushTokenStore.preferences field after the call. The entry for this
                // package is parsed as a JSON object holding status and token.
                PushTokenStore.getInstance(context);
                String pushInfo = PushTokenStore.preferences.getString("push_register_" + packageName, null);
                if (!ValueUtils.isEmpty(pushInfo)) {
                    try {
                        JSONObject jsonObject = new JSONObject(pushInfo);
                        String status = jsonObject.optString("status");
                        // Only a token not yet marked registered is sent again. A missing status
                        // reads as "" and also leads to a send, while a missing token makes
                        // getString throw, which is logged.
                        if (!status.equals("registered")) {
                            String token = jsonObject.getString("token");
                            int requestId;
                            // Request ids come from incrementing RequestRegistry.startSeconds
                            // under RequestRegistry.lock, so two threads never get the same id; if
                            // the value was 100, this send gets 101.
                            synchronized (RequestRegistry.lock) {
                                requestId = ++RequestRegistry.startSeconds;
                            }
                            MessageSender.registerPushToken(requestId, stringeeClient, token, packageName);
                        }
                    } catch (JSONException e) {
                        Logger.getLogger(ConnectResponseHandler.class.getName()).log(Level.SEVERE, null, e);
                    }
                }
                PushTokenStore.getInstance(context);
                // push_unregister is parsed as a JSON array of pending unregistrations, each with
                // token, user_id and project_id, and one request is sent per entry. The catch sits
                // outside the loop, so an entry missing a field ends the loop and later entries
                // are not sent on this connect.
                String unPushInfo = PushTokenStore.preferences.getString("push_unregister", null);
                if (unPushInfo != null) {
                    try {
                        JSONArray array = new JSONArray(unPushInfo);
                        if (!ValueUtils.isEmpty(array)) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                String token = object.getString("token");
                                String userIdUn = object.getString("user_id");
                                int projectIdUn = object.getInt("project_id");
                                int requestId;
                                synchronized (RequestRegistry.lock) {
                                    requestId = ++RequestRegistry.startSeconds;
                                }
                                MessageSender.unregisterPushToken(stringeeClient, token, packageName, userIdUn, projectIdUn, requestId);
                            }
                        }
                    } catch (JSONException e) {
                        Logger.getLogger(ConnectResponseHandler.class.getName()).log(Level.SEVERE, null, e);
                    }
                }
                // The connected event gets the client now and is_reconnecting in the branch below,
                // and it is sent once, after the listener calls have been handed to i().
                Event event = new Event(EventNotify.CLIENT_CONNECTION_CONNECTED.getValue());
                event.put("com.stringee.stringee_client", stringeeClient);
                // On the first success connectedBefore is false: it is set, listeners are told this is
                // not a reconnect and keepAlive is started once. Every later success reports a
                // reconnect and leaves keepAlive alone.
                if (!stringeeClient.connectedBefore) {
                    stringeeClient.connectedBefore = true;
                    // Each listener call is queued separately on the i() executor; both the
                    // registered list and the single connectionListener get it.
                    for (StringeeConnectionListener listener : stringeeConnectionListenerList) {
                        stringeeClient.i().execute(() -> listener.onConnectionConnected(stringeeClient, false));
                    }
                    if (stringeeConnectionListener != null) {
                        stringeeClient.i().execute(() -> stringeeConnectionListener.onConnectionConnected(stringeeClient, false));
                    }
                    event.put("com.stringee.is_reconnecting", false);
                    if (!stringeeClient.keepAlive.started) {
                        stringeeClient.keepAlive.start();
                    }
                } else {
                    for (StringeeConnectionListener listener : stringeeConnectionListenerList) {
                        stringeeClient.i().execute(() -> listener.onConnectionConnected(stringeeClient, true));
                    }
                    if (stringeeConnectionListener != null) {
                        stringeeClient.i().execute(() -> stringeeConnectionListener.onConnectionConnected(stringeeClient, true));
                    }
                    event.put("com.stringee.is_reconnecting", true);
                }
                EventManager.getInstance().sendEvent(event);
                // For a chat agent, pending chat requests are fetched only after the connected
                // event has gone out, with the result passed to a ChatRequestReceiver for this
                // client.
                if (chatAgent) {
                    stringeeClient.getChatRequests(new ChatRequestReceiver(stringeeClient));
                }
                PushTokenStore.getInstance(context);
                // Stored stats are parsed as a JSON array of objects, each keyed by an action name
                // whose value is an array of entries; only the first key of each object is read. A
                // JSONException here reaches the outer catch after the connected event has gone
                // out, so it only stops the upload.
                String dataStats = PushTokenStore.preferences.getString("stats", null);
                if (!ValueUtils.isEmpty(dataStats)) {
                    JSONArray dataStatsArray = new JSONArray(dataStats);
                    if (!ValueUtils.isEmpty(dataStatsArray)) {
                        for (int i = 0; i < dataStatsArray.length(); ++i) {
                            JSONObject dataStatsObject = dataStatsArray.getJSONObject(i);
                            Iterator<String> it = dataStatsObject.keys();
                            String action = it.next();
                            JSONArray objects = dataStatsObject.optJSONArray(action);
                            if (!ValueUtils.isEmpty(objects)) {
                                // Arrays of at most 60 entries go out in one sendStats call.
                                // Longer arrays are sent whenever j reaches 60, 120 and so on, and
                                // at the last index: 150 entries give calls of 61, 60 and 29
                                // entries.
                                if (objects.length() > 60) {
                                    // Send the stored stats in chunks
                                    JSONArray tempArray = new JSONArray();
                                    for (int j = 0; j < objects.length(); j++) {
                                        tempArray.put(objects.getJSONObject(j));
                                        if ((j > 0 && j % 60 == 0) || j == objects.length() - 1) {
                                            ValueUtils.sendStats(context, stringeeClient.token, action, ValueUtils.getDeviceInfo(context), tempArray);
                                            tempArray = new JSONArray();
                                        }
                                    }
                                } else {
                                    ValueUtils.sendStats(context, stringeeClient.token, action, ValueUtils.getDeviceInfo(context), objects);
                                }
                            }
                        }
                    }
                }
                // Returning here keeps the success path away from the close-and-report code below.
                return;
            }
            // Every non-zero r closes the current socket, and the handler's reconnecting flag is
            // cleared before close(). The cast needs the handler to be a ReconnectingFrameHandler.
            SocketConnection socketConnection = stringeeClient.connection;
            if (socketConnection != null) {
                ReconnectingFrameHandler reconnectingFrameHandler = (ReconnectingFrameHandler) socketConnection.handler;
                if (reconnectingFrameHandler != null) {
                    reconnectingFrameHandler.reconnecting = false;
                }
                socketConnection.close();
            }
            // For r == 15 the reply may name another server in change_to_server. Whether or not a
            // move is tried, listeners and the event bus then get error 15 with "Current server is
            // slave.".
            if (ret == 15) {
                String masterUrl = "";
                if (response.data != null) {
                    masterUrl = response.data.optString("change_to_server", masterUrl);
                }
                // An empty or absent change_to_server sets stringeeClient.m to false and opens no
                // new connection.
                if (ValueUtils.isEmpty(masterUrl)) {
                    stringeeClient.m = false;
                } else {
                    // The IP of the address just used is added to usedIps at most once.
                    if (!ServerAddresses.usedIps.contains(ServerAddresses.lastAddress.getIp())) {
                        ServerAddresses.usedIps.add(ServerAddresses.lastAddress.getIp());
                    }
                    try {
                        // The URL's host serves as both the address and the SSL name.
                        // URI.getPort() gives -1 when the URL has no port. A string that is not a
                        // valid URI is only logged, and no new socket is opened.
                        URI uri = new URI(masterUrl);
                        ServerAddresses.serverAddress = new SocketAddress(uri.getHost(), uri.getPort(), uri.getHost());
                        ServerAddresses.lastAddress = ServerAddresses.serverAddress;
                        // serverIndex is set to -1 and failedAttempts to 0 because the next
                        // connection targets the new server.
                        stringeeClient.serverIndex = -1;
                        stringeeClient.failedAttempts = 0;
                        String ipv4 = "";
                        String ipv6 = "";
                        String hostname = ServerAddresses.serverAddress.getIp();
                        String hostAddr = hostname;
                        try {
                            // Each resolved address overwrites the last one of its family, so the
                            // final IPv4 and the final IPv6 address in the result are kept. A
                            // lookup failure is logged and leaves both empty, so hostAddr stays
                            // the host name.
                            InetAddress[] ipAddresses = InetAddress.getAllByName(hostname);
                            if (ipAddresses != null) {
                                for (InetAddress ipAddress : ipAddresses) {
                                    if (ipAddress != null) {
                                        if (ipAddress instanceof Inet4Address) {
                                            ipv4 = ipAddress.getHostAddress();
                                        } else if (ipAddress instanceof Inet6Address) {
                                            ipv6 = ipAddress.getHostAddress();
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            Logger.getLogger(ConnectResponseHandler.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        // hasDevice becomes true when any non-loopback local address has a text
                        // form under 17 characters. A dotted IPv4 address is at most 15
                        // characters, so any such address counts.
                        boolean hasDevice = false;
                        try {
                            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                            if (interfaces != null) {
                                while (interfaces.hasMoreElements()) {
                                    NetworkInterface networkInterface = interfaces.nextElement();
                                    Enumeration inetAddresses = networkInterface.getInetAddresses();
                                    while (inetAddresses != null && inetAddresses.hasMoreElements()) {
                                        InetAddress inetAddress = (InetAddress) inetAddresses.nextElement();
                                        String host = inetAddress.getHostAddress();
                                        if (host != null && !inetAddress.isLoopbackAddress()) {
                                            if (host.length() < 17) {
                                                hasDevice = true;
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            Logger.getLogger(ConnectResponseHandler.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        // Use IPv4 when the device has a short (IPv4) address, otherwise IPv6
                        if (hasDevice) {
                            // When the chosen family has no resolved address, hostAddr stays the
                            // host name and the other family is not tried. For example, with
                            // hasDevice true and only IPv6 results, the name is used.
                            if (ipv4 != null && !ipv4.isEmpty()) {
                                hostAddr = ipv4;
                            }
                        } else if (ipv6 != null && !ipv6.isEmpty()) {
                            hostAddr = ipv6;
                        }

                        ReconnectingFrameHandler reconnectingFrameHandler = new ReconnectingFrameHandler(stringeeClient);
                        // Reads secure from the old connection, so this must stay before
                        // stringeeClient.connection is replaced on the next line.
                        SocketConnection socketConnectionTemp = new SocketConnection(reconnectingFrameHandler, new InetSocketAddress(hostAddr, ServerAddresses.serverAddress.getPort()), stringeeClient.connection.secure, ServerAddresses.serverAddress.getSslAcceptedIP(), stringeeClient.customCertificates, stringeeClient.customCertificatesOnly, stringeeClient.proxyHosts);
                        stringeeClient.connection = socketConnectionTemp;
                        // channelHolder and keepAlive must point at the new connection too, otherwise they keep using
                        // the closed one.
                        if (stringeeClient.channelHolder != null) {
                            stringeeClient.channelHolder.connection = socketConnectionTemp;
                        }
                        if (stringeeClient.keepAlive != null) {
                            stringeeClient.keepAlive.connection = socketConnectionTemp;
                        }
                        // A failure in start() is only logged; the slave error below is reported
                        // either way.
                        try {
                            socketConnectionTemp.start();
                        } catch (Exception ex) {
                            ValueUtils.logError(ConnectResponseHandler.class, ex);
                        }
                    } catch (URISyntaxException ex) {
                        ValueUtils.logError(ConnectResponseHandler.class, ex);
                    }
                }
                StringeeError slaveError = new StringeeError(ret, "Current server is slave.");
                for (StringeeConnectionListener listener : stringeeConnectionListenerList) {
                    stringeeClient.i().execute(() -> listener.onConnectionError(stringeeClient, slaveError));
                }
                if (stringeeConnectionListener != null) {
                    stringeeClient.i().execute(() -> stringeeConnectionListener.onConnectionError(stringeeClient, slaveError));
                }
                Event slaveEvent = new Event(EventNotify.CLIENT_CONNECTION_ERROR.getValue());
                slaveEvent.put("com.stringee.stringee_client", stringeeClient);
                slaveEvent.put("com.stringee.stringee_error", slaveError);
                EventManager.getInstance().sendEvent(slaveEvent);
            } else {
                // Every code other than 0 and 15 lands here, and stringeeClient.m is set to false.
                stringeeClient.m = false;
                // Codes 1 to 8 and 10 add token to refusedTokens; 11, 12 and unknown codes do not. refusedTokens is cleared
                // again on success.
                switch (ret) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 10:
                        stringeeClient.refusedTokens.add(stringeeClient.token);
                        break;
                }
                // Codes without their own case, such as 9 or 13, keep the default message
                // "Authentication failed.".
                String message = "Authentication failed.";
                switch (ret) {
                    case 1:
                        message = "Access token is missing.";
                        break;
                    case 2:
                        message = "Access token can not be decoded.";
                        break;
                    case 3:
                        message = "Access token format is invalid.";
                        break;
                    case 4:
                        message = "HS256 must be used to generate the access token.";
                        break;
                    case 5:
                        message = "API key is not found.";
                        break;
                    case 6:
                        // An expired token also asks for a new one. onRequestNewToken is handed to
                        // i() before onConnectionError below, and the CLIENT_REQUEST_NEW_TOKEN
                        // event goes out before the error event.
                        message = "Access token is expired or invalid.";
                        for (StringeeConnectionListener listener : stringeeConnectionListenerList) {
                            stringeeClient.i().execute(() -> listener.onRequestNewToken(stringeeClient));
                        }
                        if (stringeeConnectionListener != null) {
                            stringeeClient.i().execute(() -> stringeeConnectionListener.onRequestNewToken(stringeeClient));
                        }
                        Event event = new Event(EventNotify.CLIENT_REQUEST_NEW_TOKEN.getValue());
                        event.put("com.stringee.stringee_client", stringeeClient);
                        EventManager.getInstance().sendEvent(event);
                        break;
                    case 7:
                        message = "Access token payload is incorrect.";
                        break;
                    case 8:
                        message = "Project is not found.";
                        break;
                    case 10:
                        message = "Invalid signature.";
                        break;
                    case 11:
                        message = "Account expired.";
                        break;
                    case 12:
                        message = "Account deactivated.";
                        break;
                }
                // Every authentication failure is reported to the listeners and the event bus
                // after the socket has been closed above.
                StringeeError error = new StringeeError(ret, message);
                for (StringeeConnectionListener listener : stringeeConnectionListenerList) {
                    stringeeClient.i().execute(() -> listener.onConnectionError(stringeeClient, error));
                }
                if (stringeeConnectionListener != null) {
                    stringeeClient.i().execute(() -> stringeeConnectionListener.onConnectionError(stringeeClient, error));
                }
                Event event = new Event(EventNotify.CLIENT_CONNECTION_ERROR.getValue());
                event.put("com.stringee.stringee_client", stringeeClient);
                event.put("com.stringee.stringee_error", message);
                EventManager.getInstance().sendEvent(event);
            }
        } catch (JSONException ex) {
            // A JSONException from any step above ends the handling here and is only logged; steps
            // already done are not undone.
            ValueUtils.logError(ConnectResponseHandler.class, ex);
        }
    }
}
