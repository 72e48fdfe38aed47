/*
 * Parses and holds a chat session's read markers: last read id, two separate first-unread ids,
 * last unread id, unread count, and two flags. fromResponse finds a nested read-state object in a
 * server response, at top level or under "data", and passes it to fromJson. fromJson reads each
 * field under several key spellings and hands the values to the constructor. The constructor
 * clamps negative numbers to zero and derives hasUnread, so every instance keeps those bounds
 * however it was built. isEmpty reports when no read data is present.
 */
package com.fennora.android.gxchat.model;

import org.json.JSONObject;

public final class GxChatReadState {
    private final String sessionId;
    private final long lastReadChatMessageId;
    private final long firstUnreadChatMessageId;
    private final long firstUnreadMessageId;
    private final long lastUnreadChatMessageId;
    private final int unreadCount;
    /**
     * True when the flag was passed in or any unread count or first-unread id is positive; the
     * constructor derives this.
     */
    private final boolean hasUnread;
    /**
     * Either the explicit server flag or the value fromJson infers from the read markers.
     */
    private final boolean schemaReady;

    public GxChatReadState(
            String sessionId,
            long lastReadChatMessageId,
            long firstUnreadChatMessageId,
            long firstUnreadMessageId,
            long lastUnreadChatMessageId,
            int unreadCount,
            boolean hasUnread,
            boolean schemaReady
    ) {
        // The session id is trimmed, and blank or "null" text is stored as "", never as null.
        this.sessionId = trimToEmpty(sessionId);
        this.lastReadChatMessageId = Math.max(0L, lastReadChatMessageId);
        this.firstUnreadChatMessageId = Math.max(0L, firstUnreadChatMessageId);
        this.firstUnreadMessageId = Math.max(0L, firstUnreadMessageId);
        this.lastUnreadChatMessageId = Math.max(0L, lastUnreadChatMessageId);
        this.unreadCount = Math.max(0, unreadCount);
        // Forced to true when the count or a first-unread id is positive. For example, a false
        // flag with unreadCount 3 still yields true. A positive lastUnreadChatMessageId alone does
        // not set it.
        this.hasUnread = hasUnread || this.unreadCount > 0 || this.firstUnreadChatMessageId > 0L || this.firstUnreadMessageId > 0L;
        this.schemaReady = schemaReady;
    }

    public static GxChatReadState empty() {
        return new GxChatReadState("", 0L, 0L, 0L, 0L, 0, false, false);
    }

    public static GxChatReadState fromResponse(JSONObject response) {
        if (response == null) {
            return empty();
        }
        JSONObject data = response.optJSONObject("data");
        // Top-level objects are preferred over those under "data". Within each level the order is
        // "read_state", then "readState", then "unread".
        JSONObject source = firstObject(
                response.optJSONObject("read_state"),
                response.optJSONObject("readState"),
                response.optJSONObject("unread"),
                data == null ? null : data.optJSONObject("read_state"),
                data == null ? null : data.optJSONObject("readState"),
                data == null ? null : data.optJSONObject("unread")
        );
        // If no nested object is found, the response itself is parsed, so flat responses that
        // carry the fields directly also work.
        return fromJson(source == null ? response : source);
    }

