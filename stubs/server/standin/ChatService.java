/*
 * The stand-in server's chat part: conversations with their participants, roles, sequences and
 * pins, and their messages with sequences. Each user has a view of a conversation: its role, the
 * sequences it has received and seen, and whether it has deleted the conversation from its list
 * (then the messages up to that point are no longer shown to it). Message states come from the
 * participants' sequences. It answers the conversation and message requests and pushes to the
 * other participants' connections.
 */
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.MessageType;

public class ChatService {
    /** One user's part in a conversation. */
    public static final class View {
        public final String userId;
        public String role;
        /** False once removed: the user still sees the conversation, as left. */
        public boolean member = true;
        public long received;
        public long seen;
        /** Deleted from the user's list; messages up to clearedSeq are not shown to it again. */
        public boolean hidden;
        public long clearedSeq;

        View(String userId, String role) {
            this.userId = userId;
            this.role = role;
        }
    }

    public static final class Conv {
        public final String id;
        public String name;
        public String creator;
        public String pinMsgId = "";
        public boolean group;
        public boolean distinct;
        public boolean ended;
        public int channelType;
        public long created;
        public long updated;
        public long lastSeq;
        public final Map<String, View> views = new LinkedHashMap<>();
        public final List<Msg> messages = new ArrayList<>();

        Conv(String id) {
            this.id = id;
        }
    }

    public static final class Msg {
        public String id;
        public String sender;
        public String localDbId;
        public int type;
        /** What the sender sent as "message": content text, media object, metadata. */
        public JSONObject content;
        public long seq;
        public long created;
        public boolean deleted;
    }

    /** A request the server refuses: r and message of the reply. */
    static final class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private interface Answer {
        /** The reply's fields (r 0 unless they hold another), or throws the refusal. */
        JSONObject answer(StandInServer.Conn conn, JSONObject request, String userId) throws JSONException, Refusal;
    }

    private final StandInServer server;
    public final Map<String, Conv> conversations = new LinkedHashMap<>();
    private long clock;
    private int ids;

