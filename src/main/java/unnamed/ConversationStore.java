/*
 * Maps the chat model onto four SQLite tables, all reached through the one writable database that
 * getInstance opens. Conversations and messages are saved with update-then-insert or with replace
 * on conflict. Participants have no owner, so saving any owner's copy of a conversation with a
 * participant list replaces the one list all copies share. Message deletion takes two steps:
 * deleteMessages removes rows the server never saw and flags the rest, and cleanUpDeletedMessages
 * later removes the flagged rows. A conversation's last message is embedded as JSON of its message
 * columns and read back through the same toMessage path as a table row.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.stringee.messaging.ChannelType;
import com.stringee.messaging.Conversation;
import com.stringee.messaging.Message;
import com.stringee.messaging.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local SQLite store of users, conversations, participants and messages. Conversations and
 * messages are kept per owner: their user_id is the local user the copy belongs to. Participants
 * are keyed by conversation and participant user id; users by user id.
 */
public final class ConversationStore extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "chat.db";
    /**
     * Any change to this number makes onUpgrade drop every table, so all stored chat data is lost.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * The single open store; it is replaced when a different application context asks for it.
     */
    private static ConversationStore instance;

    public final SQLiteDatabase database;
    private final Context context;

    private ConversationStore(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        // Opened in the constructor, so the first getInstance call may create or upgrade the
        // schema on the calling thread.
        this.database = getWritableDatabase();
    }

    /**
     * Returns the store of the application that context belongs to, opening it on first use.
     */
    public static synchronized ConversationStore getInstance(Context context) {
        // The application context is kept in the static instance rather than the caller's context;
        // a context that has none is used as it is.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Compared by identity: within one application every call yields the same context, so the
        // instance is reused.
        if (instance == null || instance.context != appContext) {
            instance = new ConversationStore(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // user_id is UNIQUE, so insertUser with CONFLICT_REPLACE overwrites an existing user's
        // row.
        db.execSQL("CREATE TABLE users (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT UNIQUE, name TEXT,"
                + " avatar_url TEXT)");
        // UNIQUE (conversation_id, user_id) allows one row per conversation per owner.
        db.execSQL("CREATE TABLE conversations (id INTEGER PRIMARY KEY AUTOINCREMENT, conversation_id TEXT,"
                + " user_id TEXT, local_id TEXT, name TEXT, is_group INTEGER DEFAULT 0, is_distinct INTEGER DEFAULT 0,"
                + " creator TEXT, created_at INTEGER DEFAULT 0, updated_at INTEGER DEFAULT 0,"
                + " last_time_new_msg INTEGER DEFAULT 0, unread_count INTEGER DEFAULT 0, state TEXT,"
                + " last_msg_seq INTEGER DEFAULT 0, last_msg_seq_received INTEGER DEFAULT 0,"
                + " last_msg_seq_seen INTEGER DEFAULT 0, last_msg_text TEXT, last_msg_raw TEXT, last_message TEXT,"
                + " pin_msg_id TEXT, channel_type TEXT, ended INTEGER DEFAULT 0, oa_id TEXT, custom_data TEXT,"
                + " UNIQUE (conversation_id, user_id))");
        // No owner column: there is one participant list per conversation, shared by every owner's
        // copy.
        db.execSQL("CREATE TABLE participants (id INTEGER PRIMARY KEY AUTOINCREMENT, conversation_id TEXT,"
                + " user_id TEXT, role TEXT, last_msg_received_seq INTEGER DEFAULT 0,"
                + " last_msg_seen_seq INTEGER DEFAULT 0, UNIQUE (conversation_id, user_id))");
        // Message ids have no unique key, so saveMessage's update-or-insert alone decides whether
        // a message gets a new row.
        db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, message_id TEXT, local_id TEXT,"
                + " conversation_id TEXT, user_id TEXT, sender_id TEXT, sender_name TEXT, sender_avatar TEXT,"
                + " created_at INTEGER DEFAULT 0, server_created_at INTEGER DEFAULT 0, updated_at INTEGER DEFAULT 0,"
                + " seq INTEGER DEFAULT 0, type TEXT, msg_type TEXT, state TEXT, text TEXT, file_id TEXT,"
                + " file_url TEXT, file_name TEXT, file_length INTEGER DEFAULT 0, thumbnail_url TEXT,"
                + " duration INTEGER DEFAULT 0, image_ratio REAL DEFAULT 0, latitude REAL DEFAULT 0,"
                + " longitude REAL DEFAULT 0, contact TEXT, sticker_category TEXT, sticker_name TEXT,"
                + " custom_data TEXT, deleted INTEGER DEFAULT 0)");
        // Index on the conversation-and-owner filter that every message query uses.
        db.execSQL("CREATE INDEX messages_conversation ON messages (conversation_id, user_id)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No migration: every table is dropped and rebuilt empty.
        db.execSQL("DROP TABLE IF EXISTS users");
        db.execSQL("DROP TABLE IF EXISTS conversations");
        db.execSQL("DROP TABLE IF EXISTS participants");
        db.execSQL("DROP TABLE IF EXISTS messages");
        onCreate(db);
    }

    // Users

    public User getUser(String userId) {
        if (userId == null) {
            return null;
        }
        // Only the name and avatar live here; role and sequences are kept in participants.
        try (Cursor cursor = database.rawQuery("SELECT name, avatar_url FROM users WHERE user_id = ?",
                new String[]{userId})) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            User user = new User(userId);
            user.setName(cursor.getString(0));
            user.setAvatarUrl(cursor.getString(1));
            return user;
        }
    }

    public void insertUser(User user) {
        ContentValues values = new ContentValues();
        values.put("user_id", user.getUserId());
        values.put("name", user.getName());
        values.put("avatar_url", user.getAvatarUrl());
        // REPLACE deletes the conflicting row and inserts a new one, so the user's row gets a
        // fresh id.
        database.insertWithOnConflict("users", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateUser(User user) {
        ContentValues values = new ContentValues();
        values.put("name", user.getName());
        values.put("avatar_url", user.getAvatarUrl());
        // Changes nothing when the user has no row yet.
        database.update("users", values, "user_id = ?", new String[]{user.getUserId()});
    }

    /**
     * Stores a participant's name and avatar; an empty value keeps the one already stored.
     */
    private void saveUserInfo(User user) {
        // Example: stored name "alpha" and an incoming user with an empty name and avatar "b.png"
        // give name "alpha" and avatar "b.png".
        User stored = getUser(user.getUserId());
        if (stored == null) {
            insertUser(user);
            return;
        }
        User merged = new User(user.getUserId());
        merged.setName(ValueUtils.isEmpty(user.getName()) ? stored.getName() : user.getName());
        merged.setAvatarUrl(ValueUtils.isEmpty(user.getAvatarUrl()) ? stored.getAvatarUrl() : user.getAvatarUrl());
        updateUser(merged);
    }

    // Participants

    public boolean hasParticipant(String convId, String userId) {
        // Without both keys the answer is false and no query runs.
        if (convId == null || userId == null) {
            return false;
        }
        try (Cursor cursor = database.rawQuery(
                "SELECT 1 FROM participants WHERE conversation_id = ? AND user_id = ?",
                new String[]{convId, userId})) {
            return cursor.moveToFirst();
        }
    }

    public void insertParticipant(String convId, String userId, long lastMsgSeqReceived, long lastMsgSeqSeen,
                                  User.Role role) {
        ContentValues values = new ContentValues();
        values.put("conversation_id", convId);
        values.put("user_id", userId);
        // Stored as the enum name (ADMIN, MEMBER) rather than the server's lower-case text;
        // getParticipants reads it back with toEnum.
        values.put("role", role != null ? role.name() : null);
        values.put("last_msg_received_seq", lastMsgSeqReceived);
        values.put("last_msg_seen_seq", lastMsgSeqSeen);
        // Replace on (conversation_id, user_id): adding a participant again overwrites its role
        // and sequences.
        database.insertWithOnConflict("participants", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void removeParticipants(String convId, String[] userIds) {
        // Nulls are dropped so none becomes a bind argument; with nothing left the call returns,
        // which also keeps the IN list from being empty.
        String[] ids = withoutNulls(userIds);
        if (convId == null || ids.length == 0) {
            return;
        }
        // Example: two ids give "conversation_id = ? AND user_id IN (?, ?)" with the arguments
        // [convId, id1, id2].
        database.delete("participants", "conversation_id = ? AND user_id IN (" + placeholders(ids.length) + ")",
                join(new String[]{convId}, ids));
    }

    /**
     * Highest sequence received by a participant other than userId, 0 if none.
     */
    public long getDeliveredSeq(String convId, String userId) {
        // Example: received sequences 5 for userId, 3 and 7 for others give 7; userId's own 5 is
        // not counted.
        return queryLong("SELECT MAX(last_msg_received_seq) FROM participants WHERE conversation_id = ? AND user_id != ?",
                convId, userId);
    }

    /**
     * Highest sequence seen by a participant other than userId, 0 if none.
     */
    public long getReadSeq(String convId, String userId) {
        // Same shape as getDeliveredSeq, over the seen column.
        return queryLong("SELECT MAX(last_msg_seen_seq) FROM participants WHERE conversation_id = ? AND user_id != ?",
                convId, userId);
    }

    /**
     * Sequence seen by userId itself, 0 if it is not a stored participant.
     */
    public long getOwnReadSeq(String convId, String userId) {
        // The unique key allows at most one row, so no aggregate is needed.
        return queryLong("SELECT last_msg_seen_seq FROM participants WHERE conversation_id = ? AND user_id = ?",
                convId, userId);
    }

    private List<User> getParticipants(String convId) {
        List<User> users = new ArrayList<>();
        // LEFT JOIN keeps participants with no users row, whose name and avatar come back null;
        // ORDER BY p.id returns them in the order saveConversation inserted them.
        try (Cursor cursor = database.rawQuery(
                "SELECT p.user_id, p.role, p.last_msg_received_seq, p.last_msg_seen_seq, u.name, u.avatar_url"
                        + " FROM participants p LEFT JOIN users u ON u.user_id = p.user_id"
                        + " WHERE p.conversation_id = ? ORDER BY p.id",
                new String[]{convId})) {
            while (cursor.moveToNext()) {
                User user = new User(cursor.getString(0));
                // Role text that is null or not an enum name gives a null role.
                user.setRole(toEnum(User.Role.class, cursor.getString(1)));
                user.setLastMsgSeqReceived(cursor.getLong(2));
                user.setLastMsgSeqSeen(cursor.getLong(3));
                user.setName(cursor.getString(4));
                user.setAvatarUrl(cursor.getString(5));
                users.add(user);
            }
        }
        return users;
    }

    // Conversations

    /**
     * Returns userId's copy of the conversation with its participants and last message, or null.
     */
    public Conversation getConversation(String convId, String userId) {
        // Without both keys there is no row to find, so null is returned without a query.
        if (convId == null || userId == null) {
            return null;
        }
        ContentValues row;
        try (Cursor cursor = database.rawQuery("SELECT * FROM conversations WHERE conversation_id = ? AND user_id = ?",
                new String[]{convId, userId})) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // The row is copied out so the cursor closes before getParticipants opens another.
            row = readRow(cursor);
        }
        Conversation conversation = new Conversation();
        conversation.id = row.getAsString("conversation_id");
        conversation.ownerId = row.getAsString("user_id");
        conversation.localDbId = row.getAsString("local_id");
        conversation.setName(row.getAsString("name"));
        conversation.group = longOf(row, "is_group") != 0;
        conversation.distinct = longOf(row, "is_distinct") != 0;
        conversation.creator = row.getAsString("creator");
        conversation.createdAt = longOf(row, "created_at");
        conversation.updatedAt = longOf(row, "updated_at");
        conversation.lastTimeNewMsg = longOf(row, "last_time_new_msg");
        conversation.unreadCount = (int) longOf(row, "unread_count");
        // An unknown or null state keeps whatever state a new Conversation starts with.
        Conversation.State state = toEnum(Conversation.State.class, row.getAsString("state"));
        if (state != null) {
            conversation.state = state;
        }
        conversation.lastMsgSeq = longOf(row, "last_msg_seq");
        conversation.lastMsgSeqReceived = longOf(row, "last_msg_seq_received");
        conversation.lastMsgSeqSeen = longOf(row, "last_msg_seq_seen");
        conversation.lastMessageText = row.getAsString("last_msg_text");
        conversation.lastMessageJson = row.getAsString("last_msg_raw");
        // Decoded from the embedded JSON; a missing or malformed value gives null.
        conversation.lastMessage = messageFromJson(row.getAsString("last_message"));
        conversation.pinnedMsgId = row.getAsString("pin_msg_id");
        conversation.channelType = toEnum(ChannelType.class, row.getAsString("channel_type"));
        conversation.ended = longOf(row, "ended") != 0;
        conversation.oaId = row.getAsString("oa_id");
        conversation.customData = row.getAsString("custom_data");
        // Participants are read by conversation only, whatever the owner.
        conversation.participants = getParticipants(convId);
        return conversation;
    }

    /**
     * Saves the conversation for its own user (conversation.ownerId).
     */
    public void saveConversation(Conversation conversation) {
        saveConversation(conversation, conversation.ownerId);
    }

    /**
     * Inserts or replaces userId's copy of the conversation, its last message and its participant
     * list.
     */
    public void saveConversation(Conversation conversation, String userId) {
        // Without a conversation id or an owner there is no key, so nothing is saved.
        if (conversation == null || conversation.id == null || userId == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("conversation_id", conversation.id);
        values.put("user_id", userId);
        values.put("local_id", conversation.localDbId);
        values.put("name", conversation.getName());
        values.put("is_group", conversation.group ? 1 : 0);
        values.put("is_distinct", conversation.distinct ? 1 : 0);
        values.put("creator", conversation.creator);
        values.put("created_at", conversation.createdAt);
        values.put("updated_at", conversation.updatedAt);
        values.put("last_time_new_msg", conversation.lastTimeNewMsg);
        values.put("unread_count", conversation.unreadCount);
        values.put("state", conversation.state != null ? conversation.state.name() : null);
        values.put("last_msg_seq", conversation.lastMsgSeq);
        values.put("last_msg_seq_received", conversation.lastMsgSeqReceived);
        values.put("last_msg_seq_seen", conversation.lastMsgSeqSeen);
        values.put("last_msg_text", conversation.lastMessageText);
        values.put("last_msg_raw", conversation.lastMessageJson);
        values.put("last_message", messageToJson(conversation.lastMessage));
        values.put("pin_msg_id", conversation.pinnedMsgId);
        values.put("channel_type", conversation.channelType != null ? conversation.channelType.name() : null);
        values.put("ended", conversation.ended ? 1 : 0);
        values.put("oa_id", conversation.oaId);
        values.put("custom_data", conversation.customData);
        String[] args = {conversation.id, userId};
        // One transaction, so the conversation row and its participants are written together or
        // not at all.
        database.beginTransaction();
        try {
            // Update first and insert only when no row matched, so an existing row keeps its id,
            // unlike with REPLACE.
            if (database.update("conversations", values, "conversation_id = ? AND user_id = ?", args) == 0) {
                database.insert("conversations", null, values);
            }
            // A null list leaves the stored participants alone; an empty list removes them all.
            if (conversation.participants != null) {
                // Removes the list for every owner of this conversation, since participants have
                // no owner column.
                database.delete("participants", "conversation_id = ?", new String[]{conversation.id});
                for (User user : conversation.participants) {
                    insertParticipant(conversation.id, user.getUserId(), user.getLastMsgSeqReceived(),
                            user.getLastMsgSeqSeen(), user.getRole());
                    // Runs inside the same transaction, so user details commit together with the
                    // participants.
                    saveUserInfo(user);
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    // Messages

    public Message getMessage(String convId, String msgId, String userId) {
        // Any null key gives null without a query.
        if (convId == null || msgId == null || userId == null) {
            return null;
        }
        try (Cursor cursor = database.rawQuery(
                "SELECT * FROM messages WHERE conversation_id = ? AND message_id = ? AND user_id = ? LIMIT 1",
                new String[]{convId, msgId, userId})) {
            return cursor.moveToFirst() ? toMessage(readRow(cursor)) : null;
        }
    }

    /**
     * Newest message of userId's copy of the conversation that is not deleted, or null.
     */
    public Message getLastMessage(String convId, String userId) {
        if (convId == null || userId == null) {
            return null;
        }
        // Unsent rows (server time 0) sort after any sent row; ties fall to local time and then to
        // the newest row id. Example: server times 0 and 100 pick the 100 row.
        try (Cursor cursor = database.rawQuery("SELECT * FROM messages WHERE conversation_id = ? AND user_id = ?"
                        + " AND deleted = 0 ORDER BY server_created_at DESC, created_at DESC, id DESC LIMIT 1",
                new String[]{convId, userId})) {
            return cursor.moveToFirst() ? toMessage(readRow(cursor)) : null;
        }
    }

    /**
     * Updates the stored row with the same server id and owner, or inserts a new one.
     */
    public void saveMessage(Message message) {
        ContentValues values = toContentValues(message);
        int updated = 0;
        // Without a server id or an owner there is nothing to match, so every such call inserts a
        // new row.
        if (!ValueUtils.isEmpty(message.id) && message.ownerId != null) {
            updated = database.update("messages", values, "message_id = ? AND user_id = ?",
                    new String[]{message.id, message.ownerId});
        }
        if (updated == 0) {
            database.insert("messages", null, values);
        }
    }

    /**
     * Deletes the messages of userId's copy of the conversation whose server id or local id is in
     * ids. A message the server knows is only marked deleted (cleanUpDeletedMessages removes the
     * row); one without a server id is removed at once. Returns the newest server_created_at among
     * the conversation's deleted rows, so it equals the newest stored time exactly when the newest
     * stored message is deleted; -1 when nothing was marked.
     */
    public long deleteMessages(String convId, String userId, String[] ids) {
        String[] matched = withoutNulls(ids);
        if (convId == null || userId == null || matched.length == 0) {
            return -1;
        }
        String where = matchIds(matched.length);
        // Arguments are convId and userId, then the ids twice: once for the message_id list and
        // once for the local_id list.
        String[] args = join(new String[]{convId, userId}, join(matched, matched));
        database.beginTransaction();
        try {
            // Rows without a server id can match only through local_id, and they are removed
            // outright.
            database.delete("messages", where + " AND (message_id IS NULL OR message_id = '')", args);
            ContentValues values = new ContentValues();
            values.put("deleted", 1);
            long sequence = -1;
            // After the delete only rows with a server id still match, and they get deleted = 1;
            // rows already flagged match as well, so a repeat call still reports a time.
            if (database.update("messages", values, where, args) > 0) {
                // Example: flagged rows at server times 100 and 250 give 250.
                sequence = queryLong("SELECT MAX(server_created_at) FROM messages WHERE conversation_id = ?"
                        + " AND user_id = ? AND deleted = 1", convId, userId);
            }
            database.setTransactionSuccessful();
            return sequence;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Removes the rows of the given messages that deleteMessages marked deleted.
     */
    public void cleanUpDeletedMessages(String convId, String userId, String[] ids) {
        String[] matched = withoutNulls(ids);
        if (convId == null || userId == null || matched.length == 0) {
            return;
        }
        // Only flagged rows go, so a row saved again with deleted 0 since then is kept.
        database.delete("messages", matchIds(matched.length) + " AND deleted = 1",
                join(new String[]{convId, userId}, join(matched, matched)));
    }

    /**
     * Column values of a message row; null fields are left out, so an update keeps their stored
     * values.
     */
    public static ContentValues toContentValues(Message message) {
        ContentValues values = new ContentValues();
        putText(values, "message_id", message.id);
        putText(values, "local_id", message.localId);
        putText(values, "conversation_id", message.conversationId);
        putText(values, "user_id", message.ownerId);
        if (message.sender != null) {
            putText(values, "sender_id", message.sender.getUserId());
            putText(values, "sender_name", message.sender.getName());
            putText(values, "sender_avatar", message.sender.getAvatarUrl());
        }
        // Numeric columns are always written, so an update overwrites them even with defaults;
        // deleted is written too, so saving a message sets or clears the flag to match it.
        values.put("created_at", message.localCreatedAt);
        values.put("server_created_at", message.getCreatedAt());
        values.put("updated_at", message.updatedAt);
        values.put("seq", message.sequence);
        putText(values, "type", message.type != null ? message.type.name() : null);
        putText(values, "msg_type", message.msgType != null ? message.msgType.name() : null);
        putText(values, "state", message.getState() != null ? message.getState().name() : null);
        putText(values, "text", message.text);
        putText(values, "file_id", message.fileId);
        putText(values, "file_url", message.getFileUrl());
        putText(values, "file_name", message.getFileName());
        values.put("file_length", message.getFileLength());
        putText(values, "thumbnail_url", message.getThumbnailUrl());
        values.put("duration", message.getDuration());
        values.put("image_ratio", message.getImageRatio());
        values.put("latitude", message.getLatitude());
        values.put("longitude", message.getLongitude());
        putText(values, "contact", message.getContact());
        putText(values, "sticker_category", message.getStickerCategory());
        putText(values, "sticker_name", message.getStickerName());
        // Custom data is stored as JSON text and parsed again in toMessage.
        if (message.getCustomData() != null) {
            values.put("custom_data", message.getCustomData().toString());
        }
        values.put("deleted", message.deleted ? 1 : 0);
        return values;
    }

    /**
     * Reverses toContentValues; messageFromJson also feeds it values that are all text, which
     * getAsLong and getAsDouble parse back into numbers.
     */
    private static Message toMessage(ContentValues row) {
        Message message = new Message();
        message.id = row.getAsString("message_id");
        message.localId = row.getAsString("local_id");
        message.conversationId = row.getAsString("conversation_id");
        message.ownerId = row.getAsString("user_id");
        String senderId = row.getAsString("sender_id");
        if (senderId != null) {
            User sender = new User(senderId);
            sender.setName(row.getAsString("sender_name"));
            sender.setAvatarUrl(row.getAsString("sender_avatar"));
            message.sender = sender;
        }
        message.localCreatedAt = longOf(row, "created_at");
        message.setCreatedAt(longOf(row, "server_created_at"));
        message.updatedAt = longOf(row, "updated_at");
        message.sequence = longOf(row, "seq");
        message.type = toEnum(Message.Type.class, row.getAsString("type"));
        message.msgType = toEnum(Message.MsgType.class, row.getAsString("msg_type"));
        message.setState(toEnum(Message.State.class, row.getAsString("state")));
        message.text = row.getAsString("text");
        message.fileId = row.getAsString("file_id");
        message.setFileUrl(row.getAsString("file_url"));
        message.setFileName(row.getAsString("file_name"));
        message.setFileLength(longOf(row, "file_length"));
        message.setThumbnailUrl(row.getAsString("thumbnail_url"));
        message.setDuration((int) longOf(row, "duration"));
        message.setImageRatio((float) doubleOf(row, "image_ratio"));
        message.setLatitude(doubleOf(row, "latitude"));
        message.setLongitude(doubleOf(row, "longitude"));
        message.setContact(row.getAsString("contact"));
        message.setStickerCategory(row.getAsString("sticker_category"));
        message.setStickerName(row.getAsString("sticker_name"));
        String customData = row.getAsString("custom_data");
        // Custom data that does not parse is logged and left unset, and the rest of the message
        // still loads.
        if (customData != null) {
            try {
                message.setCustomData(new JSONObject(customData));
            } catch (JSONException e) {
                ValueUtils.logError(ConversationStore.class, e);
            }
        }
        message.deleted = longOf(row, "deleted") != 0;
        return message;
    }

    /**
     * The last message of a conversation is kept as the JSON of its message columns, each value
     * as text.
     */
    private static String messageToJson(Message message) {
        if (message == null) {
            return null;
        }
        ContentValues values = toContentValues(message);
        JSONObject json = new JSONObject();
        try {
            // Every value goes in as text, numbers included; a column left out by toContentValues
            // is missing from the JSON and reads back as null or 0.
            for (String key : values.keySet()) {
                json.put(key, values.getAsString(key));
            }
        } catch (JSONException e) {
            ValueUtils.logError(ConversationStore.class, e);
        }
        return json.toString();
    }

    private static Message messageFromJson(String text) {
        if (ValueUtils.isEmpty(text)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(text);
            ContentValues values = new ContentValues();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // getString yields each value as text, and toMessage parses the numbers back.
                values.put(key, json.getString(key));
            }
            return toMessage(values);
        } catch (JSONException e) {
            // Malformed JSON gives no last message instead of failing the conversation read.
            ValueUtils.logError(ConversationStore.class, e);
            return null;
        }
    }

    // Helpers

    /**
     * A cursor row as values of the column types (whole numbers as Long, reals as Double).
     */
    private static ContentValues readRow(Cursor cursor) {
        ContentValues row = new ContentValues();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String column = cursor.getColumnName(i);
            // Keeping each column's own type lets getAsLong and getAsDouble read it without
            // parsing; NULL and blob columns become null.
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_INTEGER:
                    row.put(column, cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    row.put(column, cursor.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    row.put(column, cursor.getString(i));
                    break;
                default:
                    row.putNull(column);
                    break;
            }
        }
        return row;
    }

    private long queryLong(String sql, String convId, String userId) {
        if (convId == null || userId == null) {
            return 0;
        }
        try (Cursor cursor = database.rawQuery(sql, new String[]{convId, userId})) {
            // No row and a NULL result, such as MAX over no rows, both give 0.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : 0;
        }
    }

    /**
     * Example: count 2 gives "... (message_id IN (?, ?) OR local_id IN (?, ?))", which needs 2 + 2
     * × count arguments.
     */
    private static String matchIds(int count) {
        String in = placeholders(count);
        return "conversation_id = ? AND user_id = ? AND (message_id IN (" + in + ") OR local_id IN (" + in + "))";
    }

    /**
     * Example: count 3 gives "?, ?, ?"; count 0 would give an empty string, but every caller
     * returns before that.
     */
    private static String placeholders(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(i == 0 ? "?" : ", ?");
        }
        return builder.toString();
    }

    private static String[] join(String[] first, String[] second) {
        // Example: [a] and [b, c] give [a, b, c].
        String[] all = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }

    private static String[] withoutNulls(String[] values) {
        if (values == null) {
            // A null array is treated as empty, so callers return early instead of failing.
            return new String[0];
        }
        return Arrays.stream(values).filter(Objects::nonNull).toArray(String[]::new);
    }

    /**
     * Skipping nulls keeps an update from writing NULL over stored text.
     */
    private static void putText(ContentValues values, String key, String value) {
        if (value != null) {
            values.put(key, value);
        }
    }

    private static long longOf(ContentValues row, String key) {
        // A missing or null column, or text that does not parse as a number, gives 0.
        Long value = row.getAsLong(key);
        return value != null ? value : 0;
    }

    private static double doubleOf(ContentValues row, String key) {
        // A missing or null column, or text that does not parse as a number, gives 0.
        Double value = row.getAsDouble(key);
        return value != null ? value : 0;
    }

    /**
     * Names must match exactly, since they are written with name(); a null or unknown name gives
     * null instead of throwing.
     */
    private static <E extends Enum<E>> E toEnum(Class<E> type, String name) {
        if (name == null) {
            return null;
        }
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
