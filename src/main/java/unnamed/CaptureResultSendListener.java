/*
 * StatusListener for sending a failed capture-result reply; success is ignored and onError is not
 * overridden.
 */
package unnamed;

import com.stringee.listener.StatusListener;

public final class CaptureResultSendListener extends StatusListener {
    @Override
    public final void onSuccess() {
    }
}
