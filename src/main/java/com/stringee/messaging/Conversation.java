/*
 * Holds one user's copy of a conversation as public fields and sends the requests that change it.
 * Each method builds a request from the conversation id and passes it, with the caller's listener,
 * to MessageSender.send, so the id field must be set first. Renaming and sending first draw a
 * request id and file this conversation or the message under it, in
 * RequestRegistry.stringeeObjects or client.messagesByRequestId. Only after that do they send the
 * request with that same id.
 */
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
 * A chat conversation as one user (its owner, ownerId) sees it.
 */
public class Conversation extends StringeeObject {
    /** Local database id sent back by the server ("localDbId"). */
    public String localDbId;
    /** Conversation id. */
    public String id;
    /** Participants. */
    public List<User> participants = new ArrayList<>();
    /** Distinct: one conversation only for the same set of users. */
    public boolean distinct;
    /** Group conversation. */
    public boolean group;
    /** Last update time. */
    public long updatedAt;
    /** Creation time. */
    public long createdAt;
    /** User id of the owner, the user this copy belongs to. */
    public String ownerId;
    /** Text of the last message. */
    public String lastMessageText;
    /** Time of the last new message. */
    public long lastTimeNewMsg;
    /** Unread message count. */
    public int unreadCount;
    /** User id of the creator. */
    public String creator;
    /** Whether the owner is still a participant. */
    public State state = State.DEFAULT;
    /** Sequence of the last message. */
    public long lastMsgSeq;
    /** The last message as the server's raw JSON text, "" if none. */
    public String lastMessageJson;
    /** Sequence of the last message the owner has received. */
    public long lastMsgSeqReceived;
    /** Id of the pinned message, "" if none. */
    public String pinnedMsgId;
    /** Channel of the conversation. */
    public ChannelType channelType;
    /** True once a live chat has ended. */
    public boolean ended;
    /** Id of the official account (live chat). */
    public String oaId;
    /** Custom data text. */
    public String customData;
    /** Sequence of the last message the owner has seen. */
    public long lastMsgSeqSeen;
    /** The last message. */
    public Message lastMessage;
    /**
     * The name is private with a getter and setter, unlike the other fields; updateConversation
     * changes it through setName.
     */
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
        return participants;
    }

    public long getUpdateAt() {
        return updatedAt;
    }

    public Message getLastMessage() {
        return lastMessage;
    }

    public long getLastMsgSeqReceived() {
        return lastMsgSeqReceived;
    }

    public boolean isEnded() {
        return ended;
    }

    /**
     * Renames the conversation.
     */
    public void updateConversation(StringeeClient client, String name, StatusListener listener) {
        // The local name changes before the request is sent, so getName already returns the new
        // name while no reply has arrived.
        setName(name);
        // Drawing the id first lets one number key both this conversation in the registry and the
        // request below.
        int requestId = MessageSender.nextRequestId();
        RequestRegistry.stringeeObjects.put(requestId, this);
        MessageSender.send(client, requestId, MessageType.CONVERSATION_UPDATE, listener, "convId", id, "name", name);
    }

    /**
     * Deletes the conversation from the user's list, here and on the server; a new message
     * brings it back.
     */
    public void delete(StringeeClient client, StatusListener listener) {
        // Only the conversation id goes out; the fields of this object are left as they are.
        MessageSender.send(client, MessageType.CONVERSATION_DELETE, listener, "convId", id);
    }

    public void addParticipants(StringeeClient client, List<User> users, CallbackListener<List<User>> listener) {
        // MessageSender.userIds turns the User list into the "participants" value, and the request
        // is sent whatever the list holds.
        MessageSender.send(client, MessageType.CONVERSATION_ADD_PARTICIPANTS, listener, "convId", id, "participants", MessageSender.userIds(users));
    }

    /**
     * Removes participants; the user may remove itself, and then has left the conversation.
     */
    public void removeParticipants(StringeeClient client, List<User> users, CallbackListener<List<User>> listener) {
        MessageSender.send(client, MessageType.CONVERSATION_REMOVE_PARTICIPANTS, listener, "convId", id, "participants", MessageSender.userIds(users));
    }

    /**
     * Ends the conversation for every participant.
     */
    public void end(StringeeClient client, StatusListener listener) {
        MessageSender.send(client, MessageType.CONVERSATION_END, listener, "convId", id);
    }

    /**
     * Sends a message. It is stored at once under a new local id; the reply gives it its server
     * id, or removes it if the send failed.
     */
    public void sendMessage(StringeeClient client, Message message, StatusListener listener) {
        // The message is filled in here: this conversation's id, a fresh random UUID as local id,
        // the client's user as both owner and sender, the SEND direction and the current time as
        // local creation time.
        message.conversationId = id;
        message.localId = UUID.randomUUID().toString();
        message.ownerId = client.getUserId();
        message.sender = new User(client.getUserId());
        message.msgType = Message.MsgType.SEND;
        message.localCreatedAt = System.currentTimeMillis();
        ConversationStore store = ConversationStore.getInstance(client.context);
        // The task captures the message object itself, so every field set above is in place when
        // it is saved.
        client.g().execute(() -> store.saveMessage(message));
        int requestId = MessageSender.nextRequestId();
        // The message sits in client.messagesByRequestId under the same id the request carries.
        client.messagesByRequestId.put(requestId, message);
        // message.type must be set, since message.type.value throws NullPointerException
        // otherwise. A Message("hi") sends type 1 and message {"content":"hi"}, because toJson
        // skips null metadata and TEXT adds no media.
        MessageSender.send(client, requestId, MessageType.MESSAGE_SEND, listener, "convId", id, "localDbId", message.localId, "type", message.type.value, "message", message.toJson());
    }

    /**
     * Loads the newest count messages, oldest first.
     */
    public void getLastMessages(StringeeClient client, int count, CallbackListener<List<Message>> listener) {
        // count goes out as given, with no check for zero or negative values.
        MessageSender.send(client, MessageType.MESSAGE_LOAD, listener, "convId", id, "count", count);
    }

    /**
     * Deletes the given messages for every participant.
     */
    public void deleteMessages(StringeeClient client, List<Message> messages, StatusListener listener) {
        // The ids sent are those from getId, the server ids, not local ids; an empty list sends an
        // empty array.
        JSONArray ids = new JSONArray();
        for (Message message : messages) {
            ids.put(message.getId());
        }
        MessageSender.send(client, MessageType.MESSAGE_DELETE, listener, "convId", id, "messageIds", ids);
    }

    /**
     * Tells the other participants that the user stopped typing.
     */
    public void endTyping(StringeeClient client, StatusListener listener) {
        MessageSender.send(client, MessageType.END_TYPING, listener, "convId", id);
    }

    public enum State {
        DEFAULT,
        LEFT
    }
}
