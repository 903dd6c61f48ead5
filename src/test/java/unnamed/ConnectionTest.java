package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.stringee.StringeeClient;
import com.stringee.common.SocketAddress;
import com.stringee.common.event.EventManager;
import com.stringee.common.event.EventNotify;
import com.stringee.video.StringeeVideo;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import standin.StandInServer;

public class ConnectionTest extends ServerTest {

    /**
     * Binds port 0 to get a free port and closes the socket on return, so a client that connects
     * to that port is refused.
     */
    private static int deadPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void connectAuthenticatesAndReconnectsAfterADrop() throws Exception {
        Recorder recorder = new Recorder();
        Recorder events = new Recorder();
        // Keeps only connection-connected events and records their reconnecting flag, so the first
        // connect can be told apart from reconnects.
        EventManager.Subscriber subscriber = event -> {
            if (event.getName().equals(EventNotify.CLIENT_CONNECTION_CONNECTED.getValue())) {
                events.calls.add(new Call("event", event.get("com.stringee.is_reconnecting")));
            }
        };
        // The EventManager is global, so the finally block must unregister this subscriber, or
        // later tests would keep feeding this recorder.
        EventManager.getInstance().register(subscriber);
        try {
            StringeeClient client = client(recorder);
            client.connect(server.token("alice", 3600));
            // args[1] is the reconnecting flag, which is false on the first connection.
            assertEquals(false, recorder.await("onConnectionConnected").args[1]);
            assertEquals(false, events.await("event").args[0]);
            assertEquals("alice", client.getUserId());
            // After authentication the client holds the project, the client IP, two ice servers
            // and a started keep-alive.
            assertEquals(1, client.getProjectId());
            assertEquals("127.0.0.1", client.clientIp);
            assertEquals(2, StringeeVideo.iceServers.size());
            assertTrue(client.keepAlive.started);

            // three drops of one server, each reconnecting: the next call after each drop is the reconnect, no -100
            for (int drop = 0; drop < 3; drop++) {
                server.console("kick alice");
                assertEquals(true, recorder.await("onConnectionDisconnected").args[1]);
                // This polls the raw queue instead of awaiting by name, so any call between the
                // drop and the reconnect, such as an onConnectionError, fails the name check.
                Call next = recorder.calls.poll(10, TimeUnit.SECONDS);
                assertEquals("onConnectionConnected", next.name);
                assertEquals(true, next.args[1]);
            }
            // The first connect's event was consumed earlier, so this one comes from a reconnect
            // and is flagged true.
            assertEquals(true, events.await("event").args[0]);

            // a client IP that lists two addresses: the last is kept
            server.console("network alice 10.0.0.1,10.0.0.2");
            assertEquals(true, recorder.await("onConnectionConnected").args[1]);
            assertEquals("10.0.0.2", client.clientIp);
        } finally {
            EventManager.getInstance().unregister(subscriber);
        }
    }

    /**
     * A fresh client connects with token and must get exactly this code and message, with no
     * onConnectionConnected within 300 ms.
     */
    private void assertRefused(String token, int code, String message) throws Exception {
        Recorder recorder = new Recorder();
        client(recorder).connect(token);
        Call error = recorder.await("onConnectionError");
        assertEquals(code, error.args[0]);
        assertEquals(message, error.args[1]);
        recorder.none("onConnectionConnected", 300);
    }

    @Test
    public void badTokensAreRefusedWithTheirCodes() throws Exception {
        // This payload is otherwise valid and expires ten minutes from now; each case below
        // changes one part of it or of the header.
        String payload = "{\"jti\":\"j\",\"iss\":\"SK1\",\"exp\":" + (System.currentTimeMillis() / 1000 + 600) + ",\"userId\":\"bob\"}";
        String header = "{\"typ\":\"JWT\",\"alg\":\"HS256\"}";
        // The cases are an empty token, non-JWT text, a header without typ, HS512, an unknown key
        // "SK2", an empty userId, an "SK1:9" issuer and a wrong signing secret.
        assertRefused("", 1, "Access token is missing.");
        assertRefused("not-a-token", 2, "Access token can not be decoded.");
        assertRefused(StandInServer.sign("{\"alg\":\"HS256\"}", payload, "secret"), 3, "Access token format is invalid.");
        assertRefused(StandInServer.sign("{\"typ\":\"JWT\",\"alg\":\"HS512\"}", payload, "secret"), 4, "HS256 must be used to generate the access token.");
        assertRefused(StandInServer.sign(header, payload.replace("SK1", "SK2"), "secret"), 5, "API key is not found.");
        assertRefused(StandInServer.sign(header, payload.replace("\"userId\":\"bob\"", "\"userId\":\"\""), "secret"), 7, "Access token payload is incorrect.");
        assertRefused(StandInServer.sign(header, payload.replace("\"SK1\"", "\"SK1:9\""), "secret"), 8, "Project is not found.");
        assertRefused(StandInServer.sign(header, payload, "other"), 10, "Invalid signature.");
        // Account state is set on the server, so a correctly signed token is still refused, with
        // 11 and then 12.
        server.console("account expired");
        assertRefused(server.token("bob", 600), 11, "Account expired.");
        server.console("account deactivated");
        assertRefused(server.token("bob", 600), 12, "Account deactivated.");

        Recorder recorder = new Recorder();
        StringeeClient client = client(recorder);
        // This token expired ten seconds ago. The client asks for a new one, fails with 6, and
        // keeps the refused token in refusedTokens.
        client.connect(server.token("bob", -10));
        recorder.await("onRequestNewToken");
        assertEquals(6, recorder.await("onConnectionError").args[0]);
        assertEquals(List.of(client.token), client.refusedTokens);
    }

