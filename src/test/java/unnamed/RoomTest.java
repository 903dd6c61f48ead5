/*
 * Tests video rooms with two clients on the in-process server: joining, publishing and subscribing
 * to tracks, room messages, track state notices, leaving, and a room deleted under its members.
 * MediaRecorder extends Recorder so room, StringeeCall2 and track callbacks land in the same queue
 * as every other listener call and are awaited by name. Most tests start from cameraThenBob, which
 * leaves alice in room r1 with a published camera whose media is up, then joins bob and points
 * seen at his copy of that camera. ServerTest gives each test a fresh server and fresh clients.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.stringee.StringeeClient;
import com.stringee.call.StringeeCall2;
import com.stringee.exception.StringeeError;
import com.stringee.listener.StringeeRoomListener;
import com.stringee.video.RemoteParticipant;
import com.stringee.video.StringeeRoom;
import com.stringee.video.StringeeVideo;
import com.stringee.video.StringeeVideoTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.webrtc.RTCStats;

/**
 * Video rooms: two users in a room of the stand-in server.
 */
public class RoomTest extends ServerTest {

    /** Also hears rooms, calls over rooms and tracks. */
    public static class MediaRecorder extends Recorder implements StringeeRoomListener, StringeeCall2.StringeeCallListener {
        /**
         * Track listeners carry a prefix so several tracks can share one recorder: media up
         * records name + ".available", a state change name + "." + state, such as
         * "camera.DISCONNECTED".
         */
        public StringeeVideoTrack.Listener track(String name) {
            return new StringeeVideoTrack.Listener() {
                @Override
                public void onMediaAvailable() {
                    add(name + ".available");
                }

                @Override
                public void onMediaStateChange(StringeeVideoTrack.MediaState state) {
                    add(name + "." + state);
                }
            };
        }

        public void onConnected(StringeeRoom room) {
            add("onConnected", room);
        }

        public void onDisconnected(StringeeRoom room) {
            add("onDisconnected", room);
        }

        public void onError(StringeeRoom room, StringeeError error) {
            // Recorded as "onRoomError" so room failures are not mixed up with Recorder's own
            // onError for status results; code and message are the first two arguments.
            add("onRoomError", error.getCode(), error.getMessage());
        }

        public void onParticipantConnected(StringeeRoom room, RemoteParticipant participant) {
            // Only the user id is kept, so tests compare args[0] directly with a string such as
            // "bob".
            add("onParticipantConnected", participant.getUserId());
        }

        public void onParticipantDisconnected(StringeeRoom room, RemoteParticipant participant) {
            add("onParticipantDisconnected", participant.getUserId());
        }

        public void onVideoTrackAdded(StringeeRoom room, StringeeVideoTrack track) {
            // This and the call overload below both record "onVideoTrackAdded", so an await cannot
            // tell which of the two fired.
            add("onVideoTrackAdded", track);
        }

        public void onVideoTrackNotification(RemoteParticipant participant, StringeeVideoTrack track, StringeeVideoTrack.MediaType mediaType) {
            // Arguments in order: user id, track, then media type, as othersHearOfATrackChange
            // indexes them.
            add("onVideoTrackNotification", participant.getUserId(), track, mediaType);
        }

        public void onMessage(StringeeRoom room, JSONObject msg, RemoteParticipant from) {
            add("onMessage", msg, from.getUserId());
        }

        public void onSignalingStateChange(StringeeCall2 call, StringeeCall2.SignalingState state, String reason, int sipCode, String sipReason) {
            // sipCode and sipReason are dropped; only state and reason are recorded.
            add("onSignalingStateChange", state, reason);
        }

        public void onMediaStateChange(StringeeCall2 call, StringeeCall2.MediaState state) {
            add("onMediaStateChange", state);
        }

        public void onCallInfo(StringeeCall2 call, JSONObject info) {
            add("onCallInfo", info);
        }

        public void onHandledOnAnotherDevice(StringeeCall2 call, StringeeCall2.SignalingState state, String description) {
            add("onHandledOnAnotherDevice", state, description);
        }

        public void onRemoteStream(StringeeCall2 call) {
            add("onRemoteStream", call.remoteTrack);
        }

        public void onRemoteTrackAdded(StringeeCall2 call, StringeeVideoTrack track) {
            add("onRemoteTrackAdded", track);
        }

        public void onVideoTrackAdded(StringeeVideoTrack track) {
            add("onVideoTrackAdded", track);
        }
    }

