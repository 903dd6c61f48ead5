/*
 * The stand-in server's calls over rooms: each call gets a room and a room token; the callee's
 * devices hear the incoming call, the caller hears the signalling codes as the callee acts, and a
 * user's other devices hear what one of them did. Capture requests and results travel as custom
 * messages (AccountService relays them).
 */
package standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import standin.StandInServer.Conn;
import unnamed.MessageType;

public class Call2Service {
    private static final class Call {
        final String id = UUID.randomUUID().toString();
        final String caller;
        final String callee;
        final String roomId = "call-" + id;
        boolean answered;
        boolean ended;

        Call(String caller, String callee) {
            this.caller = caller;
            this.callee = callee;
        }
    }

    private final StandInServer server;
    private final RoomService rooms;
    private final Map<String, Call> calls = new ConcurrentHashMap<>();

    public Call2Service(StandInServer server, RoomService rooms) {
        this.server = server;
        this.rooms = rooms;
        server.on(MessageType.CALL2_START, this::start);
        server.on(MessageType.CALL2_ANSWER, this::answer);
        server.on(MessageType.VIDEO_ROOM_END_CALL, this::end);
        // the user's device moves to another network: it is dropped and reconnects from there
        server.command("network", args -> {
            try {
                server.user(args[1]).put("clientIp", args[2]);
            } catch (JSONException ex) {
                throw new IllegalStateException(ex);
            }
            server.forUser(args[1], Conn::close);
        });
    }

    private void signal(String userId, Call call, int code) throws JSONException {
        server.push(userId, null, MessageType.CALL2_SIGNALING, new JSONObject().put("callId", call.id).put("code", code));
    }

    private synchronized void start(Conn conn, JSONObject request) throws JSONException {
        Call call = new Call(conn.userId, request.getString("toNumber"));
        String token = rooms.token(call.roomId, false);
        calls.put(call.id, call);
        conn.reply(MessageType.CALL2_START, request, 0, new JSONObject().put("callId", call.id).put("roomId", call.roomId).put("roomToken", token));
        JSONObject incoming = new JSONObject().put("callId", call.id).put("fromNumber", call.caller).put("toNumber", call.callee)
                .put("fromAlias", call.caller).put("toAlias", call.callee).put("video", request.optBoolean("video"))
                .put("roomId", call.roomId).put("roomToken", token);
        AtomicInteger devices = new AtomicInteger();
        server.forUser(call.callee, device -> {
            device.send(MessageType.CALL2_INCOMING_PUSH, incoming);
            devices.incrementAndGet();
        });
        if (devices.get() > 0) {
            signal(call.caller, call, 180);
        } else {
            finish(call);
            signal(call.caller, call, 480);
        }
    }

    private synchronized void answer(Conn conn, JSONObject request) throws JSONException {
        Call call = calls.get(request.optString("callId"));
        if (call == null || call.ended || call.answered || !call.callee.equals(conn.userId)) {
            conn.reply(MessageType.CALL2_ANSWER, request, 2, new JSONObject().put("message", "The call cannot be answered"));
            return;
        }
        call.answered = true;
        conn.reply(MessageType.CALL2_ANSWER, request, 0, null);
        signal(call.caller, call, 200);
        server.push(call.callee, conn, MessageType.CALL2_STATE,
                CallService.state("CALL2_STATE", call.id, 200));
    }

    /**
     * Either party ends the call: the other hears 603 when the callee declines, else 487. The
     * user's other devices hear CALL2_END, or CALL2_STATE 486 when the callee declined.
     */
    private synchronized void end(Conn conn, JSONObject request) throws JSONException {
        Call call = calls.get(request.optString("callId"));
        if (call == null || call.ended || !(call.caller.equals(conn.userId) || call.callee.equals(conn.userId))) {
            conn.reply(MessageType.VIDEO_ROOM_END_CALL, request, 2, new JSONObject().put("message", "The call is ended"));
            return;
        }
        boolean byCaller = call.caller.equals(conn.userId);
        boolean declined = !byCaller && !call.answered;
        finish(call);
        conn.reply(MessageType.VIDEO_ROOM_END_CALL, request, 0, null);
        signal(byCaller ? call.callee : call.caller, call, declined ? 603 : 487);
        server.push(conn.userId, conn, declined ? MessageType.CALL2_STATE : MessageType.CALL2_END,
                declined ? CallService.state("CALL2_STATE", call.id, 486) : CallService.state("CALL2_END", call.id, 0));
    }

    private void finish(Call call) {
        call.ended = true;
        rooms.delete(call.roomId, false);
    }
}