    public static GxChatReadState fromJson(JSONObject json) {
        if (json == null) {
            return empty();
        }
        String sessionId = firstNonEmpty(
                optString(json, "session_id"),
                optString(json, "sessionId"),
                optString(json, "chat_session_key"),
                optString(json, "chatSessionKey")
        );
        // Falls back to the next key pair only when the earlier one is absent, zero, negative or
        // unparsable, because firstPositiveLong skips non-positive values.
        long lastReadChatMessageId = firstPositiveLong(
                toLong(firstValue(json, "last_read_chat_message_id", "lastReadChatMessageId")),
                toLong(firstValue(json, "last_read_id", "lastReadId"))
        );
        // The manual-unread id is used only when neither first-unread key pair yields a positive
        // id.
        long firstUnreadChatMessageId = firstPositiveLong(
                toLong(firstValue(json, "first_unread_chat_message_id", "firstUnreadChatMessageId")),
                toLong(firstValue(json, "first_unread_id", "firstUnreadId")),
                toLong(firstValue(json, "manual_unread_from_chat_message_id", "manualUnreadFromChatMessageId"))
        );
        long firstUnreadMessageId = firstPositiveLong(
                toLong(firstValue(json, "first_unread_message_id", "firstUnreadMessageId")),
                toLong(firstValue(json, "first_unread_us_message_id", "firstUnreadUsMessageId"))
        );
        long lastUnreadChatMessageId = firstPositiveLong(
                toLong(firstValue(json, "last_unread_chat_message_id", "lastUnreadChatMessageId")),
                toLong(firstValue(json, "last_unread_id", "lastUnreadId"))
        );
        // For example, {"unread_count":0,"count":5} gives 5, because the zero is skipped.
        int unreadCount = firstPositiveInt(
                toInt(firstValue(json, "unread_count", "unreadCount")),
                toInt(firstValue(json, "count"))
        );
        // Only the first of the four keys that is present and non-null is read. So "has_unread":
        // false hides a later "manually_marked": true.
        boolean hasUnread = normalizeBoolean(firstValue(json, "has_unread", "hasUnread", "manually_marked", "manuallyMarked"));
        // Without an explicit flag, any read-state data implies the server schema is in place
        boolean schemaReady = json.has("schema_ready") || json.has("schemaReady")
                ? normalizeBoolean(firstValue(json, "schema_ready", "schemaReady"))
                : (lastReadChatMessageId > 0L
                || firstUnreadChatMessageId > 0L
                || firstUnreadMessageId > 0L
                || unreadCount > 0);
        return new GxChatReadState(
                sessionId,
                lastReadChatMessageId,
                firstUnreadChatMessageId,
                firstUnreadMessageId,
                lastUnreadChatMessageId,
                unreadCount,
                hasUnread,
                schemaReady
        );
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getLastReadChatMessageId() {
        return lastReadChatMessageId;
    }

    public long getFirstUnreadChatMessageId() {
        return firstUnreadChatMessageId;
    }

    public long getFirstUnreadMessageId() {
        return firstUnreadMessageId;
    }

    public long getLastUnreadChatMessageId() {
        return lastUnreadChatMessageId;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public boolean hasUnread() {
        return hasUnread;
    }

    public boolean isSchemaReady() {
        return schemaReady;
    }

    /**
     * Unlike hasUnread, this also checks the last read id, so a state whose only data is a
     * positive lastReadChatMessageId is not empty. sessionId and lastUnreadChatMessageId are
     * ignored.
     */
    public boolean isEmpty() {
        return !hasUnread
                && lastReadChatMessageId <= 0L
                && firstUnreadChatMessageId <= 0L
                && firstUnreadMessageId <= 0L
                && unreadCount <= 0;
    }

    /**
     * Returns the value of the first key, in argument order, that is present with a non-null
     * value.
     */
    private static Object firstValue(JSONObject json, String... keys) {
        if (json == null || keys == null) {
            return null;
        }
        for (String key : keys) {
            if (json.has(key) && !json.isNull(key)) {
                return json.opt(key);
            }
        }
        return null;
    }

    private static JSONObject firstObject(JSONObject... values) {
        if (values == null) {
            return null;
        }
        for (JSONObject value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    private static String optString(JSONObject json, String key) {
        return json != null && json.has(key) && !json.isNull(key) ? String.valueOf(json.opt(key)) : null;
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

    private static String trimToEmpty(String value) {
        String trimmed = trimToNull(value);
        return trimmed == null ? "" : trimmed;
    }

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return !trimmed.isEmpty() && !"null".equalsIgnoreCase(trimmed) ? trimmed : null;
    }

    /**
     * Booleans pass through unchanged. Numbers count as true when their int value is non-zero, so
     * 0.5 truncates to 0 and gives false. Text is true only for "1", "true", "yes" or "on",
     * ignoring case; anything else, including "0", gives false.
     */
    private static boolean normalizeBoolean(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        if (value == null) {
            return false;
        }
        String text = String.valueOf(value).trim();
        return "1".equals(text)
                || "true".equalsIgnoreCase(text)
                || "yes".equalsIgnoreCase(text)
                || "on".equalsIgnoreCase(text);
    }

    /**
     * Returns the first value above zero, or 0 when none is.
     */
    private static int firstPositiveInt(int... values) {
        if (values == null) {
            return 0;
        }
        for (int value : values) {
            if (value > 0) {
                return value;
            }
        }
        return 0;
    }

    private static long firstPositiveLong(long... values) {
        if (values == null) {
            return 0L;
        }
        for (long value : values) {
            if (value > 0L) {
                return value;
            }
        }
        return 0L;
    }

    /**
     * Numbers are truncated to int. Text is parsed after trimming, and anything unparsable, such
     * as "12.5", returns 0 instead of throwing.
     */
    private static int toInt(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value != null) {
            try {
                return Integer.parseInt(String.valueOf(value).trim());
            } catch (Exception ignored) {
            }
        }
        return 0;
    }

    /**
     * For example, "  42 " gives 42 and "abc" gives 0.
     */
    private static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value != null) {
            try {
                return Long.parseLong(String.valueOf(value).trim());
            } catch (Exception ignored) {
            }
        }
        return 0L;
    }
}
