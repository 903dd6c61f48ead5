/*
 * The stand-in server's video rooms: room tokens, rooms with their participants and published
 * tracks, and a plain stand-in for the forwarding unit, which answers each track connection's SDP
 * offer with an answer derived from it and one candidate. No media flows.
 */
package standin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.StandInServer.Conn;
import unnamed.MessageType;

public class RoomService {
    /** What a room token lets its holder into. */
    private static final class Grant {
        final String roomId;
        final boolean control;

        Grant(String roomId, boolean control) {
            this.roomId = roomId;
            this.control = control;
        }
    }

    private static final class Room {
        final String id;
        /** userId -> may control the room */
        final Map<String, Boolean> members = new LinkedHashMap<>();
        /** serverId -> the track as clients read it */
        final Map<String, JSONObject> tracks = new LinkedHashMap<>();

        Room(String id) {
            this.id = id;
        }
    }

    /** One track connection: the publisher's, or a subscriber's to the track. */
    private static final class Pc {
        final String roomId;
        final String trackId;
        final String localTrackId;
        final String userId;
        final boolean publisher;

        Pc(String roomId, String trackId, String localTrackId, String userId, boolean publisher) {
            this.roomId = roomId;
            this.trackId = trackId;
            this.localTrackId = localTrackId;
            this.userId = userId;
            this.publisher = publisher;
        }
    }

    private final StandInServer server;
    private final Map<String, Grant> grants = new ConcurrentHashMap<>();
    private final Map<String, Room> rooms = new ConcurrentHashMap<>();
    private final Map<String, Pc> pcs = new ConcurrentHashMap<>();

    public RoomService(StandInServer server) {
        this.server = server;
        server.on(MessageType.ROOM_JOIN, this::join);
        server.on(MessageType.ROOM_LEAVE, this::leave);
        server.on(MessageType.ROOM_MESSAGE, this::message);
        server.on(MessageType.ROOM_PUBLISH, this::publish);
        server.on(MessageType.ROOM_UNPUBLISH, this::unpublish);
        server.on(MessageType.ROOM_SUBSCRIBE, this::subscribe);
        server.on(MessageType.ROOM_UNSUBSCRIBE, this::unsubscribe);
        server.on(MessageType.TRACK_MEDIA_STATE, this::mediaState);
        server.on(MessageType.VIDEO_ENDPOINT_SDP, this::offer);
        server.command("room-token", args -> System.out.println(token(args[1], args.length > 2 && args[2].equals("control"))));
        server.command("room-delete", args -> delete(args[1], true));
        new Call2Service(server, this);
    }

    /** A token to join roomId, made if new; control lets its holder change others' tracks. */
    public String token(String roomId, boolean control) {
        rooms.computeIfAbsent(roomId, Room::new);
        String token = UUID.randomUUID().toString();
        grants.put(token, new Grant(roomId, control));
        return token;
    }

    /** Deletes a room; with notify, its participants are told (reason ROOM_DELETED). */
    public synchronized void delete(String roomId, boolean notify) {
        Room room = rooms.remove(roomId);
        pcs.values().removeIf(pc -> pc.roomId.equals(roomId));
        if (room != null && notify) {
            for (String userId : room.members.keySet()) {
                server.push(userId, null, MessageType.ROOM_PARTICIPANT_LEFT_PUSH, left(roomId, userId, "ROOM_DELETED"));
            }
        }
    }