    public ChatService(StandInServer server) {
        this.server = server;
        on(MessageType.CONVERSATION_LIST, (conn, request, user) -> {
            JSONArray list = new JSONArray();
            for (Conv conv : conversations.values()) {
                View view = conv.views.get(user);
                if (view != null && !view.hidden) {
                    list.put(entry(conv, user));
                }
            }
            return new JSONObject().put("listConvs", list);
        });
        on(MessageType.CONVERSATION_INFO, (conn, request, user) -> {
            JSONArray list = new JSONArray();
            JSONArray convIds = request.optJSONArray("convIds");
            for (int i = 0; convIds != null && i < convIds.length(); i++) {
                Conv conv = conversations.get(convIds.optString(i));
                if (conv != null && conv.views.containsKey(user)) {
                    list.put(entry(conv, user));
                }
            }
            return new JSONObject().put("listConvs", list);
        });
        on(MessageType.CONVERSATION_CREATE, this::create);
        on(MessageType.CONVERSATION_UPDATE, (conn, request, user) -> {
            Conv conv = conv(request);
            member(conv, user);
            conv.name = request.optString("name");
            conv.updated = tick();
            return new JSONObject();
        });
        on(MessageType.CONVERSATION_DELETE, (conn, request, user) -> {
            Conv conv = conv(request);
            View view = conv.views.get(user);
            if (view == null) {
                throw new Refusal(4, "Not a participant of the conversation");
            }
            view.hidden = true;
            view.clearedSeq = conv.lastSeq;
            return new JSONObject().put("convId", conv.id);
        });
        on(MessageType.CONVERSATION_ADD_PARTICIPANTS, (conn, request, user) -> {
            Conv conv = conv(request);
            member(conv, user);
            JSONArray added = new JSONArray();
            for (String id : strings(request.optJSONArray("participants"))) {
                View view = conv.views.get(id);
                if (view == null || !view.member) {
                    join(conv, id, "member");
                    added.put(userJson(conv.views.get(id), "user", "displayName", "avatarUrl"));
                }
            }
            conv.updated = tick();
            return new JSONObject().put("convId", conv.id).put("added", added);
        });
        on(MessageType.CONVERSATION_REMOVE_PARTICIPANTS, this::remove);
        on(MessageType.CONVERSATION_END, (conn, request, user) -> {
            Conv conv = conv(request);
            member(conv, user);
            conv.ended = true;
            conv.updated = tick();
            JSONObject ended = new JSONObject().put("convId", conv.id).put("endedby", user);
            pushMembers(conv, conn, null, MessageType.CONVERSATION_ENDED_PUSH, ended);
            return ended;
        });
        on(MessageType.MESSAGE_STATE, (conn, request, user) -> {
            View view = member(conv(request), user);
            long seq = request.optLong("seq");
            view.received = Math.max(view.received, seq);
            if (request.optInt("status") >= 2) {
                view.seen = Math.max(view.seen, seq);
            }
            return new JSONObject();
        });
        on(MessageType.MESSAGE_SEND, (conn, request, user) -> {
            Conv conv = conv(request);
            member(conv, user);
            if (conv.ended) {
                throw new Refusal(8, "The conversation has ended");
            }
            Msg msg = post(conv, user, request.optInt("type"), request.optJSONObject("message"), request.optString("localDbId"), conn);
            return new JSONObject().put("convId", conv.id).put("localDbId", msg.localDbId).put("msgId", msg.id)
                    .put("seq", msg.seq).put("created", msg.created);
        });
        on(MessageType.MESSAGE_LOAD, (conn, request, user) -> {
            Conv conv = conv(request);
            View view = conv.views.get(user);
            if (view == null) {
                throw new Refusal(4, "Not a participant of the conversation");
            }
            List<Msg> shown = new ArrayList<>();
            for (Msg msg : conv.messages) {
                if (!msg.deleted && msg.seq > view.clearedSeq) {
                    shown.add(msg);
                }
            }
            JSONArray msgs = new JSONArray();
            for (Msg msg : shown.subList(Math.max(0, shown.size() - request.optInt("count", shown.size())), shown.size())) {
                msgs.put(new JSONObject().put("id", msg.id).put("user", msg.sender).put("seq", msg.seq).put("created", msg.created)
                        .put("type", msg.type).put("content", msg.content).put("localDbId", msg.sender.equals(user) ? msg.localDbId : "")
                        .put("senderInfo", new JSONObject().put("display_name", name(msg.sender)).put("avatar_url", avatar(msg.sender))));
            }
            return new JSONObject().put("convId", conv.id).put("msgs", msgs);
        });
        on(MessageType.MESSAGE_EDIT, (conn, request, user) -> {
            Conv conv = conv(request);
            member(conv, user);
            Msg msg = own(conv, request.optString("msgId"), user);
            msg.content.put("content", request.optString("content"));
            pushMembers(conv, conn, null, MessageType.MESSAGE_EDITED_PUSH, new JSONObject().put("convId", conv.id).put("msgId", msg.id)
                    .put("newContent", new JSONObject().put("content", request.optString("content")).toString()));
            return new JSONObject();
        });
        on(MessageType.MESSAGE_DELETE, (conn, request, user) -> {
            Conv conv = conv(request);
            member(conv, user);
            List<Msg> deleted = new ArrayList<>();
            for (String id : strings(request.optJSONArray("messageIds"))) {
                deleted.add(own(conv, id, user));
            }
            JSONArray ids = new JSONArray();
            for (Msg msg : deleted) {
                msg.deleted = true;
                ids.put(msg.id);
            }
            pushMembers(conv, conn, null, MessageType.MESSAGES_DELETED_PUSH, new JSONObject().put("convId", conv.id).put("msgIds", ids));
            return new JSONObject().put("convId", conv.id).put("messageIds", ids);
        });
        on(MessageType.MESSAGE_PIN, (conn, request, user) -> {
            Conv conv = conv(request);
            member(conv, user);
            Msg msg = message(conv, request.optString("msgId"));
            boolean pin = request.optBoolean("isPin");
            conv.pinMsgId = pin ? msg.id : "";
            pushMembers(conv, conn, null, MessageType.MESSAGE_PINNED_PUSH, new JSONObject().put("convId", conv.id).put("msgId", msg.id).put("isPin", pin));
            return new JSONObject().put("isPin", pin);
        });
        on(MessageType.END_TYPING, (conn, request, user) -> {
            Conv conv = conv(request);
            member(conv, user);
            pushMembers(conv, null, user, MessageType.END_TYPING_PUSH, new JSONObject().put("convId", conv.id).put("from", user).put("displayName", name(user)));
            return new JSONObject();
        });
    }

