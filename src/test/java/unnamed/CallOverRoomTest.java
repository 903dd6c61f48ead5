/*
 * Tests StringeeCall2 calls, whose media goes through a room: alice calls bob, who is connected on
 * two devices. The tests cover ringing, answering, declining, hanging up, media restarts, capture
 * requests and error codes. Every test starts from connectAll, and ring and answered build the
 * shared call state step by step, storing alice's call and bob's two incoming calls in fields.
 * Each MediaRecorder receives one client's callbacks and later that call's callbacks, so await can
 * read both. Tests also read package-visible fields such as roomToken, remoteTrack, restartNeeded
 * and calls2 to check internal state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.stringee.StringeeClient;
import com.stringee.call.StringeeCall2;
import com.stringee.call.StringeeCall2.SignalingState;
import com.stringee.video.StringeeRoom;
import com.stringee.video.StringeeVideo;
import com.stringee.video.StringeeVideoTrack;

import java.util.Map;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.webrtc.SessionDescription;

import unnamed.RoomTest.MediaRecorder;

/**
 * Calls over rooms: alice calls bob, who has two devices.
 */
public class CallOverRoomTest extends ServerTest {
    /**
     * One recorder per connection: ra for alice, rb and rb2 for bob's two devices. Each is passed
     * to connect and later set as the call listener.
     */
    private final MediaRecorder ra = new MediaRecorder();
    private final MediaRecorder rb = new MediaRecorder();
    private final MediaRecorder rb2 = new MediaRecorder();
    private StringeeClient alice;
    private StringeeCall2 call;
    private StringeeCall2 incoming;
    private StringeeCall2 incoming2;

    @Before
    public void connectAll() throws Exception {
        alice = connect("alice", ra);
        connect("bob", rb);
        // Connecting bob twice gives two separate clients for one user, so an incoming call
        // reaches both.
        connect("bob", rb2);
    }

    /** alice calls bob; both his devices ring. */
    private void ring(boolean video) throws Exception {
        call = new StringeeCall2(alice, "alice", "bob");
        call.setVideoCall(video);
        call.setListener(ra);
        call.makeCall(ra.callback("started"));
        ra.await("started");
        // The makeCall callback comes first. The signaling state then moves to RINGING once bob's
        // devices are reached.
        assertEquals(SignalingState.RINGING, ra.await("onSignalingStateChange").args[0]);
        incoming = (StringeeCall2) rb.await("onIncomingCall2").args[0];
        incoming2 = (StringeeCall2) rb2.await("onIncomingCall2").args[0];
        // Listeners are set only after the incoming call arrives, so rb and rb2 do not record call
        // callbacks from before this point.
        incoming.setListener(rb);
        incoming2.setListener(rb2);
    }

    /** bob answers on his first device; each side gets the other's media. */
    private void answered() throws Exception {
        ring(true);
        incoming.answer(rb.status("answered"));
        rb.await("answered");
        assertEquals(SignalingState.ANSWERED, ra.await("onSignalingStateChange").args[0]);
        // Each side's remote stream is tagged with the other user's id.
        assertEquals("bob", ((StringeeVideoTrack) ra.await("onRemoteStream").args[0]).getUserId());
        assertEquals("alice", ((StringeeVideoTrack) rb.await("onRemoteStream").args[0]).getUserId());
    }

    @Test
    public void aCallRingsEveryDeviceOfTheCallee() throws Exception {
        ring(true);
        assertEquals(call.getCallId(), incoming.getCallId());
        assertEquals(call.getCallId(), incoming2.getCallId());
        assertEquals("alice", incoming.getFrom());
        assertEquals("bob", incoming.getTo());
        assertTrue(incoming.isVideoCall());
        // Caller and callee carry the same room token, which is the room the call's media meets
        // in.
        assertEquals(call.roomToken, incoming.roomToken);
    }

    @Test
    public void answeredCallsCarryMediaUntilHungUp() throws Exception {
        answered();
        assertEquals(StringeeCall2.MediaState.CONNECTED, ra.await("onMediaStateChange").args[0]);
        call.hangup(ra.status("hung up"));
        ra.await("hung up");
        assertEquals(SignalingState.ENDED, rb.await("onSignalingStateChange").args[0]);
        // Hanging up removes the call from the client's calls2 map. A second hang-up then fails
        // with the ended-call text.
        assertNull(alice.calls2.get(call.getCallId()));
        call.hangup(ra.status("again"));
        assertEquals("The call is ended", ra.await("again.error").args[1]);
    }

    @Test
    public void otherDevicesHearAnAnswerAndADecline() throws Exception {
        answered();
        Call handled = rb2.await("onHandledOnAnotherDevice");
        assertEquals(SignalingState.ANSWERED, handled.args[0]);
        assertEquals("This call is answered from another device.", handled.args[1]);
        // Ends the first call so the next ring starts a fresh one. Passing null means no status
        // callback is wanted.
        call.hangup(null);

        ring(false);
        incoming.hangup(rb.status("declined"));
        rb.await("declined");
        Call busy = ra.await("onSignalingStateChange");
        // A decline on one device reaches the caller as BUSY with "User busy", and reaches bob's
        // other device as BUSY too.
        assertEquals(SignalingState.BUSY, busy.args[0]);
        assertEquals("User busy", busy.args[1]);
        Call declined = rb2.await("onHandledOnAnotherDevice");
        assertEquals(SignalingState.BUSY, declined.args[0]);
        assertEquals("This call is rejected from another device.", declined.args[1]);
    }

