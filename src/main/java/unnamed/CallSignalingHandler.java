/*
 * Turns a call-status response into a signaling state for a StringeeCall2 held in client.calls2.
 * handle only queues onSignalingCode on client.h(). That method reads "callId" and the numeric
 * "code", maps the code to a state and a reason, stores both on the call and passes them to its
 * listener. On 200, if the call has subscribeOnAnswer set, it subscribes to the remote tracks of
 * the call's room. On any code of 400 or more it ends the call.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.call.StringeeCall2;
import com.stringee.video.StringeeRoom;
import com.stringee.video.StringeeVideoTrack;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public final class CallSignalingHandler extends BaseResponseHandler {

    @Override
    public final void handle(final ResponseData responseData, final StringeeClient client) {
        // No parsing happens here; the whole response is handled inside the task passed to
        // client.h().
        client.h().execute(() -> onSignalingCode(responseData, client));
    }

    public final void onSignalingCode(final ResponseData responseData, final StringeeClient client) {
        // parse runs before any getString or getInt read of the response.
        responseData.parse();
        try {
            // getString and getInt throw JSONException when a key is missing; the catch at the end
            // rethrows it unchecked.
            final String callId = responseData.getString("callId");
            final int code = responseData.getInt("code");
            // These defaults stay for any unmatched code below 400, so 101 or 302 report CALLING
            // with an empty reason.
            StringeeCall2.SignalingState state = StringeeCall2.SignalingState.CALLING;
            String reason = "";
            switch (code) {
                case 100:
                    reason = "Calling";
                    break;

                case 180:
                case 183:
                    state = StringeeCall2.SignalingState.RINGING;
                    reason = "Ringing";
                    break;

                case 200:
                    state = StringeeCall2.SignalingState.ANSWERED;
                    reason = "Starting";
                    break;

                // These are matched before the default, so they report BUSY rather than ENDED.
                // Being 400 or more, they still reach end() below.
                case 486:
                case 603:
                    state = StringeeCall2.SignalingState.BUSY;
                    reason = StringeeCall2.EndCallCause.USER_BUSY.getValue();
                    break;

                default:
                    // Example: 404 falls here and gives ENDED with the NORMAL cause, while 302
                    // skips the branch and keeps CALLING.
                    if (code >= 400) {
                        state = StringeeCall2.SignalingState.ENDED;
                        reason = StringeeCall2.EndCallCause.NORMAL.getValue();
                    }
                    break;
            }

            // An id not found in calls2 is ignored without error.
            if (callId != null) {
                final StringeeCall2 call = client.calls2.get(callId);
                if (call != null) {
                    // The raw code is kept in callStatus next to the mapped state.
                    call.callStatus = code;
                    call.signalingState = state;

                    StringeeCall2.StringeeCallListener callListener = call.callListener;

                    // The listener always gets -1 and an empty string as its last two arguments.
                    if (callListener != null)
                        callListener.onSignalingStateChange(call, state, reason, -1, "");

                    // Subscribing needs all three: code 200, the subscribeOnAnswer flag and a
                    // non-null room.
                    if (code == 200 && call.subscribeOnAnswer) {
                        final StringeeRoom room = call.room;
                        if (room != null) {
                            // Copied so local tracks can be dropped without touching room.videoTracks.
                            final List<StringeeVideoTrack> pubVideoTracks = new ArrayList<>(room.videoTracks.values());
                            if (!pubVideoTracks.isEmpty()) {
                                // Walking from the end lets remove(i) run without skipping the
                                // element that shifts into slot i.
                                for (int i = pubVideoTracks.size() - 1; i >= 0; i--) {
                                    if (pubVideoTracks.get(i).isLocal()) {
                                        pubVideoTracks.remove(i);
                                    }
                                }
                            }

                            for (int i = 0; i < pubVideoTracks.size(); i++) {
                                StringeeVideoTrack track = pubVideoTracks.get(i);
                                // Tracks whose player flag is true are left alone.
                                if (!track.player) {
                                    // The call's listener is passed on even when it is null.
                                    track.setListener(new CallVideoTrackListener(callListener, call, track));

                                    final StringeeVideoTrack.Options options = new StringeeVideoTrack.Options();
                                    options.audio(true);
                                    // Audio is always requested; video only for a video call.
                                    options.video(call.isVideoCall());
                                    room.subscribe(track, options, new EmptyStatusListener());
                                }
                            }
                        }
                    }

                    // end() runs after the listener has seen the ENDED or BUSY state, so listeners
                    // learn the state before the call is ended.
                    if (code >= 400) {
                        call.end();
                    }
                }
            }

        } catch (JSONException e) {
            // Unlike the other handlers, which only log, this one rethrows a parse failure as a
            // RuntimeException out of the queued task.
            throw new RuntimeException(e);
        }
    }
}
