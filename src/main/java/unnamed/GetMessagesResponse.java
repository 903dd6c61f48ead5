/*
 * Turns a server reply holding a page of chat messages into Message objects for one conversation.
 * handle passes handleGetMessages to client.h().execute. That method reads r and requestId and
 * finds the CallbackListener in client.callbackListeners. On success it builds each message from
 * its JSON, reusing any stored copy, and grades its delivery state from the conversation's
 * sequence marks. It sorts the list with compareByCreatedAt, hands it to the callback, and queues
 * saveMessages through client.g(). saveMessages updates stored rows in place and inserts new ones.
 */
package unnamed;

import android.content.ContentValues;

import com.stringee.StringeeClient;
import com.stringee.exception.StringeeError;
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

public final class GetMessagesResponse extends BaseResponseHandler {
    /**
     * Builds Message objects from "msgs", sorts them oldest first, passes them to the callback
     * from client.callbackListeners and queues their save. An empty array gives an empty list and no save.
     */
    public static void handleGetMessages(ResponseData response, StringeeClient client) {
        response.parse();
        try {
            // r and requestId must be present. If either is missing, the callback is never called
            // and the error is only logged.
            int r = response.getInt("r");
            int reqId = response.getInt("requestId");
            // The callback is looked up before r is checked, so success and failure go to the same
            // listener. If none is registered, the result is dropped.
            CallbackListener callback = client.callbackListeners.get(reqId);
            if (r == 0) {
                // get throws JSONException when msgs is absent, which skips the callback entirely.
                JSONArray jsArrMes = (JSONArray) response.get("msgs");
                List<Message> messages = new ArrayList<>();
                if (!ValueUtils.isEmpty(jsArrMes)) {
                    ConversationStore conversationStore = ConversationStore.getInstance(client.context);
                    String convId = response.optString("convId");
                    // The three sequence marks stay 0 when the conversation is not stored locally.
                    // In that case any message with a seq above 0 stays SENT or DELIVERED below.
                    long deliveredSeq = 0, readSeq = 0, readSeqDb = 0;
                    Conversation conversation = conversationStore.getConversation(convId, client.getUserId());
                    if (conversation != null) {
                        // deliveredSeq and readSeq grade the user's own sent messages. readSeqDb,
                        // from getOwnReadSeq, grades messages received from others.
                        deliveredSeq = conversationStore.getDeliveredSeq(convId, client.getUserId());

                        readSeq = conversationStore.getReadSeq(convId, client.getUserId());

                        readSeqDb = conversationStore.getOwnReadSeq(convId, client.getUserId());
                    }
                    for (int i = 0; i < jsArrMes.length(); i++) {
                        JSONObject jsObjMes = jsArrMes.getJSONObject(i);
                        // These opt getters do not throw. A missing key gives an empty string or
                        // 0, so a partial message still yields an object.
                        String localId = jsObjMes.optString("localDbId");
                        String id = jsObjMes.optString("id");
                        long createdAt = jsObjMes.optLong("created");
                        String senderId = jsObjMes.optString("user");
                        double longitude = 0, latitude = 0;
                        long seq = jsObjMes.optLong("seq");
                        String content = "";
                        int duration = 0;
                        float imageRatio = 0;
                        String fileUrl = "";
                        String thumbnailUrl = "",
                                fileName = "",
                                stickerCategory = "",
                                stickerName = "",
                                contact = "";
                        long fileLength = 0;
                        String filePath = "";
                        // Messages without a content object are never added to the list, so the
                        // callback can receive fewer messages than the array held.
                        JSONObject jsObjContent = jsObjMes.optJSONObject("content");
                        if (jsObjContent != null) {
                            // text content
                            content = jsObjContent.optString("content");
                            // Example: a content of "" with a text of "hi" gives "hi". A non-empty
                            // content wins over text.
                            if (ValueUtils.isEmpty(content)) {
                                content = jsObjContent.optString("text");
                            }

                            // The type comes from the message's top-level "type". Types other than
                            // the media cases keep empty media fields.
                            Message.Type msgType = Message.Type.getType(jsObjMes.optInt("type"));
                            // If the sub-object under the expected key is missing, that type's
                            // fields keep their empty defaults.
                            switch (msgType) {
                                case PHOTO:
                                    JSONObject jsObjMedia = jsObjContent.optJSONObject("photo");
                                    if (jsObjMedia != null) {
                                        // A missing ratio gives 0 through the explicit default,
                                        // unlike the lat and lon reads below.
                                        imageRatio = (float) jsObjMedia.optDouble("ratio", 0);
                                        // The JSON "filePath" becomes fileUrl, and "file_id"
                                        // becomes fileId. This mapping repeats in
                                        // every media case.
                                        fileUrl = jsObjMedia.optString("filePath");
                                        thumbnailUrl = jsObjMedia.optString("thumbnail");
                                        filePath = jsObjMedia.optString("file_id");
                                    }
                                    break;
                                case VIDEO:
                                    jsObjMedia = jsObjContent.optJSONObject("video");
                                    if (jsObjMedia != null) {
                                        imageRatio = (float) jsObjMedia.optDouble("ratio", 0);
                                        fileUrl = jsObjMedia.optString("filePath");
                                        duration = jsObjMedia.optInt("duration");
                                        thumbnailUrl = jsObjMedia.optString("thumbnail");
                                        filePath = jsObjMedia.optString("file_id");
                                        fileName = jsObjMedia.optString("filename");
                                    }
                                    break;
                                case AUDIO:
                                    jsObjMedia = jsObjContent.optJSONObject("audio");
                                    if (jsObjMedia != null) {
                                        fileUrl = jsObjMedia.optString("filePath");
                                        duration = jsObjMedia.optInt("duration");
                                        filePath = jsObjMedia.optString("file_id");
                                        fileName = jsObjMedia.optString("filename");
                                    }
                                    break;
                                case FILE:
                                    jsObjMedia = jsObjContent.optJSONObject("file");
                                    if (jsObjMedia != null) {
                                        fileUrl = jsObjMedia.optString("filePath");
                                        fileName = jsObjMedia.optString("filename");
                                        fileLength = jsObjMedia.optLong("length");
                                        filePath = jsObjMedia.optString("file_id");
                                    }
                                    break;
                                case LOCATION:
                                    jsObjMedia = jsObjContent.optJSONObject("location");
                                    if (jsObjMedia != null) {
                                        // optDouble without a default returns NaN in org.json, so
                                        // a location with no lat or lon stores NaN rather than 0.
                                        latitude = jsObjMedia.optDouble("lat");
                                        longitude = jsObjMedia.optDouble("lon");
                                    }
                                    break;
                                case CONTACT:
                                    jsObjMedia = jsObjContent.optJSONObject("contact");
                                    if (jsObjMedia != null) {
                                        contact = jsObjMedia.optString("vcard");
                                    }
                                    break;
                                case STICKER:
                                    jsObjMedia = jsObjContent.optJSONObject("sticker");
                                    if (jsObjMedia != null) {
                                        stickerCategory = jsObjMedia.optString("category");
                                        stickerName = jsObjMedia.optString("name");
                                    }
                                    break;
                            }

                            int deletedStatus = jsObjMes.optInt("deletedStatus");

                            // Any non-zero deletedStatus marks the message deleted. A value of 0
                            // or a missing field leaves it undeleted.
                            boolean isDeleted = deletedStatus != 0;
                            // A stored message with the same conversation, id and owner is reused
                            // and overwritten, so fields not assigned below keep their stored
                            // values.
                            Message message =
                                    conversationStore.getMessage(convId, id, client.getUserId());
                            if (message == null) {
                                message = new Message();
                            }
                            message.conversationId = convId;
                            message.localId = localId;
                            message.id = id;
                            message.setCreatedAt(createdAt);
                            // The sender is rebuilt from the JSON on every fetch. Name and avatar
                            // are set only when their keys exist.
                            User user = new User(senderId);
                            JSONObject jsObjSenderInfo = jsObjMes.optJSONObject("senderInfo");
                            if (jsObjSenderInfo != null) {
                                if (jsObjSenderInfo.has("display_name")) {
                                    user.setName(jsObjSenderInfo.optString("display_name"));
                                }
                                if (jsObjSenderInfo.has("avatar_url")) {
                                    user.setAvatarUrl(jsObjSenderInfo.optString("avatar_url"));
                                }
                            }
                            message.sender = user;
                            message.sequence = seq;
                            message.text = content;
                            message.type = msgType;
                            message.setLatitude(latitude);
                            message.setLongitude(longitude);
                            message.setFileUrl(fileUrl);
                            message.setThumbnailUrl(thumbnailUrl);
                            message.setDuration(duration);
                            message.setImageRatio(imageRatio);
                            message.setContact(contact);
                            message.setFileName(fileName);
                            message.setFileLength(fileLength);
                            message.fileId = filePath;
                            message.ownerId = client.getUserId();
                            message.setStickerCategory(stickerCategory);
                            message.setStickerName(stickerName);
                            // Later checks overwrite earlier ones, so the highest mark reached
                            // wins. Example: a sent message with seq 5, deliveredSeq 7 and readSeq
                            // 4 ends DELIVERED. With readSeq 5 it ends READ.
                            if (senderId.equals(client.getUserId())) {
                                message.msgType = Message.MsgType.SEND;
                                message.setState(Message.State.SENT);
                                if (seq <= deliveredSeq) {
                                    message.setState(Message.State.DELIVERED);
                                }
                                if (seq <= readSeq) {
                                    message.setState(Message.State.READ);
                                }
                            } else {
                                message.msgType = Message.MsgType.RECEIVE;
                                // Received messages start at DELIVERED and become READ once seq is
                                // at or below readSeqDb. A missing seq reads as 0 and so always
                                // counts as read.
                                message.setState(Message.State.DELIVERED);
                                if (seq <= readSeqDb) {
                                    message.setState(Message.State.READ);
                                }
                            }

                            // setCustomData runs only when metadata is present. Otherwise a reused
                            // stored message keeps the custom data it already had.
                            JSONObject metadata = jsObjContent.optJSONObject("metadata");
                            if (metadata != null) {
                                message.setCustomData(metadata);
                            }
                            message.deleted = isDeleted;
                            messages.add(message);
                        }
                    }
                    // Sorting happens before the save task is queued. The callback and the save
                    // task share this same sorted list.
                    Collections.sort(
                            messages, (o1, o2) -> compareByCreatedAt(o1, o2));
                    client
                            .g()
                            .execute(
                                    () -> {
                                        // The save runs through client.g() independently of the
                                        // callback below, so reading the store right after
                                        // onSuccess may not show these rows yet.
                                        saveMessages(messages, conversationStore, client);
                                    });
                }
                if (callback != null) {
                    callback.onSuccess(messages);
                }
            } else {
                if (callback != null) {
                    // The server's optional message field becomes the error text, or an empty
                    // string when it is absent.
                    callback.onError(new StringeeError(r, response.optString("message")));
                }
            }
        } catch (JSONException ex) {
            Logger.getLogger(GetMessagesResponse.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Upserts messages one at a time. An existing row is updated from toContentValues, and a new
     * one goes through saveMessage. Each message costs its own lookup, so the work grows with the
     * list length.
     */
    public static void saveMessages(
            List<Message> messages, ConversationStore conversationStore, StringeeClient client) {
        for (Message message : messages) {
            Message msgDb =
                    conversationStore.getMessage(
                            message.getConversationId(), message.getId(), client.getUserId());
            if (msgDb != null) {
                ContentValues values = ConversationStore.toContentValues(message);
                // These args bind, in order, message_id to getId() and user_id to getClientId() in
                // the where clause below.
                String[] args = {message.getId(), message.getClientId()};
                conversationStore.database
                        .update(
                                "messages",
                                values,
                                "message_id = ? AND user_id = ?",
                                args);
            } else {
                conversationStore.saveMessage(message);
            }
        }
    }

    /**
     * Orders by getCreatedAt(), falling back to localCreatedAt when that is 0. Example: 0 with
     * localCreatedAt = 50 sorts before 100. Ties return 0.
     */
    public static int compareByCreatedAt(Message o1, Message o2) {
        long createdAt1 = o1.getCreatedAt();
        if (createdAt1 == 0) {
            createdAt1 = o1.localCreatedAt;
        }
        long createdAt2 = o2.getCreatedAt();
        if (createdAt2 == 0) {
            createdAt2 = o2.localCreatedAt;
        }
        // Long.compare avoids the overflow that subtracting two long timestamps and casting the
        // result to int could cause.
        return Long.compare(createdAt1, createdAt2);
    }

    @Override
    public final void handle(ResponseData response, StringeeClient client) {
        // handle returns before any parsing. handleGetMessages runs when client.h() executes the
        // task.
        client.h().execute(() -> handleGetMessages(response, client));
    }
}