    @Test
    public void aRefusedAnswerJoinsNoRoom() throws Exception {
        answered();
        incoming2.answer(rb2.status("late"));
        // After the first device answered, an answer from the second gets code 2 and joins no
        // room. As a result, alice sees no new track within 500 ms.
        assertEquals(2, rb2.await("late.error").args[0]);
        assertNull(incoming2.room);
        ra.none("onVideoTrackAdded", 500);
    }

    @Test
    public void theMediaIsRestartedOnANewNetwork() throws Exception {
        answered();
        // The current local offer is kept so a renegotiation can be detected by reference: a
        // different description object means the media was restarted.
        SessionDescription offer = call.remoteTrack.peerConnection.getLocalDescription();
        // The console moves alice to a new address. After she reconnects, the call records the new
        // client IP, produces a new offer, and clears restartNeeded.
        server.console("network alice 10.0.0.2");
        ra.await("onConnectionConnected");
        until(() -> call.remoteTrack.peerConnection.getLocalDescription() != offer);
        assertEquals("10.0.0.2", call.clientIp);
        assertFalse(call.restartNeeded);
    }

    @Test
    public void silentMediaWhileDisconnectedAsksForARestart() throws Exception {
        answered();
        SessionDescription offer = call.remoteTrack.peerConnection.getLocalDescription();
        alice.disconnect();
        CallStatsTask task = new CallStatsTask(call);
        // Running the stats task eleven times while disconnected is enough to set restartNeeded.
        // No new offer is made while offline; it comes after reconnecting, which also resets
        // zeroBitrateCount to 0.
        for (int i = 0; i < 11; i++) {
            task.run();
        }
        assertTrue(call.restartNeeded);
        assertEquals(offer, call.remoteTrack.peerConnection.getLocalDescription());
        alice.connect(server.token("alice", 3600));
        until(() -> call.remoteTrack.peerConnection.getLocalDescription() != offer);
        assertEquals(0, call.zeroBitrateCount);
    }

    @Test
    public void aCaptureIsSentOnlyWhenAllowed() throws Exception {
        answered();
        JSONObject request = new JSONObject().put("type", "capture-request").put("call_id", call.getCallId()).put("requestId", "c1");
        // The same capture request is sent twice. Before allowRemoteCapture(true) no reply comes
        // within 500 ms. After it, bob's side answers with a custom message carrying the request
        // id, status 1 and a non-empty base64 image.
        alice.sendCustomMessage("bob", request, null);
        ra.none("onCustomMessage", 500);
        incoming.allowRemoteCapture(true);
        alice.sendCustomMessage("bob", request, null);
        Call result = ra.await("onCustomMessage");
        assertEquals("bob", result.args[0]);
        JSONObject capture = (JSONObject) result.args[1];
        assertEquals("c1", capture.getString("requestId"));
        assertEquals(1, capture.getInt("status"));
        assertFalse(capture.getString("image-base64").isEmpty());
    }

    @Test
    public void aHangUpBeforeTheStartReplyEndsTheCallThere() throws Exception {
        MediaRecorder rc = new MediaRecorder();
        StringeeClient carol = client(rc);
        StringeeCall2 early = new StringeeCall2(carol, "carol", "bob");
        // carol calls and hangs up before connecting. Once she connects, the call still rings bob,
        // then ends there with status 487, and her start callback never fires.
        early.makeCall(rc.callback("started"));
        early.hangup(rc.status("hung up"));
        rc.await("hung up");
        carol.connect(server.token("carol", 3600));
        StringeeCall2 ringing = (StringeeCall2) rb.await("onIncomingCall2").args[0];
        until(() -> ringing.getCallStatus() == 487);
        rc.none("started", 300);
    }

    @Test
    public void codesFrom400EndTheCall() throws Exception {
        // Calling a user the server does not know ends the call with status 480 and removes it
        // from calls2, so status codes from 400 up end the call.
        call = new StringeeCall2(alice, "alice", "nobody");
        call.setListener(ra);
        call.makeCall(null);
        assertEquals(SignalingState.ENDED, ra.await("onSignalingStateChange").args[0]);
        assertEquals(480, call.getCallStatus());
        until(() -> alice.calls2.isEmpty());
    }

    @Test
    public void theFirstTrackThatIsNoScreenIsTheRemoteStream() throws Exception {
        // carol joins the ringing call's room and publishes a track before bob answers. alice gets
        // carol's track through onVideoTrackAdded, while bob's track becomes the remote stream and
        // remoteTrack.
        ring(true);
        MediaRecorder rc = new MediaRecorder();
        StringeeClient carol = connect("carol", rc);
        StringeeRoom room = new StringeeRoom(carol);
        room.join(incoming.roomToken, rc);
        rc.await("onConnected");
        room.publish(StringeeVideo.createLocalVideoTrack(carol, false, true, true), rc.status("shared"));
        rc.await("shared");
        incoming.answer(null);
        Map<String, Call> added = ra.awaitAll("onVideoTrackAdded", "onRemoteStream");
        StringeeVideoTrack screen = (StringeeVideoTrack) added.get("onVideoTrackAdded").args[0];
        assertEquals("carol", screen.getUserId());
        StringeeVideoTrack stream = (StringeeVideoTrack) added.get("onRemoteStream").args[0];
        assertEquals("bob", stream.getUserId());
        assertNotEquals(screen, call.remoteTrack);
    }
}
