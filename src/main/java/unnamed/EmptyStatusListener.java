/*
 * A StatusListener whose onSuccess deliberately does nothing.
 */
package unnamed;

import com.stringee.listener.StatusListener;

public final class EmptyStatusListener extends StatusListener {

    @Override
    public final void onSuccess() {
    }
}
