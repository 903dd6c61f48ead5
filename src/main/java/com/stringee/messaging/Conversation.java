package com.stringee.messaging;

import com.stringee.StringeeClient;
import com.stringee.listener.StatusListener;
import com.stringee.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;

import unnamed.ConversationStore;
import unnamed.MessageSender;
import unnamed.MessageType;
import unnamed.RequestRegistry;

/**
 * A chat conversation as one user (its owner, j) sees it.
 */
public class Conversation extends StringeeObject {
    /** Local database id sent back by the server ("localDbId"). */
    public String b_2;
    /** Conversation id. */
    public String c;
    /** Participants. */
    public List<User> e = new ArrayList<>();
    /** Distinct: one conversation only for the same set of users. */
    public boolean f;
    /** Group conversation. */
    public boolean g;
    /** Last update time. */
    public long h;
    /** Creation time. */
    public long i;
    /** User id of the owner, the user this copy belongs to. */
    public String j;
    /** Text of the last message. */
    public String k;
    /** Time of the last new message. */
    public long l;
    /** Unread message count. */
    public int m;
    /** User id of the creator. */
    public String n;
    /** Whether the owner is still a participant. */
    public State o = State.DEFAULT;
    /** Sequence of the last message. */
    public long p;
    /** The last message as the server's raw JSON text, "" if none. */
    public String q;
    /** Sequence of the last message the owner has received. */
    public long r;
    /** Id of the pinned message, "" if none. */
    public String s;
    /** Channel of the conversation. */
    public ChannelType t;
    /** True once a live chat has ended. */
    public boolean u;
    /** Id of the official account (live chat). */
    public String v;
    /** Custom data text. */
    public String w;
    /** Sequence of the last message the owner has seen. */
    public long x;
    /** The last message. */
    public Message y;
    private String name;

    public Conversation() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<User> getParticipants() {
        return e;
    }

    public long getUpdateAt() {
        return h;
    }

    public Message getLastMessage() {
        return y;
    }

    public long getLastMsgSeqReceived() {
        return r;
    }

    public boolean isEnded() {
        return u;
    }

    /**
     * Renames the conversation.
     */
    public void updateConversation(StringeeClient client, String name, StatusListener listener) {
        setName(name);
        int requestId = MessageSender.nextRequestId();
        RequestRegistry.stringeeObjects.put(requestId, this);
        MessageSender.send(client, requestId, MessageType.CONVERSATION_UPDATE, listener, "convId", c, "name", name);
    }

    /**
     * Deletes the conversation from the user's list, here and on the server; a new message
     * brings it back.
     */
    public void delete(StringeeClient client, StatusListener listener) {
        MessageSender.send(client, MessageType.CONVERSATION_DELETE, listener, "convId", c);
    }

    public void addParticipants(StringeeClient client, List<User> users, CallbackListener<List<User>> listener) {
        MessageSender.send(client, MessageType.CONVERSATION_ADD_PARTICIPANTS, listener, "convId", c, "participants", MessageSender.userIds(users));
    }

    /**
     * Removes participants; the user may remove itself, and then has left the conversation.
     */
    public void removeParticipants(StringeeClient client, List<User> users, CallbackListener<List<User>> listener) {
        MessageSender.send(client, MessageType.CONVERSATION_REMOVE_PARTICIPANTS, listener, "convId", c, "participants", MessageSender.userIds(users));
    }

    /**
     * Ends the conversation for every participant.
     */
    public void end(StringeeClient client, StatusListener listener) {
        MessageSender.send(client, MessageType.CONVERSATION_END, listener, "convId", c);
    }

    /**
     * Sends a message. It is stored at once under a new local id; the reply gives it its server
     * id, or removes it if the send failed.
     */
    public void sendMessage(StringeeClient client, Message message, StatusListener listener) {
        message.c = c;
        message.d = UUID.randomUUID().toString();
        message.y = client.getUserId();
        message.D = new User(client.getUserId());
        message.q = Message.MsgType.SEND;
        message.e = System.currentTimeMillis();
        ConversationStore store = ConversationStore.getInstance(client.context);
        client.g().execute(() -> store.saveMessage(message));
        int requestId = MessageSender.nextRequestId();
        client.messagesByRequestId.put(requestId, message);
        MessageSender.send(client, requestId, MessageType.MESSAGE_SEND, listener, "convId", c, "localDbId", message.d, "type", message.j.value, "message", message.toJson());
    }

    /**
     * Loads the newest count messages, oldest first.
     */
    public void getLastMessages(StringeeClient client, int count, CallbackListener<List<Message>> listener) {
        MessageSender.send(client, MessageType.MESSAGE_LOAD, listener, "convId", c, "count", count);
    }

    /**
     * Deletes the given messages for every participant.
     */
    public void deleteMessages(StringeeClient client, List<Message> messages, StatusListener listener) {
        JSONArray ids = new JSONArray();
        for (Message message : messages) {
            ids.put(message.getId());
        }
        MessageSender.send(client, MessageType.MESSAGE_DELETE, listener, "convId", c, "messageIds", ids);
    }

    /**
     * Tells the other participants that the user stopped typing.
     */
    public void endTyping(StringeeClient client, StatusListener listener) {
        MessageSender.send(client, MessageType.END_TYPING, listener, "convId", c);
    }

    public enum State {
        DEFAULT,
        LEFT
    }
}
