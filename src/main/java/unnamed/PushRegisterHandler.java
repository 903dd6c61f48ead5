package unnamed;

import com.stringee.StringeeClient;
import com.stringee.exception.StringeeError;
import com.stringee.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles push-token registration responses.
 *
 * <p>Resolves the request ID for the push-register callback, updates the
 * locally-stored push token status based on the response,
 * and invokes the {@link StatusListener} callback.</p>
 */
public final class PushRegisterHandler extends BaseResponseHandler {

    @Override
    public final void handle(ResponseData responseData, StringeeClient client) {
        client.h().execute(() -> handlePushRegister(responseData, client));
    }

    /**
     * Processes the push-register response. Updates the locally persisted push
     * token status to either {@code "registered"} or {@code "fail"}, then invokes
     * the appropriate {@link StatusListener} callback.
     */
    public static void handlePushRegister(ResponseData responseData,
                                    StringeeClient client) {
        responseData.parse();
        try {
            int responseCode = responseData.getInt("r");
            int requestId = responseData.getInt("requestId");

            String message;
            boolean success;
            String status;
            // The key is per package name. For example, package "a.b" gives "push_register_a.b".
            String prefKey = "push_register_" + client.context.getPackageName();
            // Codes 0 and 2 both count as success and mark the token "registered". Every other
            // code marks it "fail".
            if (responseCode == 0 || responseCode == 2) {
                success = true;
                status = "registered";
                message = "Push token is registered successfully.";
            } else {
                success = false;
                status = "fail";
                message = "Fail to register push token. Package name is not configured.";
            }

            String callbackMessage = message;
            // The listener runs before the stored status is updated, so a callback reading the
            // stored token still sees the previous status.
            StatusListener listener = RequestRegistry.statusListeners.get(requestId);
            if (listener != null) {
                if (success) {
                    listener.onSuccess();
                } else {
                    listener.onError(new StringeeError(responseCode, callbackMessage));
                }
            }

            // Update locally-stored token status
            PushTokenStore.getInstance(client.context);
            String tokenJson = PushTokenStore.preferences.getString(prefKey, null);
            // With no stored entry for this package, nothing is written. The status only ever
            // overwrites an existing entry.
            if (tokenJson != null) {
                JSONObject tokenObj = new JSONObject(tokenJson);
                // If the stored JSON lacks "token", getString throws. The status then stays
                // unchanged, and the exception is only logged.
                String tokenValue = tokenObj.getString("token");
                PushTokenStore.getInstance(client.context);
                PushTokenStore.saveToken(prefKey, tokenValue, status);
            }
        } catch (JSONException e) {
            Logger.getLogger(PushRegisterHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
