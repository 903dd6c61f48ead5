/*
 * Holds one user's connection to the signalling servers and the state that calls, rooms, messages
 * and chat requests share. connect builds a SocketConnection to ServerAddresses.defaultServer,
 * gives it to the channel holder and keep-alive, and starts it. Requests are built through
 * MessageSender, and the request-id maps tie a pending request to the call, room, message or
 * callback that waits for its reply. Work is split over three single-thread daemon executors for
 * store tasks, frame handling and listener calls, each running its tasks one at a time in
 * submission order. setHost must run before connect, which reads the default server it sets.
 */
package com.stringee;

import android.content.Context;

import com.stringee.call.StringeeCall;
import com.stringee.call.StringeeCall2;
import com.stringee.common.SocketAddress;
import com.stringee.listener.StatusListener;
import com.stringee.listener.StringeeConnectionListener;
import com.stringee.messaging.ChatRequest;
import com.stringee.messaging.Conversation;
import com.stringee.messaging.Message;
import com.stringee.messaging.User;
import com.stringee.messaging.listeners.CallbackListener;
import com.stringee.messaging.listeners.ChangeEventListener;
import com.stringee.messaging.listeners.LiveChatEventListener;
import com.stringee.messaging.listeners.UserTypingEventListener;
import com.stringee.video.StringeeRoom;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ChannelHolder;
import unnamed.KeepAlive;
import unnamed.MessageSender;
import unnamed.MessageType;
import unnamed.PushTokenStore;
import unnamed.ReconnectingFrameHandler;
import unnamed.RequestRegistry;
import unnamed.ResponseData;
import unnamed.ServerAddresses;
import unnamed.SocketConnection;
import unnamed.StringPair;
import unnamed.ValueUtils;

/**
 * The client: connects to the servers with an access token, sends requests and hands what the
 * server sends to the listeners.
 */
public class StringeeClient {
    public String clientIp;
    public StringeeConnectionListener connectionListener;
    /**
     * Read only by connect, so a change takes effect at the next connect, not on the live socket.
     */
    public List customCertificates = new ArrayList();
    public boolean customCertificatesOnly;
    public ChangeEventListener changeEventListener;
    public List proxyHosts = new ArrayList();
    public UserTypingEventListener userTypingEventListener;
    public final List<String> refusedTokens = new CopyOnWriteArrayList<>();
    public LiveChatEventListener liveChatEventListener;
    /**
     * Outgoing calls waiting for the reply to their start request, keyed by the request id that
     * makeCall sent it with.
     */
    public final Map<Integer, StringeeCall> callsByRequestId = new ConcurrentHashMap<>();
    public final Map<Integer, StringeeCall2> calls2ByRequestId = new ConcurrentHashMap<>();
    /**
     * Replaced on every connect; volatile so that disconnect, running on another thread, closes
     * the newest connection.
     */
    public volatile SocketConnection connection;
    /**
     * Calls by server callId: a call is put here when it is built with a non-empty callId or when
     * its start succeeds, and removed by its release.
     */
    public final ConcurrentHashMap<String, StringeeCall> calls = new ConcurrentHashMap<>();
    public ChannelHolder channelHolder;
    public final Map<String, StringeeCall2> calls2 = new ConcurrentHashMap<>();
    public KeepAlive keepAlive;
    /**
     * StringeeCall.release removes a call's entry here by its callId.
     */
    public final Map<String, ResponseData> incomingCallNotices = new ConcurrentHashMap<>();
    /**
     * Cleared by disconnect and read by isConnected; volatile so readers on other threads see the
     * last write.
     */
    public volatile boolean connected;
    public boolean m;
    public final Context context;
    public String token;
    public final Map<Integer, CallbackListener> callbackListeners = new ConcurrentHashMap<>();
    public final Map<Integer, Message> messagesByRequestId = new ConcurrentHashMap<>();
    public final Map<Integer, StringeeRoom> roomsByRequestId = new ConcurrentHashMap<>();
    public String userId;
    public final Map<String, StringeeRoom> rooms = new ConcurrentHashMap<>();
    public int projectId;
    public final Map<String, ChatRequest> chatRequests = new ConcurrentHashMap<>();
    public int failedAttempts;
    /**
     * Stays -1 until a server of the list is picked; connect puts it back to -1 together with
     * failedAttempts.
     */
    public int serverIndex = -1;
    public boolean connectedBefore;
    /**
     * Call signals that came before their call could take them, by callId + deviceId.
     */
    public final Map<String, List<StringPair>> pendingSignals = new ConcurrentHashMap<>();

