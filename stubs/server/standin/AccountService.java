/*
 * Stand-in server part: push tokens, custom and topic messages, blocks and user info. What it
 * keeps of a user is in server.users: "pushTokens" {package: [token]}, "blocked" [userId],
 * "name" and "avatarUrl".
 */
package standin;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.MessageType;

public class AccountService {
    /** Package names configured for push (console: push-package name); others get code 1. */
    public final Set<String> pushPackages = ConcurrentHashMap.newKeySet();
    private final StandInServer server;

    public AccountService(StandInServer server) {
        this.server = server;
        server.on(MessageType.PUSH_REGISTER, this::registerPush);
        server.on(MessageType.PUSH_UNREGISTER, this::unregisterPush);
        server.on(MessageType.CUSTOM_MESSAGE, this::customMessage);
        server.on(MessageType.BLOCK_USER, this::block);
        server.on(MessageType.UPDATE_USER_INFO, this::updateUserInfo);
        server.command("push-package", args -> pushPackages.add(args[1]));
        // topic fromUserId {json}: published to every connected user
        server.command("topic", args -> {
            try {
                JSONObject message = new JSONObject(args.length > 2 ? String.join(" ", java.util.Arrays.copyOfRange(args, 2, args.length)) : "{}");
                JSONObject data = new JSONObject().put("message", message.put("userId", args[1]));
                for (StandInServer.Conn conn : server.connections) {
                    if (conn.userId != null) {
                        conn.send(MessageType.TOPIC_MESSAGE_PUSH, data);
                    }
                }
            } catch (JSONException ex) {
                System.out.println("topic: " + ex.getMessage());
            }
        });
    }

    /** The tokens of a user's package, created when create is set; null when absent. */
    private static JSONArray tokens(JSONObject user, String packageName, boolean create) throws JSONException {
        JSONObject packages = user.optJSONObject("pushTokens");
        if (packages == null && create) {
            user.put("pushTokens", packages = new JSONObject());
        }
        JSONArray tokens = packages == null ? null : packages.optJSONArray(packageName);
        if (tokens == null && create) {
            packages.put(packageName, tokens = new JSONArray());
        }
        return tokens;
    }

    private static int indexOf(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (value.equals(array.optString(i))) {
                return i;
            }
        }
        return -1;
    }

    /** r: 0 registered, 1 package not configured, 2 already registered. */
    private void registerPush(StandInServer.Conn conn, JSONObject request) throws JSONException {
        String token = request.getString("deviceToken");
        String packageName = request.getString("packageName");
        int r = 1;
        if (pushPackages.contains(packageName)) {
            JSONObject user = server.user(conn.userId);
            synchronized (user) {
                JSONArray tokens = tokens(user, packageName, true);
                r = indexOf(tokens, token) >= 0 ? 2 : 0;
                if (r == 0) {
                    tokens.put(token);
                }
            }
        }
        conn.reply(MessageType.PUSH_REGISTER, request, r, null);
    }

    /**
     * For the user and project the request names (a stored request of an earlier user is sent
     * again on connect). r: 0 unregistered, 1 package not configured, 2 no such token.
     */
    private void unregisterPush(StandInServer.Conn conn, JSONObject request) throws JSONException {
        String token = request.getString("deviceToken");
        String packageName = request.getString("packageName");
        String userId = request.getString("userId");
        int projectId = request.getInt("projectId");
        int r = 1;
        if (pushPackages.contains(packageName)) {
            r = 2;
            if (projectId == server.projectId) {
                JSONObject user = server.user(userId);
                synchronized (user) {
                    JSONArray tokens = tokens(user, packageName, false);
                    int index = indexOf(tokens, token);
                    if (index >= 0) {
                        tokens.remove(index);
                        r = 0;
                    }
                }
            }
        }
        conn.reply(MessageType.PUSH_UNREGISTER, request, r, new JSONObject().put("userId", userId).put("projectId", projectId));
    }

    private boolean blocked(String byUser, String userId) {
        JSONObject user = server.user(byUser);
        synchronized (user) {
            return indexOf(user.optJSONArray("blocked"), userId) >= 0;
        }
    }

    /** Relayed to the other user's connections; r 2: not connected, 3: blocked by them. */
    private void customMessage(StandInServer.Conn conn, JSONObject request) throws JSONException {
        String to = request.getString("toUserId");
        JSONObject message = request.getJSONObject("message");
        if (blocked(to, conn.userId)) {
            conn.reply(MessageType.CUSTOM_MESSAGE, request, 3, new JSONObject().put("message", "Blocked by " + to + "."));
            return;
        }
        JSONObject push = new JSONObject().put("fromUser", conn.userId).put("message", message);
        int[] sent = {0};
        server.forUser(to, other -> {
            if (other != conn) {
                other.send(MessageType.CUSTOM_MESSAGE_PUSH, push);
                sent[0]++;
            }
        });
        if (sent[0] == 0) {
            conn.reply(MessageType.CUSTOM_MESSAGE, request, 2, new JSONObject().put("message", "User " + to + " is not connected."));
        } else {
            conn.reply(MessageType.CUSTOM_MESSAGE, request, 0, null);
        }
    }

    /** r 1: no user or oneself. */
    private void block(StandInServer.Conn conn, JSONObject request) throws JSONException {
        String userId = request.optString("userId");
        if (userId.isEmpty() || userId.equals(conn.userId)) {
            conn.reply(MessageType.BLOCK_USER, request, 1, null);
            return;
        }
        JSONObject user = server.user(conn.userId);
        synchronized (user) {
            if (user.optJSONArray("blocked") == null) {
                user.put("blocked", new JSONArray());
            }
            if (indexOf(user.getJSONArray("blocked"), userId) < 0) {
                user.getJSONArray("blocked").put(userId);
            }
        }
        conn.reply(MessageType.BLOCK_USER, request, 0, null);
    }

    /** Keeps the given name and avatarUrl; the name is the displayName of later connect replies. */
    private void updateUserInfo(StandInServer.Conn conn, JSONObject request) throws JSONException {
        JSONObject user = server.user(conn.userId);
        synchronized (user) {
            for (String key : new String[] {"name", "avatarUrl"}) {
                if (request.has(key)) {
                    user.put(key, request.getString(key));
                }
            }
        }
        conn.reply(MessageType.UPDATE_USER_INFO, request, 0, null);
    }
}
