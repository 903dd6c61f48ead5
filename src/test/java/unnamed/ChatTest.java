/*
 * Connects alice, bob and carol before every test, each reporting to its own Recorder, and adds
 * helpers that turn client callbacks into values the tests can wait on. create and fetch send a
 * request, wait for the named callback's value, and then settle the client, so a later store()
 * read sees the row for that user. hold blocks a client's handler so a test can choose the order
 * in which devices handle pushes. assertError checks the code and message of a callback that
 * failed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.stringee.StringeeClient;
import com.stringee.messaging.Conversation;
import com.stringee.messaging.User;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Before;

/**
 * Three connected users, alice, bob and carol, and the helpers the chat tests share.
 */
public abstract class ChatTest extends ServerTest {
    /**
     * ra, rb and rc get the listener calls of alice, bob and carol. results collects callback
     * outcomes under the name given to callback or status, so a name should be awaited before it
     * is used again.
     */
    final Recorder ra = new Recorder(), rb = new Recorder(), rc = new Recorder(), results = new Recorder();
    StringeeClient alice, bob, carol;

    /**
     * Runs before each test, so every test starts with three connected users.
     */
    @Before
    public void users() throws Exception {
        alice = connect("alice", ra);
        bob = connect("bob", rb);
        carol = connect("carol", rc);
    }

    /**
     * Builds Users in argument order; users("carol", "bob") gives carol first, then bob.
     */
    static List<User> users(String... ids) {
        return Stream.of(ids).map(User::new).collect(Collectors.toList());
    }

    /**
     * Turns a participant list back into ids, keeping order, so a list can be compared with
     * List.of(...).
     */
    static List<String> ids(List<User> users) {
        return users.stream().map(User::getUserId).collect(Collectors.toList());
    }

    /** The store the clients of this process share; its rows are kept per user. */
    ConversationStore store() {
        // Any client's context gives the shared instance, so rows for bob and carol are read here
        // too, with the user id chosen on each lookup.
        return ConversationStore.getInstance(alice.context);
    }

    Conversation create(StringeeClient client, boolean group, String... others) throws Exception {
        client.createConversation(users(others), "talk", group, false, results.callback("created"));
        Conversation conversation = results.value("created");
        // Settling before returning keeps the client's store write from racing a caller's store()
        // read.
        settle(client);
        return conversation;
    }

    /** The conversation from the server, stored for the client's user. */
    Conversation fetch(StringeeClient client, String convId) throws Exception {
        client.getConversationFromServer(convId, results.callback("fetched"));
        Conversation conversation = results.value("fetched");
        settle(client);
        return conversation;
    }

    void assertError(int code, String message, String name) throws Exception {
        // Waits for the failure of the callback registered under name; for example, assertError(5,
        // ..., "removed") reads the "removed.error" call, whose args are the code and then the
        // message.
        Call error = results.await(name + ".error");
        assertEquals(code, error.args[0]);
        assertEquals(message, error.args[1]);
    }

    /** Holds the client's frame handling until the latch is counted down, as a device away would. */
    static CountDownLatch hold(StringeeClient client) {
        CountDownLatch latch = new CountDownLatch(1);
        // The task keeps the client's handler h() busy until the latch opens, so frames that
        // arrive meanwhile wait behind it. The caller must count down, or that client never
        // handles another frame.
        client.h().submit(() -> {
            latch.await();
            return null;
        });
        return latch;
    }
}
