/*
 * Buffers outgoing frames and sends them from one daemon thread. send picks a queue by the
 * client's connected flag. The writer blocks on queue and writes each frame to whichever
 * connection is current at that moment. A frame that cannot be written goes back to pendingQueue
 * to wait for the next connect.
 */
package unnamed;

import com.stringee.StringeeClient;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Outgoing frames. Until the client is connected they wait in pendingQueue; the connect reply
 * moves them to queue, which a writer thread sends on the current connection.
 */
public final class ChannelHolder {
    /**
     * Volatile so the writer thread sees a replaced connection; while it is null, every frame
     * taken from queue goes back to pendingQueue.
     */
    public volatile SocketConnection connection;
    public final BlockingQueue<ResponseData> pendingQueue = new LinkedBlockingQueue<>();
    public final BlockingQueue<ResponseData> queue = new LinkedBlockingQueue<>();
    private final StringeeClient client;

    public ChannelHolder(StringeeClient client) {
        this.client = client;
        // Started in the constructor, so the writer runs as soon as the holder exists; as a daemon
        // it does not keep the process alive.
        Thread writer = new Thread(this::write, "frame-writer");
        writer.setDaemon(true);
        writer.start();
    }

    public void send(ResponseData frame) {
        (client.connected ? queue : pendingQueue).add(frame);
    }

    private void write() {
        while (true) {
            try {
                // take blocks until a frame arrives.
                ResponseData frame = queue.take();
                SocketConnection current = connection;
                if (current == null || !current.write(frame)) {
                    pendingQueue.add(frame);
                }
            } catch (InterruptedException ex) {
                // Interruption ends the writer for good, and frames still in the queues are not
                // sent.
                return;
            }
        }
    }
}
