/*
 * Parses one streamed, in-progress message draft from JSON into an immutable snapshot. fromJson
 * records the wrapper and draft in GxChatSessionIdentityRegistry and resolves a session key. It
 * rejects drafts with no session, no draft id or a draft id of "0", and derives the state, a
 * session:thread:draftId key, a version, and an expiry from a TTL clamped to 1..30 seconds.
 * Entities and meta are copied through their JSON text on construction, and again in getEntities
 * and getMeta, so callers never share the stored objects. State maps raw state and event names
 * onto five values, of which all but ACTIVE are terminal.
 */
package com.fennora.android.gxchat.model;

import com.fennora.android.gxchat.store.GxChatSessionIdentityRegistry;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GxChatMessageDraft {
    /**
     * Built by fromJson as session, thread (or "main") and draft id joined by colons.
     */
    private final String key;
    private final String chatId;
    private final String sessionId;
    private final Long chatSessionId;
    private final String messageThreadId;
    private final String draftId;
    /**
     * The first positive value of version, seq or updated_at_ms, else the parse time in
     * milliseconds.
     */
    private final long version;
    private final State state;
    private final String text;
    private final String parseMode;
    private final JSONArray entities;
    private final int ttlSeconds;
    private final long expiresAtMs;
    private final String actorType;
    private final String actorId;
    private final String actorName;
    private final String finalMessageId;
    private final Long finalChatMessageId;
    private final JSONObject meta;
    /**
     * Local time of parsing, not a server timestamp.
     */
    private final long updatedAtMs;

    private GxChatMessageDraft(
            String key,
            String chatId,
            String sessionId,
            Long chatSessionId,
            String messageThreadId,
            String draftId,
            long version,
            State state,
            String text,
            String parseMode,
            JSONArray entities,
            int ttlSeconds,
            long expiresAtMs,
            String actorType,
            String actorId,
            String actorName,
            String finalMessageId,
            Long finalChatMessageId,
            JSONObject meta,
            long updatedAtMs
    ) {
        this.key = key;
        this.chatId = chatId;
        this.sessionId = sessionId;
        this.chatSessionId = chatSessionId;
        this.messageThreadId = messageThreadId;
        this.draftId = draftId;
        this.version = version;
        this.state = state == null ? State.ACTIVE : state;
        this.text = text == null ? "" : text;
        // Trimmed by firstNonEmpty; a blank mode becomes "plain".
        this.parseMode = firstNonEmpty(parseMode, "plain");
        this.entities = copyArray(entities);
        // Clamped again here, e.g. 0 becomes 1 and 45 becomes 30.
        this.ttlSeconds = Math.max(1, Math.min(30, ttlSeconds));
        this.expiresAtMs = expiresAtMs;
        this.actorType = trimToNull(actorType);
        this.actorId = trimToNull(actorId);
        this.actorName = trimToNull(actorName);
        this.finalMessageId = trimToNull(finalMessageId);
        this.finalChatMessageId = finalChatMessageId;
        this.meta = copyObject(meta);
        this.updatedAtMs = updatedAtMs;
    }

    /**
     * Returns null when draft is null, no session can be found, or the draft id is missing or "0";
     * identityRegistry must be non-null.
     */
    public static GxChatMessageDraft fromJson(
            JSONObject draft,
            JSONObject wrapper,
            GxChatSessionIdentityRegistry identityRegistry
    ) {
        if (draft == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        // Both objects are recorded before resolveSessionKey runs, so the lookup runs after this
        // event's identifiers are stored.
        identityRegistry.remember(wrapper);
        identityRegistry.remember(draft);
        String normalizedSessionId = identityRegistry.resolveSessionKey(draft, wrapper);
        // Used only when the registry gives no key; chat ids are tried before session ids.
        String sessionId = trimToNull(normalizedSessionId != null ? normalizedSessionId : firstNonEmpty(
                optString(draft, "chat_id"),
                optString(draft, "chatId"),
                optString(draft, "session_id"),
                optString(draft, "sessionId"),
                optString(draft, "chat_session_id"),
                optString(draft, "chatSessionId")
        ));
        String draftId = firstNonEmpty(optString(draft, "draft_id"), optString(draft, "draftId"));
        if (sessionId == null || draftId == null || "0".equals(draftId)) {
            return null;
        }

        // An explicit state other than active wins; otherwise the event name decides. Example: no
        // state and event "draft.cancelled" gives ACTIVE first, then CANCELLED.
        Object rawEvent = firstValue(draft, "event", "event_name", "eventName");
        State state = State.fromRaw(firstValue(draft, "state"));
        if (state == State.ACTIVE && rawEvent != null) {
            state = State.fromRaw(rawEvent);
        }
        String messageThreadId = firstNonEmpty(optString(draft, "message_thread_id"), optString(draft, "messageThreadId"));
        // Example: session "s1", no thread, draft "d7" gives "s1:main:d7".
        String key = sessionId + ":" + (messageThreadId == null ? "main" : messageThreadId) + ":" + draftId;
        // The first positive value wins, e.g. version "0" and seq 12 give 12.
        long version = firstPositiveLong(
                toLong(firstValue(draft, "version")),
                toLong(firstValue(draft, "seq", "sequence")),
                toLong(firstValue(draft, "updated_at_ms", "updatedAtMs")),
                now
        );
        // A missing, zero or negative TTL becomes 30; a string "12.6" rounds to 13.
        int ttlSeconds = toInt(firstValue(draft, "ttl_seconds", "ttlSeconds"));
        if (ttlSeconds <= 0) ttlSeconds = 30;
        ttlSeconds = Math.max(1, Math.min(30, ttlSeconds));
        // An explicit expires_at wins; otherwise now plus the TTL, e.g. 30 seconds adds 30000 ms.
        long expiresAtMs = parseTimestampMs(firstValue(draft, "expires_at", "expiresAt"));
        if (expiresAtMs <= 0L) {
            expiresAtMs = now + ttlSeconds * 1000L;
        }

        // chatId falls back to sessionId. Text is read from "text" then "message" and is trimmed;
        // a missing entities array becomes empty.
        return new GxChatMessageDraft(
                key,
                firstNonEmpty(optString(draft, "chat_id"), optString(draft, "chatId"), sessionId),
                sessionId,
                positiveLongOrNull(toLong(firstValue(draft, "chat_session_id", "chatSessionId"))),
                messageThreadId,
                draftId,
                version,
                state,
                emptyIfNull(firstNonEmpty(optString(draft, "text"), optString(draft, "message"))),
                firstNonEmpty(optString(draft, "parse_mode"), optString(draft, "parseMode"), "plain"),
                draft.optJSONArray("entities"),
                ttlSeconds,
                expiresAtMs,
                firstNonEmpty(optString(draft, "actor_type"), optString(draft, "actorType")),
                firstNonEmpty(optString(draft, "actor_id"), optString(draft, "actorId")),
                firstNonEmpty(optString(draft, "actor_name"), optString(draft, "actorName")),
                firstNonEmpty(optString(draft, "final_message_id"), optString(draft, "finalMessageId")),
                positiveLongOrNull(toLong(firstValue(draft, "final_chat_message_id", "finalChatMessageId"))),
                draft.optJSONObject("meta"),
                now
        );
    }

    public String getKey() {
        return key;
    }

    public String getChatId() {
        return chatId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public Long getChatSessionId() {
        return chatSessionId;
    }

    public String getMessageThreadId() {
        return messageThreadId;
    }

    public String getDraftId() {
        return draftId;
    }

    public long getVersion() {
        return version;
    }

    public State getState() {
        return state;
    }

    public boolean isActive() {
        return state == State.ACTIVE;
    }

    public String getText() {
        return text;
    }

    public String getParseMode() {
        return parseMode;
    }

    public JSONArray getEntities() {
        return copyArray(entities);
    }

    public int getTtlSeconds() {
        return ttlSeconds;
    }

    public long getExpiresAtMs() {
        return expiresAtMs;
    }

    /**
     * The zero guard keeps a draft with no expiry from counting as expired; fromJson always sets a
     * positive value.
     */
    public boolean isExpired(long now) {
        return expiresAtMs > 0L && expiresAtMs <= now;
    }

    public String getActorType() {
        return actorType;
    }

    public String getActorId() {
        return actorId;
    }

    public String getActorName() {
        return actorName;
    }

    /**
     * actorName wins; otherwise an actor type of "bot" gives the bot label, and any other type, or
     * none, gives the agent label.
     */
    public String getActorLabel() {
        String label = firstNonEmpty(actorName);
        if (label != null) return label;
        String normalized = actorType == null ? "" : actorType.toLowerCase(Locale.US);
        boolean bot = "bot".equals(normalized);
        boolean agent = "agent".equals(normalized);
        return bot ? "Бот" : agent ? "Агент" : "Агент";
    }

    public String getFinalMessageId() {
        return finalMessageId;
    }

    public Long getFinalChatMessageId() {
        return finalChatMessageId;
    }

    public JSONObject getMeta() {
        return copyObject(meta);
    }

    /**
     * The camel-case name is tried before the snake-case one.
     */
    public String getMetaString(String camelName, String snakeName) {
        return firstNonEmpty(optString(meta, camelName), optString(meta, snakeName));
    }

    public long getUpdatedAtMs() {
        return updatedAtMs;
    }

    /**
     * The round trip through text gives a deep copy; null input or a parse failure gives an empty
     * array.
     */
    private static JSONArray copyArray(JSONArray input) {
        if (input == null) return new JSONArray();
        try {
            return new JSONArray(input.toString());
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    private static JSONObject copyObject(JSONObject input) {
        if (input == null) return new JSONObject();
        try {
            return new JSONObject(input.toString());
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * Returns the raw value of the first present, non-null name without converting it.
     */
    private static Object firstValue(JSONObject item, String... names) {
        if (item == null || names == null) return null;
        for (String name : names) {
            if (item.has(name) && !item.isNull(name)) {
                return item.opt(name);
            }
        }
        return null;
    }

    /**
     * Unlike the trimming lookup in GxChatMessageChannel, this does not trim and turns nested
     * objects into their JSON text; callers trim through firstNonEmpty.
     */
    private static String optString(JSONObject item, String name) {
        if (item == null || !item.has(name) || item.isNull(name)) return null;
        Object value = item.opt(name);
        return value == null ? null : String.valueOf(value);
    }

    private static String firstNonEmpty(String... values) {
        if (values == null) return null;
        for (String value : values) {
            String trimmed = trimToNull(value);
            if (trimmed != null) return trimmed;
        }
        return null;
    }

    private static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }

    private static String trimToNull(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        return trimmed.isEmpty() || "null".equalsIgnoreCase(trimmed) ? null : trimmed;
    }

    private static Long positiveLongOrNull(long value) {
        return value > 0L ? value : null;
    }

    /**
     * Returns 0 when no value is positive.
     */
    private static long firstPositiveLong(long... values) {
        if (values == null) return 0L;
        for (long value : values) {
            if (value > 0L) return value;
        }
        return 0L;
    }

    /**
     * Numbers are truncated by intValue (12.6 gives 12), while numeric strings are rounded ("12.6"
     * gives 13); anything unparsable gives 0.
     */
    private static int toInt(Object value) {
        if (value instanceof Number) return ((Number) value).intValue();
        if (value == null || JSONObject.NULL.equals(value)) return 0;
        try {
            return (int) Math.round(Double.parseDouble(String.valueOf(value).trim()));
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Integer parsing is tried first, then a rounded double, so "1.7e3" gives 1700; unparsable
     * text gives 0.
     */
    private static long toLong(Object value) {
        if (value instanceof Number) return ((Number) value).longValue();
        if (value == null || JSONObject.NULL.equals(value)) return 0L;
        try {
            return Long.parseLong(String.valueOf(value).trim());
        } catch (Exception ignored) {
            try {
                return Math.round(Double.parseDouble(String.valueOf(value).trim()));
            } catch (Exception ignored2) {
                return 0L;
            }
        }
    }

    // Numeric values below 1e11 are taken as seconds, larger ones as milliseconds.
    private static long parseTimestampMs(Object value) {
        if (value == null || JSONObject.NULL.equals(value)) return 0L;
        if (value instanceof Number) {
            long numeric = ((Number) value).longValue();
            return numeric > 0L && numeric < 100_000_000_000L ? numeric * 1000L : numeric;
        }
        String string = String.valueOf(value).trim();
        if (string.isEmpty() || "null".equalsIgnoreCase(string)) return 0L;
        try {
            double numeric = Double.parseDouble(string);
            if (numeric > 0) {
                return numeric < 100_000_000_000d ? Math.round(numeric * 1000d) : Math.round(numeric);
            }
        } catch (Exception ignored) {
        }
        return parseIsoTimestampMs(string);
    }

    /**
     * Patterns are tried in order, and a parse counts only if it consumes the whole string.
     * Patterns ending in a literal 'Z' are forced to UTC, the X patterns read the offset from the
     * text, and the plain date-time pattern uses the default time zone. No match gives 0.
     */
    private static long parseIsoTimestampMs(String iso) {
        String[] patterns = {
                "yyyy-MM-dd'T'HH:mm:ss.SSSX",
                "yyyy-MM-dd'T'HH:mm:ssX",
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "yyyy-MM-dd HH:mm:ss"
        };
        for (String pattern : patterns) {
            try {
                SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.US);
                if (pattern.endsWith("'Z'")) {
                    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
                ParsePosition position = new ParsePosition(0);
                Date parsed = formatter.parse(iso, position);
                if (parsed != null && position.getIndex() == iso.length()) {
                    return parsed.getTime();
                }
            } catch (Exception ignored) {
            }
        }
        return 0L;
    }

    public enum State {
        ACTIVE,
        FINALIZED,
        EXPIRED,
        CANCELLED,
        FAILED;

        /**
         * Null means active. A dotted event suffix is reduced first, e.g. "draft.finalized"
         * becomes "finalized"; "draft.done" has no listed suffix, so it stays as is and maps to
         * ACTIVE, as does any unknown text.
         */
        public static State fromRaw(Object value) {
            String normalized = value == null ? "active" : String.valueOf(value).trim().toLowerCase(Locale.US);
            if (normalized.endsWith(".finalized")) normalized = "finalized";
            else if (normalized.endsWith(".expired")) normalized = "expired";
            else if (normalized.endsWith(".cancelled") || normalized.endsWith(".canceled")) normalized = "cancelled";
            else if (normalized.endsWith(".failed")) normalized = "failed";

            if ("final".equals(normalized) || "finalized".equals(normalized) || "done".equals(normalized)) {
                return FINALIZED;
            }
            if ("expire".equals(normalized) || "expired".equals(normalized) || "timeout".equals(normalized)) {
                return EXPIRED;
            }
            if ("cancel".equals(normalized) || "cancelled".equals(normalized) || "canceled".equals(normalized)) {
                return CANCELLED;
            }
            if ("fail".equals(normalized) || "failed".equals(normalized) || "error".equals(normalized)) {
                return FAILED;
            }
            return ACTIVE;
        }

        /**
         * True for every state except ACTIVE.
         */
        public boolean isTerminal() {
            return this == FINALIZED || this == EXPIRED || this == CANCELLED || this == FAILED;
        }
    }
}