    /**
     * Read only in connect, so it applies from the next connection.
     */
    private boolean secure;
    /**
     * The listener lists are CopyOnWriteArrayList: a thread walking one sees a snapshot, and an
     * add during that walk never throws ConcurrentModificationException.
     */
    private final List<StringeeConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private final List<ChangeEventListener> changeListeners = new CopyOnWriteArrayList<>();
    private final List<LiveChatEventListener> liveChatListeners = new CopyOnWriteArrayList<>();
    private final List<UserTypingEventListener> typingListeners = new CopyOnWriteArrayList<>();
    /**
     * Daemon threads, so these executors never keep the process alive; each runs tasks one at a
     * time in submission order.
     */
    private final ExecutorService storeExecutor = Executors.newSingleThreadExecutor(daemon("store"));
    private final ExecutorService handlerExecutor = Executors.newSingleThreadExecutor(daemon("handler"));
    private final ExecutorService callbackExecutor = Executors.newSingleThreadExecutor(daemon("callback"));

    /**
     * The channel holder and keep-alive exist from the start, but they get a connection only when
     * connect runs.
     */
    public StringeeClient(Context context) {
        this.context = context;
        this.channelHolder = new ChannelHolder(this);
        this.keepAlive = new KeepAlive(this);
    }

    /**
     * The thread name shows which executor a task runs on; setDaemon must run before the thread
     * starts.
     */
    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * The servers to connect to; the first is tried first.
     */
    public void setHost(List<SocketAddress> servers) {
        // The list is copied, so later changes to the caller's list are not seen. An empty list
        // throws IndexOutOfBoundsException at get(0), after servers has already been replaced.
        ServerAddresses.servers = new CopyOnWriteArrayList<>(servers);
        ServerAddresses.defaultServer = servers.get(0);
    }

    /**
     * Connect over TLS.
     */
    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    /**
     * PEM certificates to trust besides the system's, or instead of them when only is true.
     */
    public void setCustomCertificates(List<String> certificates, boolean only) {
        // Copied, so later changes to the caller's list do not reach the next connect.
        this.customCertificates = new ArrayList(certificates);
        this.customCertificatesOnly = only;
    }

    /**
     * Each connect starts fresh from the default server: the retry index, the failure count and
     * the failed IPs are reset first.
     */
    public void connect(String token) {
        this.token = token;
        serverIndex = -1;
        failedAttempts = 0;
        ServerAddresses.failedIps.clear();
        SocketAddress server = ServerAddresses.defaultServer;
        ServerAddresses.currentServer = server;
        ServerAddresses.lastAddress = server;
        // The frame handler is tied to this client, and TLS, certificates and proxies are taken as
        // they stand now.
        SocketConnection connection = new SocketConnection(new ReconnectingFrameHandler(this), new InetSocketAddress(server.getIp(), server.getPort()), secure, server.getSslAcceptedIP(), customCertificates, customCertificatesOnly, proxyHosts);
        this.connection = connection;
        // The channel holder and keep-alive are pointed at the new connection before it starts, so
        // neither writes to an old one.
        channelHolder.connection = connection;
        keepAlive.connection = connection;
        connection.start();
    }

