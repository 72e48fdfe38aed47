/*
 * Wraps one parsed realtime frame and reads its fields by trying, in order, the alternative key
 * names the contract lists. fromJson drops frames without a type and control frames, so callers
 * only see real events. The id getters look at the top level first and fall back to the nested
 * message object. Missing or unreadable ids come back as 0, and missing strings as null.
 */
package com.fennora.android.gxchat.realtime;

import org.json.JSONObject;

/** One realtime event, read through the key lists of {@link GxChatRealtimeContract}. */
public final class GxChatRealtimeEvent {
    private final String type;
    private final JSONObject raw;

    private GxChatRealtimeEvent(String type, JSONObject raw) {
        this.type = type;
        this.raw = raw;
    }

    /** The event of a frame, or null for a frame that is no event (no type, or a ping/pong). */
    public static GxChatRealtimeEvent fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        String type = GxChatRealtimeContract.normalizeEventType(firstString(json, GxChatRealtimeContract.EVENT_TYPE_KEYS));
        if (type == null || GxChatRealtimeTransportPolicy.isControlEventType(type)) {
            return null;
        }
        return new GxChatRealtimeEvent(type, json);
    }

    public String getType() {
        return type;
    }

    public JSONObject getRaw() {
        return raw;
    }

    public long getRealtimeEventId() {
        return toLong(firstValue(raw, GxChatRealtimeContract.REALTIME_EVENT_ID_KEYS));
    }

    /** The message the event carries: "message", or the one under "data" or "payload". */
    public JSONObject getMessage() {
        JSONObject message = raw.optJSONObject("message");
        // A top-level "message" wins. Otherwise data.message is taken before payload.message,
        // since the null check keeps the first match.
        for (String container : new String[]{"data", "payload"}) {
            JSONObject nested = raw.optJSONObject(container);
            if (message == null && nested != null) {
                message = nested.optJSONObject("message");
            }
        }
        return message;
    }

    public String getSessionId() {
        String sessionId = firstString(raw, GxChatRealtimeContract.SESSION_ID_KEYS);
        JSONObject message = getMessage();
        // A top-level session id takes precedence; the nested message is asked only when it is
        // absent.
        return sessionId != null || message == null ? sessionId : firstString(message, GxChatRealtimeContract.SESSION_ID_KEYS);
    }

    public long getMessageId() {
        long id = toLong(firstValue(raw, GxChatRealtimeContract.MESSAGE_ID_KEYS));
        JSONObject message = getMessage();
        // Zero or negative at the top level counts as missing, so the message's id is tried; with
        // neither present the result is 0.
        return id > 0L || message == null ? id : toLong(firstValue(message, GxChatRealtimeContract.MESSAGE_ID_KEYS));
    }

    /** The agent draft of a draft event: "draft", else "payload" or "data". */
    public JSONObject getDraftPayload() {
        JSONObject draft = raw.optJSONObject("draft");
        if (draft == null) {
            draft = raw.optJSONObject("payload");
        }
        // Unlike getMessage, "payload" is tried here before "data".
        return draft != null ? draft : raw.optJSONObject("data");
    }

    public String getStreamDelta() {
        return GxChatRealtimeContract.extractStreamDelta(raw, raw);
    }

    private static Object firstValue(JSONObject json, Iterable<String> keys) {
        for (String key : keys) {
            // Keys that are absent or hold JSON null are skipped, so a later key in the list can
            // still supply the value.
            if (json.has(key) && !json.isNull(key)) {
                return json.opt(key);
            }
        }
        return null;
    }

    private static String firstString(JSONObject json, Iterable<String> keys) {
        Object value = firstValue(json, keys);
        // A nested object counts as no string, and numbers become text, e.g. 42 gives "42". Blank
        // text becomes null.
        String text = value == null || value instanceof JSONObject ? null : String.valueOf(value).trim();
        return text == null || text.isEmpty() ? null : text;
    }

    private static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            // Numbers are truncated above (3.9 gives 3). Strings are trimmed and parsed here, e.g.
            // " 17 " gives 17. Unparsable text gives 0, the same as a missing value.
            return value == null ? 0L : Long.parseLong(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
