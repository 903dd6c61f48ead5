/*
 * Exercises account-level client features against the server that ServerTest supplies: push-token
 * registration and unregistration, retried stats uploads, custom and topic messages, blocking, and
 * user info. Each test connects users through connect with a Recorder and triggers an action. It
 * then waits on a named callback with await, or on a condition with until. Finally it compares
 * what the client stored in PushTokenStore preferences with what the server holds in users or
 * statsReceived. ValueUtils.statsUrl is static, so clearStatsUrl resets it after every test and
 * one test's stats address cannot reach the next.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.stringee.StringeeClient;
import com.stringee.common.event.Event;
import com.stringee.common.event.EventManager;
import com.stringee.common.event.EventNotify;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Push tokens, stats, custom and topic messages, blocks and user info.
 */
public class AccountTest extends ServerTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Push tokens are keyed by this package name, both in the server's pushTokens object and in
     * the client's push_register_ preference key.
     */
    private final String pkg = app.getPackageName();

    @After
    public void clearStatsUrl() {
        ValueUtils.statsUrl = null;
    }

    private static String args(Call call) {
        return Arrays.toString(call.args);
    }

    private String pref(String key) {
        // getInstance is called only for its effect before the static preferences field is read.
        // getString returns null when the key is absent.
        PushTokenStore.getInstance(app);
        return PushTokenStore.preferences.getString(key, null);
    }

    private String serverTokens(String userId) {
        // Yields the JSON text of the user's token array for this package, for example ["T1"].
        // optJSONArray gives null when the package has no entry, so callers use it only after a
        // registration reached the server.
        return server.users.get(userId).optJSONObject("pushTokens").optJSONArray(pkg).toString();
    }

    @Test
    public void registerPushTokenFailsThenIsSentAgainOnConnect() throws Exception {
        Recorder recorder = new Recorder();
        StringeeClient alice = connect("alice", recorder);
        alice.registerPushToken("T1", recorder.status("register"));
        // Code 1 means the server has no push package configured. The client still stores the
        // token with status fail, which the until below waits for.
        assertEquals("[1, Fail to register push token. Package name is not configured.]", args(recorder.await("register.error")));
        until(() -> pref("push_register_" + pkg).equals("{\"token\":\"T1\",\"status\":\"fail\"}"));

        // Configures the package through the server console. The next connection resends the
        // stored failed token, so the stored status flips to registered and T1 lands on the
        // server.
        server.console("push-package " + pkg);
        Recorder again = new Recorder();
        StringeeClient restarted = connect("alice", again);
        until(() -> pref("push_register_" + pkg).contains("\"registered\""));
        assertEquals("[\"T1\"]", serverTokens("alice"));
        // code 2: the server has it already, which is a success too
        restarted.registerPushToken("T1", again.status("register"));
        again.await("register");
        // Registering a token the server already has still leaves the stored record exactly T1
        // with status registered.
        until(() -> pref("push_register_" + pkg).equals("{\"token\":\"T1\",\"status\":\"registered\"}"));
    }

    @Test
    public void unregisterPushTokenPrunesOwnEntriesAndIsSentAgainOnConnect() throws Exception {
        Recorder bobs = new Recorder();
        StringeeClient bob = connect("bob", bobs);
        bob.unregisterPushToken("B1", bobs.status("unregister"));
        assertEquals("[1, Fail to unregister push token. Package name is not configured.]", args(bobs.await("unregister.error")));
        server.console("push-package " + pkg);
        bob.unregisterPushToken("B1", bobs.status("unregister"));
        // Once the package is configured, unregistering an unknown token gives code 2 instead of
        // code 1.
        assertEquals("[2, Fail to unregister push token. Device token does not exist.]", args(bobs.await("unregister.error")));
        String bobEntry = "{\"user_name\":\"" + pkg + ".1.bob\",\"token\":\"B1\",\"user_id\":\"bob\",\"project_id\":1}";
        // Both failed unregister attempts stored an entry, so the list holds the same bob entry
        // twice. Its user_name joins the package, the project id 1 and the user id with dots.
        String bobsOnly = "[" + bobEntry + "," + bobEntry + "]";
        assertEquals(bobsOnly, pref("push_unregister"));

        Recorder recorder = new Recorder();
        StringeeClient alice = connect("alice", recorder);
        alice.registerPushToken("T1", recorder.status("register"));
        alice.registerPushToken("T2", recorder.status("register"));
        recorder.await("register");
        recorder.await("register");
        alice.unregisterPushToken("T1", recorder.status("unregister"));
        recorder.await("unregister");
        // alice's successful unregister of T1 adds nothing to the stored list and removes only T1
        // on the server, leaving T2. bob's two entries stay.
        assertEquals(bobsOnly, pref("push_unregister"));
        assertEquals("[\"T2\"]", serverTokens("alice"));

        // unregistered while offline: the frame is lost with the app, the stored entry is not
        alice.disconnect();
        alice.unregisterPushToken("T2", recorder.status("unregister"));
        assertTrue(pref("push_unregister").contains("T2"));
        connect("alice", new Recorder());
        // On reconnect, alice's client resends the stored T2 unregister and prunes only her entry.
        // bob's entries remain, and the server's list for alice ends empty.
        until(() -> pref("push_unregister").equals(bobsOnly));
        assertEquals("[]", serverTokens("alice"));
    }

    @Test
    public void failedStatsAreSentAgainOnConnectInChunks() throws Exception {
        JSONArray records = new JSONArray();
        // 150 records in one failed upload give the chunked retry below something to split.
        for (int i = 0; i < 150; i++) {
            records.put(new JSONObject().put("i", i));
        }
        // no stats address yet: the upload fails and the records are kept
        ValueUtils.sendStats(app, "old", "call", ValueUtils.getDeviceInfo(app), records);
        ValueUtils.sendStats(app, "old", "room", ValueUtils.getDeviceInfo(app), new JSONArray().put(new JSONObject().put("i", 0)));
        // Waits until both failed uploads are kept in the stats preference. At this point no
        // client exists yet.
        until(() -> pref("stats") != null && pref("stats").contains("room"));

        Recorder recorder = new Recorder();
        StringeeClient client = client(recorder);
        // The stats address is set before connect, so the retry that connecting triggers has a URL
        // to post to.
        client.setStatsUrl("http://127.0.0.1:" + server.listenHttp(0) + "/stats");
        client.connect(server.token("alice", 3600));
        recorder.await("onConnectionConnected");
        // A null stats preference means every kept record was uploaded and the store was cleared.
        until(() -> pref("stats") == null);
        List<String> uploads = new ArrayList<>();
        for (JSONObject upload : server.statsReceived) {
            uploads.add(upload.getString("action") + " " + upload.getJSONArray("stats").length() + " " + upload.getJSONObject("device").getString("packageName"));
        }
        // The 150 call records come back in chunks of 61, 60 and 29 (61 + 60 + 29 = 150), followed
        // by the single room record. Each upload's device info carries this app's package.
        assertEquals("[call 61 " + pkg + ", call 60 " + pkg + ", call 29 " + pkg + ", room 1 " + pkg + "]", uploads.toString());
        // The third chunk's last record, at index 28, is i = 149, so the records keep their order
        // across chunks.
        assertEquals(149, server.statsReceived.get(2).getJSONArray("stats").getJSONObject(28).getInt("i"));
    }

    @Test
    public void customMessageReachesTheOtherUser() throws Exception {
        Recorder alices = new Recorder();
        Recorder bobs = new Recorder();
        StringeeClient alice = connect("alice", alices);
        StringeeClient bob = connect("bob", bobs);
        LinkedBlockingQueue<Event> events = new LinkedBlockingQueue<>();
        // Subscribing to EventManager checks that a delivered custom message is also published as
        // an event, not only passed to the listener.
        EventManager.Subscriber subscriber = events::add;
        EventManager.getInstance().register(subscriber);
        try {
            // a capture request for no call of bob's is not a custom message for the app
            alice.sendCustomMessage("bob", new JSONObject().put("type", "capture-request").put("call_id", "none"), alices.status("sent"));
            alice.sendCustomMessage("bob", new JSONObject().put("text", "hi"), alices.status("sent"));
            alices.await("sent");
            alices.await("sent");
            // Only the plain message reaches bob's listener, with alice as sender; the capture
            // request was filtered out.
            assertEquals("[alice, {\"text\":\"hi\"}]", args(bobs.await("onCustomMessage")));
            Event event;
            // Skips other events, waiting up to 10 s for each. poll returns null on timeout, and
            // getName then throws, which fails the test.
            do {
                event = events.poll(10, TimeUnit.SECONDS);
            } while (!event.getName().equals(EventNotify.CLIENT_RECEIVE_CUSTOM_MESSAGE.getValue()));
            // The event carries the receiving client, bob, and the message under these two keys.
            assertEquals(bob, event.get("com.stringee.stringee_client"));
            assertEquals("{\"text\":\"hi\"}", event.get("com.stringee.message").toString());
        } finally {
            // Unregistering in finally keeps the subscriber from outliving this test on
            // EventManager.getInstance().
            EventManager.getInstance().unregister(subscriber);
        }
    }

    @Test
    public void topicMessageFromTheConsole() throws Exception {
        Recorder recorder = new Recorder();
        connect("alice", recorder);
        server.console("topic backend {\"text\": \"news\"}");
        // The server wraps the console payload under message and adds userId set to the sender
        // name, backend.
        assertEquals("[backend, {\"message\":{\"text\":\"news\",\"userId\":\"backend\"}}]", args(recorder.await("onTopicMessage")));
    }

    @Test
    public void blockUserStopsTheirCustomMessages() throws Exception {
        Recorder alices = new Recorder();
        Recorder bobs = new Recorder();
        StringeeClient alice = connect("alice", alices);
        StringeeClient bob = connect("bob", bobs);
        bob.blockUser("alice", bobs.status("block"));
        bobs.await("block");
        alice.sendCustomMessage("bob", new JSONObject().put("text", "hi"), alices.status("sent"));
        // Once bob blocks alice, her message fails with code 3 naming bob. Blocking oneself then
        // fails with code 1.
        assertEquals("[3, Blocked by bob.]", args(alices.await("sent.error")));
        bob.blockUser("bob", bobs.status("block"));
        assertEquals("[1, Fail to block]", args(bobs.await("block.error")));
    }

    @Test
    public void updateUserInfoNamesTheUserInLaterConnects() throws Exception {
        Recorder recorder = new Recorder();
        StringeeClient alice = connect("alice", recorder);
        alice.updateUserInfo("Alice A", null, recorder.status("update"));
        recorder.await("update");
        assertEquals("Alice A", server.users.get("alice").getString("name"));
        // The second connection is what brings the stored name into ConversationStore. until polls
        // for it because this happens after connecting.
        settle(alice);
        connect("alice", new Recorder());
        until(() -> "Alice A".equals(ConversationStore.getInstance(app).getUser("alice").getName()));
    }

    @Test
    public void statusRepliesCarryTheServersError() throws Exception {
        Recorder recorder = new Recorder();
        StringeeClient alice = connect("alice", recorder);
        alice.sendCustomMessage("carol", new JSONObject(), recorder.status("sent"));
        // Sending to a user who is not connected fails with code 2 and the server's text. A null
        // message fails with code 1 instead.
        assertEquals("[2, User carol is not connected.]", args(recorder.await("sent.error")));
        alice.sendCustomMessage("carol", null, recorder.status("sent"));
        assertEquals(1, recorder.await("sent.error").args[0]);
    }
}