    /**
     * Holding roomLock, this cannot interleave with a retry swapping in a new connection.
     */
    public void disconnect() {
        // a retry in progress holds roomLock until its new connection is in connection
        synchronized (RequestRegistry.roomLock) {
            SocketConnection connection = this.connection;
            if (connection != null) {
                ((ReconnectingFrameHandler) connection.handler).reconnecting = false;
                // The reconnecting flag is cleared on the line above, before close, so closing
                // this socket does not start a retry.
                connection.close();
            }
            connected = false;
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public String getUserId() {
        return userId;
    }

    public int getProjectId() {
        return projectId;
    }

    /**
     * Replaces the single listener; the list filled by addConnectionListener is kept separately
     * and is not touched.
     */
    public void setConnectionListener(StringeeConnectionListener listener) {
        connectionListener = listener;
    }

    public void addConnectionListener(StringeeConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public void setChangeEventListener(ChangeEventListener listener) {
        changeEventListener = listener;
    }

    public void addChangeEventListener(ChangeEventListener listener) {
        changeListeners.add(listener);
    }

    public void setLiveChatEventListener(LiveChatEventListener listener) {
        liveChatEventListener = listener;
    }

    public void addLiveChatEventListener(LiveChatEventListener listener) {
        liveChatListeners.add(listener);
    }

    public void setUserTypingEventListener(UserTypingEventListener listener) {
        userTypingEventListener = listener;
    }

    public void addUserTypingEventListener(UserTypingEventListener listener) {
        typingListeners.add(listener);
    }

    /**
     * Returns the live list rather than a copy, so callers see later adds.
     */
    public List<ChangeEventListener> getChangeEventListeners() {
        return changeListeners;
    }

    public List<StringeeConnectionListener> getConnectionListeners() {
        return connectionListeners;
    }

    public List<LiveChatEventListener> getLiveChatEventListeners() {
        return liveChatListeners;
    }

    public List<UserTypingEventListener> getUserTypingEventListeners() {
        return typingListeners;
    }

    /**
     * Store work.
     */
    public ExecutorService g() {
        // The same executor on every call; store tasks run one at a time in submission order.
        return storeExecutor;
    }

    /**
     * Frame handling.
     */
    public ExecutorService h() {
        // StringeeCall.hangup, StringeeCall2 and the media callbacks post here, so their changes
        // to call state are ordered with frame handling.
        return handlerExecutor;
    }

    /**
     * Listener calls.
     */
    public ExecutorService i() {
        // StringeeCall.hangup delivers its local success here when the call has no id yet.
        return callbackExecutor;
    }

    /**
     * Keeps a call signal until the call it is for can take it.
     */
    public void keepSignal(String key, StringPair signal) {
        // computeIfAbsent creates the list atomically, so two signals for a new key that arrive
        // together land in one list, in arrival order. The key is callId + deviceId, e.g. "c1" +
        // "d2" gives "c1d2".
        pendingSignals.computeIfAbsent(key, id -> new CopyOnWriteArrayList<>()).add(signal);
    }

    public void getChatRequests(CallbackListener<List<ChatRequest>> listener) {
        MessageSender.send(this, MessageType.CHAT_REQUESTS_GET, listener);
    }

    public void getConversationFromServer(String convId, CallbackListener<Conversation> listener) {
        // One id is sent as a one-element JSON array.
        MessageSender.send(this, MessageType.CONVERSATION_INFO, listener, "convIds", new JSONArray().put(convId));
    }

    /**
     * The user's conversations, the most recently updated first.
     */
    public void getConversationsFromServer(CallbackListener<List<Conversation>> listener) {
        MessageSender.send(this, MessageType.CONVERSATION_LIST, listener);
    }

    /**
     * Creates a conversation of the user with the participants. A distinct one (every one that is
     * not a group) is only created once for the same users: then the existing one is given.
     */
    public void createConversation(List<User> participants, String name, boolean isGroup, boolean isDistinct, CallbackListener<Conversation> listener) {
        // The participants are reduced to their ids for the request.
        MessageSender.send(this, MessageType.CONVERSATION_CREATE, listener, "participants", MessageSender.userIds(participants), "name", name, "isGroup", isGroup, "isDistinct", isDistinct);
    }

    public void sendCustomMessage(String toUserId, JSONObject message, StatusListener listener) {
        MessageSender.send(this, MessageType.CUSTOM_MESSAGE, listener, "toUserId", toUserId, "message", message);
    }

    /**
     * Registers this app's push token for the user. It is kept until the server has it: a token
     * not "registered" is sent again on connect.
     */
    public void registerPushToken(String token, StatusListener listener) {
        // Both the store key and the request carry the app's package name.
        String packageName = context.getPackageName();
        // The returned instance is not used; the store is set up before its static saveToken,
        // preferences and editor are used below.
        PushTokenStore.getInstance(context);
        // no status until the server answers
        PushTokenStore.saveToken("push_register_" + packageName, token, null);
        int requestId = MessageSender.nextRequestId();
        // With a null listener nothing is registered, and the reply goes unreported.
        if (listener != null) {
            // Registered before sending, so the reply finds the listener by its request id.
            RequestRegistry.statusListeners.put(requestId, listener);
        }
        MessageSender.registerPushToken(requestId, this, token, packageName);
    }

    /**
     * Unregisters a push token of the connected user. It is kept until the server has done it and
     * sent again on connect.
     */
    public void unregisterPushToken(String token, StatusListener listener) {
        String packageName = context.getPackageName();
        PushTokenStore.getInstance(context);
        try {
            // Each call appends an entry to a JSON array kept as text, so several pending
            // unregistrations accumulate until they are done.
            String stored = PushTokenStore.preferences.getString("push_unregister", null);
            JSONArray entries = stored == null ? new JSONArray() : new JSONArray(stored);
            // user_name is package.projectId.userId; e.g. package "com.app", projectId 5 and
            // userId "u1" give "com.app.5.u1".
            entries.put(new JSONObject().put("user_name", packageName + "." + projectId + "." + userId).put("token", token).put("user_id", userId).put("project_id", projectId));
            PushTokenStore.editor.putString("push_unregister", entries.toString());
            // commit writes synchronously, so the entry is stored before the request goes out.
            PushTokenStore.editor.commit();
        } catch (JSONException e) {
            // A JSON failure is only logged; the unregister request is still sent below.
            ValueUtils.logError(StringeeClient.class, e);
        }
        int requestId = MessageSender.nextRequestId();
        if (listener != null) {
            RequestRegistry.statusListeners.put(requestId, listener);
        }
        MessageSender.unregisterPushToken(this, token, packageName, userId, projectId, requestId);
    }

    /**
     * Where call stats are posted (JSON over HTTP); without one they are kept and sent on a later
     * connect.
     */
    public void setStatsUrl(String url) {
        // A static field, so the URL is shared by every client in the process.
        ValueUtils.statsUrl = url;
    }

    public void blockUser(String userId, StatusListener listener) {
        MessageSender.send(this, MessageType.BLOCK_USER, listener, "userId", userId);
    }

    /**
     * Updates the user's own name and avatar (null keeps one as it is).
     */
    public void updateUserInfo(String name, String avatarUrl, StatusListener listener) {
        MessageSender.send(this, MessageType.UPDATE_USER_INFO, listener, "name", name, "avatarUrl", avatarUrl);
    }
}
