/*
 * Small helpers shared by the client code, plus the call stats upload. sendStats queues post on a
 * single daemon thread, so uploads run one at a time in the order they were submitted. post sends
 * the JSON body. keepStats then updates the "stats" entry in PushTokenStore under statsLock,
 * depending on whether the post went through. It calls getInstance first so the static preferences
 * and editor exist.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ValueUtils {
    /**
     * A single daemon thread runs the uploads in order and never keeps the process alive.
     */
    private static final ExecutorService UPLOADS = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "stats-upload");
        thread.setDaemon(true);
        return thread;
    });

    /** Address the call stats are posted to; null means stats cannot be sent and are kept. */
    public static String statsUrl;

    /**
     * Held around the read, change and write of the stored "stats" array in keepStats.
     */
    private static final Object statsLock = new Object();

    private ValueUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(JSONArray array) {
        return array == null || array.length() == 0;
    }

    /**
     * Logs at SEVERE with no message, just the exception.
     */
    public static void logError(Class<?> source, Exception e) {
        Logger.getLogger(source.getName()).log(Level.SEVERE, null, e);
    }

    /**
     * Plain facts about the device and the application, sent with the stats.
     */
    public static JSONObject getDeviceInfo(Context context) {
        JSONObject info = new JSONObject();
        try {
            info.put("platform", "android");
            info.put("manufacturer", Build.MANUFACTURER);
            info.put("brand", Build.BRAND);
            info.put("model", Build.MODEL);
            info.put("osVersion", Build.VERSION.RELEASE);
            info.put("sdkInt", Build.VERSION.SDK_INT);
            // Only the package name comes from the context; the rest is read from
            // android.os.Build.
            info.put("packageName", context.getPackageName());
        } catch (JSONException e) {
            logError(ValueUtils.class, e);
        }
        return info;
    }

    /**
     * The bitmap as PNG, Base64 without line breaks; "" for no bitmap.
     */
    public static String toBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality 100 has no effect, and NO_WRAP keeps the text on one
        // line for JSON.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Posts {action, token, device, stats} as JSON to statsUrl, one upload after another. Records
     * that fail to go (no address, an error or a status other than 2xx) are kept under "stats" in
     * PushTokenStore as {action: [records]}, and the next connect sends them again; records that
     * go are taken out of "stats", so a resent record is neither kept twice nor sent twice.
     */
    public static void sendStats(Context context, String token, String action, JSONObject deviceInfo,
                                 JSONArray stats) {
        // off the caller's thread: the connect reply's frame thread must not wait on the upload
        UPLOADS.execute(() -> post(context, token, action, deviceInfo, stats));
    }

    private static void post(Context context, String token, String action, JSONObject deviceInfo,
                             JSONArray stats) {
        boolean sent = false;
        HttpURLConnection connection = null;
        try {
            // Without statsUrl nothing is posted and sent stays false, so the records are kept for
            // later.
            if (statsUrl != null) {
                JSONObject body = new JSONObject();
                body.put("action", action);
                body.put("token", token);
                body.put("device", deviceInfo);
                body.put("stats", stats);
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection = (HttpURLConnection) new URL(statsUrl).openConnection();
                connection.setRequestMethod("POST");
                // Connecting and reading each give up after 10 seconds, and a timeout counts as
                // unsent.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The exact body length is declared up front, so the body is streamed instead of
                // buffered.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
                int code = connection.getResponseCode();
                // Only 2xx counts as sent: for example, 204 is sent, while 301 or 500 keeps the
                // records.
                sent = code >= 200 && code < 300;
                if (sent) {
                    try (InputStream in = connection.getInputStream()) {
                        while (in.read() != -1) {
                            // drain so the connection can be reused
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including one while building the body, is logged and leaves sent false.
            logError(ValueUtils.class, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Runs after the finally, for success and failure alike.
        keepStats(context, action, stats, sent);
    }

    /**
     * Takes sent records out of the stored "stats", or adds unsent records not already stored.
     */
    private static void keepStats(Context context, String action, JSONArray stats, boolean sent) {
        // An empty or null batch has nothing to keep or remove.
        if (isEmpty(stats)) {
            return;
        }
        synchronized (statsLock) {
            try {
                PushTokenStore.getInstance(context);
                String stored = PushTokenStore.preferences.getString("stats", null);
                // When nothing is stored, there is nothing to take out after a successful send.
                if (sent && stored == null) {
                    return;
                }
                // The stored layout is an array of one-key objects, each {action: [records]}, and
                // records are matched by their JSON text.
                JSONArray entries = isEmpty(stored) ? new JSONArray() : new JSONArray(stored);
                Set<String> given = new HashSet<>();
                for (int i = 0; i < stats.length(); i++) {
                    given.add(stats.get(i).toString());
                }
                Set<String> alreadyKept = new HashSet<>();
                JSONArray kept = new JSONArray();
                // Example with stored [{"end":[A,B]},{"start":[C]}] and action "end". Unsent [B,D]
                // keeps both entries and adds {"end":[D]}, since B is already kept. Sent [B]
                // leaves [{"end":[A]},{"start":[C]}].
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject entry = entries.getJSONObject(i);
                    JSONArray entryStats = entry.optJSONArray(action);
                    // Entries for other actions are copied unchanged.
                    if (entryStats == null) {
                        kept.put(entry);
                        continue;
                    }
                    JSONArray left = new JSONArray();
                    for (int j = 0; j < entryStats.length(); j++) {
                        String record = entryStats.get(j).toString();
                        if (!sent || !given.contains(record)) {
                            alreadyKept.add(record);
                            left.put(entryStats.get(j));
                        }
                    }
                    // An entry whose records were all sent is dropped rather than kept empty.
                    if (!isEmpty(left)) {
                        kept.put(new JSONObject().put(action, left));
                    }
                }
                if (!sent) {
                    JSONArray added = new JSONArray();
                    for (int i = 0; i < stats.length(); i++) {
                        if (!alreadyKept.contains(stats.get(i).toString())) {
                            added.put(stats.get(i));
                        }
                    }
                    if (!isEmpty(added)) {
                        kept.put(new JSONObject().put(action, added));
                    }
                }
                // When nothing is left the key is removed, so the next read sees null and a later
                // success returns early.
                if (isEmpty(kept)) {
                    PushTokenStore.editor.remove("stats");
                } else {
                    PushTokenStore.editor.putString("stats", kept.toString());
                }
                PushTokenStore.editor.commit();
            } catch (JSONException e) {
                logError(ValueUtils.class, e);
            }
        }
    }
}
