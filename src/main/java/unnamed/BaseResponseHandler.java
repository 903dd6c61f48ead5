/*
 * Every handler implements handle, which gets the parsed frame and the client it belongs to; the
 * one static handlerRegistry is shared by all handlers.
 */
package unnamed;

import com.stringee.StringeeClient;

/**
 * Base of every frame handler. ReconnectingFrameHandler looks the handler up by the frame's cmd.
 */
public abstract class BaseResponseHandler {
    public static final HandlerRegistry handlerRegistry = new HandlerRegistry();

    public abstract void handle(ResponseData response, StringeeClient client);
}
