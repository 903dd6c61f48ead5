/*
 * Stores and reports a newly arrived chat message. onNewMessage, queued on client.h(), builds the
 * sender User from the response. It queues updateParticipants on client.g() to upsert that user
 * and the participant rows. When a "message" object is present, it fills type-specific fields by
 * content type and builds a Message. For received messages it sends a delivery state back through
 * MessageSender. It queues the save, notifies the change listeners and EventManager, and then
 * refetches the conversation through ConversationFetchCallback.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.common.event.Event;
import com.stringee.common.event.EventManager;
import com.stringee.common.event.EventNotify;
import com.stringee.messaging.Message;
import com.stringee.messaging.StringeeChange;
import com.stringee.messaging.User;
import com.stringee.messaging.listeners.ChangeEventListener;

import java.util.List;

import org.json.JSONObject;

public final class NewMessageHandler extends BaseResponseHandler {

    /**
     * The sender row is inserted when new and otherwise overwritten with the name and avatar from
     * this message.
     */
    public static void updateParticipants(ConversationStore conversationStore, User sender, String from, StringeeClient client, String convId, long seq, String role) {
        User dbSender = conversationStore.getUser(sender.getUserId());
        if (dbSender == null) {
            conversationStore.insertUser(sender);
        } else {
            conversationStore.updateUser(sender);
        }

        Message.MsgType type = Message.MsgType.RECEIVE;
        // A message whose sender is the logged-in user counts as SEND; this mirrors the same check
        // in onNewMessage.
        if (from.equals(client.getUserId())) {
            type = Message.MsgType.SEND;
        }

        // A new sender row gets seq for both of its sequence arguments and the role parsed from
        // the response. The user's own row, when new, gets seq and 0 as a MEMBER.
        if (!conversationStore.hasParticipant(convId, from)) {
            conversationStore.insertParticipant(convId, from, seq, seq, User.Role.getRole(role));
        }
        if (!conversationStore.hasParticipant(convId, client.getUserId())) {
            conversationStore.insertParticipant(convId, client.getUserId(), seq, 0L, User.Role.MEMBER);
        } else {
            // Only received messages advance the user's last_msg_received_seq. Example: seq 42
            // binds "42" for the row of this conversation and user. A sent message leaves the row
            // unchanged.
            if (type == Message.MsgType.RECEIVE) {
                final String query = "UPDATE participants SET last_msg_received_seq = ? WHERE conversation_id = ? AND user_id =? ";
                conversationStore.database.execSQL(query, new String[]{String.valueOf(seq), convId, client.getUserId()});
            }
        }
    }

    @Override
    public final void handle(final ResponseData responseData, final StringeeClient client) {
        client.h().execute(() -> onNewMessage(responseData, client));
    }

    public final void onNewMessage(final ResponseData responseData, final StringeeClient client) {
        responseData.parse();
        final ConversationStore conversationStore = ConversationStore.getInstance(client.context);

        // optString yields an empty string when a key is missing, so from.equals below does not
        // meet a null.
        final String from = responseData.optString("from");
        final String displayName = responseData.optString("displayName");
        final String avatarUrl = responseData.optString("avatarUrl");
        final String role = responseData.optString("role");
        final User sender = new User(from);
        sender.setName(displayName);
        sender.setAvatarUrl(avatarUrl);

        final String convId = responseData.optString("convId");
        final String msgId = responseData.optString("msgId");
        // A null data object gives 0 for both the creation time and the sequence.
        final long createdTime = responseData.data != null ? responseData.data.optLong("createdTime") : 0;
        final long seq = responseData.data != null ? responseData.data.optLong("seq") : 0;
        // When "message" is absent, only the participant update runs: no Message is built, saved
        // or reported, and no refetch happens.
        final JSONObject jo = responseData.optJSONObject("message");

        Message.MsgType type = Message.MsgType.RECEIVE;
        if (from.equals(client.getUserId())) {
            type = Message.MsgType.SEND;
        }

        // The participant update is queued, so it is not ordered against the message save queued
        // later on the same object.
        client.g().execute(() -> {
            updateParticipants(conversationStore, sender, from, client, convId, seq, role);
        });

        if (jo != null) {
            String content = jo.optString("content", "");
            // The content type comes from the top-level "type" field, not from inside the message
            // object.
            final Message.Type contentType = Message.Type.getType(responseData.optInt("type"));

            double latitude = 0;
            double longitude = 0;
            String fileUrl = "";
            String fileName = "";
            long fileLength = 0;
            String fileId = "";
            String thumbnailUrl = "";
            int duration = 0;
            float imageRatio = 0;
            String stickerName = "";
            String stickerCategory = "";
            String contact = "";

            // Types not listed keep the "content" text and leave every other field at the defaults
            // above.
            switch (contentType) {
                case RENAME_CONVERSATION:
                case CREATE_CONVERSATION:
                case RATING:
                case NOTIFICATION:
                    // For these types the whole message object is stored as JSON text in place of
                    // "content".
                    content = jo.toString();
                    break;
                case LOCATION:
                    final JSONObject lo = jo.optJSONObject("location");
                    if (lo != null) {
                        latitude = lo.optDouble("lat");
                        longitude = lo.optDouble("lon");
                    }
                    break;

                case CONTACT:
                    final JSONObject co = jo.optJSONObject("contact");
                    if (co != null) {
                        contact = co.optString("vcard");
                    }
                    break;

                case PHOTO:
                    final JSONObject po = jo.optJSONObject("photo");
                    if (po != null) {
                        // optDouble returns NaN for a missing ratio, and the cast keeps NaN as a
                        // float.
                        imageRatio = (float) po.optDouble("ratio");
                        fileUrl = po.optString("filePath");
                        thumbnailUrl = po.optString("thumbnail");
                        fileId = po.optString("file_id");
                    }
                    break;

                case VIDEO:
                    final JSONObject vo = jo.optJSONObject("video");
                    if (vo != null) {
                        imageRatio = (float) vo.optDouble("ratio");
                        fileUrl = vo.optString("filePath");
                        duration = vo.optInt("duration");
                        thumbnailUrl = vo.optString("thumbnail");
                        fileId = vo.optString("file_id");
                        fileName = vo.optString("filename");
                    }
                    break;

                case AUDIO:
                    final JSONObject ao = jo.optJSONObject("audio");
                    if (ao != null) {
                        fileUrl = ao.optString("filePath");
                        duration = ao.optInt("duration");
                        fileId = ao.optString("file_id");
                        fileName = ao.optString("filename");
                    }
                    break;

                case FILE:
                    final JSONObject fo = jo.optJSONObject("file");
                    if (fo != null) {
                        fileUrl = fo.optString("filePath");
                        fileName = fo.optString("filename");
                        fileLength = fo.optLong("length");
                        fileId = fo.optString("file_id");
                    }
                    break;

                case STICKER:
                    final JSONObject so = jo.optJSONObject("sticker");
                    if (so != null) {
                        stickerCategory = so.optString("category");
                        stickerName = so.optString("name");
                    }
                    break;
            }

            final Message message = new Message();
            message.conversationId = convId;
            message.id = msgId;
            message.setCreatedAt(createdTime);
            message.sender = sender;
            message.sequence = seq;
            message.text = content;
            message.type = contentType;
            message.msgType = type;
            // A received message is marked DELIVERED and a sent one SENT.
            if (type == Message.MsgType.RECEIVE) {
                message.setState(Message.State.DELIVERED);
            } else {
                message.setState(Message.State.SENT);
            }
            message.setLatitude(latitude);
            message.setLongitude(longitude);
            message.setFileUrl(fileUrl);
            message.setThumbnailUrl(thumbnailUrl);
            message.setDuration(duration);
            message.setImageRatio(imageRatio);
            message.setContact(contact);
            message.setFileName(fileName);
            message.setFileLength(fileLength);
            message.fileId = fileId;
            message.ownerId = client.getUserId();
            message.setStickerCategory(stickerCategory);
            message.setStickerName(stickerName);
            // Metadata is set only when present, so the Message keeps its own default otherwise.
            final JSONObject customData = jo.optJSONObject("metadata");
            if (customData != null) {
                message.setCustomData(customData);
            }

            if (type == Message.MsgType.RECEIVE) {
                // Take the next request id while holding the lock
                int requestId;
                synchronized (RequestRegistry.lock) {
                    requestId = ++RequestRegistry.startSeconds;
                }
                // Only received messages trigger this state report. The id comes from the shared
                // counter so it is unique among requests.
                MessageSender.sendMessageState(client, requestId, message, 1);
            }

            // The save is queued on client.g(); listeners below get the same Message object.
            client.g().execute(() -> {
                conversationStore.saveMessage(message);
            });

            final StringeeChange change = new StringeeChange(StringeeChange.Type.INSERT, message);

            final List<ChangeEventListener> listenerList = client.getChangeEventListeners();

            final ChangeEventListener listener = client.changeEventListener;

            // Each listener is queued on client.i(), and changeEventListener last.
            for (final ChangeEventListener ls : listenerList) {
                client.i().execute(() -> ls.onChangeEvent(change));
            }
            if (listener != null) {
                client.i().execute(() -> listener.onChangeEvent(change));
            }

            final Event event = new Event(EventNotify.CHAT_MESSAGE_CHANGE.getValue());
            event.put("com.stringee.stringee_client", client);
            event.put("com.stringee.change_type", StringeeChange.Type.INSERT);
            event.put("com.stringee.message", message);
            EventManager.getInstance().sendEvent(event);

            // The refetch updates the stored conversation after each new message and reports it as
            // INSERT or UPDATE.
            client.getConversationFromServer(convId, new ConversationFetchCallback(conversationStore, convId, client));
        }
    }

}