    private void on(short cmd, Answer answer) {
        server.on(cmd, (conn, request) -> {
            JSONObject fields;
            try {
                synchronized (this) {
                    fields = answer.answer(conn, request, conn.userId);
                }
            } catch (Refusal refusal) {
                fields = new JSONObject().put("r", refusal.code).put("message", refusal.getMessage())
                        .putOpt("convId", request.opt("convId")).putOpt("localDbId", request.opt("localDbId"))
                        .putOpt("isPin", request.opt("isPin"));
            }
            conn.reply(cmd, request, fields.optInt("r"), fields);
        });
    }

    private JSONObject create(StandInServer.Conn conn, JSONObject request, String user) throws JSONException, Refusal {
        Set<String> users = new LinkedHashSet<>();
        users.add(user);
        users.addAll(strings(request.optJSONArray("participants")));
        boolean group = request.optBoolean("isGroup");
        boolean distinct = !group || request.optBoolean("isDistinct");
        if (users.size() < 2 || !group && users.size() != 2) {
            throw new Refusal(9, group ? "A conversation needs another participant" : "A conversation that is not a group has exactly two participants");
        }
        if (distinct) {
            for (Conv conv : conversations.values()) {
                if (conv.distinct && conv.group == group && members(conv).equals(users)) {
                    conv.views.get(user).hidden = false;
                    return new JSONObject().put("r", 2).put("convId", conv.id);
                }
            }
        }
        Conv conv = createConversation(user, users, request.optString("name"), group, distinct);
        return new JSONObject().put("convId", conv.id);
    }

    /** Creates a conversation: the creator is its admin, the other users its members. */
    public synchronized Conv createConversation(String creator, Collection<String> users, String name, boolean group, boolean distinct) {
        Conv conv = new Conv("conv" + (++ids));
        conv.creator = creator;
        conv.name = name;
        conv.group = group;
        conv.distinct = distinct;
        conv.created = tick();
        conv.updated = conv.created;
        join(conv, creator, "admin");
        for (String user : users) {
            if (!conv.views.containsKey(user)) {
                join(conv, user, "member");
            }
        }
        conversations.put(conv.id, conv);
        return conv;
    }

    private JSONObject remove(StandInServer.Conn conn, JSONObject request, String user) throws JSONException, Refusal {
        Conv conv = conv(request);
        View own = member(conv, user);
        List<View> removed = new ArrayList<>();
        for (String id : strings(request.optJSONArray("participants"))) {
            View view = conv.views.get(id);
            if (view != null && view.member) {
                if (!id.equals(user) && !"admin".equals(own.role)) {
                    throw new Refusal(5, "Only an admin can remove other participants");
                }
                removed.add(view);
            }
        }
        JSONArray removedJson = new JSONArray();
        for (View view : removed) {
            JSONObject info = userJson(view, "user", "displayName", "avatarUrl");
            removedJson.put(info);
            pushMembers(conv, conn, null, MessageType.PARTICIPANTS_REMOVED_PUSH, new JSONObject()
                    .put("groupId", conv.id).put("removedBy", user).put("removedInfo", info.toString()));
        }
        for (View view : removed) {
            view.member = false;
        }
        conv.updated = tick();
        return new JSONObject().put("convId", conv.id).put("removed", removedJson);
    }

    /**
     * Adds a message from a participant, pushes it to every participant's connections but
     * except, and brings the conversation back to the lists it was deleted from.
     */
    public synchronized Msg post(Conv conv, String from, int type, JSONObject content, String localDbId, StandInServer.Conn except) throws JSONException {
        Msg msg = new Msg();
        msg.id = "msg" + (++ids);
        msg.sender = from;
        msg.localDbId = localDbId;
        msg.type = type;
        msg.content = content;
        msg.seq = ++conv.lastSeq;
        msg.created = tick();
        conv.messages.add(msg);
        conv.updated = msg.created;
        for (View view : conv.views.values()) {
            view.hidden = false;
        }
        JSONObject push = userJson(conv.views.get(from), "from", "displayName", "avatarUrl")
                .put("convId", conv.id).put("msgId", msg.id).put("createdTime", msg.created).put("seq", msg.seq)
                .put("type", type).put("message", content);
        pushMembers(conv, except, null, MessageType.MESSAGE_NEW_PUSH, push);
        return msg;
    }

