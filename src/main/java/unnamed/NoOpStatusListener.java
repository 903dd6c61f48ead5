/*
 * StatusListener whose onSuccess does nothing, used when a sent capture-result needs no follow-up.
 */
package unnamed;

import com.stringee.listener.StatusListener;

public final class NoOpStatusListener extends StatusListener {
    @Override
    public final void onSuccess() {
    }
}
