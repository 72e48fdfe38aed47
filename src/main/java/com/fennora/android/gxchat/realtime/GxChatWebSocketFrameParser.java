/*
 * Turns one raw text frame into a list of JSON event objects. parseTextFrame tries a Socket.IO
 * "42[...]" packet first and then plain JSON. Objects go through unwrapObject, which returns typed
 * objects and otherwise digs into text envelopes or data and payload fields. Arrays go through
 * unwrapArray, which lets a leading string act as the event type. Blank, scalar or malformed input
 * yields an empty list rather than an exception.
 */
package com.fennora.android.gxchat.realtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class GxChatWebSocketFrameParser {
    /**
     * Once unwrapObject reaches depth 4, the object is returned as is, typed or not; unwrapArray
     * restarts at depth 0, so the cap only limits object-to-object nesting.
     */
    private static final int MAX_UNWRAP_DEPTH = 3;

    private GxChatWebSocketFrameParser() {
    }

    /**
     * The Socket.IO form is tried first because a frame like 42["chat",{...}] is not valid JSON as
     * a whole; if that yields nothing, the whole frame is parsed, and "42..." then gives null.
     */
    static List<JSONObject> parseTextFrame(String rawFrame) {
        String trimmed = trimToNull(rawFrame);
        if (trimmed == null) {
            return Collections.emptyList();
        }
        List<JSONObject> socketIoEvents = parseSocketIoEventArray(trimmed);
        if (!socketIoEvents.isEmpty()) {
            return socketIoEvents;
        }
        Object parsed = parseJsonValue(trimmed);
        if (parsed instanceof JSONObject) {
            return unwrapObject((JSONObject) parsed, 0);
        }
        if (parsed instanceof JSONArray) {
            return unwrapArray((JSONArray) parsed);
        }
        return Collections.emptyList();
    }

    // Socket.IO event packets are prefixed with "42" followed by a JSON array.
    private static List<JSONObject> parseSocketIoEventArray(String frame) {
        if (!frame.startsWith("42")) {
            return Collections.emptyList();
        }
        // Whitespace after the prefix is allowed; "42" alone or "42abc" yields an empty list.
        String payload = trimToNull(frame.substring(2));
        if (payload == null || !payload.startsWith("[")) {
            return Collections.emptyList();
        }
        Object parsed = parseJsonValue(payload);
        if (!(parsed instanceof JSONArray)) {
            return Collections.emptyList();
        }
        return unwrapArray((JSONArray) parsed);
    }

    private static List<JSONObject> unwrapArray(JSONArray array) {
        if (array.length() == 0) {
            return Collections.emptyList();
        }
        List<JSONObject> out = new ArrayList<>();
        // Only the first non-blank string becomes the pending type, and it is never reset:
        // ["new_message",{"id":1},{"id":2}] yields two objects typed new_message unless one
        // already has a type; later strings are ignored.
        String pendingEventType = null;
        for (int i = 0; i < array.length(); i++) {
            Object value = array.opt(i);
            if (value instanceof String && pendingEventType == null) {
                pendingEventType = trimToNull((String) value);
                continue;
            }
            if (value instanceof JSONObject) {
                // Adding the type on a copy leaves the parsed array's object unchanged, unless
                // copying fails and the original comes back.
                JSONObject object = copyObject((JSONObject) value);
                if (pendingEventType != null && eventType(object) == null) {
                    try {
                        object.put("type", pendingEventType);
                    } catch (Exception ignored) {
                    }
                }
                out.addAll(unwrapObject(object, 0));
                continue;
            }
            if (value instanceof JSONArray) {
                // Nested arrays are unwrapped on their own and do not inherit this array's pending
                // type.
                out.addAll(unwrapArray((JSONArray) value));
            }
        }
        return out;
    }

    private static List<JSONObject> unwrapObject(JSONObject object, int depth) {
        if (depth > MAX_UNWRAP_DEPTH) {
            return Collections.singletonList(object);
        }
        // A type found directly or through a name key ends the search, except for a "text"
        // envelope, which is opened below instead.
        JSONObject normalized = normalizeEventNameIfNeeded(object);
        if (eventType(normalized) != null && !isNativeTextEnvelope(normalized)) {
            return Collections.singletonList(normalized);
        }

        // Nested content is looked up in data, then payload, then message, skipping JSON null
        // values.
        Object nested = firstValue(object, "data", "payload", "message");
        // For example {"type":"text","data":"{\"type\":\"typing\"}"} is parsed and unwrapped one
        // level deeper; a string that is not JSON yields nothing.
        if (isNativeTextEnvelope(object) && nested instanceof String) {
            Object parsedNested = parseJsonValue((String) nested);
            if (parsedNested instanceof JSONObject) {
                return unwrapObject((JSONObject) parsedNested, depth + 1);
            }
            if (parsedNested instanceof JSONArray) {
                return unwrapArray((JSONArray) parsedNested);
            }
            return Collections.emptyList();
        }
        if (isNativeTextEnvelope(object) && nested instanceof JSONObject) {
            return unwrapObject((JSONObject) nested, depth + 1);
        }

        // Untyped objects get a second look: the first present data or payload object if it has a
        // type, else data or payload as text. An untyped data object is stringified to its JSON
        // there, so it is unwrapped too; message is not checked here.
        if (eventType(normalized) == null) {
            JSONObject nestedObject = firstObject(object.optJSONObject("data"), object.optJSONObject("payload"));
            if (nestedObject != null && eventType(nestedObject) != null) {
                return unwrapObject(nestedObject, depth + 1);
            }
            Object fromStringNested = parseJsonValue(firstNonEmpty(optString(object, "data"), optString(object, "payload")));
            if (fromStringNested instanceof JSONObject) {
                return unwrapObject((JSONObject) fromStringNested, depth + 1);
            }
            if (fromStringNested instanceof JSONArray) {
                return unwrapArray((JSONArray) fromStringNested);
            }
        }
        // Typed objects reach this point only as text envelopes whose nested value is neither a
        // string nor an object; untyped objects are dropped.
        return eventType(normalized) == null ? Collections.emptyList() : Collections.singletonList(normalized);
    }

    /**
     * Sets type from event_name, eventName or name, taking the first non-blank one.
     */
    private static JSONObject normalizeEventNameIfNeeded(JSONObject object) {
        if (eventType(object) != null) {
            return object;
        }
        String eventName = firstNonEmpty(
                optString(object, "event_name"),
                optString(object, "eventName"),
                optString(object, "name"));
        if (eventName == null) {
            return object;
        }
        JSONObject copy = copyObject(object);
        try {
            copy.put("type", eventName);
        } catch (Exception ignored) {
        }
        return copy;
    }

    private static String eventType(JSONObject object) {
        if (object == null) {
            return null;
        }
        // The first key in the contract's order with a non-null value decides, even if that value
        // is blank.
        for (String key : GxChatRealtimeContract.EVENT_TYPE_KEYS) {
            String value = optString(object, key);
            if (value != null) {
                return GxChatRealtimeContract.normalizeEventType(value);
            }
        }
        return null;
    }

    private static boolean isNativeTextEnvelope(JSONObject object) {
        String type = optString(object, "type");
        if (type == null) {
            return false;
        }
        // Only the type key is checked, and "text" in any letter case marks an envelope.
        return "text".equals(type.toLowerCase(Locale.US)) || "Text".equals(type);
    }

    /**
     * Only text starting with { or [ is parsed; malformed JSON and the word null give null.
     */
    private static Object parseJsonValue(String raw) {
        String trimmed = trimToNull(raw);
        if (trimmed == null) {
            return null;
        }
        try {
            if (trimmed.startsWith("{")) {
                return new JSONObject(trimmed);
            }
            if (trimmed.startsWith("[")) {
                return new JSONArray(trimmed);
            }
        } catch (Exception ignored) {
            return null;
        }
        return null;
    }

    private static Object firstValue(JSONObject object, String... keys) {
        if (object == null || keys == null) {
            return null;
        }
        for (String key : keys) {
            if (object.has(key) && !object.isNull(key)) {
                return object.opt(key);
            }
        }
        return null;
    }

    /**
     * Returns the first non-null argument, whether or not it carries a type.
     */
    private static JSONObject firstObject(JSONObject... objects) {
        if (objects == null) {
            return null;
        }
        for (JSONObject object : objects) {
            if (object != null) {
                return object;
            }
        }
        return null;
    }

    private static String optString(JSONObject object, String key) {
        if (object == null || !object.has(key) || object.isNull(key)) {
            return null;
        }
        Object value = object.opt(key);
        // Values that are not strings are converted to text: a number becomes its digits, an
        // object becomes its JSON text.
        return value == null ? null : String.valueOf(value);
    }

    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            String trimmed = trimToNull(value);
            if (trimmed != null) {
                return trimmed;
            }
        }
        return null;
    }

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        // "null" in any case counts as blank, so it never becomes an event type or JSON input.
        return trimmed.isEmpty() || "null".equalsIgnoreCase(trimmed) ? null : trimmed;
    }

    /**
     * Copies by serializing and reparsing; on failure the same instance is returned, so later puts
     * change the caller's object.
     */
    private static JSONObject copyObject(JSONObject object) {
        try {
            return new JSONObject(object.toString());
        } catch (Exception ignored) {
            return object;
        }
    }
}
