// Stand-in for the native WebRTC engine, which cannot load here: only the members the library calls.
// No media flows: there is no camera behind this capturer.
package org.webrtc;

/**
 * A capturer that only remembers which of two cameras it would use.
 */
public class CameraVideoCapturer {

    public interface CameraSwitchHandler {
        /** isFrontCamera tells which camera is in use after the switch. */
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    private boolean frontCamera = true;

    /**
     * Switches between the front and the back camera and answers the handler on the caller's thread.
     */
    public void switchCamera(CameraSwitchHandler handler) {
        // Never reports an error, unlike WebRTC, which does with one camera or a switch pending.
        boolean front;
        synchronized (this) {
            frontCamera = !frontCamera;
            front = frontCamera;
        }
        if (handler != null) {
            handler.onCameraSwitchDone(front);
        }
    }
}
