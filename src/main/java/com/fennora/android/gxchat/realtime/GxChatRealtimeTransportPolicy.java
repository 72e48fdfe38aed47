/*
 * Holds the shared rules for the realtime link: the ping and pong control event names, connection
 * state labels, timing intervals in seconds, a ping payload builder and a stepped reconnect delay
 * schedule.
 */
package com.fennora.android.gxchat.realtime;

import org.json.JSONObject;

public final class GxChatRealtimeTransportPolicy {
    public static final String CONTROL_PING = "ping";
    public static final String CONTROL_PONG = "pong";
    public static final String STATE_CONNECTING = "подключение…";
    public static final String STATE_ONLINE = "онлайн";
    public static final String STATE_POLLING = "polling";
    public static final long WATCH_TOUCH_SECONDS = 25L;
    public static final long OFFLINE_POLL_SECONDS = 12L;

    private GxChatRealtimeTransportPolicy() {
    }

    /**
     * Builds {"type":"ping"}; any exception from put is swallowed, so the object comes back empty
     * instead of throwing.
     */
    public static JSONObject newPingPayload() {
        JSONObject payload = new JSONObject();
        try {
            payload.put("type", CONTROL_PING);
        } catch (Exception ignored) {
        }
        return payload;
    }

    /**
     * A null type returns false, because equals is called on the constant.
     */
    public static boolean isControlEventType(String type) {
        return CONTROL_PING.equals(type) || CONTROL_PONG.equals(type);
    }

    /**
     * The delay grows with the attempt count and is capped: 0 or below gives 1s, 1 gives 2s, 2
     * gives 5s, 3 gives 10s, and 4 or more gives 30s.
     */
    public static long reconnectDelaySeconds(int attempt) {
        if (attempt <= 0) {
            return 1L;
        }
        if (attempt == 1) {
            return 2L;
        }
        if (attempt == 2) {
            return 5L;
        }
        if (attempt == 3) {
            return 10L;
        }
        return 30L;
    }
}
