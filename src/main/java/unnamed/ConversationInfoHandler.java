/*
 * Turns the server's reply to one conversation-info request into a Conversation, with its
 * participants and last Message, then stores it and reports to the callback registered under the
 * reply's requestId. handle only queues processConversationInfo on the client's h() executor. That
 * method reads the result code and builds the Conversation from the first entry of listConvs. It
 * derives the last message's direction and delivery/read state from each participant's sequence
 * numbers, then queues the save on g() and calls onSuccess. A non-zero result or an empty list
 * goes to onError instead.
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
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConversationInfoHandler extends BaseResponseHandler {
    @Override
    public final void handle(final ResponseData response, final StringeeClient client) {
        // The work runs on the client's h() executor, so the caller returns before any parsing,
        // saving or callback happens.
        client.h().execute(() -> processConversationInfo(response, client));
    }

    public static void processConversationInfo(
            final ResponseData response,
            final StringeeClient client) {
        // Parsing comes before every read from the response below.
        response.parse();

        try {
            // "r" is the result code: 0 means success, and any other value is passed on as the
            // error code to onError at the end.
            int result = response.getInt("r");
            Integer requestId;
            (requestId = response.getInt("requestId")).intValue();
            // The listener is looked up by requestId and may be null. Every callback below is
            // guarded, so a reply with no registered listener is still parsed and, on success,
            // saved.
            CallbackListener listener = client.callbackListeners.get(requestId);
            ConversationStore database = ConversationStore.getInstance(client.context);

            if (result == 0) {
                JSONArray conversations;
                // Only the first element of listConvs is used. A missing or empty array leads to
                // error -3.
                if (!ValueUtils.isEmpty(conversations = response.getJSONArray("listConvs"))) {
                    JSONObject convJson = conversations.getJSONObject(0);
                    String convId = convJson.optString("convId");
                    String localDbId = convJson.optString("localDbId");

                    // Counters and timestamps default to 0 and strings to empty when their keys
                    // are absent.
                    int unreadCount = convJson.optInt("unread");
                    long lastUpdate = convJson.optLong("lastUpdate");
                    long created = convJson.optLong("created");
                    String creator = convJson.optString("creator");
                    boolean isGroup = convJson.optBoolean("isGroup");
                    boolean isDistinct;
                    // A one-to-one conversation is always distinct. A group is distinct unless the
                    // reply sets isDistinct to false, because the default for an absent key is
                    // true.
                    if (!isGroup) {
                        isDistinct = true;
                    } else {
                        isDistinct = convJson.optBoolean("isDistinct", true);
                    }

                    String lastMsgSender = convJson.optString("lastMsgSender");
                    String senderName = "";
                    String senderAvatar = "";
                    JSONObject senderInfo;
                    // The "user" in lastMsgSenderInfo is used only when lastMsgSender was empty.
                    // Any name or avatar still empty after this is filled later from the matching
                    // participant entry.
                    if ((senderInfo = convJson.optJSONObject("lastMsgSenderInfo")) != null) {
                        if (ValueUtils.isEmpty(lastMsgSender)) {
                            lastMsgSender = senderInfo.optString("user");
                        }

                        senderName = senderInfo.optString("display_name");
                        senderAvatar = senderInfo.optString("avatar_url");
                    }

                    String convName = convJson.optString("convName");
                    JSONArray participants = convJson.optJSONArray("participants");
                    long convLastSeq = convJson.optLong("convLastSeq");
                    long lastMsgSeqReceived = convJson.optLong("lastMsgSeqReceived");
                    String pinMsgId = convJson.optString("pinMsgId", "");
                    ChannelType channelType = ChannelType.getType(convJson.optInt("channelType"));
                    boolean ended = convJson.optBoolean("ended");
                    // The conversation starts as LEFT and becomes DEFAULT only if the current
                    // user's id appears among the participants.
                    Conversation.State convState = Conversation.State.LEFT;
                    String oaId = convJson.optString("oaId");
                    String customData = convJson.optString("customData");
                    long lastTimeNewMsg = convJson.optLong("lastTimeNewMsg");
                    Message.Type lastMsgType = Message.Type.getType(convJson.optInt("lastMsgType"));
                    String lastMsgId = convJson.optString("lastMsgId");
                    // sentState starts at SENT and is raised no higher than DELIVERED, and only
                    // for a message the current user sent.
                    Message.State sentState = Message.State.SENT;
                    String lastMsgContent = "";
                    Message lastMessage = null;
                    JSONObject lastMsgJson = convJson.optJSONObject("lastMsg");

                    Conversation conversation;
                    (conversation = new Conversation()).id = convId;
                    conversation.localDbId = localDbId;
                    conversation.unreadCount = unreadCount;
                    conversation.updatedAt = lastUpdate;
                    conversation.group = isGroup;
                    conversation.distinct = isDistinct;
                    conversation.setName(convName);
                    conversation.lastMsgSeq = convLastSeq;
                    conversation.lastMsgSeqReceived = lastMsgSeqReceived;
                    conversation.pinnedMsgId = pinMsgId;
                    conversation.channelType = channelType;
                    conversation.ended = ended;
                    conversation.oaId = oaId;
                    conversation.customData = customData;
                    conversation.creator = creator;
                    conversation.createdAt = created;
                    // ownerId ties the stored conversation to the signed-in user, and the same id
                    // is passed to saveConversation.
                    conversation.ownerId = client.getUserId();
                    ArrayList users = new ArrayList();
                    // These maxima start at 0, so with no participants a message the current user
                    // sent stays SENT unless convLastSeq is 0 or less.
                    long maxOthersReceived = 0L;
                    long maxOthersSeen = 0L;
                    long maxOwnSeen = 0L;
                    if (!ValueUtils.isEmpty(participants)) {
                        for (int index = 0; index < participants.length(); ++index) {
                            JSONObject participant;
                            // Absent fields default to empty strings for user and role, and to 0
                            // for both sequences.
                            String userId = (participant = participants.getJSONObject(index)).optString("user");
                            String displayName = participant.optString("displayName", "");
                            String avatarUrl = participant.optString("avatarUrl", "");
                            String role = participant.optString("role");
                            long seqReceived = participant.optLong("lastMsgSeqReceived");
                            long seqSeen = participant.optLong("lastMsgSeqSeen");
                            User user;
                            (user = new User(userId)).setName(displayName);
                            user.setAvatarUrl(avatarUrl);
                            user.setRole(User.Role.getRole(role));
                            user.setLastMsgSeqReceived(seqReceived);
                            user.setLastMsgSeqSeen(seqSeen);
                            users.add(user);
                            // Fill in missing sender details from the participant list
                            if (userId.equals(lastMsgSender)) {
                                // Values from lastMsgSenderInfo take priority; the participant's
                                // name and avatar fill only what is still empty.
                                if (ValueUtils.isEmpty(senderName)) {
                                    senderName = displayName;
                                }

                                if (ValueUtils.isEmpty(senderAvatar)) {
                                    senderAvatar = avatarUrl;
                                }
                            }

                            // The current user's own seen sequence becomes
                            // conversation.lastMsgSeqSeen, which the final READ check compares
                            // against for received messages.
                            if (userId.equals(client.getUserId())) {
                                convState = Conversation.State.DEFAULT;
                                conversation.lastMsgSeqSeen = seqSeen;
                                conversation.lastMsgSeqReceived = lastMsgSeqReceived;
                            }

                            // Other participants' received and seen sequences decide the state of
                            // a message the current user sent. Example: entries with
                            // lastMsgSeqReceived 9 and 12 give maxOthersReceived 12. The user's
                            // own seen sequence is tracked separately.
                            if (!userId.equals(client.getUserId())) {
                                if (seqReceived > maxOthersReceived) {
                                    maxOthersReceived = seqReceived;
                                }

                                if (seqSeen > maxOthersSeen) {
                                    maxOthersSeen = seqSeen;
                                }
                            } else if (seqSeen > maxOwnSeen) {
                                maxOwnSeen = seqSeen;
                            }
                        }
                    }

                    // sentByMe is decided once here and reused in the final READ check.
                    boolean sentByMe = lastMsgSender.equals(client.getUserId());
                    Message.State msgState;
                    if (!sentByMe) {
                        msgState = Message.State.DELIVERED;
                        if (convLastSeq <= maxOwnSeen) {
                            msgState = Message.State.READ;
                        }
                    } else {
                        // Example for a sent message with convLastSeq 12: another participant who
                        // received 12 gives DELIVERED, and a seen sequence of 12 or more gives
                        // READ. If every other participant received at most 11, the state stays
                        // SENT.
                        if (convLastSeq <= maxOthersReceived) {
                            sentState = Message.State.DELIVERED;
                        }

                        msgState = sentState;
                        if (convLastSeq <= maxOthersSeen) {
                            msgState = Message.State.READ;
                        }
                    }

                    conversation.participants = users;
                    conversation.state = convState;
                    User sender;
                    (sender = new User(lastMsgSender)).setName(senderName);
                    sender.setAvatarUrl(senderAvatar);
                    // The last message is built only when lastMsg is present. Otherwise
                    // lastMessage stays null, and the conversation keeps an empty last-message
                    // text and JSON.
                    if (lastMsgJson != null) {
                        String content;
                        // The text comes from "content", falling back to "text" when content is
                        // empty or absent.
                        if (ValueUtils.isEmpty(content = lastMsgJson.optString("content", ""))) {
                            content = lastMsgJson.optString("text");
                        }

                        double latitude = 0.0D;
                        double longitude = 0.0D;
                        String fileUrl = "";
                        String fileName = "";
                        long fileLength = 0L;
                        String fileId = "";
                        String thumbnailUrl = "";
                        int duration = 0;
                        float imageRatio = 0.0F;
                        String stickerName = "";
                        String stickerCategory = "";
                        String contact = "";
                        JSONObject attachment;
                        // Each case reads only its own attachment object. Fields it does not touch
                        // keep the zero or empty defaults above, and an absent attachment object
                        // leaves all of them at those defaults.
                        switch (lastMsgType) {
                            case STICKER:
                                if ((attachment = lastMsgJson.optJSONObject("sticker")) != null) {
                                    stickerCategory = attachment.optString("category");
                                    stickerName = attachment.optString("name");
                                }
                                break;
                            case NOTIFICATION:
                            case RENAME_CONVERSATION:
                            case RATING:
                            case CREATE_CONVERSATION:
                                // For these system-style types, the stored text is the whole
                                // lastMsg JSON string rather than its content field.
                                content = lastMsgJson.toString();
                                break;
                            case PHOTO:
                                if ((attachment = lastMsgJson.optJSONObject("photo")) != null) {
                                    imageRatio = (float) attachment.optDouble("ratio", 0.0D);
                                    fileUrl = attachment.optString("filePath");
                                    thumbnailUrl = attachment.optString("thumbnail");
                                    fileId = attachment.optString("file_id");
                                }
                                break;
                            case VIDEO:
                                if ((attachment = lastMsgJson.optJSONObject("video")) != null) {
                                    imageRatio = (float) attachment.optDouble("ratio", 0.0D);
                                    fileUrl = attachment.optString("filePath");
                                    duration = attachment.optInt("duration");
                                    thumbnailUrl = attachment.optString("thumbnail");
                                    fileId = attachment.optString("file_id");
                                    fileName = attachment.optString("filename");
                                }
                                break;
                            case LOCATION:
                                attachment = lastMsgJson.optJSONObject("location");
                                if (attachment != null) {
                                    latitude = attachment.optDouble("lat");
                                    longitude = attachment.optDouble("lon");
                                }
                                break;
                            case CONTACT:
                                attachment = lastMsgJson.optJSONObject("contact");
                                if (attachment != null) {
                                    contact = attachment.optString("vcard");
                                }
                                break;
                            case AUDIO:
                                if ((attachment = lastMsgJson.optJSONObject("audio")) != null) {
                                    fileUrl = attachment.optString("filePath");
                                    duration = attachment.optInt("duration");
                                    fileId = attachment.optString("file_id");
                                    fileName = attachment.optString("filename");
                                }
                                break;
                            case FILE:
                                if ((attachment = lastMsgJson.optJSONObject("file")) != null) {
                                    fileUrl = attachment.optString("filePath");
                                    fileName = attachment.optString("filename");
                                    fileLength = attachment.optLong("length");
                                    fileId = attachment.optString("file_id");
                                }
                                break;
                            default:
                                break;
                        }

                        lastMsgContent = content;
                        lastMessage = new Message();
                        lastMessage.conversationId = convId;
                        // The message's localId is taken from the conversation's localDbId.
                        lastMessage.localId = localDbId;
                        lastMessage.id = lastMsgId;
                        lastMessage.setCreatedAt(lastTimeNewMsg);
                        lastMessage.sender = sender;
                        // The last message's sequence is convLastSeq, which is why every state
                        // comparison uses convLastSeq.
                        lastMessage.sequence = convLastSeq;
                        lastMessage.text = lastMsgContent;
                        lastMessage.type = lastMsgType;
                        lastMessage.setLatitude(latitude);
                        lastMessage.setLongitude(longitude);
                        lastMessage.setFileUrl(fileUrl);
                        lastMessage.setThumbnailUrl(thumbnailUrl);
                        lastMessage.setDuration(duration);
                        lastMessage.setImageRatio(imageRatio);
                        lastMessage.setContact(contact);
                        lastMessage.setFileName(fileName);
                        lastMessage.setFileLength(fileLength);
                        lastMessage.fileId = fileId;
                        lastMessage.ownerId = client.getUserId();
                        lastMessage.setStickerCategory(stickerCategory);
                        lastMessage.setStickerName(stickerName);
                    }

                    if (lastMessage != null) {
                        // lastMsgJson is non-null here, because lastMessage is only created inside
                        // the lastMsgJson branch.
                        JSONObject metadata = lastMsgJson.optJSONObject("metadata");
                        if (metadata != null) {
                            lastMessage.setCustomData(metadata);
                        }
                    }

                    conversation.lastTimeNewMsg = lastTimeNewMsg;
                    conversation.lastMessageText = lastMsgContent;
                    // lastMessageJson holds the raw lastMsg object as a string, or an empty string
                    // when it is absent.
                    conversation.lastMessageJson = lastMsgJson != null ? lastMsgJson.toString() : "";
                    // This re-derives the state. Received messages start as DELIVERED, and sent
                    // ones become DELIVERED once another participant has received convLastSeq.
                    if (!lastMsgSender.equals(client.getUserId())) {
                        msgState = Message.State.DELIVERED;
                        if (lastMessage != null) {
                            lastMessage.msgType = Message.MsgType.RECEIVE;
                        }
                    } else {
                        if (lastMessage != null) {
                            lastMessage.msgType = Message.MsgType.SEND;
                        }

                        if (convLastSeq <= maxOthersReceived) {
                            msgState = Message.State.DELIVERED;
                        }
                    }

                    // A received message is READ when convLastSeq is at or below conversation.lastMsgSeqSeen,
                    // the current user's seen sequence; a sent one when another participant has
                    // seen it.
                    if (convLastSeq <= (sentByMe ? maxOthersSeen : conversation.lastMsgSeqSeen)) {
                        msgState = Message.State.READ;
                    }

                    if (lastMessage != null) {
                        lastMessage.setState(msgState);
                    }

                    conversation.lastMessage = lastMessage;
                    // The save is queued on client.g() and not awaited, so onSuccess may run
                    // before the conversation reaches the store.
                    client.g().execute(() -> {
                        database.saveConversation(conversation, client.getUserId());
                    });
                    if (listener != null) {
                        listener.onSuccess(conversation);
                    }
                } else if (listener != null) {
                    // -3 is the code for a successful reply that holds no conversation.
                    listener.onError(new StringeeError(-3, "No conversation found."));
                }
            } else if (listener != null) {
                listener.onError(new StringeeError(result, "Fail to get the conversation info."));
            }

        } catch (JSONException e) {
            // A JSONException is only logged. The listener gets no callback, so whoever made the
            // request is not told that it ended.
            Logger.getLogger(ConversationInfoHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
