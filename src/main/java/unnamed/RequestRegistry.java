/*
 * Static registries shared for the whole process between the code that sends requests and the
 * response handlers, keyed by requestId or by string. They are ConcurrentHashMaps, so handlers
 * running as separate tasks can read them.
 */
package unnamed;

import com.stringee.listener.StatusListener;
import com.stringee.messaging.StringeeObject;
import com.stringee.video.StringeeScreenCapture;

import java.util.concurrent.ConcurrentHashMap;

public final class RequestRegistry {
    /**
     * 15 * 3000 = 45000.
     */
    public static final Integer requestTimeoutMillis = 15 * 3000;
    public static final Object lock = new Object();
    /**
     * Seconds since the epoch minus a fixed offset, computed once when the class loads.
     */
    public static int startSeconds = ((int) (System.currentTimeMillis() / 1000) - 1394583259);

    public static final Object roomLock;
    public static final ConcurrentHashMap<String, StringeeScreenCapture> screenCaptures;
    /**
     * DeleteConversationHandler and StatusResponseHandler3 read this by the reply's requestId and
     * do not remove entries.
     */
    public static final ConcurrentHashMap<Integer, StatusListener> statusListeners;
    public static final ConcurrentHashMap<Integer, StringeeObject> stringeeObjects;

    static {
        roomLock = new Object();
        statusListeners = new ConcurrentHashMap<>();
        stringeeObjects = new ConcurrentHashMap<>();
        screenCaptures = new ConcurrentHashMap<>();
    }
}
