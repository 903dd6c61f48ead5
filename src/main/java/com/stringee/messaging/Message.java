/*
 * Holds one user's copy of a chat message and sends the requests that change it. Public fields
 * carry ids, direction and text, while private fields with getters and setters carry the content
 * of each type. toJson gathers the text, the custom data and the type's media into the JSON that
 * Conversation.sendMessage sends. edit and pinOrUnpin each draw a request id, file this message
 * under it in client.messagesByRequestId and send with that id, so conversationId and id must
 * already be set.
 */
package com.stringee.messaging;

import com.stringee.StringeeClient;
import com.stringee.listener.StatusListener;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.MessageSender;
import unnamed.MessageType;
import unnamed.ValueUtils;

/**
 * A chat message as one user (its owner, ownerId) stores it.
 */
public class Message extends StringeeObject {
    /** Server id. */
    public String id;
    /** Conversation id. */
    public String conversationId;
    /** Local database id ("localDbId"). */
    public String localId;
    /** Local creation time, used for ordering while the server time is 0. */
    public long localCreatedAt;
    /** Time of the last update, in milliseconds. */
    public long updatedAt;
    /** Sequence number in the conversation. */
    public long sequence;
    /** Content type. */
    public Type type;
    /** Text. */
    public String text;
    /** Direction: sent by the owner or received. */
    public MsgType msgType;
    /** User id of the owner, the user this copy belongs to. */
    public String ownerId;
    /** True for a deleted message. */
    public boolean deleted;
    /** Sender. */
    public User sender;
    /** Server file id of the attachment ("file_id"). */
    public String fileId;
    private long createdAt;
    private State state;
    private double latitude;
    private double longitude;
    private String fileUrl;
    private String fileName;
    private long fileLength;
    private String thumbnailUrl;
    private int duration;
    private float imageRatio;
    private String contact;
    private String stickerCategory;
    private String stickerName;
    /**
     * Custom data goes out as "metadata" in toJson and is left out when null.
     */
    private JSONObject customData;

    /**
     * This constructor leaves type null, and toJson's switch throws NullPointerException on a null
     * type, so a type must be set before the message is sent.
     */
    public Message() {
    }

    public Message(Type type) {
        this.type = type;
    }

    /**
     * A text message.
     */
    public Message(String text) {
        this(Type.TEXT);
        this.text = text;
    }

    /**
     * Replaces the text of this message for every participant.
     */
    public void edit(StringeeClient client, String text, StatusListener listener) {
        // The text changes locally before the request goes out, so getText shows the new text at
        // once.
        this.text = text;
        int requestId = MessageSender.nextRequestId();
        // As in Conversation.sendMessage, the message and the request share one id.
        client.messagesByRequestId.put(requestId, this);
        MessageSender.send(client, requestId, MessageType.MESSAGE_EDIT, listener, "convId", conversationId, "msgId", id, "content", text);
    }

    /**
     * Pins this message in its conversation (pin true) or unpins it.
     */
    public void pinOrUnpin(StringeeClient client, boolean pin, StatusListener listener) {
        int requestId = MessageSender.nextRequestId();
        client.messagesByRequestId.put(requestId, this);
        // "isPin" carries true to pin and false to unpin; no field of this message changes here.
        MessageSender.send(client, requestId, MessageType.MESSAGE_PIN, listener, "convId", conversationId, "msgId", id, "isPin", pin);
    }

    /**
     * The content as the server keeps and sends it back: the text, the media object of the type
     * and the custom data as "metadata".
     */
    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // A null text becomes "", so "content" is always present.
            json.put("content", text == null ? "" : text);
            // putOpt skips a null value, so there is no "metadata" key without custom data.
            json.putOpt("metadata", customData);
            JSONObject media = new JSONObject();
            switch (type) {
                case PHOTO:
                case VIDEO:
                case AUDIO:
                case FILE:
                    // The four file types share one media object with the same keys. Unset numbers
                    // go in as 0, and a null string leaves its key out, since JSONObject.put
                    // removes a key given null. The float ratio is widened to double and can show
                    // float rounding, so 0.1f goes out as 0.10000000149011612.
                    media.put("filePath", fileUrl).put("file_id", fileId).put("filename", fileName).put("length", fileLength)
                            .put("thumbnail", thumbnailUrl).put("duration", duration).put("ratio", (double) imageRatio);
                    json.put(type.name().toLowerCase(Locale.ROOT), media);
                    break;
                case LOCATION:
                    // org.json rejects NaN or infinite doubles with a JSONException, so such a
                    // latitude leaves "location" out.
                    json.put("location", media.put("lat", latitude).put("lon", longitude));
                    break;
                case CONTACT:
                    json.put("contact", media.put("vcard", contact));
                    break;
                case STICKER:
                    json.put("sticker", media.put("category", stickerCategory).put("name", stickerName));
                    break;
                // TEXT, LINK and the remaining types carry only content and metadata.
                default:
                    break;
            }
        } catch (JSONException e) {
            // The error is logged and the object built so far is returned, so a failure keeps
            // "content" but can lose the metadata or the media.
            ValueUtils.logError(Message.class, e);
        }
        return json;
    }

    public String getId() {
        return id;
    }

    public String getLocalId() {
        return localId;
    }

    public String getConversationId() {
        return conversationId;
    }

    /**
     * Returns ownerId, the user this copy belongs to.
     */
    public String getClientId() {
        return ownerId;
    }

    public String getText() {
        return text;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public float getImageRatio() {
        return imageRatio;
    }

    public void setImageRatio(float imageRatio) {
        this.imageRatio = imageRatio;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getStickerCategory() {
        return stickerCategory;
    }

    public void setStickerCategory(String stickerCategory) {
        this.stickerCategory = stickerCategory;
    }

    public String getStickerName() {
        return stickerName;
    }

    public void setStickerName(String stickerName) {
        this.stickerName = stickerName;
    }

    public JSONObject getCustomData() {
        return customData;
    }

    public void setCustomData(JSONObject customData) {
        this.customData = customData;
    }

    /**
     * Content type, as the server's "type" number.
     */
    public enum Type {
        TEXT(1),
        PHOTO(2),
        VIDEO(3),
        AUDIO(4),
        FILE(5),
        LINK(6),
        CREATE_CONVERSATION(7),
        RENAME_CONVERSATION(8),
        LOCATION(9),
        CONTACT(10),
        STICKER(11),
        NOTIFY(12),
        NOTE(13),
        RATING(14),
        NOTIFICATION(100);

        /**
         * value is package-private; Conversation.sendMessage reads it as the "type" sent to the
         * server.
         */
        final int value;

        Type(int value) {
            this.value = value;
        }

        /**
         * Returns the type for the server's number; an unknown number gives TEXT.
         */
        public static Type getType(int value) {
            // getType(100) returns NOTIFICATION, and an unknown number such as 15 returns TEXT,
            // just as 1 does.
            for (Type type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return TEXT;
        }
    }

    /**
     * Conversation.sendMessage sets SEND on every message it sends.
     */
    public enum MsgType {
        SEND,
        RECEIVE
    }

    public enum State {
        SENT,
        DELIVERED,
        READ
    }
}
