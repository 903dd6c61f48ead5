/*
 * Receives parsed frames and socket events for a StringeeClient connection. handleFrame stamps the
 * socket's receive time and passes each frame to the handler registered for its cmd.
 * onDisconnected reports the drop, marks the current server failed after repeated attempts, raises
 * a one-time error once every server is marked failed, and then reconnects. The reconnect waits
 * with a growing delay, picks the next server, resolves it to IPv4 or IPv6, and starts a new
 * SocketConnection that reports back to this handler. onCertificateInvalid reports error -101.
 * Disconnect and certificate handling run while holding RequestRegistry.roomLock.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.common.SocketAddress;
import com.stringee.common.event.Event;
import com.stringee.common.event.EventManager;
import com.stringee.common.event.EventNotify;
import com.stringee.exception.StringeeError;
import com.stringee.listener.StringeeConnectionListener;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class được socket sử dụng để xử lý data nhận về, cập nhật thời điểm nhận data cuối cùng
 * và kết nối lại khi socket bị ngắt kết nối
 */
public final class ReconnectingFrameHandler extends PacketFrameReader {

    /**
     * Shared with the response handlers, which receive it as their client argument.
     */
    public final StringeeClient client;
    /**
     * Passed to onConnectionDisconnected and to the event; when false, onDisconnected only reports
     * and does not reconnect.
     */
    public boolean reconnecting = true;
    /**
     * Sleep before the next attempt. It doubles after each sleep and is capped at 2000, so the
     * waits go 500, 1000, 2000, 2000 ms.
     */
    public int retryDelay = 500; // 500ms
    /**
     * Keeps the "all servers failed" error (-100) to one report per handler instance.
     */
    public boolean allServersFailed = false;

    public ReconnectingFrameHandler(StringeeClient client) {
        this.client = client;
    }

    @Override
    public void handleFrame(ResponseData rd, SocketConnection socket) {
        // Frames from a null socket are dropped before the timestamp is updated.
        synchronized (RequestRegistry.roomLock) {
            if (socket == null) {
                return;
            }
        }
        // Set for every frame, even one with no registered handler.
        socket.lastReceivedTime = System.currentTimeMillis();

        // Handlers are keyed by the frame's cmd short. A cmd with no handler is dropped silently.
        BaseResponseHandler handler = BaseResponseHandler.handlerRegistry.handlers.get(rd.cmd);
        if (handler != null) {
            try {
                // Any exception from a handler is logged here, so it does not reach the frame loop
                // that called handleFrame.
                handler.handle(rd, client);
            } catch (Exception e) {
                Logger.getLogger(ReconnectingFrameHandler.class.getName()).log(Level.SEVERE, null, e);
            }
        }
    }

