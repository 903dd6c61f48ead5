/*
 * Stand-in for the chat, call and room server, for tests and tries: it speaks the library's
 * frame protocol on a given port, checks HS256 access tokens for real, keeps its state in
 * memory, answers each request and pushes to the other users' connections. Server-side events
 * that no client can cause come from its console (standard input, or console(line) in tests).
 * It also accepts the stats upload over HTTP on a second port.
 */
package standin;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.MessageType;

public class StandInServer {
    /** Handles one request of a connection. */
    public interface Handler {
        void handle(Conn conn, JSONObject request) throws JSONException;
    }

    public static final String KEYSTORE = "stubs/server/standin/server.p12";
    public static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();

    public final String keySid;
    private final String keySecret;
    public final int projectId = 1;
    /** Account settings: codes 11 and 12 of the connect reply. */
    public volatile boolean accountExpired;
    public volatile boolean accountDeactivated;
    /** When set, this server is not the master and sends clients there (code 15). */
    public volatile String masterUrl;
    public final List<Conn> connections = new CopyOnWriteArrayList<>();
    public final List<JSONObject> statsReceived = new CopyOnWriteArrayList<>();
    private final Map<Short, Handler> handlers = new ConcurrentHashMap<>();
    private final Map<String, Consumer<String[]>> commands = new ConcurrentHashMap<>();
    public final RoomService rooms = new RoomService(this);
    private final List<ServerSocket> listeners = new ArrayList<>();
    private HttpServer http;

    public StandInServer(String keySid, String keySecret) {
        this.keySid = keySid;
        this.keySecret = keySecret;
        on(MessageType.CONNECT, this::connect);
        on(MessageType.PING, (conn, request) -> conn.send(MessageType.PING, null));
        command("token", args -> System.out.println(token(args[1], 3600)));
        command("kick", args -> forUser(args[1], Conn::close));
        command("account", args -> {
            accountExpired = args[1].equals("expired");
            accountDeactivated = args[1].equals("deactivated");
        });
        command("slave", args -> masterUrl = args.length > 1 ? args[1] : null);
        new AccountService(this);
        new LiveChatService(this);
        new CallService(this);
    }

    /** Registers the handler of cmd; returns the one it replaces. */
    public Handler on(short cmd, Handler handler) {
        return handlers.put(cmd, handler);
    }

    public void command(String name, Consumer<String[]> command) {
        commands.put(name, command);
    }

    /** Runs one console line, such as "token alice". */
    public void console(String line) {
        String[] args = line.trim().split("\\s+", -1);
        Consumer<String[]> command = commands.get(args[0]);
        if (command == null) {
            System.out.println("unknown command: " + args[0] + "; known: " + commands.keySet());
        } else {
            command.accept(args);
        }
    }

    /** Listens for frames on port (0 picks one); returns the port. */
    public int listen(int port) throws IOException {
        return accept(new ServerSocket(port, 50, java.net.InetAddress.getLoopbackAddress()));
    }

