/*
 * Bridges one video track's events to a call listener. When the track's media becomes available,
 * it reports the track as added. Then, as the rule below sets out, it either makes the track the
 * call's remoteTrack or reports it as an extra video track. Media state changes are turned into
 * the call's two-state MediaState. Each callback is skipped when the listener is null, but
 * remoteTrack is still assigned.
 */
package unnamed;

import com.stringee.call.StringeeCall2;
import com.stringee.video.StringeeVideoTrack;

public final class CallVideoTrackListener implements StringeeVideoTrack.Listener {
    public final StringeeVideoTrack track;
    public final StringeeCall2.StringeeCallListener listener;
    public final StringeeCall2 call;

    public CallVideoTrackListener(StringeeCall2.StringeeCallListener listener, StringeeCall2 call, StringeeVideoTrack track) {
        this.listener = listener;
        this.call = call;
        this.track = track;
    }

    @Override
    public final void onMediaAvailable() {
        // onRemoteTrackAdded fires for every track before the remoteTrack choice, so it always
        // comes before onRemoteStream or onVideoTrackAdded.
        if (this.listener != null) {
            this.listener.onRemoteTrackAdded(this.call, this.track);
        }
        // The first track that is not a screen capture becomes remoteTrack and triggers onRemoteStream;
        // screen captures and any later track go to onVideoTrackAdded instead.
        if (this.call.remoteTrack == null) {
            if (this.track.isScreenCapture()) {
                if (this.listener != null) {
                    this.listener.onVideoTrackAdded(this.track);
                }
            } else {
                this.call.remoteTrack = this.track;
                if (this.listener != null) {
                    this.listener.onRemoteStream(this.call);
                }
            }
        } else if (this.listener != null) {
            this.listener.onVideoTrackAdded(this.track);
        }
    }

    @Override
    public final void onMediaStateChange(StringeeVideoTrack.MediaState mediaState) {
        if (this.listener != null) {
            StringeeCall2.MediaState state;
            // Any track state other than CONNECTED, whatever it is, maps to DISCONNECTED.
            if (mediaState == StringeeVideoTrack.MediaState.CONNECTED) {
                state = StringeeCall2.MediaState.CONNECTED;
            } else {
                state = StringeeCall2.MediaState.DISCONNECTED;
            }
            this.listener.onMediaStateChange(this.call, state);
        }
    }
}
