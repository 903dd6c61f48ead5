/*
 * Builds the table that maps each short command code to the handler that processes it, covering
 * connection and push registration, conversations, messages, chat requests, both call APIs and
 * video rooms. Request replies and server pushes get separate codes, often in pairs such as
 * MESSAGE_EDIT and MESSAGE_EDITED_PUSH. Several codes share one handler instance, so any state
 * that instance keeps is seen by all of them. The table is filled once, in the package-private
 * constructor.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * The handler of every cmd the server sends. Replies with no handler of their own are reported
 * by StatusResponseHandler2.
 */
public final class HandlerRegistry {
    /**
     * Keys are boxed Short values, so a lookup must pass a Short. Calling handlers.get(5) boxes
     * the literal to an Integer, which never equals a Short key, so it returns null. A code with
     * no entry also yields null from get.
     */
    public final Map<Short, BaseResponseHandler> handlers = new HashMap<>();

    HandlerRegistry() {
        // One StatusResponseHandler2 instance is shared by every code mapped to status below, ten
        // in all: CUSTOM_MESSAGE, MESSAGE_STATE, END_TYPING, CALL_STOP, CALL_REJECT,
        // VIDEO_ROOM_END_CALL, CALL2_ANSWER, ROOM_MESSAGE, ROOM_PUBLISH and ROOM_SUBSCRIBE.
        BaseResponseHandler status = new StatusResponseHandler2();
        handlers.put(MessageType.CONNECT, new ConnectResponseHandler());
        handlers.put(MessageType.PUSH_REGISTER, new PushRegisterHandler());
        handlers.put(MessageType.PUSH_UNREGISTER, new PushUnregisterResponseHandler());
        // The CUSTOM_MESSAGE reply goes to the shared status handler, while the
        // CUSTOM_MESSAGE_PUSH on the next line has its own handler.
        handlers.put(MessageType.CUSTOM_MESSAGE, status);
        handlers.put(MessageType.CUSTOM_MESSAGE_PUSH, new CustomMessageHandler());
        handlers.put(MessageType.TOPIC_MESSAGE_PUSH, new TopicMessageHandler());
        handlers.put(MessageType.BLOCK_USER, new BlockUserResponse());
        handlers.put(MessageType.UPDATE_USER_INFO, new UpdateUserInfoResponse());

        handlers.put(MessageType.CONVERSATION_LIST, new ConversationListHandler());
        handlers.put(MessageType.CONVERSATION_INFO, new ConversationInfoHandler());
        handlers.put(MessageType.CONVERSATION_CREATE, new CreateConversationHandler());
        handlers.put(MessageType.CONVERSATION_UPDATE, new UpdateConversationResponse());
        handlers.put(MessageType.CONVERSATION_DELETE, new DeleteConversationHandler());
        handlers.put(MessageType.CONVERSATION_ADD_PARTICIPANTS, new AddUsersHandler());
        handlers.put(MessageType.CONVERSATION_REMOVE_PARTICIPANTS, new UsersRemovedHandler());
        handlers.put(MessageType.PARTICIPANTS_REMOVED_PUSH, new ParticipantRemovedHandler());
        handlers.put(MessageType.CONVERSATION_END, new ConversationEndedHandler());
        handlers.put(MessageType.CONVERSATION_ENDED_PUSH, new ConversationEndedEvent());

        handlers.put(MessageType.MESSAGE_SEND, new MessageSendResponseHandler());
        handlers.put(MessageType.MESSAGE_NEW_PUSH, new NewMessageHandler());
        handlers.put(MessageType.MESSAGE_STATE, status);
        handlers.put(MessageType.MESSAGE_LOAD, new GetMessagesResponse());
        handlers.put(MessageType.MESSAGE_EDIT, new MessageUpdateHandler());
        handlers.put(MessageType.MESSAGE_EDITED_PUSH, new MessageEditHandler());
        handlers.put(MessageType.MESSAGE_DELETE, new DeleteMessagesHandler2());
        handlers.put(MessageType.MESSAGES_DELETED_PUSH, new DeleteMessagesHandler());
        handlers.put(MessageType.MESSAGE_PIN, new PinMessageResponseHandler());
        handlers.put(MessageType.MESSAGE_PINNED_PUSH, new ConversationPinHandler());
        // END_TYPING, the reply to the client's own request, goes to status. END_TYPING_PUSH,
        // about another participant, goes to EndTypingHandler.
        handlers.put(MessageType.END_TYPING, status);
        handlers.put(MessageType.END_TYPING_PUSH, new EndTypingHandler());

        handlers.put(MessageType.CHAT_REQUEST_PUSH, new ChatRequestHandler());
        handlers.put(MessageType.CHAT_REQUESTS_GET, new ChatRequestsHandler());
        handlers.put(MessageType.CHAT_REQUEST_ANSWER, new ChatRequestResponseHandler());
        handlers.put(MessageType.CHAT_REQUEST_TIMEOUT_PUSH, new ChatRequestTimeoutHandler());
        handlers.put(MessageType.CHAT_TRANSFER_PUSH, new TransferChatRequestHandler());
        handlers.put(MessageType.CONVERSATION_QUEUE_TIMEOUT_PUSH, new ConversationFetchHandler());

        // A single CallStateEventHandler serves four codes: CALL_STATE and CALL_END for the first
        // call API, and CALL2_STATE and CALL2_END for the second. State changes and call ends from
        // both APIs therefore reach the same object.
        BaseResponseHandler callState = new CallStateEventHandler();
        handlers.put(MessageType.CALL_START, new CallCreateResponseHandler());
        handlers.put(MessageType.CALL_STOP, status);
        handlers.put(MessageType.CALL_INCOMING_PUSH, new IncomingStringeeCallHandler());
        handlers.put(MessageType.CALL_SDP_CANDIDATE, new CallSignalHandler());
        handlers.put(MessageType.CALL_STATE, callState);
        handlers.put(MessageType.CALL_END, callState);
        handlers.put(MessageType.CALL_INFO, new CallInfoResponseHandler());
        handlers.put(MessageType.CALL_INFO_PUSH, new CallInfoHandler());
        handlers.put(MessageType.CALL_DTMF, new DtmfResponseHandler());
        handlers.put(MessageType.CALL_HOLD, new HoldCallResponseHandler());
        handlers.put(MessageType.CALL_ANSWER, new CallStatusResponseHandler());
        handlers.put(MessageType.CALL_REJECT, status);

        // The CALL2 entries mirror the CALL block above, with separate start, incoming, signaling
        // and answer handlers but the same shared callState.
        handlers.put(MessageType.CALL2_START, new CallResponseHandler());
        handlers.put(MessageType.VIDEO_ROOM_END_CALL, status);
        handlers.put(MessageType.CALL2_INCOMING_PUSH, new IncomingStringeeCall2Handler());
        handlers.put(MessageType.CALL2_SIGNALING, new CallSignalingHandler());
        handlers.put(MessageType.CALL2_STATE, callState);
        handlers.put(MessageType.CALL2_END, callState);
        handlers.put(MessageType.CALL2_ANSWER, status);

        // Room codes come last. Because put replaces an existing key, two MessageType constants
        // with equal values would leave only the later handler in place.
        handlers.put(MessageType.ROOM_JOIN, new RoomConnectHandler());
        handlers.put(MessageType.ROOM_PARTICIPANT_JOINED_PUSH, new ParticipantConnectedHandler());
        handlers.put(MessageType.ROOM_PARTICIPANT_LEFT_PUSH, new ParticipantLeftHandler());
        handlers.put(MessageType.ROOM_MESSAGE, status);
        handlers.put(MessageType.ROOM_MESSAGE_PUSH, new RoomMessageHandler());
        handlers.put(MessageType.VIDEO_ENDPOINT_SDP, new SdpAnswerHandler());
        handlers.put(MessageType.VIDEO_ENDPOINT_CANDIDATE, new IceCandidateHandler());
        handlers.put(MessageType.ROOM_TRACK_NOTIFY_PUSH, new VideoTrackNotifyHandler());
        handlers.put(MessageType.TRACK_MEDIA_STATE, new VideoTrackStateHandler());
        handlers.put(MessageType.ROOM_LEAVE, new LeaveRoomResponse());
        handlers.put(MessageType.ROOM_PUBLISH, status);
        handlers.put(MessageType.ROOM_UNPUBLISH, new UnpublishVideoResponseHandler());
        handlers.put(MessageType.ROOM_SUBSCRIBE, status);
        handlers.put(MessageType.ROOM_UNSUBSCRIBE, new UnsubscribeVideoResponse());
        handlers.put(MessageType.ROOM_TRACK_ADDED_PUSH, new TrackAddedHandler());
    }
}