    private static JSONObject left(String roomId, String userId, String reason) {
        try {
            return new JSONObject().put("roomId", roomId).put("user", new JSONObject().put("userId", userId)).put("reason", reason);
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private void pushOthers(Room room, String userId, short cmd, JSONObject data) {
        for (String member : room.members.keySet()) {
            if (!member.equals(userId)) {
                server.push(member, null, cmd, data);
            }
        }
    }

    private static void fail(Conn conn, short cmd, JSONObject request, int code, String message) throws JSONException {
        // the track-state reply is read with "msg", the others with "message"; the leave reply reads roomId before r
        conn.reply(cmd, request, code, new JSONObject().put(cmd == MessageType.TRACK_MEDIA_STATE ? "msg" : "message", message)
                .put("roomId", request.optString("roomId")));
    }

    /** The room of the request, if the connection's user is in it. */
    private Room roomOf(Conn conn, JSONObject request) {
        Room room = rooms.get(request.optString("roomId"));
        return room != null && room.members.containsKey(conn.userId) ? room : null;
    }

    private synchronized void join(Conn conn, JSONObject request) throws JSONException {
        Grant grant = grants.get(request.optString("roomToken"));
        Room room = grant == null ? null : rooms.get(grant.roomId);
        if (room == null) {
            fail(conn, MessageType.ROOM_JOIN, request, grant == null ? 1 : 2, grant == null ? "Invalid room token" : "Room not found");
            return;
        }
        JSONArray users = new JSONArray();
        for (String userId : room.members.keySet()) {
            if (!userId.equals(conn.userId)) {
                users.put(new JSONObject().put("userId", userId));
            }
        }
        JSONArray tracks = new JSONArray();
        for (JSONObject track : room.tracks.values()) {
            if (!track.getString("userPublish").equals(conn.userId)) {
                tracks.put(track);
            }
        }
        boolean joined = room.members.put(conn.userId, grant.control) == null;
        conn.reply(MessageType.ROOM_JOIN, request, 0, new JSONObject().put("roomId", room.id)
                .put("permissionControlRoom", grant.control).put("permissionPublish", true).put("permissionSubscribe", true)
                .put("record", false).put("users", users).put("tracks", tracks));
        if (joined) {
            pushOthers(room, conn.userId, MessageType.ROOM_PARTICIPANT_JOINED_PUSH,
                    new JSONObject().put("roomId", room.id).put("user", new JSONObject().put("userId", conn.userId)));
        }
    }

    private synchronized void leave(Conn conn, JSONObject request) throws JSONException {
        Room room = roomOf(conn, request);
        if (room == null) {
            fail(conn, MessageType.ROOM_LEAVE, request, 2, "Not in the room");
            return;
        }
        room.members.remove(conn.userId);
        room.tracks.values().removeIf(track -> track.optString("userPublish").equals(conn.userId));
        pcs.values().removeIf(pc -> pc.roomId.equals(room.id) && (pc.userId.equals(conn.userId) || !room.tracks.containsKey(pc.trackId)));
        conn.reply(MessageType.ROOM_LEAVE, request, 0, new JSONObject().put("roomId", room.id));
        pushOthers(room, conn.userId, MessageType.ROOM_PARTICIPANT_LEFT_PUSH, left(room.id, conn.userId, "LEAVE"));
    }

    private synchronized void message(Conn conn, JSONObject request) throws JSONException {
        Room room = roomOf(conn, request);
        if (room == null) {
            fail(conn, MessageType.ROOM_MESSAGE, request, 2, "Not in the room");
            return;
        }
        conn.reply(MessageType.ROOM_MESSAGE, request, 0, null);
        pushOthers(room, conn.userId, MessageType.ROOM_MESSAGE_PUSH, new JSONObject().put("roomId", room.id)
                .put("msg", request.getJSONObject("msg")).put("fromUser", new JSONObject().put("userId", conn.userId)));
    }

    private synchronized void publish(Conn conn, JSONObject request) throws JSONException {
        Room room = roomOf(conn, request);
        String trackId = request.getString("trackId");
        if (room == null || room.tracks.containsKey(trackId)) {
            fail(conn, MessageType.ROOM_PUBLISH, request, room == null ? 2 : 3, room == null ? "Not in the room" : "The track is already published");
            return;
        }
        JSONObject track = new JSONObject().put("serverId", trackId).put("audio", request.getBoolean("audio"))
                .put("video", request.getBoolean("video")).put("screen", request.getBoolean("screen"))
                .put("isPlayer", false).put("userPublish", conn.userId);
        room.tracks.put(trackId, track);
        pcs.put(request.getString("serverPcId"), new Pc(room.id, trackId, request.getString("localTrackId"), conn.userId, true));
        // the others hear of the track before its publisher hears the reply
        pushOthers(room, conn.userId, MessageType.ROOM_TRACK_ADDED_PUSH, new JSONObject().put("roomId", room.id).put("track", track));
        conn.reply(MessageType.ROOM_PUBLISH, request, 0, null);
    }

    private synchronized void unpublish(Conn conn, JSONObject request) throws JSONException {
        Room room = roomOf(conn, request);
        JSONObject track = room == null ? null : room.tracks.get(request.optString("trackId"));
        if (track == null || !track.getString("userPublish").equals(conn.userId)) {
            fail(conn, MessageType.ROOM_UNPUBLISH, request, 4, "No such track of yours");
            return;
        }
        room.tracks.remove(track.getString("serverId"));
        pcs.values().removeIf(pc -> pc.roomId.equals(room.id) && pc.trackId.equals(track.optString("serverId")));
        conn.reply(MessageType.ROOM_UNPUBLISH, request, 0, null);
    }

    private synchronized void subscribe(Conn conn, JSONObject request) throws JSONException {
        Room room = roomOf(conn, request);
        JSONObject track = room == null ? null : room.tracks.get(request.optString("trackId"));
        if (track == null || track.getString("userPublish").equals(conn.userId)) {
            fail(conn, MessageType.ROOM_SUBSCRIBE, request, 4, "No such track of another participant");
            return;
        }
        pcs.put(request.getString("serverPcId"), new Pc(room.id, track.getString("serverId"), request.getString("localTrackId"), conn.userId, false));
        conn.reply(MessageType.ROOM_SUBSCRIBE, request, 0, null);
    }

    private synchronized void unsubscribe(Conn conn, JSONObject request) throws JSONException {
        Pc pc = pcs.get(request.optString("serverPcId"));
        if (pc == null || pc.publisher || !pc.userId.equals(conn.userId)) {
            fail(conn, MessageType.ROOM_UNSUBSCRIBE, request, 4, "No such subscription");
            return;
        }
        pcs.remove(request.getString("serverPcId"));
        conn.reply(MessageType.ROOM_UNSUBSCRIBE, request, 0, null);
    }

    private synchronized void mediaState(Conn conn, JSONObject request) throws JSONException {
        Room room = roomOf(conn, request);
        JSONObject track = room == null ? null : room.tracks.get(request.optString("trackId"));
        if (track == null) {
            fail(conn, MessageType.TRACK_MEDIA_STATE, request, 4, "No such track");
            return;
        }
        if (!track.getString("userPublish").equals(conn.userId) && !room.members.get(conn.userId)) {
            fail(conn, MessageType.TRACK_MEDIA_STATE, request, 5, "No permission to control the room");
            return;
        }
        // mediaType 1: audio, 2: video; one notice per media that changed
        String[] kinds = {"audio", "video"};
        boolean[] changed = new boolean[2];
        for (int i = 0; i < 2; i++) {
            boolean on = request.getBoolean(kinds[i]);
            changed[i] = on != track.getBoolean(kinds[i]);
            track.put(kinds[i], on);
        }
        conn.reply(MessageType.TRACK_MEDIA_STATE, request, 0, new JSONObject().put("roomId", room.id));
        for (int i = 0; i < 2; i++) {
            if (changed[i]) {
                pushOthers(room, conn.userId, MessageType.ROOM_TRACK_NOTIFY_PUSH, new JSONObject().put("roomId", room.id)
                        .put("actorUserId", conn.userId).put("mediaType", i + 1).put("track", track));
            }
        }
    }

    /**
     * Answers a track connection's offer, to the connection that sent it: first a candidate, then
     * the answer, both naming the client's local track id.
     */
    private synchronized void offer(Conn conn, JSONObject request) throws JSONException {
        String pcId = request.optString("serverPcId");
        Pc pc = pcs.get(pcId);
        JSONObject data = request.optJSONObject("data");
        Room room = pc == null ? null : rooms.get(pc.roomId);
        JSONObject track = room == null ? null : room.tracks.get(pc.trackId);
        if (track == null || !pc.userId.equals(conn.userId) || data == null || !"offer".equals(data.optString("type"))) {
            return;
        }
        StringBuilder answer = new StringBuilder();
        String firstMid = null;
        boolean accepted = false;
        for (String line : data.getString("sdp").split("\r\n")) {
            if (line.startsWith("o=")) {
                line = "o=standin " + System.nanoTime() + " 1 IN IP4 127.0.0.1";
            } else if (line.startsWith("m=")) {
                String[] parts = line.split(" ", 3);
                String kind = parts[0].substring(2);
                // a subscriber gets only the media the track has
                accepted = !parts[1].equals("0") && (pc.publisher || track.optBoolean(kind));
                line = parts[0] + (accepted ? " 9 " : " 0 ") + parts[2];
                if (accepted && firstMid == null) {
                    firstMid = kind;
                }
            } else if (line.equals("a=sendrecv")) {
                line = !accepted ? "a=inactive" : pc.publisher ? "a=recvonly" : "a=sendonly";
            }
            answer.append(line).append("\r\n");
        }
        JSONObject names = new JSONObject().put("roomId", pc.roomId).put("localTrackId", pc.localTrackId);
        if (firstMid != null) {
            JSONObject candidate = new JSONObject().put("sdpMid", firstMid).put("sdpMLineIndex", 0)
                    .put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 50001 typ host");
            conn.send(MessageType.VIDEO_ENDPOINT_CANDIDATE, new JSONObject(names.toString()).put("serverPcId", pcId).put("data", candidate.toString()));
        }
        conn.reply(MessageType.VIDEO_ENDPOINT_SDP, request, 0, names.put("serverPeerConnectionId", pcId)
                .put("data", new JSONObject().put("type", "answer").put("sdp", answer.toString())));
    }
}
