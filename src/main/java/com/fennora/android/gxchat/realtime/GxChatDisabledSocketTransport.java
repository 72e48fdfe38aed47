package com.fennora.android.gxchat.realtime;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Транспорт-заглушка с отключённым WebSocket.
 *
 * Клиент сразу получает ошибку подключения и переключается на polling.
 */
public final class GxChatDisabledSocketTransport implements GxChatSocketTransport {
    private Listener listener;

    @Override
    public void connect(String url, String token, Listener listener) {
        this.listener = listener;
        listener.onFailure(new IOException("WebSocket transport disabled"));
    }

    @Override
    public void sendJson(JSONObject payload) {
        // WebSocket отключён: отправка игнорируется.
    }

    @Override
    public void sendText(String text) {
        // WebSocket отключён: отправка игнорируется.
    }

    @Override
    public void close() {
        listener = null;
    }
}
