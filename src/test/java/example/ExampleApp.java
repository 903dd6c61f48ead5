/*
 * Connects two users to a server whose address comes from the host and port system properties, has
 * one send the other a custom message, and prints every callback that either client's listener
 * receives. connect builds a client, attaches a listener that only logs, and starts connecting
 * with a token made from the keySid and keySecret properties. run waits once so both connections
 * can finish before sending, then waits again so the send result and the delivery can print before
 * the test returns.
 */
package example;

import com.stringee.StringeeClient;
import com.stringee.call.StringeeCall;
import com.stringee.call.StringeeCall2;
import com.stringee.common.SocketAddress;
import com.stringee.exception.StringeeError;
import com.stringee.listener.StatusListener;
import com.stringee.listener.StringeeConnectionListener;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * An app's part: two users connect to the running server and one sends the other a custom
 * message. Run it as the README says; it prints what the listeners receive.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    static StringeeClient connect(String userId) {
        StringeeClient client = new StringeeClient(RuntimeEnvironment.getApplication());
        client.setHost(List.of(new SocketAddress(System.getProperty("host", "127.0.0.1"), Integer.getInteger("port", 9000), "")));
        client.setConnectionListener(new StringeeConnectionListener() {
            public void onConnectionConnected(StringeeClient c, boolean reconnecting) {
                System.out.println(userId + ": connected as " + c.getUserId());
            }

            public void onConnectionDisconnected(StringeeClient c, boolean reconnecting) {
                System.out.println(userId + ": disconnected");
            }

            // Incoming calls of both kinds are ignored, because this app only uses connection and
            // message callbacks.
            public void onIncomingCall(StringeeCall call) {
            }

            public void onIncomingCall2(StringeeCall2 call) {
            }

            public void onConnectionError(StringeeClient c, StringeeError error) {
                System.out.println(userId + ": connection error " + error);
            }

            public void onRequestNewToken(StringeeClient c) {
                System.out.println(userId + ": asked for a new token");
            }

            public void onCustomMessage(String from, JSONObject message) {
                System.out.println(userId + ": custom message from " + from + ": " + message);
            }

            public void onTopicMessage(String from, JSONObject message) {
                System.out.println(userId + ": topic message from " + from + ": " + message);
            }
        });
        // an app gets its token from its own back end; this one makes it from the key
        client.connect(StandInServer.token(System.getProperty("keySid", "SK1"), System.getProperty("keySecret", "secret"), userId, 3600));
        return client;
    }

    @Test
    public void run() throws Exception {
        StringeeClient alice = connect("alice");
        connect("bob");
        // A fixed 1.5 second pause gives both connections time to complete. Nothing checks that
        // they did before alice sends.
        Thread.sleep(1500);
        alice.sendCustomMessage("bob", new JSONObject().put("text", "hello"), new StatusListener() {
            @Override
            public void onSuccess() {
                System.out.println("alice: custom message sent");
            }

            @Override
            public void onError(StringeeError error) {
                System.out.println("alice: custom message not sent: " + error);
            }
        });
        // The send reports back asynchronously, so this pause keeps the test alive until onSuccess
        // or onError and bob's onCustomMessage can print.
        Thread.sleep(1500);
    }
}
