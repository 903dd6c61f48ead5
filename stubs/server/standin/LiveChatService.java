/*
 * Stand-in server part: live chat. A customer's chat request comes from the console: it creates a
 * live-chat conversation for the customer and sends the request to every agent (a user with
 * "chatAgent" in server.users). Each agent's request stays pending until the agent accepts or
 * rejects it or it times out; an accept makes the agent a participant and closes the other agents'
 * pending requests. An agent serving a conversation can transfer it to another agent, and a
 * conversation nobody took times out of the queue. An agent's answer is told to its other
 * connections.
 */
package standin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.MessageType;

public class LiveChatService {
    /** The live-chat channel of ChannelType. */
    static final int LIVE_CHAT = 1;

    /** A conversation's request as one agent has it. */
    static final class Request {
        final boolean transfer;
        /** pending, accepted, rejected, timed out, taken by another agent */
        String state = "pending";

        Request(boolean transfer) {
            this.transfer = transfer;
        }
    }

    /** A customer's conversation and its requests by agent. */
    static final class LiveChat {
        final ChatService.Conv conv;
        final String customer;
        final String customerName;
        final Map<String, Request> requests = new LinkedHashMap<>();

        LiveChat(ChatService.Conv conv, String customer, String customerName) {
            this.conv = conv;
            this.customer = customer;
            this.customerName = customerName;
        }
    }

    private final StandInServer server;
    private final Map<String, LiveChat> chats = new LinkedHashMap<>();

    public LiveChatService(StandInServer server) {
        this.server = server;
        server.on(MessageType.CHAT_REQUESTS_GET, this::pending);
        server.on(MessageType.CHAT_REQUEST_ANSWER, this::answer);
        // agent userId: the user takes chat requests (chatAgent in its connect reply)
        server.command("agent", args -> {
            JSONObject user = server.user(args[1]);
            synchronized (user) {
                put(user, "chatAgent", true);
            }
        });
        // chat-request customerId [name]: prints the new conversation's id
        server.command("chat-request", args -> System.out.println(request(args[1], args.length > 2 ? args[2] : args[1])));
        // chat-timeout convId [agentId]: the pending requests (of the agent) time out unanswered
        server.command("chat-timeout", args -> System.out.println(timeout(args[1], args.length > 2 ? args[2] : null)));
        // chat-transfer convId fromAgent toAgent
        server.command("chat-transfer", args -> System.out.println(transfer(args[1], args[2], args[3])));
        // queue-timeout convId: no agent took the conversation in time
        server.command("queue-timeout", args -> System.out.println(queueTimeout(args[1])));
    }