    /**
     * ra serves alice's client and room, rb bob's; each test gets new ones.
     */
    private final MediaRecorder ra = new MediaRecorder();
    private final MediaRecorder rb = new MediaRecorder();
    private StringeeClient alice;
    private StringeeRoom roomA;
    private StringeeRoom roomB;
    /**
     * alice's local camera, set by cameraThenBob.
     */
    private StringeeVideoTrack camera;
    /** alice's camera as bob sees it */
    private StringeeVideoTrack seen;

    protected StringeeRoom join(StringeeClient client, String token, MediaRecorder recorder) throws Exception {
        // Blocks until the recorder hears onConnected, up to 10 s, discarding calls queued before
        // it; a failed join records onRoomError instead, so this wait then ends in an
        // AssertionError.
        StringeeRoom room = new StringeeRoom(client);
        room.join(token, recorder);
        recorder.await("onConnected");
        return room;
    }

    /** alice in room r1 with her camera published and its media up; then bob joins. */
    private void cameraThenBob(boolean bobControls) throws Exception {
        alice = connect("alice", ra);
        // The second argument of token decides room control: joiningShowsWhoAndWhatIsThere expects
        // canControlRoom false after false, and notificationsAreOnlyForOtherUsersTracks passes
        // true for bob.
        roomA = join(alice, server.rooms.token("r1", false), ra);
        camera = StringeeVideo.createLocalVideoTrack(alice, true, true, false);
        camera.setListener(ra.track("camera"));
        // Waiting for both the published status and the camera's available media means bob joins
        // only after alice's track is fully up.
        roomA.publish(camera, ra.status("published"));
        ra.await("published");
        ra.await("camera.available");
        roomB = join(connect("bob", rb), server.rooms.token("r1", bobControls), rb);
        // Index 0 twice: alice is expected to be the only other participant, with one track.
        seen = roomB.getRemoteParticipants().get(0).getVideoTracks().get(0);
    }

    @Test
    public void joiningShowsWhoAndWhatIsThere() throws Exception {
        cameraThenBob(false);
        assertEquals("r1", roomB.getId());
        assertEquals("alice", roomB.getRemoteParticipants().get(0).getUserId());
        // bob's copy has the same id as alice's local camera and is credited to alice.
        assertEquals(camera.getId(), seen.getId());
        assertEquals("alice", seen.getUserId());
        assertFalse(roomB.localParticipant.canControlRoom);
    }

    @Test
    public void joinsLeavesAndTracksPublishedLaterAreHeardByTheOthers() throws Exception {
        alice = connect("alice", ra);
        roomA = join(alice, server.rooms.token("r1", false), ra);
        StringeeClient bob = connect("bob", rb);
        roomB = join(bob, server.rooms.token("r1", false), rb);
        assertEquals("bob", ra.await("onParticipantConnected").args[0]);
        // Published without a callback; alice learns of it only through onVideoTrackAdded, and it
        // must be a screen capture without audio and bob's only listed track.
        StringeeVideoTrack screen = StringeeVideo.createLocalVideoTrack(bob, false, true, true);
        roomB.publish(screen, null);
        StringeeVideoTrack added = (StringeeVideoTrack) ra.await("onVideoTrackAdded").args[0];
        assertTrue(added.isScreenCapture() && !added.isAudioEnabled());
        assertEquals(List.of(added), roomA.getRemoteParticipants().get(0).getVideoTracks());

        // The status is awaited before onDisconnected; because await discards other names, an
        // onDisconnected arriving first would be lost and the next wait would time out.
        roomB.leave(rb.status("left"));
        rb.await("left");
        rb.await("onDisconnected");
        assertEquals(StringeeRoom.State.DISCONNECTED, roomB.state);
        assertEquals("bob", ra.await("onParticipantDisconnected").args[0]);
        assertTrue(roomA.getRemoteParticipants().isEmpty());

        // leaving again: the server's refusal reaches the listener
        roomB.leave(rb.status("left"));
        assertEquals("left.error[2, Not in the room]", rb.await("left.error").toString());
    }

    @Test
    public void roomMessagesReachTheOthers() throws Exception {
        cameraThenBob(false);
        // The JSON object is expected on alice's side as args[0], with bob's user id as args[1].
        roomB.sendMessage(new JSONObject().put("text", "hi"), rb.status("sent"));
        rb.await("sent");
        Call message = ra.await("onMessage");
        assertEquals("hi", ((JSONObject) message.args[0]).getString("text"));
        assertEquals("bob", message.args[1]);
    }

