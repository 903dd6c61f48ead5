/*
 * Holds one SharedPreferences file for the application and exposes it through static fields, which
 * saveToken and the stats code in ValueUtils write to. getInstance must run before any static use,
 * or preferences and editor are still null.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps push token registrations, pending unregistrations and unsent stats in the application's
 * shared preferences. getInstance(context) opens them into the static fields.
 */
public final class PushTokenStore {
    private static final String PREFERENCES_NAME = "push_token_store";
    private static PushTokenStore instance;

    public static SharedPreferences preferences;
    public static SharedPreferences.Editor editor;

    private final Context context;

    private PushTokenStore(Context context) {
        this.context = context;
    }

    public static synchronized PushTokenStore getInstance(Context context) {
        // Taking the application context means calls from different components of one app share
        // the instance. Only a different application context reopens the file and replaces the
        // instance.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != appContext) {
            preferences = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            editor = preferences.edit();
            instance = new PushTokenStore(appContext);
        }
        return instance;
    }

    /**
     * Stores {"token": token, "status": status} under prefKey.
     */
    public static void saveToken(String prefKey, String token, String status) {
        JSONObject json = new JSONObject();
        try {
            json.put("token", token);
            json.put("status", status);
        } catch (JSONException e) {
            ValueUtils.logError(PushTokenStore.class, e);
        }
        editor.putString(prefKey, json.toString());
        // commit writes synchronously, so a value saved here is stored by the time saveToken
        // returns.
        editor.commit();
    }
}
