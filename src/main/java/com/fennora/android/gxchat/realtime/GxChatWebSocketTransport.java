/*
 * Opens a WebSocket to the realtime server and forwards its open, message, close and error
 * callbacks to one listener, sending the bearer token as an Authorization header. The current
 * client sits in a volatile field shared by connect, send and close. Because connect closes the
 * previous client first, one instance holds at most one client.
 */
package com.fennora.android.gxchat.realtime;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/** The realtime socket over WebSocket (Java-WebSocket); one instance serves every reconnect. */
public final class GxChatWebSocketTransport implements GxChatSocketTransport {
    private volatile WebSocketClient client;

    public GxChatWebSocketTransport() {
    }

    @Override
    public void connect(String url, String bearerToken, final Listener listener) {
        close();
        Map<String, String> headers = new HashMap<>();
        // A null or blank token sends no header; otherwise it is trimmed.
        if (bearerToken != null && !bearerToken.trim().isEmpty()) {
            headers.put("Authorization", "Bearer " + bearerToken.trim());
        }
        WebSocketClient next = new WebSocketClient(URI.create(url), headers) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                listener.onOpen();
            }

            @Override
            public void onMessage(String text) {
                JSONObject message;
                try {
                    // A frame that is not a JSON object, such as plain text or an array, is
                    // wrapped as {"type":"text","data":text}, so the listener always gets an
                    // object.
                    message = new JSONObject(text);
                } catch (JSONException notAnObject) {
                    // The frame parser unwraps {"type":"text","data":...} envelopes itself.
                    message = new JSONObject();
                    try {
                        message.put("type", "text").put("data", text);
                    } catch (JSONException ignored) {
                        // If even the wrapper cannot be built, the frame is dropped.
                        return;
                    }
                }
                listener.onMessage(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                listener.onClose();
            }

            @Override
            public void onError(Exception error) {
                listener.onFailure(error);
            }
        };
        client = next;
        // The library connects on its own thread, so this returns before the socket is open;
        // onOpen reports when it is.
        next.connect();
    }

    @Override
    public void sendText(String text) {
        // The field is read once into a local, so a close on another thread cannot clear it
        // between the null check and the send.
        WebSocketClient current = client;
        if (current == null) {
            throw new IllegalStateException("socket is closed");
        }
        current.send(text);
    }

    @Override
    public void sendJson(JSONObject value) {
        sendText(value.toString());
    }

    @Override
    public void close() {
        WebSocketClient current = client;
        // The field is cleared before closing, so a send after close fails with
        // IllegalStateException.
        client = null;
        if (current != null) {
            current.close();
        }
    }
}
