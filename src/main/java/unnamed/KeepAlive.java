/*
 * A daemon thread that wakes every 15 seconds while the client is connected. It either writes a
 * content-less PING on the current connection or closes that connection when nothing has arrived
 * for over 45 seconds. connection is a public field that other code sets, and an interrupt during
 * the sleep ends the loop.
 */
package unnamed;

import com.stringee.StringeeClient;

/**
 * Pings the server while connected, and closes a connection that has been silent too long, so
 * that ReconnectingFrameHandler connects again.
 */
public final class KeepAlive extends Thread {
    private static final long intervalMillis = 15000;
    private static final long timeoutMillis = 45000;
    public volatile SocketConnection connection;
    public volatile boolean started;
    private final StringeeClient client;

    public KeepAlive(StringeeClient client) {
        super("keep-alive");
        setDaemon(true);
        this.client = client;
    }

    @Override
    public synchronized void start() {
        started = true;
        super.start();
    }

    @Override
    public void run() {
        while (true) {
            try {
                Thread.sleep(intervalMillis);
            } catch (InterruptedException ex) {
                return;
            }
            SocketConnection current = connection;
            if (current == null || !client.connected) {
                continue;
            }
            // Example: with the last frame received at 0 s, the checks near 15 and 30 s ping. A
            // check exactly 45000 ms later still pings, since the limit must be exceeded, and the
            // check near 60 s closes.
            if (System.currentTimeMillis() - current.lastReceivedTime > timeoutMillis) {
                current.close();
            } else {
                current.write(new ResponseData(MessageType.PING));
            }
        }
    }
}
