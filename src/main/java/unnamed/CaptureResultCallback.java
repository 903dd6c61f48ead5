/*
 * Receives the result of a local video snapshot that a remote user asked for, and answers that
 * user with a "capture-result" custom message carrying the same requestId. Success sends status 1
 * with the image encoded by ValueUtils.toBase64, and failure sends status 0 with no image.
 * CustomMessageHandler creates it for "capture-request" messages.
 */
package unnamed;

import android.graphics.Bitmap;

import com.stringee.call.StringeeCall2;
import com.stringee.exception.StringeeError;
import com.stringee.messaging.listeners.CallbackListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class CaptureResultCallback extends CallbackListener {
    /**
     * Sent back so the requester can match the reply to its request.
     */
    public final String requestId;
    /**
     * User id that the reply is sent to.
     */
    public final String fromUser;
    public final StringeeCall2 call;

    public CaptureResultCallback(StringeeCall2 c, String rqId, String fu) {
        call = c;
        requestId = rqId;
        fromUser = fu;
    }

    @Override
    public final void onError(StringeeError error) {
        // The base class handles the error first, then the failure reply is sent. A JSONException
        // while building the reply is only logged, and the requester then gets nothing.
        super.onError(error);
        try {
            JSONObject response = new JSONObject();
            response.put("type", "capture-result");
            response.put("requestId", requestId);
            response.put("status", 0);
            call.client.sendCustomMessage(fromUser, response, new CaptureResultSendListener());
        } catch (JSONException e) {
            Logger.getLogger(StringeeCall2.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    @Override
    public final void onSuccess(Object obj) {
        // The cast requires the snapshot result to be a Bitmap.
        Bitmap bitmap = (Bitmap) obj;
        try {
            JSONObject response = new JSONObject();
            response.put("type", "capture-result");
            response.put("requestId", requestId);
            response.put("status", 1);
            response.put("image-base64", ValueUtils.toBase64(bitmap));
            call.client.sendCustomMessage(fromUser, response, new NoOpStatusListener());
        } catch (JSONException e) {
            Logger.getLogger(StringeeCall2.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