    /** Listens for frames over TLS with the stand-in's own certificate. */
    public int listenTls(int port) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEYSTORE)) {
            store.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, KEYSTORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return accept(context.getServerSocketFactory().createServerSocket(port, 50, java.net.InetAddress.getLoopbackAddress()));
    }

    /** The stand-in's certificate as PEM text, for a client that is to trust it. */
    public static String certificatePem() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEYSTORE)) {
            store.load(in, KEYSTORE_PASSWORD);
        }
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(store.getCertificate("server").getEncoded()) + "\n-----END CERTIFICATE-----\n";
    }

    private int accept(ServerSocket server) {
        listeners.add(server);
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Conn conn = new Conn(this, server.accept());
                    connections.add(conn);
                    conn.start();
                } catch (IOException ex) {
                    return;
                }
            }
        }, "stand-in-accept");
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    /** Accepts stats uploads (POST, JSON body) on port (0 picks one); returns the port. */
    public int listenHttp(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/stats", exchange -> {
            int code = 200;
            try {
                statsReceived.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } catch (JSONException ex) {
                code = 400;
            }
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        for (ServerSocket server : listeners) {
            try {
                server.close();
            } catch (IOException ignored) {
            }
        }
        for (Conn conn : connections) {
            conn.close();
        }
        if (http != null) {
            http.stop(0);
        }
    }

    // ---- access tokens

    /** An access token for userId, valid for the given seconds (negative: already expired). */
    public String token(String userId, long seconds) {
        return token(keySid, keySecret, userId, seconds);
    }

    /** An access token as an app's own back end makes it, from the key's sid and secret. */
    public static String token(String keySid, String keySecret, String userId, long seconds) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("jti", keySid + "-" + System.nanoTime());
            payload.put("iss", keySid);
            payload.put("exp", System.currentTimeMillis() / 1000 + seconds);
            payload.put("userId", userId);
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
        return sign("{\"typ\":\"JWT\",\"alg\":\"HS256\"}", payload.toString(), keySecret);
    }

    public static String sign(String header, String payload, String secret) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String body = b64.encodeToString(header.getBytes(StandardCharsets.UTF_8)) + "." + b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8));
        return body + "." + b64.encodeToString(hmac(body, secret));
    }

    private static byte[] hmac(String text, String secret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Checks a token; returns the user id, or throws a code of the connect reply. */
    String check(String token) throws AuthException {
        if (token == null || token.isEmpty()) {
            throw new AuthException(1);
        }
        String[] parts = token.split("\\.", -1);
        if (parts.length != 3) {
            throw new AuthException(2);
        }
        JSONObject header;
        JSONObject payload;
        try {
            Base64.Decoder b64 = Base64.getUrlDecoder();
            header = new JSONObject(new String(b64.decode(parts[0]), StandardCharsets.UTF_8));
            payload = new JSONObject(new String(b64.decode(parts[1]), StandardCharsets.UTF_8));
            b64.decode(parts[2]);
        } catch (IllegalArgumentException | JSONException ex) {
            throw new AuthException(2);
        }
        if (!"JWT".equals(header.optString("typ")) || !payload.has("iss") || !payload.has("exp")) {
            throw new AuthException(3);
        }
        if (!"HS256".equals(header.optString("alg"))) {
            throw new AuthException(4);
        }
        String iss = payload.optString("iss");
        String sid = iss.contains(":") ? iss.substring(0, iss.indexOf(':')) : iss;
        if (!sid.equals(keySid)) {
            throw new AuthException(5);
        }
        if (payload.optLong("exp") < System.currentTimeMillis() / 1000) {
            throw new AuthException(6);
        }
        String userId = payload.optString("userId");
        if (userId.isEmpty() || payload.optString("jti").isEmpty()) {
            throw new AuthException(7);
        }
        // a key may be tied to a project as "sid:projectId"; only this server's project is known
        if (iss.contains(":") && !iss.substring(iss.indexOf(':') + 1).equals(String.valueOf(projectId))) {
            throw new AuthException(8);
        }
        byte[] signature = hmac(parts[0] + "." + parts[1], keySecret);
        if (!java.security.MessageDigest.isEqual(signature, Base64.getUrlDecoder().decode(parts[2]))) {
            throw new AuthException(10);
        }
        if (accountExpired) {
            throw new AuthException(11);
        }
        if (accountDeactivated) {
            throw new AuthException(12);
        }
        return userId;
    }

    static final class AuthException extends Exception {
        final int code;

        AuthException(int code) {
            super("auth " + code);
            this.code = code;
        }
    }

    /** What a user has told the server about itself. */
    public final Map<String, JSONObject> users = new ConcurrentHashMap<>();

    public JSONObject user(String userId) {
        return users.computeIfAbsent(userId, id -> new JSONObject());
    }
    public final ChatService chat = new ChatService(this);

    private void connect(Conn conn, JSONObject request) throws JSONException {
        if (masterUrl != null) {
            conn.reply(MessageType.CONNECT, request, 15, new JSONObject().put("change_to_server", masterUrl));
            return;
        }
        String userId;
        try {
            userId = check(request.optString("accessToken"));
        } catch (AuthException ex) {
            conn.reply(MessageType.CONNECT, request, ex.code, null);
            return;
        }
        conn.userId = userId;
        JSONObject user = user(userId);
        conn.reply(MessageType.CONNECT, request, 0, new JSONObject()
                .put("userId", userId)
                .put("displayName", user.optString("name"))
                .put("projectId", projectId)
                .put("connectionId", conn.id)
                .put("chatAgent", user.optBoolean("chatAgent"))
                .put("clientIp", user.optString("clientIp", conn.socket.getInetAddress().getHostAddress()))
                .put("ice_servers", iceServers()));
    }

    /** The STUN server and relay the stand-in names to its clients (no media flows through them). */
    static org.json.JSONArray iceServers() throws JSONException {
        return new org.json.JSONArray().put(new JSONObject().put("urls", "stun:127.0.0.1:3478"))
                .put(new JSONObject().put("urls", "turn:127.0.0.1:3478").put("username", "standin").put("credential", "standin"));
    }

    /** Runs action for every authenticated connection of userId. */
    public void forUser(String userId, Consumer<Conn> action) {
        for (Conn conn : connections) {
            if (userId.equals(conn.userId)) {
                action.accept(conn);
            }
        }
    }

    /** Pushes a frame to every connection of userId but the one given (which may be null). */
    public void push(String userId, Conn except, short cmd, JSONObject data) {
        forUser(userId, conn -> {
            if (conn != except) {
                conn.send(cmd, data);
            }
        });
    }

    void dispatch(Conn conn, short cmd, JSONObject request) {
        Handler handler = handlers.get(cmd);
        if (handler == null || (conn.userId == null && cmd != MessageType.CONNECT && cmd != MessageType.PING)) {
            return;
        }
        try {
            handler.handle(conn, request);
        } catch (Exception ex) {
            try {
                conn.reply(cmd, request, 1, new JSONObject().put("message", String.valueOf(ex.getMessage())));
            } catch (JSONException ignored) {
            }
        }
    }

    /** One client connection. */
    public static final class Conn extends Thread {
        private static int ids;
        public final int id;
        public volatile String userId;
        final Socket socket;
        private final StandInServer server;
        private final OutputStream out;

        Conn(StandInServer server, Socket socket) throws IOException {
            super("stand-in-conn");
            setDaemon(true);
            synchronized (Conn.class) {
                this.id = ++ids;
            }
            this.server = server;
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        @Override
        public void run() {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                while (true) {
                    in.readShort();
                    int length = in.readInt();
                    short cmd = in.readShort();
                    byte[] content = new byte[length];
                    in.readFully(content);
                    JSONObject request = length == 0 ? new JSONObject() : new JSONObject(new String(content, StandardCharsets.UTF_8));
                    server.dispatch(this, cmd, request);
                }
            } catch (IOException | JSONException ex) {
                close();
            }
        }

        public synchronized void send(short cmd, JSONObject data) {
            byte[] body = data == null ? new byte[0] : data.toString().getBytes(StandardCharsets.UTF_8);
            ByteBuffer frame = ByteBuffer.allocate(8 + body.length);
            frame.putShort((short) 0).putInt(body.length).putShort(cmd).put(body);
            try {
                out.write(frame.array());
                out.flush();
            } catch (IOException ex) {
                close();
            }
        }

        /** Replies to a request with its requestId, the result r and the given fields. */
        public void reply(short cmd, JSONObject request, int r, JSONObject fields) throws JSONException {
            JSONObject data = fields == null ? new JSONObject() : fields;
            data.put("r", r);
            data.put("requestId", request.optInt("requestId"));
            send(cmd, data);
        }

        public void close() {
            server.connections.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Starts the stand-in: port key-sid key-secret [http-port]; then reads console lines. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(args[1], args[2]);
        System.out.println("frames on port " + server.listen(Integer.parseInt(args[0])));
        if (args.length > 3) {
            System.out.println("stats on http://127.0.0.1:" + server.listenHttp(Integer.parseInt(args[3])) + "/stats");
        }
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null; ) {
            if (!line.isBlank()) {
                server.console(line);
            }
        }
    }
}
