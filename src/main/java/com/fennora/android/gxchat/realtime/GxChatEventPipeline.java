/*
 * Turns a raw JSON object into typed realtime events for a single listener. dispatch re-serializes
 * the object and runs it through GxChatWebSocketFrameParser, which may yield zero or more frames.
 * Each frame is mapped with GxChatRealtimeEvent.fromJson, and frames that give null are dropped.
 */
package com.fennora.android.gxchat.realtime;

import java.util.List;

import org.json.JSONObject;

/** Нормализует входящие JSON-события до явной доменной модели и передаёт слушателю. */
public final class GxChatEventPipeline {
    public interface Listener {
        void onRealtimeEvent(GxChatRealtimeEvent event);
    }

    /**
     * Can be swapped at any time. dispatch copies it into a local once, so clearing it
     * mid-dispatch cannot cause a null call inside the loop.
     */
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void dispatch(JSONObject item) {
        Listener currentListener = listener;
        if (item == null || currentListener == null) {
            return;
        }

        // Кадр разбирается общим парсером; нераспознанные события пропускаются.
        List<JSONObject> frames = GxChatWebSocketFrameParser.parseTextFrame(item.toString());
        if (frames.isEmpty()) {
            return;
        }
        for (JSONObject frame : frames) {
            GxChatRealtimeEvent event = GxChatRealtimeEvent.fromJson(frame);
            if (event != null) {
                currentListener.onRealtimeEvent(event);
            }
        }
    }
}
