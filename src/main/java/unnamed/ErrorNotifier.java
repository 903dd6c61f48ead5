/*
 * Builds a StringeeError from code and message and passes it to listener.onError.
 */
package unnamed;

import com.stringee.exception.StringeeError;
import com.stringee.listener.StatusListener;

public final class ErrorNotifier {
    public static void reportError(int code, String message, StatusListener listener) {
        listener.onError(new StringeeError(code, message));
    }
}
