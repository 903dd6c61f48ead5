/*
 * The stand-in server's calls (StringeeCall): it creates a call and its id, rings every
 * connection of the callee, relays the SDP and candidate signals and the call info between the
 * two sides, tells a user's other devices when one of them answers, rejects or ends the call, and
 * answers DTMF and hold requests. A phone on either side is played by the server itself: it
 * offers audio when it calls an app (console "phonecall <fromNumber> <userId>"), and answers an
 * app's offer with audio. Calls to phones go out from the account's numbers (console "number
 * <number>") while the balance (console "balance <amount>", 0 at start: unpaid) is above 0.
 */
package standin;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import standin.StandInServer.Conn;
import unnamed.MessageType;

public class CallService {
    /** The device id of the phone side's signals. */
    static final String PHONE = "phone";
    private static final Pattern NUMBER = Pattern.compile("\\+?[0-9]{6,15}");
    private static final String PHONE_OFFER = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE audio\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:audio\r\na=sendrecv\r\na=rtpmap:111 opus/48000/2\r\n";
    /** The phone side's one candidate, sent with its SDP as a user's device does. */
    private static final String PHONE_CANDIDATE = "{\"sdpMid\":\"audio\",\"sdpMLineIndex\":0,\"candidate\":\"candidate:1 1 udp 2122260223 127.0.0.1 50002 typ host\"}";

    /** One call. A phone side has no user and no connection. */
    static final class Call {
        final String id = UUID.randomUUID().toString();
        String caller;
        Conn callerConn;
        String callee;
        String from;
        String to;
        boolean video;
        /** the callee's device that answered */
        Conn answeredBy;
        boolean answered;
        boolean ended;
        boolean held;
    }

    private final StandInServer server;
    private final Map<String, Call> calls = new ConcurrentHashMap<>();
    /** The account's numbers, which calls to phones go out from. */
    private final Set<String> numbers = ConcurrentHashMap.newKeySet();
    private volatile int balance;

    public CallService(StandInServer server) {
        this.server = server;
        server.on(MessageType.CALL_START, this::start);
        server.on(MessageType.CALL_ANSWER, this::answer);
        server.on(MessageType.CALL_REJECT, this::reject);
        server.on(MessageType.CALL_STOP, this::stop);
        server.on(MessageType.CALL_SDP_CANDIDATE, this::signal);
        server.on(MessageType.CALL_INFO, this::info);
        server.on(MessageType.CALL_DTMF, this::dtmf);
        server.on(MessageType.CALL_HOLD, this::hold);
        server.command("number", args -> numbers.add(args[1]));
        server.command("balance", args -> balance = Integer.parseInt(args[1]));
        server.command("phonecall", args -> phoneCall(args[1], args[2]));
    }

    private static JSONObject message(String text) throws JSONException {
        return new JSONObject().put("message", text);
    }

    /**
     * A known user is called in the app (internal); a phone number is called out (external), from
     * one of the account's numbers and with some balance left.
     */
    private void start(Conn conn, JSONObject request) throws JSONException {
        String from = request.optString("from");
        String to = request.optString("to");
        boolean external = !server.users.containsKey(to);
        int r = 0;
        if (external && !NUMBER.matcher(to).matches()) {
            r = 3;
        } else if (external && from.isEmpty()) {
            r = 4;
        } else if (external && !numbers.contains(from)) {
            r = 5;
        } else if (external && balance <= 0) {
            r = 8;
        }
        if (r != 0) {
            conn.reply(MessageType.CALL_START, request, r, null);
            return;
        }
        Call call = new Call();
        call.caller = conn.userId;
        call.callerConn = conn;
        call.callee = external ? null : to;
        call.from = from.isEmpty() ? conn.userId : from;
        call.to = to;
        call.video = request.optBoolean("video");
        calls.put(call.id, call);
        conn.reply(MessageType.CALL_START, request, 0, new JSONObject()
                .put("callId", call.id)
                .put("toType", external ? "external" : "internal")
                .put("peerToPeerCall", !external)
                .put("iceServers", StandInServer.iceServers()));
        if (!external) {
            server.push(to, conn, MessageType.CALL_INCOMING_PUSH, incoming(call, true));
        }
    }

