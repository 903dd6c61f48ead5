/*
 * Tests StringeeCall calls between alice and bob, where bob's two devices are two clients for one
 * user. connectUsers connects all three with CallRecorders, which record both client and call
 * callbacks. ring builds a call up to ringing, and answered builds it up to connected media
 * (status 1000); both return alice's call and bob's two incoming copies in one array. Helpers read
 * client internals: kept counts the signals a client holds for a call in pendingSignals, and sdp
 * reads session descriptions from the call's peer connection.
 * hangupBeforeTheCreateReplyStopsTheCall wraps the server's CALL_STOP handler to observe the stop
 * request.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.stringee.StringeeClient;
import com.stringee.call.CallType;
import com.stringee.call.StringeeCall;
import com.stringee.call.StringeeCall.SignalingState;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import standin.StandInServer;

/**
 * Calls between alice and bob, who has two devices.
 */
public class CallTest extends ServerTest {

    /** Records a call's listener too. */
    static final class CallRecorder extends Recorder implements StringeeCall.StringeeCallListener {
        /**
         * onCallInfo also records the call object, so a test can check which call received the
         * info. onHandledOnAnotherDevice records only the state and the description.
         */
        @Override
        public void onCallInfo(StringeeCall call, JSONObject info) {
            add("onCallInfo", call, info);
        }

        @Override
        public void onHandledOnAnotherDevice(StringeeCall call, SignalingState state, String description) {
            add("onHandledOnAnotherDevice", state, description);
        }
    }

    private final CallRecorder alice = new CallRecorder();
    private final CallRecorder bob = new CallRecorder();
    private final CallRecorder bob2 = new CallRecorder();
    private StringeeClient aliceClient;
    private StringeeClient bobClient;
    private StringeeClient bob2Client;

    @Before
    public void connectUsers() throws Exception {
        aliceClient = connect("alice", alice);
        bobClient = connect("bob", bob);
        bob2Client = connect("bob", bob2);
    }

    private static String handled(Recorder recorder) throws InterruptedException {
        Call call = recorder.await("onHandledOnAnotherDevice");
        // Formats as state, colon, description, for example "ANSWERED: This call is answered from
        // another device."
        return call.args[0] + ": " + call.args[1];
    }

    /** Signals a client keeps for a call. */
    private static int kept(StringeeClient client, String callId) {
        // pendingSignals keys start with the call id, so filtering by that prefix and summing the
        // list sizes counts every signal kept for the call. For example, an offer plus one
        // candidate gives 2.
        return client.pendingSignals.entrySet().stream().filter(e -> e.getKey().startsWith(callId)).mapToInt(e -> e.getValue().size()).sum();
    }

    private static String sdp(StringeeCall call, boolean local) {
        // Fails if the chosen description is not set yet, so callers wait for status 1000 or a
        // renegotiation first.
        return local ? call.mediaSession.peerConnection.getLocalDescription().description : call.mediaSession.peerConnection.getRemoteDescription().description;
    }

    /** alice calls bob; both his devices ring. Returns alice's call and bob's two. */
    private StringeeCall[] ring(boolean video) throws Exception {
        StringeeCall call = new StringeeCall(aliceClient, "alice", "bob");
        call.setVideoCall(video);
        call.setCallListener(alice);
        call.makeCall(alice.callback("makeCall"));
        // The makeCall callback hands back the same call object that was created.
        assertSame(call, alice.await("makeCall").args[0]);
        StringeeCall in = (StringeeCall) bob.await("onIncomingCall").args[0];
        StringeeCall in2 = (StringeeCall) bob2.await("onIncomingCall").args[0];
        in.setCallListener(bob);
        // Listeners are attached only once the incoming calls have arrived.
        in2.setCallListener(bob2);
        return new StringeeCall[] {call, in, in2};
    }

    /** A call bob answered on his first device, its media connected (1000). */
    private StringeeCall[] answered(boolean video) throws Exception {
        StringeeCall[] calls = ring(video);
        calls[1].answer(bob.status("answer"));
        bob.await("answer");
        // Both ends are checked because each reaches status 1000 separately once its media
        // connects.
        until(() -> calls[0].getCallStatus() == 1000 && calls[1].getCallStatus() == 1000);
        return calls;
    }

    @Test
    public void makeCallRingsEveryDeviceOfTheCallee() throws Exception {
        StringeeCall[] calls = ring(true);
        StringeeCall call = calls[0];
        assertEquals(CallType.APP_TO_APP_OUTGOING, call.getCallType());
        assertEquals(SignalingState.CALLING, call.signalingState);
        assertTrue(call.peerToPeer);
        assertEquals(2, call.iceServers.size());
        assertSame(call, aliceClient.calls.get(call.getCallId()));
        for (StringeeCall in : new StringeeCall[] {calls[1], calls[2]}) {
            assertEquals(call.getCallId(), in.getCallId());
            assertEquals(CallType.APP_TO_APP_INCOMING, in.getCallType());
            assertEquals("alice", in.getFrom());
            assertEquals("alice", in.fromAlias);
            assertTrue(in.isVideoCall());
        }
        assertTrue(bob2Client.incomingCallNotices.containsKey(call.getCallId()));
    }