    @Override
    public void onDisconnected(SocketConnection socket) {
        // The whole method runs while holding roomLock, including the retry sleep below, so other
        // code that takes this lock waits for the reconnect to start.
        synchronized (RequestRegistry.roomLock) {
            if (socket == null) {
                return;
            }
            // Cleared before listeners are queued, so they see the client as disconnected.
            client.connected = false;
            List<StringeeConnectionListener> listeners = client.getConnectionListeners();
            StringeeConnectionListener globalConnectionListener = client.connectionListener;
            for (StringeeConnectionListener listener : listeners) {
                client.i().execute(() -> listener.onConnectionDisconnected(client, reconnecting));
            }
            if (globalConnectionListener != null) {
                client.i().execute(() -> globalConnectionListener.onConnectionDisconnected(client, reconnecting));
            }
            // Publish Event
            final Event event = new Event(EventNotify.CLIENT_CONNECTION_DISCONNECTED.getValue());
            event.put("com.stringee.stringee_client", client);
            event.put("com.stringee.is_reconnecting", reconnecting);
            EventManager.getInstance().sendEvent(event);
            // After a rotation client.failedAttempts is set to -1 and is incremented after each attempt. So one
            // server is tried three times (failedAttempts = -1, 0, 1) before it reaches 2 and the next server is
            // taken.
            if (client.failedAttempts >= 2) {
                // failedIps records each server IP only once, however often that server fails.
                if (!ServerAddresses.failedIps.contains(ServerAddresses.currentServer.getIp())) {
                    ServerAddresses.failedIps.add(ServerAddresses.currentServer.getIp());
                }
                // Only the counts are compared. Example: with 3 entries in servers, the error
                // fires when the third distinct IP is added.
                if (ServerAddresses.failedIps.size() == ServerAddresses.servers.size()) {
                    //Notify error - Cannot connect to any servers
                    if (!allServersFailed) {
                        allServersFailed = true;
                        StringeeError error = new StringeeError(-100, "Failed to connect after retrying all servers");
                        for (StringeeConnectionListener listener : listeners) {
                            client.i().execute(() -> listener.onConnectionError(client, error));
                        }
                        if (globalConnectionListener != null) {
                            client.i().execute(() -> globalConnectionListener.onConnectionError(client, error));
                        }
                        // Publish Event
                        final Event event2 = new Event(EventNotify.CLIENT_CONNECTION_ERROR.getValue());
                        event2.put("com.stringee.stringee_client", client);
                        event2.put("com.stringee.stringee_error", error);
                        EventManager.getInstance().sendEvent(event2);
                    }
                }
            }
            // Everything below runs only when a retry follows; otherwise the disconnect is just
            // reported.
            if (reconnecting) {
                try {
                    // Blocks this thread for the current delay; an interrupt is logged and the
                    // reconnect goes ahead at once.
                    Thread.sleep(retryDelay);
                } catch (InterruptedException ex) {
                    Logger.getLogger(ReconnectingFrameHandler.class.getName()).log(Level.SEVERE, null, ex);
                }
                retryDelay *= 2;
                if (retryDelay > 2000) {
                    retryDelay = 2000;
                }
                // serverIndex -1 stands for ServerAddresses.defaultServer, as the choice of
                // socketAddress below shows.
                int currentIndex = client.serverIndex;
                // Moves on only after enough failures. From -1 it goes to 0, and from the last
                // index it wraps to 0. Example with 3 servers: 0, 1, 2, 0.
                if (client.failedAttempts >= 2) {
                    if (currentIndex == -1) {
                        currentIndex = 0;
                    } else if (currentIndex > ServerAddresses.servers.size() - 2) {
                        currentIndex = 0;
                    } else {
                        currentIndex++;
                    }
                    client.serverIndex = currentIndex;
                    // Reset to -1 so the increment at the end of this attempt brings it to 0,
                    // giving the new server its three tries.
                    client.failedAttempts = -1;
                }
                SocketAddress socketAddress = currentIndex == -1 ? ServerAddresses.defaultServer : ServerAddresses.servers.get(currentIndex);
                ServerAddresses.currentServer = socketAddress;
                String ip = socketAddress.getIp();
                String ipv4 = "";
                String ipv6 = "";
                try {
                    // The last IPv4 and the last IPv6 address found are kept. If resolution fails,
                    // both stay "" and the original ip string is used as is.
                    InetAddress[] addresses = InetAddress.getAllByName(ip);
                    if (addresses != null) {
                        for (InetAddress addr : addresses) {
                            if (addr != null) {
                                if (addr instanceof Inet4Address) {
                                    ipv4 = addr.getHostAddress();
                                } else if (addr instanceof Inet6Address) {
                                    ipv6 = addr.getHostAddress();
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    Logger.getLogger(ReconnectingFrameHandler.class.getName()).log(Level.SEVERE, null, ex);
                }
                int port = socketAddress.getPort();
                String sslAcceptedIP = socketAddress.getSslAcceptedIP();
                boolean hasLocalAddress = false;
                try {
                    Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                    if (interfaces != null) {
                        while (interfaces.hasMoreElements()) {
                            NetworkInterface current = interfaces.nextElement();
                            Enumeration<InetAddress> addressEnumeration = current.getInetAddresses();
                            if (addressEnumeration != null) {
                                while (addressEnumeration.hasMoreElements()) {
                                    InetAddress addr = addressEnumeration.nextElement();
                                    String hostAddress = addr.getHostAddress();
                                    // A dotted IPv4 string is at most 15 characters, so any
                                    // non-loopback IPv4 address passes this test; short IPv6 text
                                    // can pass too.
                                    if (hostAddress != null && !addr.isLoopbackAddress() && hostAddress.length() < 17) {
                                        hasLocalAddress = true;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    Logger.getLogger(ReconnectingFrameHandler.class.getName()).log(Level.SEVERE, null, ex);
                }
                // Có địa chỉ cục bộ ngắn (không phải loopback) thì dùng IPv4 của server, ngược lại dùng IPv6
                if (hasLocalAddress) {
                    // If the preferred family was not resolved, ip keeps the address string from
                    // socketAddress.
                    if (!ValueUtils.isEmpty(ipv4)) {
                        ip = ipv4;
                    }
                } else {
                    if (!ValueUtils.isEmpty(ipv6)) {
                        ip = ipv6;
                    }
                }
                // The new connection keeps the SSL setting of the socket that dropped.
                boolean enableSSL = socket.secure;
                List customCertificates = client.customCertificates;
                boolean customCertificatesOnly = client.customCertificatesOnly;
                List proxyHosts = client.proxyHosts;
                // The new connection gets this handler, so its frames and its own disconnect come
                // back to handleFrame and onDisconnected.
                SocketConnection conn = new SocketConnection(this, new InetSocketAddress(ip, port), enableSSL, sslAcceptedIP, customCertificates, customCertificatesOnly, proxyHosts);
                // client.channelHolder and client.keepAlive, when set, are pointed at the new connection before it
                // starts.
                client.connection = conn;
                if (client.channelHolder != null) {
                    client.channelHolder.connection = conn;
                }
                if (client.keepAlive != null) {
                    client.keepAlive.connection = conn;
                }
                try {
                    // A failure to start is only logged. client.failedAttempts is still incremented, so it
                    // counts as an attempt.
                    conn.start();
                } catch (Exception ex) {
                    Logger.getLogger(ReconnectingFrameHandler.class.getName()).log(Level.SEVERE, null, ex);
                }
                client.failedAttempts++;
            }
        }
    }

    @Override
    public void onCertificateInvalid() {
        // Only reports the error. No reconnect is started from here.
        synchronized (RequestRegistry.roomLock) {
            StringeeError error = new StringeeError(-101, "Certificate is invalid");
            List<StringeeConnectionListener> listeners = client.getConnectionListeners();
            for (StringeeConnectionListener listener : listeners) {
                client.i().execute(() -> listener.onConnectionError(client, error));
            }
            StringeeConnectionListener globalConnectionListener = client.connectionListener;
            if (globalConnectionListener != null) {
                client.i().execute(() -> globalConnectionListener.onConnectionError(client, error));
            }
            // Publish Event
            final Event event2 = new Event(EventNotify.CLIENT_CONNECTION_ERROR.getValue());
            event2.put("com.stringee.stringee_client", client);
            event2.put("com.stringee.stringee_error", error);
            EventManager.getInstance().sendEvent(event2);
        }
    }
}
