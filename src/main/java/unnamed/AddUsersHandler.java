/*
 * Handles the server's reply to an add-users request. handle passes the work to
 * client.h().execute, and handleAddUsers reads the reply and finds the caller's CallbackListener
 * in client.callbackListeners by requestId. It then reports either the list of added users or a
 * StringeeError. On success it also fetches the conversation again, so UpdateConversationCallback
 * can broadcast an UPDATE change.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.exception.StringeeError;
import com.stringee.messaging.User;
import com.stringee.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AddUsersHandler extends BaseResponseHandler {
    @Override
    public final void handle(final ResponseData response, final StringeeClient client) {
        client.h().execute(new Runnable() {
            public void run() {
                handleAddUsers(response, client);
            }
        });
    }

    public final void handleAddUsers(ResponseData response, StringeeClient client) {
        // Called before the getters below read any field of the response.
        response.parse();
        String name = AddUsersHandler.class.getName();
        try {
            // r is the result code: 0 means success, and any other value goes to onError together
            // with the reply's optional message, which optString turns into "" when absent.
            int r = response.getInt("r");
            int requestId = response.getInt("requestId");
            CallbackListener callback = client.callbackListeners.get(requestId);
            if (r == 0) {
                JSONArray addedObjs = response.getJSONArray("added");
                List<User> addedUsers = new ArrayList<>();
                String convId = response.getString("convId");
                // A missing or empty "added" array still counts as success, and onSuccess then
                // receives an empty list.
                if (!ValueUtils.isEmpty(addedObjs)) {
                    for (int i = 0; i < addedObjs.length(); i++) {
                        JSONObject addedObj = addedObjs.getJSONObject(i);
                        String userId = addedObj.getString("user");
                        // displayName, avatarUrl and role fall back to "" when absent, but "user"
                        // is required: a missing user id throws JSONException, the whole reply is
                        // dropped and no callback fires.
                        String displayName = addedObj.optString("displayName");
                        String avatarUrl = addedObj.optString("avatarUrl");
                        String role = addedObj.optString("role");
                        User user = new User(userId);
                        user.setName(displayName);
                        user.setAvatarUrl(avatarUrl);
                        user.setRole(User.Role.getRole(role));
                        addedUsers.add(user);
                    }
                }

                if (callback != null) {
                    callback.onSuccess(addedUsers);
                }
                // Runs even when no callback was registered, so change listeners learn about the
                // new members whoever sent the request.
                client.getConversationFromServer(convId, new UpdateConversationCallback(client));
            } else {
                String message = response.optString("message");
                if (callback != null) {
                    callback.onError(new StringeeError(r, message));
                }
            }
        } catch (JSONException e) {
            // JSON errors are only logged, so the waiting callback never hears back.
            Logger.getLogger(name).log(Level.SEVERE, null, e);
        }

    }
}
