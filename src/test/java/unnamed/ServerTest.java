/*
 * Base for tests that run a StandInServer in the same process and talk to it through
 * StringeeClient objects under Robolectric. Before each test a server is started and the static
 * ServerAddresses lists are cleared; after it every client made by client() is disconnected and
 * the server stopped. Recorder turns every listener callback into a Call on a blocking queue, and
 * its await, awaitAll, none, value and change methods let tests wait for callbacks by name. The
 * helpers until and settle wait for a condition or for queued client work, and connect gives a
 * client already connected as a user.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;

import com.stringee.StringeeClient;
import com.stringee.call.StringeeCall;
import com.stringee.call.StringeeCall2;
import com.stringee.common.SocketAddress;
import com.stringee.exception.StringeeError;
import com.stringee.listener.StatusListener;
import com.stringee.listener.StringeeConnectionListener;
import com.stringee.messaging.ChatRequest;
import com.stringee.messaging.Conversation;
import com.stringee.messaging.StringeeChange;
import com.stringee.messaging.User;
import com.stringee.messaging.listeners.CallbackListener;
import com.stringee.messaging.listeners.ChangeEventListener;
import com.stringee.messaging.listeners.LiveChatEventListener;
import com.stringee.messaging.listeners.UserTypingEventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Starts the stand-in server in process and connects clients to it as an app would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected StandInServer server;
    protected int port;
    protected final List<StringeeClient> clients = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new StandInServer("SK1", "secret");
        // The port returned here is the one client() points every client at.
        port = server.listen(0);
        // ServerAddresses holds static lists that outlive a single test; clearing them keeps
        // entries from an earlier test out of this one.
        ServerAddresses.failedIps.clear();
        ServerAddresses.usedIps.clear();
    }

    @After
    public void stopServer() {
        // Disconnects every client made through client(), including ones a test never connected,
        // before the server goes away.
        for (StringeeClient client : clients) {
            client.disconnect();
        }
        server.stop();
    }

    /** What a listener was told: the callback's name and its arguments. */
    public static final class Call {
        public final String name;
        /**
         * The listener's arguments in callback order; tests index into it, e.g. args[0] for a user
         * id.
         */
        public final Object[] args;

        Call(String name, Object... args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            // Gives the form tests compare against: name "left.error" with args 2 and "Not in the
            // room" prints as "left.error[2, Not in the room]".
            return name + Arrays.toString(args);
        }
    }

    /** Records every listener call of a client, in order. */
    public static class Recorder extends StatusListener implements StringeeConnectionListener, ChangeEventListener, LiveChatEventListener, UserTypingEventListener {
        /**
         * Callbacks append here from whichever thread calls them; the queue is thread-safe, and
         * every wait method removes what it polls.
         */
        public final LinkedBlockingQueue<Call> calls = new LinkedBlockingQueue<>();

        protected void add(String name, Object... args) {
            calls.add(new Call(name, args));
        }

        /** Waits for the next call with this name, skipping others. */
        public Call await(String name) throws InterruptedException {
            return await(name, 10000);
        }

        public Call await(String name, long millis) throws InterruptedException {
            // One deadline for the whole wait: each poll uses only the time left, so skipped calls
            // do not extend it. Calls with other names are removed and lost, e.g. awaiting "sent"
            // on [onChangeEvent, sent] drops the change event; once no time is left poll gives
            // null at once.
            long end = System.currentTimeMillis() + millis;
            Call call;
            while ((call = calls.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
                if (call.name.equals(name)) {
                    return call;
                }
            }
            throw new AssertionError("no " + name);
        }

        /** Waits for one call of each name, in any order; returns them by name. */
        public java.util.Map<String, Call> awaitAll(String... names) throws InterruptedException {
            // A name listed twice needs two calls but the map keeps only the later; unwanted calls
            // are discarded, and the deadline is a fixed 10 s.
            java.util.Map<String, Call> found = new java.util.HashMap<>();
            List<String> wanted = new ArrayList<>(Arrays.asList(names));
            long end = System.currentTimeMillis() + 10000;
            Call call;
            while (!wanted.isEmpty() && (call = calls.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
                if (wanted.remove(call.name)) {
                    found.put(call.name, call);
                }
            }
            if (!wanted.isEmpty()) {
                // The message lists the names still wanted when time ran out.
                throw new AssertionError("no " + wanted);
            }
            return found;
        }

        /** Asserts that no call with this name comes within the time. */
        public void none(String name, long millis) throws InterruptedException {
            long end = System.currentTimeMillis() + millis;
            Call call;
            // Math.max keeps the timeout from going negative, so with millis 0 this just drains
            // calls already queued without waiting; every polled call is consumed, matching or
            // not.
            while ((call = calls.poll(Math.max(0, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
                if (call.name.equals(name)) {
                    throw new AssertionError("unexpected " + call);
                }
            }
        }

        /** Waits for the next call with this name and gives its first argument. */
        @SuppressWarnings("unchecked")
        public <T> T value(String name) throws InterruptedException {
            // Unchecked cast: a wrong T surfaces as a ClassCastException at the caller's
            // assignment, not here.
            return (T) await(name).args[0];
        }

        /** Waits for the next change (of this type, or any if null) to a kind of object; gives the object. */
        public <T> T change(StringeeChange.Type type, Class<T> kind) throws InterruptedException {
            while (true) {
                // Takes onChangeEvent calls one after another, discarding those of another type or
                // kind; a null type matches any. The loop has no limit of its own and ends with
                // await's AssertionError once no change event comes within 10 s.
                StringeeChange change = value("onChangeEvent");
                if ((type == null || change.getChangeType() == type) && kind.isInstance(change.getObject())) {
                    return kind.cast(change.getObject());
                }
            }
        }

        public <T> CallbackListener<T> callback(String name) {
            return new CallbackListener<T>() {
                @Override
                public void onSuccess(T result) {
                    // Success records the name with the result as args[0], which value reads back;
                    // failure records name + ".error", so a waiter on the success name skips it.
                    add(name, result);
                }

                @Override
                public void onError(StringeeError error) {
                    add(name + ".error", error.getCode(), error.getMessage());
                }
            };
        }

        public StatusListener status(String name) {
            // Same naming as callback, for operations without a result: the name alone on success.
            return new StatusListener() {
                @Override
                public void onSuccess() {
                    add(name);
                }

                @Override
                public void onError(StringeeError error) {
                    add(name + ".error", error.getCode(), error.getMessage());
                }
            };
        }

        @Override
        public void onSuccess() {
            // Recorder is itself a StatusListener, so it can be passed where one is needed; its
            // own results come as "onSuccess" and "onError".
            add("onSuccess");
        }

        @Override
        public void onError(StringeeError error) {
            add("onError", error.getCode(), error.getMessage());
        }

        @Override
        public void onConnectionConnected(StringeeClient client, boolean isReconnecting) {
            add("onConnectionConnected", client, isReconnecting);
        }

        @Override
        public void onConnectionDisconnected(StringeeClient client, boolean isReconnecting) {
            add("onConnectionDisconnected", client, isReconnecting);
        }

        @Override
        public void onIncomingCall(StringeeCall call) {
            add("onIncomingCall", call);
        }

        @Override
        public void onIncomingCall2(StringeeCall2 call) {
            add("onIncomingCall2", call);
        }

        @Override
        public void onConnectionError(StringeeClient client, StringeeError error) {
            // The client is not kept; only code and message, as for status errors.
            add("onConnectionError", error.getCode(), error.getMessage());
        }

        @Override
        public void onRequestNewToken(StringeeClient client) {
            add("onRequestNewToken", client);
        }

        @Override
        public void onCustomMessage(String from, JSONObject message) {
            add("onCustomMessage", from, message);
        }

        @Override
        public void onTopicMessage(String from, JSONObject message) {
            add("onTopicMessage", from, message);
        }

        @Override
        public void onChangeEvent(StringeeChange change) {
            // change reads the StringeeChange back from args[0].
            add("onChangeEvent", change);
        }

        @Override
        public void onConversationEnded(Conversation conversation, User endedBy) {
            add("onConversationEnded", conversation, endedBy);
        }

        @Override
        public void onHandleOnAnotherDevice(ChatRequest request, ChatRequest.State state) {
            add("onHandleOnAnotherDevice", request, state);
        }

        @Override
        public void onReceiveChatRequest(ChatRequest request) {
            add("onReceiveChatRequest", request);
        }

        @Override
        public void onReceiveTransferChatRequest(ChatRequest request) {
            add("onReceiveTransferChatRequest", request);
        }

        @Override
        public void onTimeoutAnswerChat(ChatRequest request) {
            add("onTimeoutAnswerChat", request);
        }

        @Override
        public void onTimeoutInQueue(Conversation conversation) {
            add("onTimeoutInQueue", conversation);
        }

        @Override
        public void onEndTyping(Conversation conversation, User user) {
            add("onEndTyping", conversation, user);
        }
    }

    /** A client for the app's part: listeners set, pointed at the stand-in; not yet connected. */
    protected StringeeClient client(Recorder recorder) {
        // Built on the Robolectric application; the host list holds only the local address with
        // the server's port, and one recorder takes every listener's calls.
        StringeeClient client = new StringeeClient(RuntimeEnvironment.getApplication());
        client.setHost(List.of(new SocketAddress("127.0.0.1", port, "127.0.0.1")));
        client.setConnectionListener(recorder);
        client.setChangeEventListener(recorder);
        client.setLiveChatEventListener(recorder);
        client.setUserTypingEventListener(recorder);
        // Recorded so stopServer disconnects it, whether or not it was ever connected.
        clients.add(client);
        return client;
    }

    /** Waits until the work queued so far on the client's frame, store and listener threads is done. */
    /** Waits until the condition holds. */
    protected static void until(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Checks the condition first, then every 20 ms, and fails with an AssertionError once 10 s
        // pass; an exception thrown by the condition ends the wait at once.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met");
            }
        }
    }

    protected static void settle(StringeeClient client) throws Exception {
        // Submits a no-op to each of h(), g() and i() in turn and blocks on its Future, so get
        // rethrows a failure as ExecutionException; tests call it before reading the store or
        // asserting that nothing more arrives.
        client.h().submit(() -> null).get();
        client.g().submit(() -> null).get();
        client.i().submit(() -> null).get();
    }

    /** A client connected as userId. */
    protected StringeeClient connect(String userId, Recorder recorder) throws InterruptedException {
        StringeeClient client = client(recorder);
        // The wait discards earlier calls and skips an onConnectionError, so a refused connection
        // ends in await's AssertionError after 10 s.
        client.connect(server.token(userId, 3600));
        assertNotNull(recorder.await("onConnectionConnected"));
        return client;
    }
}