    /** The conversation as userId sees it, with the fields the list and info replies carry. */
    private JSONObject entry(Conv conv, String userId) throws JSONException {
        View view = conv.views.get(userId);
        Msg last = null;
        int unread = 0;
        for (Msg msg : conv.messages) {
            if (!msg.deleted && msg.seq > view.clearedSeq) {
                last = msg;
                if (msg.seq > view.seen && !msg.sender.equals(userId)) {
                    unread++;
                }
            }
        }
        JSONArray participants = new JSONArray();
        for (View member : conv.views.values()) {
            if (member.member) {
                participants.put(userJson(member, "user", "displayName", "avatarUrl")
                        .put("lastMsgSeqReceived", member.received).put("lastMsgSeqSeen", member.seen));
            }
        }
        JSONObject entry = new JSONObject().put("convId", conv.id).put("convName", conv.name).put("creator", conv.creator)
                .put("created", conv.created).put("lastUpdate", conv.updated).put("isGroup", conv.group)
                .put("isDistinct", conv.distinct).put("unread", unread).put("participants", participants)
                .put("lastMsgSeqReceived", view.received).put("pinMsgId", conv.pinMsgId).put("channelType", conv.channelType)
                .put("ended", conv.ended);
        if (last != null) {
            entry.put("lastMsgId", last.id).put("lastMsgSender", last.sender).put("lastMsgType", last.type)
                    .put("lastTimeNewMsg", last.created).put("convLastSeq", last.seq).put("lastMsg", last.content)
                    .put("lastMsgSenderInfo", new JSONObject().put("user", last.sender)
                            .put("display_name", name(last.sender)).put("avatar_url", avatar(last.sender)));
        }
        return entry;
    }

    Conv conv(JSONObject request) throws Refusal {
        Conv conv = conversations.get(request.optString("convId"));
        if (conv == null) {
            throw new Refusal(3, "Conversation not found");
        }
        return conv;
    }

    View member(Conv conv, String userId) throws Refusal {
        View view = conv.views.get(userId);
        if (view == null || !view.member) {
            throw new Refusal(4, "Not a participant of the conversation");
        }
        return view;
    }

    /** Makes a user a member of the conversation (a live-chat agent taking it). */
    public synchronized void addMember(Conv conv, String userId) {
        join(conv, userId, "member");
    }

    private static Msg message(Conv conv, String msgId) throws Refusal {
        for (Msg msg : conv.messages) {
            if (msg.id.equals(msgId) && !msg.deleted) {
                return msg;
            }
        }
        throw new Refusal(6, "Message not found");
    }

    /** A message of the conversation that userId sent: only the sender may change it. */
    private static Msg own(Conv conv, String msgId, String userId) throws Refusal {
        Msg msg = message(conv, msgId);
        if (!msg.sender.equals(userId)) {
            throw new Refusal(7, "Only the sender can change a message");
        }
        return msg;
    }

    private void join(Conv conv, String userId, String role) {
        View view = conv.views.computeIfAbsent(userId, id -> new View(id, role));
        view.member = true;
        view.hidden = false;
        view.received = Math.max(view.received, conv.lastSeq);
        view.seen = Math.max(view.seen, conv.lastSeq);
    }

    private static Set<String> members(Conv conv) {
        Set<String> members = new LinkedHashSet<>();
        for (View view : conv.views.values()) {
            if (view.member) {
                members.add(view.userId);
            }
        }
        return members;
    }

    /** Pushes to the connections of every participant (but skipUser), except the one given. */
    void pushMembers(Conv conv, StandInServer.Conn except, String skipUser, short cmd, JSONObject data) {
        for (String userId : members(conv)) {
            if (!userId.equals(skipUser)) {
                server.push(userId, except, cmd, data);
            }
        }
    }

    private JSONObject userJson(View view, String idKey, String nameKey, String avatarKey) throws JSONException {
        return new JSONObject().put(idKey, view.userId).put(nameKey, name(view.userId)).put(avatarKey, avatar(view.userId))
                .put("role", view.role);
    }

    private String name(String userId) {
        JSONObject user = server.users.get(userId);
        return user == null ? "" : user.optString("name");
    }

    private String avatar(String userId) {
        JSONObject user = server.users.get(userId);
        return user == null ? "" : user.optString("avatarUrl");
    }

    static List<String> strings(JSONArray array) {
        List<String> values = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            values.add(array.optString(i));
        }
        return values;
    }

    long tick() {
        clock = Math.max(clock + 1, System.currentTimeMillis());
        return clock;
    }
}
