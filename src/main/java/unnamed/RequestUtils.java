/*
 * Writes a result code and a message into a ResponseData under field names the caller picks, code
 * first.
 */
package unnamed;

public final class RequestUtils {

    public static void putFields(int code, ResponseData data, String codeField, String messageField, String message) {
        data.put(codeField, code);
        data.put(messageField, message);
    }

}
