package unnamed;

public final class RequestUtils {

    public static void putFields(int code, ResponseData data, String codeFiled, String messageFiled, String message) {
        data.put(codeFiled, code);
        data.put(messageFiled, message);
    }

}
