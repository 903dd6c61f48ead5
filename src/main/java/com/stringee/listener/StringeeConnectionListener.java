/*
 * Callbacks for a client's connection: connect and disconnect with an isReconnecting flag, errors
 * carried as a StringeeError, a request for a new token, incoming calls of two kinds, and custom
 * or topic messages given as JSON with the sender's id.
 */
package com.stringee.listener;

import com.stringee.StringeeClient;
import com.stringee.call.StringeeCall;
import com.stringee.call.StringeeCall2;
import com.stringee.exception.StringeeError;

import org.json.JSONObject;

public interface StringeeConnectionListener {
    void onConnectionConnected(StringeeClient client, boolean isReconnecting);

    void onConnectionDisconnected(StringeeClient client, boolean isReconnecting);

    void onIncomingCall(StringeeCall call);

    void onIncomingCall2(StringeeCall2 call);

    void onConnectionError(StringeeClient client, StringeeError error);

    void onRequestNewToken(StringeeClient client);

    void onCustomMessage(String from, JSONObject message);

    void onTopicMessage(String from, JSONObject message);
}