    private JSONObject incoming(Call call, boolean fromInternal) throws JSONException {
        return new JSONObject()
                .put("callId", call.id)
                .put("fromNumber", call.from)
                .put("toNumber", call.to)
                .put("fromInternal", fromInternal)
                .put("peerToPeerCall", fromInternal)
                .put("video", call.video)
                .put("fromAlias", alias(call.caller, call.from))
                .put("toAlias", alias(call.callee, call.to));
    }

    private String alias(String userId, String number) {
        JSONObject user = userId == null ? null : server.users.get(userId);
        String name = user == null ? "" : user.optString("name");
        return name.isEmpty() ? number : name;
    }

    /** A phone calls an app user: every device rings, and each keeps the phone's offer. */
    private void phoneCall(String from, String toUser) {
        Call call = new Call();
        call.callee = toUser;
        call.from = from;
        call.to = toUser;
        calls.put(call.id, call);
        try {
            server.push(toUser, null, MessageType.CALL_INCOMING_PUSH, incoming(call, false));
            server.push(toUser, null, MessageType.CALL_SDP_CANDIDATE, signal(call, PHONE, "sdp", new JSONObject().put("type", "offer").put("sdp", PHONE_OFFER).toString()));
            server.push(toUser, null, MessageType.CALL_SDP_CANDIDATE, signal(call, PHONE, "candidate", PHONE_CANDIDATE));
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static JSONObject signal(Call call, String deviceId, String type, String data) throws JSONException {
        return new JSONObject().put("callId", call.id).put("deviceId", deviceId).put("type", type).put("data", data);
    }

    /** Before an answer, any of the callee's devices; after it, only the one that answered. */
    private static boolean party(Call call, Conn conn) {
        return conn == call.callerConn || conn == call.answeredBy || (call.answeredBy == null && conn.userId.equals(call.callee));
    }

    private Call live(JSONObject request) {
        Call call = calls.get(request.optString("callId"));
        return call == null || call.ended ? null : call;
    }

    /** Replies r 1 when the call is gone or not this user's to answer, 2 when answered elsewhere. */
    private void answer(Conn conn, JSONObject request) throws JSONException {
        Call call = live(request);
        if (call == null || !conn.userId.equals(call.callee)) {
            conn.reply(MessageType.CALL_ANSWER, request, 1, null);
            return;
        }
        if (call.answeredBy != null) {
            conn.reply(MessageType.CALL_ANSWER, request, 2, null);
            return;
        }
        call.answeredBy = conn;
        call.answered = true;
        conn.reply(MessageType.CALL_ANSWER, request, 0, null);
        server.push(call.callee, conn, MessageType.CALL_STATE, state("CALL_STATE", call.id, 200));
    }

    /** A CALL_STATE/CALL_END (or CALL2_) push as CallStateEventHandler reads it; code 0: none. */
    static JSONObject state(String type, String callId, int code) throws JSONException {
        JSONObject data = new JSONObject().put("callId", callId);
        if (code != 0) {
            data.put("code", code);
        }
        return new JSONObject().put("type", type).put("data", data);
    }

    private void reject(Conn conn, JSONObject request) throws JSONException {
        Call call = live(request);
        if (call == null || call.answeredBy != null || !conn.userId.equals(call.callee)) {
            conn.reply(MessageType.CALL_REJECT, request, 1, message("No ringing call to reject."));
            return;
        }
        call.ended = true;
        conn.reply(MessageType.CALL_REJECT, request, 0, null);
        server.push(call.callee, conn, MessageType.CALL_STATE, state("CALL_STATE", call.id, 486));
    }

    private void stop(Conn conn, JSONObject request) throws JSONException {
        Call call = live(request);
        if (call == null || !party(call, conn)) {
            conn.reply(MessageType.CALL_STOP, request, 1, message("No such call."));
            return;
        }
        call.ended = true;
        conn.reply(MessageType.CALL_STOP, request, 0, null);
        server.push(conn.userId, conn, MessageType.CALL_END, state("CALL_END", call.id, 0));
    }

    /**
     * Relays a signal to the other side with the sending device's id; the sender gets no reply,
     * since a CALL_SDP_CANDIDATE frame from the server is always a signal. The caller's signals
     * reach every ringing device until one answers. A phone callee answers an offer itself.
     */
    private void signal(Conn conn, JSONObject request) throws JSONException {
        Call call = live(request);
        if (call == null || !party(call, conn)) {
            return;
        }
        String type = request.optString("type");
        String data = request.optString("data");
        JSONObject push = signal(call, String.valueOf(conn.id), type, data);
        if (!toOtherSide(call, conn, MessageType.CALL_SDP_CANDIDATE, push) && type.equals("sdp") && new JSONObject(data).optString("type").equals("offer")) {
            call.answered = true;
            String answer = new JSONObject().put("type", "answer").put("sdp", audioAnswer(new JSONObject(data).getString("sdp"))).toString();
            conn.send(MessageType.CALL_SDP_CANDIDATE, signal(call, PHONE, "sdp", answer));
            conn.send(MessageType.CALL_SDP_CANDIDATE, signal(call, PHONE, "candidate", PHONE_CANDIDATE));
        }
    }

    /** A phone's answer to an offer: the audio section accepted, any other rejected. */
    static String audioAnswer(String offer) {
        StringBuilder sdp = new StringBuilder();
        boolean audio = true;
        for (String line : offer.split("\r\n")) {
            if (line.startsWith("m=")) {
                audio = line.startsWith("m=audio");
                line = audio ? line : line.replaceFirst(" [0-9]+ ", " 0 ");
            } else if (line.startsWith("a=group:BUNDLE")) {
                line = "a=group:BUNDLE audio";
            } else if (!audio && line.equals("a=sendrecv")) {
                line = "a=inactive";
            }
            sdp.append(line).append("\r\n");
        }
        return sdp.toString();
    }

    private void info(Conn conn, JSONObject request) throws JSONException {
        Call call = live(request);
        JSONObject info = request.optJSONObject("info");
        if (call == null || !party(call, conn) || info == null) {
            conn.reply(MessageType.CALL_INFO, request, 1, null);
            return;
        }
        conn.reply(MessageType.CALL_INFO, request, 0, null);
        toOtherSide(call, conn, MessageType.CALL_INFO_PUSH, new JSONObject().put("callId", call.id).put("info", info));
    }

    /**
     * Sends to the other side of the call: the caller, the callee's device that answered, or all
     * the callee's devices while it rings. False when the other side is a phone the server plays.
     */
    private boolean toOtherSide(Call call, Conn conn, short cmd, JSONObject push) {
        if (conn != call.callerConn) {
            if (call.callerConn != null) {
                call.callerConn.send(cmd, push);
            }
        } else if (call.answeredBy != null) {
            call.answeredBy.send(cmd, push);
        } else if (call.callee != null) {
            server.push(call.callee, conn, cmd, push);
        } else {
            return false;
        }
        return true;
    }

    /** A DTMF key (0-9, * or #) goes on an answered call. */
    private void dtmf(Conn conn, JSONObject request) throws JSONException {
        Call call = live(request);
        boolean ok = call != null && call.answered && party(call, conn) && request.optString("key").matches("[0-9*#]");
        conn.reply(MessageType.CALL_DTMF, request, ok ? 0 : 1, null);
    }

    /** Holds or takes off hold an answered call; asking for the state it is in fails. */
    private void hold(Conn conn, JSONObject request) throws JSONException {
        Call call = live(request);
        boolean hold = request.optBoolean("hold");
        boolean ok = call != null && call.answered && party(call, conn) && call.held != hold;
        if (ok) {
            call.held = hold;
        }
        conn.reply(MessageType.CALL_HOLD, request, ok ? 0 : 1, null);
    }
}