    @Test
    public void aServerThatIsNotMasterRedirects() throws Exception {
        StandInServer master = new StandInServer("SK1", "secret");
        int masterPort = master.listen(0);
        try {
            // The fixture's server now points clients to the master port; the client reports error
            // 15 and then connects there as carol.
            server.console("slave tcp://127.0.0.1:" + masterPort);
            Recorder recorder = new Recorder();
            StringeeClient client = client(recorder);
            client.connect(server.token("carol", 600));
            assertEquals(15, recorder.await("onConnectionError").args[0]);
            recorder.await("onConnectionConnected");
            assertEquals("carol", client.getUserId());
        } finally {
            master.stop();
        }
    }

    @Test
    public void failedServersAreRotatedAndReportedOnce() throws Exception {
        Recorder recorder = new Recorder();
        StringeeClient client = client(recorder);
        // The only host is a closed port, so one -100 error is reported and no second one within
        // the next 2.5 seconds.
        client.setHost(List.of(new SocketAddress("127.0.0.1", deadPort(), "127.0.0.1")));
        client.connect(server.token("dave", 600));
        assertEquals(-100, recorder.await("onConnectionError").args[0]);
        recorder.none("onConnectionError", 2500);
        client.disconnect();

        Recorder rotating = new Recorder();
        client = client(rotating);
        // The dead port comes first and the live server second. The client ends connected at index
        // 1, and the 20 s wait leaves time for the first attempt to fail.
        client.setHost(List.of(new SocketAddress("127.0.0.1", deadPort(), "127.0.0.1"), new SocketAddress("localhost", port, "localhost")));
        client.connect(server.token("dave", 600));
        rotating.await("onConnectionConnected", 20000);
        assertEquals(1, client.serverIndex);
    }

    @Test
    public void untrustedCertificateIsReportedAndACustomOneIsTrusted() throws Exception {
        int tlsPort = server.listenTls(0);
        Recorder recorder = new Recorder();
        StringeeClient client = client(recorder);
        client.setHost(List.of(new SocketAddress("127.0.0.1", tlsPort, "127.0.0.1")));
        client.setSecure(true);
        client.connect(server.token("erin", 600));
        assertEquals(-101, recorder.await("onConnectionError").args[0]);
        recorder.none("onConnectionDisconnected", 300);

        Recorder trusting = new Recorder();
        client = client(trusting);
        client.setHost(List.of(new SocketAddress("127.0.0.1", tlsPort, "127.0.0.1")));
        client.setSecure(true);
        client.setCustomCertificates(List.of(StandInServer.certificatePem()), true);
        client.connect(server.token("erin", 600));
        trusting.await("onConnectionConnected");

        // a trusted certificate that is not issued for sslAcceptedIP
        Recorder otherName = new Recorder();
        client = client(otherName);
        // The third field is the name checked against the certificate; "other.example" gives -101
        // even though the certificate is trusted.
        client.setHost(List.of(new SocketAddress("127.0.0.1", tlsPort, "other.example")));
        client.setSecure(true);
        client.setCustomCertificates(List.of(StandInServer.certificatePem()), true);
        client.connect(server.token("erin", 600));
        assertEquals(-101, otherName.await("onConnectionError").args[0]);
        otherName.none("onConnectionConnected", 300);
    }

    @Test
    public void framesSentBeforeConnectWaitUntilConnected() throws Exception {
        Recorder recorder = new Recorder();
        StringeeClient client = client(recorder);
        // Sent before any connect, the frame waits in pendingQueue and its status stays silent.
        // Connecting flushes it, which fires "sent" and empties the queue.
        client.blockUser("frank", recorder.status("sent"));
        recorder.none("sent", 300);
        assertEquals(1, client.channelHolder.pendingQueue.size());
        client.connect(server.token("gina", 600));
        recorder.await("sent");
        assertTrue(client.channelHolder.pendingQueue.isEmpty());
    }
}