    @Test
    public void aSubscribedTrackGetsItsMedia() throws Exception {
        cameraThenBob(false);
        // The listener is set before subscribing so the "seen.available" call cannot be missed.
        seen.setListener(rb.track("seen"));
        roomB.subscribe(seen, null, rb.status("subscribed"));
        rb.await("subscribed");
        rb.await("seen.available");
    }

    @Test
    public void candidatesWaitForTheRemoteDescription() throws Exception {
        cameraThenBob(false);
        // the server sends its candidate before its answer: it was queued, then applied
        List<Object> candidates = new ArrayList<>();
        // The stats callback keeps the candidate member of each remote-candidate entry; exactly
        // one is expected, with the remote description set and nothing left pending.
        camera.peerConnection.getStats(report -> {
            for (RTCStats stats : report.getStatsMap().values()) {
                if (stats.getType().equals("remote-candidate")) {
                    candidates.add(stats.getMembers().get("candidate"));
                }
            }
        });
        assertEquals(1, candidates.size());
        assertTrue(camera.remoteDescriptionSet && camera.pendingCandidates.isEmpty());
    }

    @Test
    public void othersHearOfATrackChangeAndTheOwnerOfItsState() throws Exception {
        cameraThenBob(false);
        // After alice's enableMedia(false, true), bob is told with his track seen and MediaType
        // AUDIO, and his copy then has audio off and video on.
        camera.enableMedia(false, true, ra.status("muted"));
        ra.await("muted");
        Call notice = rb.await("onVideoTrackNotification");
        assertEquals("alice", notice.args[0]);
        assertEquals(seen, notice.args[1]);
        assertEquals(StringeeVideoTrack.MediaType.AUDIO, notice.args[2]);
        assertFalse(seen.isAudioEnabled());
        assertTrue(seen.isVideoEnabled());

        // bob joined with false for control here, and his change to alice's track is expected to
        // fail with code 5.
        seen.enableMedia(true, true, rb.status("unmute"));
        assertEquals(5, rb.await("unmute.error").args[0]);
    }

    @Test
    public void notificationsAreOnlyForOtherUsersTracks() throws Exception {
        cameraThenBob(true);
        // bob joined with control and hides video on alice's track; alice's camera is polled until
        // its video is off, then alice settles so queued callbacks run.
        seen.enableMedia(true, false, rb.status("hidden"));
        rb.await("hidden");
        until(() -> !camera.isVideoEnabled());
        settle(alice);
        // With 0 ms, none only drains what is already queued; any onVideoTrackNotification for her
        // own track fails the test.
        ra.none("onVideoTrackNotification", 0);
    }

    @Test
    public void anUnpublishedTrackCannotBeSubscribed() throws Exception {
        cameraThenBob(false);
        roomA.unpublish(camera, ra.status("unpublished"));
        // awaitAll accepts the track's DISCONNECTED state and the unpublished status in either
        // order; subscribing to the withdrawn track afterwards fails with code 4.
        ra.awaitAll("camera.DISCONNECTED", "unpublished");
        roomB.subscribe(seen, null, rb.status("subscribed"));
        assertEquals(4, rb.await("subscribed.error").args[0]);
    }

    @Test
    public void anUnsubscribedTrackLosesItsMedia() throws Exception {
        cameraThenBob(false);
        seen.setListener(rb.track("seen"));
        // No subscribe status is needed: media arriving on seen is enough. Unsubscribing then
        // yields DISCONNECTED and the status in either order.
        roomB.subscribe(seen, null, null);
        rb.await("seen.available");
        roomB.unsubscribe(seen, rb.status("unsubscribed"));
        rb.awaitAll("seen.DISCONNECTED", "unsubscribed");
    }

    @Test
    public void failedJoinsAndADeletedRoom() throws Exception {
        alice = connect("alice", ra);
        // A token the server does not know is reported through the room listener with code 1.
        new StringeeRoom(alice).join("no-such-token", ra);
        assertEquals(1, ra.await("onRoomError").args[0]);

        String token = server.rooms.token("r2", false);
        roomA = join(alice, token, ra);
        join(connect("bob", rb), token, rb);
        ra.await("onParticipantConnected");
        server.console("room-delete r2");
        // each hears its own leaving only: no participant left before it
        assertEquals("onDisconnected", ra.calls.poll(5, TimeUnit.SECONDS).name);
        rb.await("onDisconnected");
        // Joining the deleted room again with its old token fails with code 2.
        new StringeeRoom(alice).join(token, ra);
        assertEquals(2, ra.await("onRoomError").args[0]);
    }
}