    @Test
    public void answerAppliesTheKeptOfferAndNegotiatesMedia() throws Exception {
        StringeeCall[] calls = ring(false);
        String id = calls[0].getCallId();
        // The offer and a candidate wait on both ringing devices.
        until(() -> kept(bobClient, id) == 2 && kept(bob2Client, id) == 2);
        // While ringing, the kept offer is not applied: the remote description stays null until
        // answer.
        assertNull(calls[1].mediaSession.peerConnection.getRemoteDescription());

        calls[1].answer(bob.status("answer"));
        bob.await("answer");
        until(() -> calls[0].getCallStatus() == 1000 && calls[1].getCallStatus() == 1000);
        // Each side's local description equals the other's remote one, showing that offer and
        // answer crossed unchanged.
        assertEquals(sdp(calls[0], true), sdp(calls[1], false));
        assertEquals(sdp(calls[1], true), sdp(calls[0], false));
        assertEquals(SignalingState.ANSWERED, calls[0].signalingState);
        // Once answered, neither bob's nor alice's client keeps any signal for this call.
        until(() -> kept(bobClient, id) == 0 && kept(aliceClient, id) == 0);
        // the caller applied the callee's candidate
        calls[0].mediaSession.peerConnection.getStats(report -> assertTrue(report.getStatsMap().containsKey("remote-candidate-0")));
    }

    @Test
    public void anSdpThatAddsVideoMakesItAVideoCall() throws Exception {
        StringeeCall[] calls = answered(false);
        assertFalse(sdp(calls[1], true).contains("m=video"));
        // Both steps run as one task on the executor from h(), so negotiation starts after the
        // video flag is set.
        aliceClient.h().execute(() -> {
            calls[0].setVideoCall(true);
            calls[0].mediaSession.startNegotiation(true, false);
        });
        // When the renegotiated offer reaches bob, it adds a video section. His call becomes a
        // video call, and his answer carries m=video as well, while the status stays 1000.
        until(() -> sdp(calls[0], false).contains("m=video 9"));
        assertTrue(calls[1].isVideoCall());
        assertTrue(sdp(calls[1], true).contains("m=video 9"));
        assertEquals(1000, calls[1].getCallStatus());
    }

    @Test
    public void anotherDeviceAnswersRejectsOrEnds() throws Exception {
        StringeeCall[] calls = ring(false);
        calls[2].answer(bob2.status("answer"));
        // bob2's answer is reported to bob's first device. After settle, bob's client no longer
        // holds the call.
        assertEquals("ANSWERED: This call is answered from another device.", handled(bob));
        settle(bobClient);
        assertFalse(bobClient.calls.containsKey(calls[0].getCallId()));

        calls = ring(false);
        calls[2].reject(bob2.status("reject"));
        bob2.await("reject");
        // A reject on the other device reports BUSY, and a hang-up there reports ENDED and sets
        // status 487 on the first device.
        assertEquals("BUSY: This call is rejected from another device.", handled(bob));

        calls = ring(false);
        calls[2].hangup(bob2.status("hangup"));
        bob2.await("hangup");
        assertEquals("ENDED: This call is ended from another device.", handled(bob));
        assertEquals(487, calls[1].getCallStatus());
    }

    @Test
    public void callInfoReachesTheOtherSide() throws Exception {
        StringeeCall[] calls = answered(false);
        calls[0].sendCallInfo(new JSONObject().put("note", "hi"), alice.status("info"));
        alice.await("info");
        Call info = bob.await("onCallInfo");
        // The info arrives on the same incoming call object that bob holds.
        assertSame(calls[1], info.args[0]);
        assertEquals("hi", ((JSONObject) info.args[1]).getString("note"));
        calls[1].sendCallInfo(new JSONObject().put("note", "back"), bob.status("info"));
        assertEquals("back", ((JSONObject) alice.await("onCallInfo").args[1]).getString("note"));
    }

    @Test
    public void dtmfGoesOnAnAnsweredCall() throws Exception {
        StringeeCall[] calls = answered(false);
        calls[0].sendDtmf("5", alice.status("dtmf"));
        alice.await("dtmf");
        calls[0].sendDtmf("x", alice.status("dtmf"));
        // Digit 5 is accepted, while x fails with code 1 and the client's text.
        assertEquals("dtmf.error[1, Failed to send a DTMF]", alice.await("dtmf.error").toString());
    }

    @Test
    public void holdAndUnhold() throws Exception {
        StringeeCall[] calls = answered(false);
        calls[0].hold(true, alice.status("hold"));
        alice.await("hold");
        calls[1].hold(true, bob.status("hold"));
        // On the same call, alice's hold succeeds, bob's hold then fails with code 1, and bob's
        // unhold succeeds.
        assertEquals("hold.error[1, Failed to hold/unhold the call.]", bob.await("hold.error").toString());
        calls[1].hold(false, bob.status("hold"));
        bob.await("hold");
    }

