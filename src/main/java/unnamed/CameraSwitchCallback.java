/*
 * Passes WebRTC camera-switch results on to a StatusListener. Success calls onSuccess and drops
 * the isFrontCamera flag. Failure goes through ErrorNotifier.reportError with code -1 and the
 * capturer's description. A null listener makes both outcomes silent.
 */
package unnamed;

import com.stringee.listener.StatusListener;

import org.webrtc.CameraVideoCapturer;

public final class CameraSwitchCallback implements CameraVideoCapturer.CameraSwitchHandler {
    public final StatusListener listener;

    public CameraSwitchCallback(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onCameraSwitchDone(boolean isFrontCamera) {
        if (this.listener != null) {
            this.listener.onSuccess();
        }

    }

    @Override
    public final void onCameraSwitchError(String errorDescription) {
        if (this.listener != null) {
            ErrorNotifier.reportError(-1, errorDescription, this.listener);
        }

    }
}