    private static JSONObject put(JSONObject json, String key, Object value) {
        try {
            return json.put(key, value);
        } catch (JSONException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /** The fields of a chat request push, as the agents' handlers read them. */
    private static JSONObject requestJson(LiveChat chat) {
        JSONObject json = new JSONObject();
        put(json, "convId", chat.conv.id);
        put(json, "customerId", chat.customer);
        put(json, "customerName", chat.customerName);
        return put(json, "channelType", LIVE_CHAT);
    }

    synchronized String request(String customer, String customerName) {
        JSONObject user = server.user(customer);
        synchronized (user) {
            if (user.optString("name").isEmpty()) {
                put(user, "name", customerName);
            }
        }
        ChatService.Conv conv = server.chat.createConversation(customer, List.of(customer), customerName, true, false);
        conv.channelType = LIVE_CHAT;
        LiveChat chat = new LiveChat(conv, customer, customerName);
        chats.put(conv.id, chat);
        for (Map.Entry<String, JSONObject> agent : server.users.entrySet()) {
            if (agent.getValue().optBoolean("chatAgent")) {
                chat.requests.put(agent.getKey(), new Request(false));
                server.push(agent.getKey(), null, MessageType.CHAT_REQUEST_PUSH, requestJson(chat));
            }
        }
        return conv.id;
    }

    /** The agent's pending requests; the client reports an empty list as "none found". */
    private synchronized void pending(StandInServer.Conn conn, JSONObject request) throws JSONException {
        JSONArray list = new JSONArray();
        for (LiveChat chat : chats.values()) {
            Request own = chat.requests.get(conn.userId);
            if (own != null && own.state.equals("pending")) {
                list.put(requestJson(chat).put("type", own.transfer ? "transfer" : "normal"));
            }
        }
        conn.reply(MessageType.CHAT_REQUESTS_GET, request, 0, new JSONObject().put("chatRequests", list));
    }

    /** Accept (answer true) or reject; r 3: no request for the agent, 4: no longer pending. */
    private synchronized void answer(StandInServer.Conn conn, JSONObject request) throws JSONException {
        String convId = request.optString("convId");
        boolean accept = request.getBoolean("answer");
        LiveChat chat = chats.get(convId);
        Request own = chat == null ? null : chat.requests.get(conn.userId);
        if (own == null) {
            conn.reply(MessageType.CHAT_REQUEST_ANSWER, request, 3, new JSONObject().put("answer", accept).put("message", "No chat request for the conversation."));
            return;
        }
        if (!own.state.equals("pending")) {
            conn.reply(MessageType.CHAT_REQUEST_ANSWER, request, 4, new JSONObject().put("answer", accept).put("message", "The chat request was " + own.state + "."));
            return;
        }
        own.state = accept ? "accepted" : "rejected";
        if (accept) {
            server.chat.addMember(chat.conv, conn.userId);
            for (Request other : chat.requests.values()) {
                if (other.state.equals("pending")) {
                    other.state = "taken by another agent";
                }
            }
        }
        JSONObject fields = new JSONObject().put("convId", convId).put("answer", accept);
        conn.reply(MessageType.CHAT_REQUEST_ANSWER, request, 0, fields);
        // the other devices hold no listener under a requestId of 0 (ids count up from a positive)
        server.push(conn.userId, conn, MessageType.CHAT_REQUEST_ANSWER, new JSONObject(fields.toString()).put("requestId", 0));
    }

    synchronized String timeout(String convId, String onlyAgent) {
        LiveChat chat = chats.get(convId);
        if (chat == null) {
            return "no chat request for " + convId;
        }
        int count = 0;
        for (Map.Entry<String, Request> entry : chat.requests.entrySet()) {
            if (entry.getValue().state.equals("pending") && (onlyAgent == null || onlyAgent.equals(entry.getKey()))) {
                entry.getValue().state = "timed out";
                server.push(entry.getKey(), null, MessageType.CHAT_REQUEST_TIMEOUT_PUSH, put(new JSONObject(), "convId", convId));
                count++;
            }
        }
        return count + " request(s) timed out";
    }

    synchronized String transfer(String convId, String from, String to) {
        LiveChat chat = chats.get(convId);
        Request serving = chat == null ? null : chat.requests.get(from);
        if (serving == null || !serving.state.equals("accepted")) {
            return from + " does not serve " + convId;
        }
        if (!server.user(to).optBoolean("chatAgent")) {
            return to + " is not an agent";
        }
        chat.requests.put(to, new Request(true));
        JSONObject json = requestJson(chat);
        put(json, "from", from);
        put(json, "fromUsername", server.user(from).optString("name"));
        put(json, "fromAvatar", server.user(from).optString("avatarUrl"));
        server.push(to, null, MessageType.CHAT_TRANSFER_PUSH, json);
        return "transferred to " + to;
    }

    /** Closes the pending requests as timed out and tells the conversation's participants. */
    synchronized String queueTimeout(String convId) {
        LiveChat chat = chats.get(convId);
        if (chat == null) {
            return "no chat request for " + convId;
        }
        for (Request request : chat.requests.values()) {
            if (request.state.equals("accepted")) {
                return convId + " is taken, not in the queue";
            }
        }
        String timedOut = timeout(convId, null);
        server.chat.pushMembers(chat.conv, null, null, MessageType.CONVERSATION_QUEUE_TIMEOUT_PUSH, put(new JSONObject(), "convId", convId));
        return timedOut + "; out of the queue";
    }
}
