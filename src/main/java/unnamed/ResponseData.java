/*
 * Holds one frame as a cmd plus JSON. Incoming frames arrive as content bytes and must be parsed
 * before any getter sees them. The get methods throw JSONException when data is null or the key is
 * missing. The opt methods and getJSONObject return "", 0 or null instead.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One frame: its cmd and its UTF-8 JSON content. A frame read from the socket is parsed with
 * parse(); an outgoing frame is filled with put() and written with toBytes().
 */
public final class ResponseData {
    public final short cmd;
    public byte[] content;
    public int contentLength;
    public JSONObject data;

    public ResponseData(short cmd) {
        this.cmd = cmd;
    }

    /**
     * Parses the content into data. Content that is missing or is not JSON leaves data null.
     */
    public void parse() {
        // Parsing happens once: a later call, or a frame already filled with put, keeps the
        // existing data. Only the first contentLength bytes of content are decoded.
        if (data != null || content == null) {
            return;
        }
        try {
            data = new JSONObject(new String(content, 0, contentLength, StandardCharsets.UTF_8));
        } catch (JSONException ex) {
            ValueUtils.logError(ResponseData.class, ex);
        }
    }

    private JSONObject json() throws JSONException {
        if (data == null) {
            throw new JSONException("No content");
        }
        return data;
    }

    public Object get(String key) throws JSONException {
        return json().get(key);
    }

    public int getInt(String key) throws JSONException {
        return json().getInt(key);
    }

    public boolean getBoolean(String key) throws JSONException {
        return json().getBoolean(key);
    }

    public String getString(String key) throws JSONException {
        return json().getString(key);
    }

    public JSONArray getJSONArray(String key) throws JSONException {
        return json().getJSONArray(key);
    }

    public JSONObject getJSONObject(String key) {
        return data == null ? null : data.optJSONObject(key);
    }

    public String optString(String key) {
        return data == null ? "" : data.optString(key);
    }

    public int optInt(String key) {
        return data == null ? 0 : data.optInt(key);
    }

    public JSONArray optJSONArray(String key) {
        return data == null ? null : data.optJSONArray(key);
    }

    public JSONObject optJSONObject(String key) {
        return data == null ? null : data.optJSONObject(key);
    }

    public void put(String key, Object value) {
        // data is created on the first put, so a frame that never gets a field keeps data null and
        // has an empty body.
        if (data == null) {
            data = new JSONObject();
        }
        try {
            data.put(key, value);
        } catch (JSONException ex) {
            ValueUtils.logError(ResponseData.class, ex);
        }
    }

    /**
     * The frame as PacketFrameReader reads it: 2 header bytes, the content length, cmd, content.
     */
    public byte[] toBytes() {
        byte[] body = data == null ? new byte[0] : data.toString().getBytes(StandardCharsets.UTF_8);
        // Example: a PING with no fields has an empty body, so 8 bytes are written: 0, 0, the
        // length 0 as four bytes, then cmd 2 as two bytes. ByteBuffer is big-endian by default, so
        // the length and cmd go high byte first.
        ByteBuffer buffer = ByteBuffer.allocate(8 + body.length);
        buffer.put((byte) 0).put((byte) 0).putInt(body.length).putShort(cmd).put(body);
        return buffer.array();
    }
}
