/*
 * Turns a server reply that lists conversations into Conversation objects, each with its
 * participants and a rebuilt last Message, and hands them to the callback waiting on the request.
 * handle moves the work onto the client's h() executor. parseConversations finds the listener by
 * requestId, parses each entry, sorts the list newest first, queues saveConversations on the g()
 * executor to write to the local ConversationStore, and then reports success without waiting for
 * that save. The last message's delivery state is worked out by comparing its sequence number with
 * the sequences that participants have received and seen.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.exception.StringeeError;
import com.stringee.messaging.ChannelType;
import com.stringee.messaging.Conversation;
import com.stringee.messaging.Message;
import com.stringee.messaging.User;
import com.stringee.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes the class which process list of conversations from server
 */
public final class ConversationListHandler extends BaseResponseHandler {

    /**
     * Parses list of conversations from server, saves them locally and calls callback listener to return to user.
     *
     * @param obj     ResponseData
     * @param manager StringeeClient
     */
    public static void parseConversations(ResponseData obj, StringeeClient manager) {
        // Runs before any field is read from the response.
        obj.parse();
        try {
            int r = obj.getInt("r");
            int requestId = obj.getInt("requestId");
            // The listener registered under this request id may be null. In that case results are
            // still parsed and saved, but nobody is notified.
            CallbackListener listener = manager.callbackListeners.get(requestId);
            List<Conversation> conversations = new ArrayList<>();
            // An r of 0 means success. Any other value is passed to onError as the error code.
            if (r == 0) {
                // The store is fetched here but used only by the deferred save queued after
                // sorting.
                ConversationStore localStore = ConversationStore.getInstance(manager.context);
                JSONArray arr = obj.getJSONArray("listConvs");
                // When the array counts as empty, parsing, sorting and saving are all skipped, and
                // the listener below still receives an empty list.
                if (!ValueUtils.isEmpty(arr)) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject json = arr.getJSONObject(i);

                        // org.json optString yields "" for an absent key, so the equals calls made
                        // later on these ids do not meet null.
                        String convId = json.optString("convId");
                        String localId = json.optString("localDbId");
                        int unread = json.optInt("unread");
                        long updatedAt = json.optLong("lastUpdate");
                        long createdAt = json.optLong("created");
                        String creator = json.optString("creator");
                        boolean isGroup = json.optBoolean("isGroup");
                        // A one-to-one conversation is always distinct. A group uses its
                        // isDistinct flag, which defaults to true, so isGroup false gives true, a
                        // group with no flag gives true, and a group with isDistinct false gives
                        // false.
                        boolean isDistinct = !isGroup || json.optBoolean("isDistinct", true);
                        String lastSenderId = json.optString("lastMsgSender");
                        // Name and avatar start empty. They are filled from lastMsgSenderInfo, and
                        // any still empty are filled from the matching participant in the loop
                        // below.
                        String lastSenderName = "";
                        String lastSenderAvatar = "";
                        JSONObject senderInfo = json.optJSONObject("lastMsgSenderInfo");
                        if (senderInfo != null) {
                            // The user field of lastMsgSenderInfo is used only when lastMsgSender
                            // was absent or empty.
                            if (ValueUtils.isEmpty(lastSenderId)) {
                                lastSenderId = senderInfo.optString("user");
                            }
                            lastSenderName = senderInfo.optString("display_name");
                            lastSenderAvatar = senderInfo.optString("avatar_url");
                        }

                        String convName = json.optString("convName");

                        JSONArray participantJsonArr = json.optJSONArray("participants");
                        long lastMsgSeq = json.optLong("convLastSeq");
                        long lastMsgSeqReceived = json.optLong("lastMsgSeqReceived");
                        String lastPinMsg = json.optString("pinMsgId", "");
                        ChannelType chanelType = ChannelType.getType(json.optInt("channelType"));
                        boolean ended = json.optBoolean("ended");
                        // The state starts as LEFT and becomes DEFAULT only if the current user
                        // appears among the participants.
                        Conversation.State state = Conversation.State.LEFT;
                        String oaId = json.optString("oaId");
                        String customData = json.optString("customData");
                        long localNewMsgTime = json.optLong("lastTimeNewMsg");
                        // The message type and id are read even when no lastMsg object exists, but
                        // they are used only if a Message is built.
                        Message.Type msgType = Message.Type.getType(json.optInt("lastMsgType"));
                        String msgId = json.optString("lastMsgId");
                        // Starting state, kept when none of the sequence checks below promote it.
                        Message.State msgState = Message.State.SENT;
                        String lastMessage = "";
                        Message msg = null;

                        JSONObject msgJsonObj = json.optJSONObject("lastMsg");

                        Conversation conversation = new Conversation();
                        conversation.id = convId;
                        conversation.localDbId = localId;
                        conversation.unreadCount = unread;
                        conversation.updatedAt = updatedAt;
                        conversation.group = isGroup;
                        conversation.distinct = isDistinct;
                        conversation.setName(convName);
                        conversation.lastMsgSeq = lastMsgSeq;
                        conversation.lastMsgSeqReceived = lastMsgSeqReceived;
                        conversation.pinnedMsgId = lastPinMsg;
                        conversation.channelType = chanelType;
                        conversation.ended = ended;
                        conversation.oaId = oaId;
                        conversation.customData = customData;
                        conversation.creator = creator;
                        conversation.createdAt = createdAt;
                        // The logged-in user's id becomes the owner and is also stamped on the
                        // rebuilt message.
                        conversation.ownerId = manager.getUserId();

                        List<User> listUser = new ArrayList<>();
                        // Running maxima: lastSeqMsg is the highest received sequence among other
                        // participants, lastRecseq is the highest seen sequence among them, and
                        // lastSeenSeq is the current user's seen sequence.
                        long lastSeqMsg = 0;
                        long lastRecseq = 0;
                        long lastSeenSeq = 0;

                        if (!ValueUtils.isEmpty(participantJsonArr)) {
                            for (int j = 0; j < participantJsonArr.length(); j++) {
                                JSONObject participantJson = participantJsonArr.getJSONObject(j);
                                String userId = participantJson.optString("user");
                                String name = participantJson.optString("displayName", "");
                                String avatarUrl = participantJson.optString("avatarUrl", "");
                                String role = participantJson.optString("role");
                                long lastMsgSeqReceived1 = participantJson.optLong("lastMsgSeqReceived");
                                long lastMsgSeqSeen1 = participantJson.optLong("lastMsgSeqSeen");
                                User user = new User(userId);
                                user.setName(name);
                                user.setAvatarUrl(avatarUrl);
                                user.setRole(User.Role.getRole(role));
                                user.setLastMsgSeqReceived(lastMsgSeqReceived1);
                                user.setLastMsgSeqSeen(lastMsgSeqSeen1);
                                listUser.add(user);

                                // Sender details missing from lastMsgSenderInfo are taken from the
                                // participant entry whose id matches the last sender.
                                if (userId.equals(lastSenderId)) {
                                    if (ValueUtils.isEmpty(lastSenderName)) {
                                        lastSenderName = name;
                                    }
                                    if (ValueUtils.isEmpty(lastSenderAvatar)) {
                                        lastSenderAvatar = avatarUrl;
                                    }
                                }


                                // For the current user, lastMsgSeqSeen comes from their own
                                // participant entry. lastMsgSeqReceived is reassigned the
                                // conversation-level value, not this participant's
                                // lastMsgSeqReceived1.
                                if (userId.equals(manager.getUserId())) {
                                    state = Conversation.State.DEFAULT;
                                    conversation.lastMsgSeqSeen = lastMsgSeqSeen1;
                                    conversation.lastMsgSeqReceived = lastMsgSeqReceived;
                                }
                                // For example, if others have received up to 7 and 10 and have
                                // seen up to 5 and 9, then lastSeqMsg is 10 and lastRecseq is 9.
                                if (!userId.equals(manager.getUserId())) {
                                    if (lastMsgSeqReceived1 > lastSeqMsg) {
                                        lastSeqMsg = lastMsgSeqReceived1;
                                    }
                                    if (lastMsgSeqSeen1 > lastRecseq) {
                                        lastRecseq = lastMsgSeqSeen1;
                                    }
                                } else {
                                    if (lastMsgSeqSeen1 > lastSeenSeq) {
                                        lastSeenSeq = lastMsgSeqSeen1;
                                    }
                                }
                            }
                        }

                        // For someone else's message this gives DELIVERED, or READ once the
                        // current user's seen sequence reaches lastMsgSeq. For the user's own
                        // message it moves from SENT to DELIVERED, then to READ, as the other
                        // participants' maxima reach it.
                        if (!lastSenderId.equals(manager.getUserId())) {
                            msgState = Message.State.DELIVERED;
                            if (lastMsgSeq <= lastSeenSeq)
                                msgState = Message.State.READ;
                        } else {
                            if (lastMsgSeq <= lastSeqMsg)
                                msgState = Message.State.DELIVERED;
                            if (lastMsgSeq <= lastRecseq)
                                msgState = Message.State.READ;
                        }


                        // These are assigned after the loop, because the state is only settled
                        // once every participant has been checked.
                        conversation.participants = listUser;
                        conversation.state = state;

                        // The sender object is built even without a lastMsg, but it is only
                        // attached to a Message.
                        User sender = new User(lastSenderId);
                        sender.setName(lastSenderName);
                        sender.setAvatarUrl(lastSenderAvatar);

                        // A Message exists only when lastMsg is present. Otherwise
                        // conversation.lastMessage stays null and lastMessageText is "".
                        if (msgJsonObj != null) {
                            // Text comes from content and falls back to the text key when content
                            // is empty.
                            lastMessage = msgJsonObj.optString("content", "");
                            if (ValueUtils.isEmpty(lastMessage)) {
                                lastMessage = msgJsonObj.optString("text");
                            }

                            double latitude = 0;
                            double longitude = 0;
                            String fileUrl = "";
                            String fileId = "";
                            long fileLength = 0;
                            String thumbnailUrl = "";
                            String fileName = "";
                            int duration = 0;
                            float ratio = 0.0f;
                            String stickerCategory = "";
                            String stickerName = "";
                            String vCard = "";


                            JSONObject messageDataObject;
                            // Only the listed types add extra fields; any other type keeps the
                            // text and the default values above. For the four system-like types,
                            // the whole lastMsg JSON string replaces the text, so lastMessageText
                            // holds JSON for them.
                            switch (msgType) {
                                case NOTIFICATION:
                                case RENAME_CONVERSATION:
                                case RATING:
                                case CREATE_CONVERSATION:
                                    lastMessage = msgJsonObj.toString();
                                    break;

                                case LOCATION:
                                    messageDataObject = msgJsonObj.optJSONObject("location");
                                    if (messageDataObject != null) {
                                        // org.json optDouble without a default yields NaN when lat
                                        // or lon is missing inside the location object. A missing
                                        // location object leaves both at 0.
                                        latitude = messageDataObject.optDouble("lat");
                                        longitude = messageDataObject.optDouble("lon");
                                    }
                                    break;

                                case CONTACT:
                                    messageDataObject = msgJsonObj.optJSONObject("contact");
                                    if (messageDataObject != null) {
                                        vCard = messageDataObject.optString("vcard");
                                    }
                                    break;

                                case PHOTO:
                                    messageDataObject = msgJsonObj.optJSONObject("photo");
                                    if (messageDataObject != null) {
                                        // The ratio defaults to 0 and is narrowed from double to
                                        // float.
                                        ratio = (float) messageDataObject.optDouble("ratio", 0);
                                        fileUrl = messageDataObject.optString("filePath");
                                        thumbnailUrl = messageDataObject.optString("thumbnail");
                                        fileId = messageDataObject.optString("file_id");
                                    }
                                    break;

                                case VIDEO:
                                    messageDataObject = msgJsonObj.optJSONObject("video");
                                    if (messageDataObject != null) {
                                        ratio = (float) messageDataObject.optDouble("ratio", 0);
                                        fileUrl = messageDataObject.optString("filePath");
                                        duration = messageDataObject.optInt("duration");
                                        thumbnailUrl = messageDataObject.optString("thumbnail");
                                        fileId = messageDataObject.optString("file_id");
                                        fileName = messageDataObject.optString("filename");
                                    }
                                    break;

                                case AUDIO:
                                    messageDataObject = msgJsonObj.optJSONObject("audio");
                                    if (messageDataObject != null) {
                                        fileUrl = messageDataObject.optString("filePath");
                                        duration = messageDataObject.optInt("duration");
                                        fileId = messageDataObject.optString("file_id");
                                        fileName = messageDataObject.optString("filename");
                                    }
                                    break;

                                case FILE:
                                    messageDataObject = msgJsonObj.optJSONObject("file");
                                    if (messageDataObject != null) {
                                        fileUrl = messageDataObject.optString("filePath");
                                        fileName = messageDataObject.optString("filename");
                                        fileLength = messageDataObject.optLong("length");
                                        fileId = messageDataObject.optString("file_id");
                                    }
                                    break;

                                case STICKER:
                                    messageDataObject = msgJsonObj.optJSONObject("sticker");
                                    if (messageDataObject != null) {
                                        stickerCategory = messageDataObject.optString("category");
                                        stickerName = messageDataObject.optString("name");
                                    }
                                    break;
                            }

                            // The message's createdAt comes from the conversation's
                            // lastTimeNewMsg, and its sequence from convLastSeq.
                            msg = new Message();

                            msg.conversationId = convId;
                            msg.localId = localId;
                            msg.id = msgId;
                            msg.setCreatedAt(localNewMsgTime);
                            msg.sender = sender;
                            msg.sequence = lastMsgSeq;
                            msg.text = lastMessage;
                            msg.type = msgType;
                            msg.setLatitude(latitude);
                            msg.setLongitude(longitude);
                            msg.setFileUrl(fileUrl);
                            msg.setThumbnailUrl(thumbnailUrl);
                            msg.setDuration(duration);
                            msg.setImageRatio(ratio);
                            msg.setContact(vCard);
                            msg.setFileName(fileName);
                            msg.setFileLength(fileLength);
                            msg.fileId = fileId;
                            msg.ownerId = manager.getUserId();
                            msg.setStickerCategory(stickerCategory);
                            msg.setStickerName(stickerName);
                        }

                        // msg is non-null only when msgJsonObj is, so this read always has a
                        // lastMsg object. Custom data is set only if a metadata object exists.
                        if (msg != null) {
                            JSONObject metadata = msgJsonObj.optJSONObject("metadata");
                            if (metadata != null) {
                                msg.setCustomData(metadata);
                            }
                        }

                        conversation.lastTimeNewMsg = localNewMsgTime;
                        conversation.lastMessageText = lastMessage;
                        // Keeps the raw lastMsg JSON, or "" when there was none.
                        conversation.lastMessageJson = msgJsonObj != null ? msgJsonObj.toString() : "";

                        // This pass overrides the first estimate. A message from someone else is
                        // reset to DELIVERED. For the current user's own message, it becomes
                        // DELIVERED once another participant has received it.
                        if (!lastSenderId.equals(manager.getUserId())) {
                            // This also discards a READ set by the first pass, so an incoming
                            // message is READ only if the check below grants it.
                            msgState = Message.State.DELIVERED;
                            if (msg != null) {
                                msg.msgType = Message.MsgType.RECEIVE;
                            }
                        } else {
                            if (msg != null) {
                                msg.msgType = Message.MsgType.SEND;
                            }
                            // For example, with lastMsgSeq 10 and lastSeqMsg 10 the state becomes
                            // DELIVERED. With lastMsgSeq 11 the first-pass result stands.
                            if (lastMsgSeq <= lastSeqMsg) {
                                msgState = Message.State.DELIVERED;
                            }
                        }

                        // READ is set here when the current user's seen sequence reaches a
                        // received last message, or another participant's reaches a sent one.
                        if (lastMsgSeq <= (lastSenderId.equals(manager.getUserId()) ? lastRecseq : conversation.lastMsgSeqSeen)) {
                            msgState = Message.State.READ;
                        }

                        // With no rebuilt message the computed state is dropped, and lastMessage
                        // is set to null.
                        if (msg != null) {
                            msg.setState(msgState);
                        }
                        conversation.lastMessage = msg;
                        conversations.add(conversation);
                    }

                    // Sorts descending by getUpdateAt, so updatedAt 300 precedes 200. Equal values
                    // keep their server order, because Collections.sort is stable.
                    Collections.sort(conversations, (conversation1, conversation2) -> {
                        if (conversation1.getUpdateAt() > conversation2.getUpdateAt()) return -1;
                        if (conversation1.getUpdateAt() < conversation2.getUpdateAt()) return 1;
                        return 0;
                    });
                    final ConversationStore localStore_ = localStore;
                    final StringeeClient manager_ = manager;
                    // The save runs asynchronously on the g() executor, so onSuccess below can
                    // fire before these conversations reach the local store.
                    manager.g().execute(() -> saveConversations(conversations, localStore_, manager_));
                }
                // The listener receives the sorted list of parsed conversations.
                if (listener != null) {
                    listener.onSuccess(conversations);
                }
            } else {
                if (listener != null) {
                    // The error carries the server's r code with a fixed message.
                    listener.onError(new StringeeError(r, "Failed to load conversations"));
                }
            }
        } catch (JSONException ex) {
            // A JSON failure is only logged, so the listener gets neither onSuccess nor onError.
            Logger.getLogger(ConversationListHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Saves each conversation under the current user's id, one store call per item. A null or
     * empty list returns at once.
     */
    public static void saveConversations(List<Conversation> conversations, ConversationStore localStore, StringeeClient manager) {
        if (conversations == null || conversations.isEmpty()) return;
        for (Conversation conversation : conversations) {
            localStore.saveConversation(conversation, manager.getUserId());
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * Process list of conversations from server
     * <p>
     * This method is use to run ConversationListHandler in executor services
     */
    @Override
    public final void handle(ResponseData rspData, StringeeClient manager) {
        // Parsing runs on the client's h() executor, so handle returns immediately.
        manager.h().execute(() -> parseConversations(rspData, manager));
    }
}