    @Test
    public void answerStatusTellsOfAnswerElsewhereAndOfAGoneCall() throws Exception {
        StringeeCall[] calls = ring(false);
        calls[2].answer(bob2.status("answer"));
        bob2.await("answer");
        calls[1].answer(bob.status("answer"));
        // Answering after another device answered gives code 2. After alice hangs up, answering
        // again gives code 1.
        assertEquals("answer.error[2, The call answered on another device]", bob.await("answer.error").toString());
        calls[0].hangup(alice.status("hangup"));
        alice.await("hangup");
        calls[2].answer(bob2.status("answer"));
        assertEquals("answer.error[1, The call is not existence]", bob2.await("answer.error").toString());
    }

    @Test
    public void switchCameraOfAVideoCall() throws Exception {
        StringeeCall[] calls = ring(true);
        calls[0].switchCamera(alice.status("switch"));
        alice.await("switch");
        calls = ring(false);
        calls[0].switchCamera(alice.status("switch"));
        // switchCamera works on a video call but fails with -1 on an audio one.
        assertEquals("switch.error[-1, The call has no video.]", alice.await("switch.error").toString());
    }

    @Test
    public void hangupBeforeTheCreateReplyStopsTheCall() throws Exception {
        LinkedBlockingQueue<JSONObject> stops = new LinkedBlockingQueue<>();
        // on returns a handler that real[0] keeps. The lambda reads it through the array because a
        // local variable assigned after the lambda is built cannot be captured. The wrapper runs
        // that handler first, then records the request.
        StandInServer.Handler[] real = new StandInServer.Handler[1];
        real[0] = server.on(MessageType.CALL_STOP, (conn, request) -> {
            real[0].handle(conn, request);
            stops.add(request);
        });
        CallRecorder carol = new CallRecorder();
        StringeeClient carolClient = client(carol);
        StringeeCall call = new StringeeCall(carolClient, "carol", "bob");
        call.makeCall(carol.callback("makeCall"));
        // carol hangs up before connecting, so status is 487 at once. After she connects, bob
        // still rings, the server gets a stop with reason "Current call is ended", no makeCall
        // callback fires, and the call keeps no id.
        call.hangup(carol.status("hangup"));
        carol.await("hangup");
        assertEquals(487, call.getCallStatus());
        carolClient.connect(server.token("carol", 3600));

        StringeeCall in = (StringeeCall) bob.await("onIncomingCall").args[0];
        JSONObject stop = stops.poll(10, TimeUnit.SECONDS);
        assertEquals(in.getCallId(), stop.getString("callId"));
        assertEquals("Current call is ended", stop.getString("reason"));
        carol.none("makeCall", 300);
        assertNull(call.getCallId());
    }

    @Test
    public void createErrorCodes() throws Exception {
        // Registers number 842800000001 with the server; the from numbers below are checked
        // against it.
        server.console("number 842800000001");
        // Each case holds from, to, expected code and expected text. alice to nobody gives 3, an
        // empty from gives 4, an unregistered from gives 5, and the registered number with no
        // balance set gives 8.
        String[][] cases = {
            {"alice", "nobody", "3", "To type is not internal or external."},
            {"", "84900000001", "4", "From number not found."},
            {"842800000009", "84900000001", "5", "From number is not your account's answer."},
            {"842800000001", "84900000001", "8", "Your balance is not enough to make a call."},
        };
        for (String[] c : cases) {
            new StringeeCall(aliceClient, c[0], c[1]).makeCall(alice.callback("makeCall"));
            assertEquals("makeCall.error[" + c[2] + ", " + c[3] + "]", alice.await("makeCall.error").toString());
        }
    }

    @Test
    public void phoneToAppAndAppToPhone() throws Exception {
        // A console phone call rings bob as PHONE_TO_APP and not peer-to-peer. The offer and a
        // candidate are kept until he answers, and the offer carries audio.
        server.console("phonecall 84900000001 bob");
        StringeeCall in = (StringeeCall) bob.await("onIncomingCall").args[0];
        assertEquals(CallType.PHONE_TO_APP, in.getCallType());
        assertEquals("84900000001", in.getFrom());
        assertFalse(in.peerToPeer);
        until(() -> kept(bobClient, in.getCallId()) == 2);
        in.answer(bob.status("answer"));
        bob.await("answer");
        until(() -> in.getCallStatus() == 1000);
        assertTrue(sdp(in, false).contains("m=audio 9"));

        server.console("number 842800000001");
        // With a registered number and a balance, the app-to-phone call connects. The remote
        // description has m=video 0, so video is declined even though it was requested.
        server.console("balance 100");
        StringeeCall out = new StringeeCall(aliceClient, "842800000001", "84900000002");
        out.setVideoCall(true);
        out.makeCall(alice.callback("makeCall"));
        alice.await("makeCall");
        assertEquals(CallType.APP_TO_PHONE, out.getCallType());
        assertFalse(out.peerToPeer);
        until(() -> out.getCallStatus() == 1000);
        assertTrue(sdp(out, false).contains("m=video 0"));
    }
}
