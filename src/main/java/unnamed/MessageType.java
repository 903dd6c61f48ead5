/*
 * Lists the cmd values written into the two-byte cmd field of every frame. They are grouped by
 * feature, each group starting at a multiple of 20, so numbers between the groups match no
 * constant. The values must agree with the server's. Because they are static final primitives,
 * they are inlined into the code that uses them, so a changed value takes effect only where that
 * code is compiled again.
 */
package unnamed;

/**
 * The cmd of every kind of frame. A reply carries the cmd of its request; a push has its own.
 */
public final class MessageType {
    // connection and account
    public static final short CONNECT = 1;
    /**
     * KeepAlive writes this with no content, so the frame is just its 8-byte header: two zero
     * bytes, length 0, then cmd 2.
     */
    public static final short PING = 2;
    /**
     * registerPushToken sends this with deviceToken and packageName and no listener.
     */
    public static final short PUSH_REGISTER = 3;
    /**
     * unregisterPushToken sends this with userId and projectId added to the fields of the register
     * request.
     */
    public static final short PUSH_UNREGISTER = 4;
    public static final short CUSTOM_MESSAGE = 5;
    public static final short CUSTOM_MESSAGE_PUSH = 6;
    public static final short TOPIC_MESSAGE_PUSH = 7;
    public static final short BLOCK_USER = 8;
    public static final short UPDATE_USER_INFO = 9;
    // conversations
    public static final short CONVERSATION_LIST = 20;
    public static final short CONVERSATION_INFO = 21;
    public static final short CONVERSATION_CREATE = 22;
    public static final short CONVERSATION_UPDATE = 23;
    public static final short CONVERSATION_DELETE = 24;
    public static final short CONVERSATION_ADD_PARTICIPANTS = 25;
    public static final short CONVERSATION_REMOVE_PARTICIPANTS = 26;
    public static final short PARTICIPANTS_REMOVED_PUSH = 27;
    public static final short CONVERSATION_END = 28;
    public static final short CONVERSATION_ENDED_PUSH = 29;
    // messages
    public static final short MESSAGE_SEND = 40;
    public static final short MESSAGE_NEW_PUSH = 41;
    /**
     * sendMessageState sends this with convId, msgId, seq and the new status.
     */
    public static final short MESSAGE_STATE = 42;
    public static final short MESSAGE_LOAD = 43;
    public static final short MESSAGE_EDIT = 44;
    public static final short MESSAGE_EDITED_PUSH = 45;
    public static final short MESSAGE_DELETE = 46;
    public static final short MESSAGES_DELETED_PUSH = 47;
    public static final short MESSAGE_PIN = 48;
    public static final short MESSAGE_PINNED_PUSH = 49;
    public static final short END_TYPING = 50;
    public static final short END_TYPING_PUSH = 51;
    // live chat
    public static final short CHAT_REQUEST_PUSH = 60;
    public static final short CHAT_REQUESTS_GET = 61;
    public static final short CHAT_REQUEST_ANSWER = 62;
    public static final short CHAT_REQUEST_TIMEOUT_PUSH = 63;
    public static final short CHAT_TRANSFER_PUSH = 64;
    public static final short CONVERSATION_QUEUE_TIMEOUT_PUSH = 65;
    // calls
    public static final short CALL_START = 80;
    public static final short CALL_STOP = 81;
    public static final short CALL_INCOMING_PUSH = 82;
    public static final short CALL_SDP_CANDIDATE = 83;
    public static final short CALL_STATE = 84;
    public static final short CALL_END = 85;
    public static final short CALL_INFO = 86;
    public static final short CALL_INFO_PUSH = 87;
    public static final short CALL_DTMF = 88;
    public static final short CALL_HOLD = 89;
    public static final short CALL_ANSWER = 90;
    public static final short CALL_REJECT = 91;
    // calls over rooms
    public static final short CALL2_START = 100;
    public static final short VIDEO_ROOM_END_CALL = 101;
    public static final short CALL2_INCOMING_PUSH = 102;
    public static final short CALL2_SIGNALING = 103;
    public static final short CALL2_STATE = 104;
    public static final short CALL2_END = 105;
    public static final short CALL2_ANSWER = 106;
    // video rooms
    public static final short ROOM_JOIN = 120;
    public static final short ROOM_PARTICIPANT_JOINED_PUSH = 121;
    public static final short ROOM_PARTICIPANT_LEFT_PUSH = 122;
    public static final short ROOM_MESSAGE = 123;
    public static final short ROOM_MESSAGE_PUSH = 124;
    public static final short VIDEO_ENDPOINT_SDP = 125;
    public static final short VIDEO_ENDPOINT_CANDIDATE = 126;
    public static final short ROOM_TRACK_NOTIFY_PUSH = 127;
    public static final short TRACK_MEDIA_STATE = 128;
    public static final short ROOM_LEAVE = 129;
    public static final short ROOM_PUBLISH = 130;
    public static final short ROOM_UNPUBLISH = 131;
    public static final short ROOM_SUBSCRIBE = 132;
    public static final short ROOM_UNSUBSCRIBE = 133;
    /**
     * The highest value here. cmd is a short, so every value must stay within -32768 to 32767 to
     * fit the field that toBytes writes.
     */
    public static final short ROOM_TRACK_ADDED_PUSH = 134;
}
