/*
 * Feeds raw bytes straight to the frame parser. Each complete frame's reply must reach the status
 * listener registered under its requestId, and a trailing partial frame must stay in the buffer
 * until its remaining bytes arrive. Listeners are placed in RequestRegistry.statusListeners by
 * request id and report into a blocking queue. The test polls that queue with timeouts, since
 * handling may finish after parseFrames returns.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.stringee.StringeeClient;
import com.stringee.exception.StringeeError;
import com.stringee.listener.StatusListener;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Bytes from the socket reach the handler registered for their cmd, and its listener.
 */
@RunWith(RobolectricTestRunner.class)
public class FramePathTest {

    /**
     * Builds the bytes of one frame whose payload is data, sent under cmd.
     */
    private static byte[] frame(short cmd, JSONObject data) {
        ResponseData rd = new ResponseData(cmd);
        rd.data = data;
        return rd.toBytes();
    }

    @Test
    public void splitFrameAndUnknownCmdReachOnlyTheRegisteredHandler() throws Exception {
        StringeeClient client = new StringeeClient(RuntimeEnvironment.getApplication());
        ReconnectingFrameHandler reader = new ReconnectingFrameHandler(client);
        // The connection exists only so parseFrames has a socket to mark; lastReceivedTime is
        // checked afterwards.
        SocketConnection socket = new SocketConnection(reader, null, false, null, null, false, null);
        BlockingQueue<String> results = new LinkedBlockingQueue<>();
        // 7001 reports success only, while 7002 reports both success and error.
        RequestRegistry.statusListeners.put(7001, new StatusListener() {
            @Override
            public void onSuccess() {
                results.add("success");
            }
        });
        RequestRegistry.statusListeners.put(7002, new StatusListener() {
            @Override
            public void onSuccess() {
                results.add("success");
            }

            @Override
            public void onError(StringeeError error) {
                results.add(error.getCode() + " " + error.getMessage());
            }
        });
        // The unknown cmd 9999 also carries requestId 7001, so a second "success" would show that
        // it reached the listener.
        byte[] unknown = frame((short) 9999, new JSONObject().put("r", 0).put("requestId", 7001));
        byte[] first = frame(MessageType.CUSTOM_MESSAGE, new JSONObject().put("r", 0).put("requestId", 7001));
        // r 3 with a message makes onError report "3 No such user".
        byte[] second = frame(MessageType.CUSTOM_MESSAGE, new JSONObject().put("r", 3).put("requestId", 7002).put("message", "No such user"));
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        // Two whole frames are followed by the first 5 bytes of the third, so parsing must stop at
        // the partial frame.
        buffer.put(unknown).put(first).put(second, 0, 5).flip();
        reader.parseFrames(socket, buffer);
        // Exactly the 5 partial bytes remain unread.
        assertEquals(5, buffer.remaining());
        assertTrue(socket.lastReceivedTime > 0);
        assertEquals("success", results.poll(5, TimeUnit.SECONDS));
        // Only one success arrives, and 7002 stays silent because its frame is incomplete.
        assertEquals(null, results.poll(300, TimeUnit.MILLISECONDS));

        // compact moves the 5 unread bytes to the front, and the rest of the third frame is
        // appended, so the next parse sees it whole.
        buffer.compact().put(second, 5, second.length - 5).flip();
        reader.parseFrames(socket, buffer);
        assertEquals(0, buffer.remaining());
        assertEquals("3 No such user", results.poll(5, TimeUnit.SECONDS));
    }
}
