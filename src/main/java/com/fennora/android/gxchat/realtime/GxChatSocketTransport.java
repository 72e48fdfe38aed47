/*
 * Abstracts a socket connection that is opened with a URL, bearer token and Listener, sends text
 * or JSON, and reports open, message, failure and close back to that Listener.
 */
package com.fennora.android.gxchat.realtime;

import org.json.JSONObject;

public interface GxChatSocketTransport {
    void connect(String url, String bearerToken, Listener listener);

    void sendText(String text);

    void sendJson(JSONObject value);

    void close();

    interface Listener {
        void onOpen();

        void onMessage(JSONObject message);

        void onFailure(Exception error);

        void onClose();
    }
}
