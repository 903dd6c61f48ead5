/*
 * Handles the server's reply to a push token unregister request. On success (r = 0), entries
 * stored under "push_unregister" for this package, project and user are removed from
 * PushTokenStore. r values 1 and 2 are turned into fixed error messages. The StatusListener for
 * requestId is notified only when the reply's projectId and userId match the client's.
 */
package unnamed;

import android.content.Context;

import com.stringee.StringeeClient;
import com.stringee.exception.StringeeError;
import com.stringee.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class dùng để xử lý data khi yêu cầu unregister push của server có thành công hay không
 */
public final class PushUnregisterResponseHandler extends BaseResponseHandler {

    @Override
    public void handle(ResponseData rd, StringeeClient client) {
        client.h().execute(() -> onPushUnregisterResponse(rd, client));
    }

    public static void onPushUnregisterResponse(ResponseData rd, StringeeClient client) {
        rd.parse();
        try {
            int r = rd.getInt("r");
            int requestId = rd.getInt("requestId");
            // Stays false for every r but 0. Codes other than 0, 1 and 2 keep an empty message in
            // the error.
            boolean success = false;
            String message = "";
            if (r == 0) {
                success = true;
                message = "Push token is unregistered successfully.";
                Context context = client.context;
                //update stored push token list
                PushTokenStore.getInstance(context);
                String pushesStr = PushTokenStore.preferences.getString("push_unregister", null);
                if (pushesStr != null) {
                    try {
                        JSONArray pushes = new JSONArray(pushesStr);
                        JSONArray newPushes = new JSONArray();
                        // Entries are matched on this key. Example: package "a.b", project 5, user
                        // "u1" give "a.b.5.u1".
                        String sharePrefName = context.getPackageName() + "." + client.getProjectId() + "." + client.getUserId();
                        // Walks from the end, so newPushes holds the kept entries in reverse of
                        // their stored order.
                        for (int i = pushes.length() - 1; i >= 0; i--) {
                            JSONObject push = pushes.getJSONObject(i);
                            if (!push.getString("user_name").equals(sharePrefName)) {
                                newPushes.put(push);
                            }
                        }
                        // An empty result deletes the key instead of storing "[]".
                        if (!ValueUtils.isEmpty(newPushes)) {
                            PushTokenStore.getInstance(context);
                            PushTokenStore.editor.putString("push_unregister", newPushes.toString());
                            PushTokenStore.editor.commit();
                        } else {
                            PushTokenStore.getInstance(context);
                            PushTokenStore.editor.remove("push_unregister");
                            PushTokenStore.editor.commit();
                        }
                    } catch (JSONException ex) {
                        Logger.getLogger(PushUnregisterResponseHandler.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            } else if (r == 1) {
                message = "Fail to unregister push token. Package name is not configured.";
            } else if (r == 2) {
                message = "Fail to unregister push token. Device token does not exist.";
            }
            int projectId = rd.optInt("projectId");
            String userId = rd.getString("userId");
            // The store update above has already happened by this point, whether or not the reply
            // matches this client. A mismatch only skips the listener call.
            if (projectId == client.getProjectId() && userId.equals(client.getUserId())) {
                StatusListener listener = RequestRegistry.statusListeners.get(requestId);
                if (listener != null) {
                    if (success) {
                        listener.onSuccess();
                    } else {
                        StringeeError error = new StringeeError(r, message);
                        listener.onError(error);
                    }
                }
            }
        } catch (JSONException ex) {
            Logger.getLogger(PushUnregisterResponseHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
