/*
 * Works out which GxChat session and message an incoming Intent asks to open, and whether it asks
 * to open the chat at all. It checks three sources in a fixed order: plain extras, then JSON
 * strings held in certain extras, then the Intent's data Uri. Each later source only fills a field
 * that is still unset, so the first non-empty session id and the first positive message id win.
 * The open flag is OR-ed across all sources. Parse errors are caught and leave fields empty
 * instead of throwing.
 */
package com.fennora.android.gxchat.core;

import android.content.Intent;
import android.net.Uri;

import java.net.URLDecoder;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Нормализация target открытия GxChat из extras Intent, JSON-payload и Uri.
 *
 * Класс не зависит от Android Application/Activity и не выполняет side effects:
 * он только читает extras/Uri/payload и возвращает target.
 */
public final class GxChatOpenTarget {

    /**
     * Primary extra names read by fromIntent. Each is tried before its alias keys, except
     * EXTRA_MESSAGE_ID, which ranks after the three chat-message-id names.
     */
    public static final String EXTRA_OPEN_GXCHAT = "gxchat_open";
    public static final String EXTRA_SESSION_ID = "gxchat_session_id";
    public static final String EXTRA_CHAT_MESSAGE_ID = "gxchat_chat_message_id";
    public static final String EXTRA_MESSAGE_ID = "gxchat_message_id";

    private final String sessionId;
    private final long chatMessageId;
    private final boolean openRequested;

    private GxChatOpenTarget(String sessionId, long chatMessageId, boolean openRequested) {
        this.sessionId = sessionId;
        // Negative ids are clamped to 0, so 0 is the single "no message" value; for example -5 is
        // stored as 0.
        this.chatMessageId = Math.max(0L, chatMessageId);
        this.openRequested = openRequested;
    }

    /**
     * A target with no session, message id 0 and shouldOpen() false.
     */
    public static GxChatOpenTarget empty() {
        return new GxChatOpenTarget(null, 0L, false);
    }

    public static GxChatOpenTarget fromIntent(Intent intent) {
        // A null Intent yields the empty target rather than an exception.
        if (intent == null) return empty();

        boolean open = false;
        open = open || intent.getBooleanExtra(EXTRA_OPEN_GXCHAT, false);
        open = open || intent.getBooleanExtra("open_gxchat", false);
        open = open || intent.getBooleanExtra("open_chat", false);

        // firstNonEmpty trims each value and treats blank or the text "null" as missing, so a
        // session_id of " null " falls through to the next key.
        String sid = firstNonEmpty(
                intent.getStringExtra(EXTRA_SESSION_ID),
                intent.getStringExtra("session_id"),
                intent.getStringExtra("chat_session_id"),
                intent.getStringExtra("chatSessionId"),
                intent.getStringExtra("gx_session_id"),
                intent.getStringExtra("chat_id")
        );

        // longExtra accepts either a long extra or a numeric string extra under each key.
        long chatMessageId = firstPositive(
                longExtra(intent, EXTRA_CHAT_MESSAGE_ID),
                longExtra(intent, "chat_message_id"),
                longExtra(intent, "chatMessageId"),
                longExtra(intent, EXTRA_MESSAGE_ID),
                longExtra(intent, "message_id"),
                longExtra(intent, "messageId")
        );

        // JSON payload values only fill what the plain extras left unset.
        ParsedPayload payloadTarget = parsePayloadStrings(intent);
        sid = sid != null ? sid : payloadTarget.sessionId;
        chatMessageId = chatMessageId > 0L ? chatMessageId : payloadTarget.chatMessageId;
        open = open || payloadTarget.openRequested;

        // The Uri has the lowest priority, and parseUri alone already requests opening whenever
        // the Uri text contains "gxchat" or "/chat".
        ParsedPayload uriTarget = parseUri(intent.getData());
        sid = sid != null ? sid : uriTarget.sessionId;
        chatMessageId = chatMessageId > 0L ? chatMessageId : uriTarget.chatMessageId;
        open = open || uriTarget.openRequested;

        // A found session or message id also forces opening. For example, an Intent whose only
        // extra is message_id "42" gives id 42, shouldOpen() true and stableKey "gxchat::42".
        return new GxChatOpenTarget(sid, chatMessageId, open || sid != null || chatMessageId > 0L);
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getChatMessageId() {
        return chatMessageId;
    }

    public boolean shouldOpen() {
        return openRequested || sessionId != null || chatMessageId > 0L;
    }

    /**
     * A null session becomes an empty segment, so session "abc" with no message gives
     * "gxchat:abc:0". Equal values from different sources produce the same key.
     */
    public String stableKey() {
        return "gxchat:" + (sessionId == null ? "" : sessionId) + ":" + chatMessageId;
    }

    /**
     * "open" is written as 1 or 0 rather than a boolean, and a null session is written as an empty
     * string.
     */
    public JSONObject toDebugJson() {
        JSONObject out = new JSONObject();
        try {
            out.put("session_id", sessionId == null ? "" : sessionId);
            out.put("chat_message_id", chatMessageId);
            out.put("open", shouldOpen() ? 1 : 0);
        } catch (Exception ignored) {
        }
        return out;
    }

    /**
     * Keys are read in this order and merged with ParsedPayload.merge, which never overwrites. A
     * session found in "gxchat_payload" therefore beats one found in "payload".
     */
    private static ParsedPayload parsePayloadStrings(Intent intent) {
        ParsedPayload result = new ParsedPayload();
        String[] keys = new String[]{
                "gxchat_payload",
                "gxchat",
                "chat_payload",
                "payload",
                "data",
                "fcm_data",
                "notification_payload",
                "message"
        };
        for (int i = 0; i < keys.length; i++) {
            ParsedPayload value = parseJsonPayload(intent.getStringExtra(keys[i]));
            result.merge(value);
        }
        return result;
    }

    private static ParsedPayload parseJsonPayload(String json) {
        ParsedPayload out = new ParsedPayload();
        String raw = trimToNull(json);
        // Only text starting with "{" after trimming is parsed. Arrays, plain text and malformed
        // JSON all yield an empty result.
        if (raw == null || !raw.startsWith("{")) return out;
        try {
            collectFromJson(new JSONObject(raw), out, 0);
        } catch (Exception ignored) {
        }
        return out;
    }

    /**
     * The root is depth 0 and objects down to depth 3 are read. Outer fields win because nested
     * objects are visited afterwards and only fill unset fields. Nested keys are walked
     * depth-first in the order gxchat, chat, data, message, notification.
     */
    private static void collectFromJson(JSONObject json, ParsedPayload out, int depth) {
        if (json == null || depth > 3) return;
        if (out.sessionId == null) {
            // optString stringifies non-string values, so a numeric JSON session id such as 123 is
            // accepted as "123".
            out.sessionId = firstNonEmpty(
                    optString(json, "gxchat_session_id"),
                    optString(json, "session_id"),
                    optString(json, "chat_session_id"),
                    optString(json, "chatSessionId"),
                    optString(json, "gx_session_id"),
                    optString(json, "chat_id")
            );
        }
        if (out.chatMessageId <= 0L) {
            // A JSON number 42 becomes "42" and then 42. A value like "42.0" fails parseLong and
            // counts as absent.
            out.chatMessageId = firstPositive(
                    parseLong(optString(json, "gxchat_chat_message_id")),
                    parseLong(optString(json, "chat_message_id")),
                    parseLong(optString(json, "chatMessageId")),
                    parseLong(optString(json, "gxchat_message_id")),
                    parseLong(optString(json, "message_id")),
                    parseLong(optString(json, "messageId"))
            );
        }
        // JSON true is stringified to "true", so both boolean and text flags are accepted.
        out.openRequested = out.openRequested
                || truthy(optString(json, "gxchat_open"))
                || truthy(optString(json, "open_chat"));

        collectFromJson(json.optJSONObject("gxchat"), out, depth + 1);
        collectFromJson(json.optJSONObject("chat"), out, depth + 1);
        collectFromJson(json.optJSONObject("data"), out, depth + 1);
        collectFromJson(json.optJSONObject("message"), out, depth + 1);
        collectFromJson(json.optJSONObject("notification"), out, depth + 1);
    }

    private static ParsedPayload parseUri(Uri uri) {
        ParsedPayload out = new ParsedPayload();
        if (uri == null) return out;

        // The whole Uri string is searched case-insensitively, so any scheme, host or path
        // containing "gxchat" or "/chat" requests opening.
        String raw = String.valueOf(uri);
        String lower = raw.toLowerCase(Locale.US);
        out.openRequested = lower.contains("gxchat") || lower.contains("/chat");

        int q = raw.indexOf('?');
        // A trailing "?" with nothing after it means no query.
        String queryPart = q >= 0 && q + 1 < raw.length() ? raw.substring(q + 1) : null;
        if (queryPart != null) {
            String[] parts = queryPart.split("&");
            for (int i = 0; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                String key = eq >= 0 ? parts[i].substring(0, eq) : parts[i];
                // A parameter without "=" gets an empty value.
                String value = eq >= 0 && eq + 1 < parts[i].length() ? parts[i].substring(eq + 1) : "";
                key = decode(key);
                value = decode(value);
                // The first matching parameter wins. This list also accepts plain "session" and
                // "message", which the extras and JSON readers do not.
                if (out.sessionId == null && isSessionKey(key)) {
                    out.sessionId = trimToNull(value);
                }
                if (out.chatMessageId <= 0L && isMessageKey(key)) {
                    out.chatMessageId = parseLong(value);
                }
            }
        }

        // Path segments are used only when the query supplied nothing.
        if (out.sessionId == null) {
            out.sessionId = parseSessionFromPath(raw);
        }
        if (out.chatMessageId <= 0L) {
            out.chatMessageId = parseMessageFromPath(raw);
        }
        return out;
    }

    private static String parseSessionFromPath(String raw) {
        String rawUrl = trimToNull(raw);
        if (rawUrl == null) return null;
        int q = rawUrl.indexOf('?');
        if (q >= 0) {
            rawUrl = rawUrl.substring(0, q);
        }
        int hash = rawUrl.indexOf('#');
        if (hash >= 0) {
            rawUrl = rawUrl.substring(0, hash);
        }

        String lower = rawUrl.toLowerCase(Locale.US);
        int marker = lower.indexOf("/chat/");
        if (marker < 0) {
            marker = lower.indexOf("/gxchat/");
        }
        if (marker < 0) {
            return null;
        }

        String tail = rawUrl.substring(marker).replaceFirst("^/(chat|gxchat)/", "");
        int slash = tail.indexOf('/');
        if (slash >= 0) {
            tail = tail.substring(0, slash);
        }
        return trimToNull(decode(tail));
    }

    private static long parseMessageFromPath(String raw) {
        String rawUrl = trimToNull(raw);
        if (rawUrl == null) return 0L;
        int q = rawUrl.indexOf('?');
        if (q >= 0) {
            rawUrl = rawUrl.substring(0, q);
        }
        int hash = rawUrl.indexOf('#');
        if (hash >= 0) {
            rawUrl = rawUrl.substring(0, hash);
        }

        String lower = rawUrl.toLowerCase(Locale.US);
        int marker = lower.indexOf("/message/");
        if (marker < 0) {
            marker = lower.indexOf("/messages/");
        }
        if (marker < 0) {
            return 0L;
        }

        String tail = rawUrl.substring(marker).replaceFirst("^/(messages|message)/", "");
        int slash = tail.indexOf('/');
        if (slash >= 0) {
            tail = tail.substring(0, slash);
        }
        return parseLong(decode(tail));
    }

    /**
     * Comparison is exact and case-sensitive after trimming.
     */
    private static boolean isSessionKey(String key) {
        String k = key == null ? "" : key.trim();
        return "gxchat_session_id".equals(k)
                || "session".equals(k)
                || "session_id".equals(k)
                || "chat_session_id".equals(k)
                || "chatSessionId".equals(k)
                || "gx_session_id".equals(k);
    }

    private static boolean isMessageKey(String key) {
        String k = key == null ? "" : key.trim();
        return "gxchat_chat_message_id".equals(k)
                || "gxchat_message_id".equals(k)
                || "chat_message_id".equals(k)
                || "chatMessageId".equals(k)
                || "message".equals(k)
                || "message_id".equals(k)
                || "messageId".equals(k);
    }

    /**
     * getLongExtra returns the default 0 when the extra is missing or not a long. In that case the
     * string form is tried, so a String extra "15" still gives 15.
     */
    private static long longExtra(Intent intent, String key) {
        try {
            long value = intent.getLongExtra(key, 0L);
            if (value > 0L) return value;
        } catch (Exception ignored) {
        }
        return parseLong(intent.getStringExtra(key));
    }

    /**
     * Absent keys and JSON null give null. Any other value is stringified.
     */
    private static String optString(JSONObject json, String key) {
        if (json == null || !json.has(key) || json.isNull(key)) return null;
        Object value = json.opt(key);
        return value == null ? null : String.valueOf(value);
    }

    private static String firstNonEmpty(String... values) {
        if (values == null) return null;
        for (int i = 0; i < values.length; i++) {
            String value = trimToNull(values[i]);
            if (value != null) return value;
        }
        return null;
    }

    /**
     * Zero and negative values are skipped, and 0 is returned when none is positive.
     */
    private static long firstPositive(long... values) {
        if (values == null) return 0L;
        for (int i = 0; i < values.length; i++) {
            if (values[i] > 0L) return values[i];
        }
        return 0L;
    }

    /**
     * The text "1" must match exactly. "true", "yes" and "open" are matched ignoring case.
     */
    private static boolean truthy(String value) {
        String v = trimToNull(value);
        if (v == null) return false;
        return "1".equals(v)
                || "true".equalsIgnoreCase(v)
                || "yes".equalsIgnoreCase(v)
                || "open".equalsIgnoreCase(v);
    }

    /**
     * Blank, non-numeric or out-of-range text all give 0, the "absent" value.
     */
    private static long parseLong(String value) {
        String v = trimToNull(value);
        if (v == null) return 0L;
        try {
            return Long.parseLong(v);
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Null becomes "" so callers can keep working with strings. On a decode error the raw text is
     * returned; note that URLDecoder also turns "+" into a space.
     */
    private static String decode(String value) {
        if (value == null) return "";
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception ignored) {
            return value;
        }
    }

    /**
     * Besides blank text, the literal "null" in any case is treated as missing.
     */
    private static String trimToNull(String value) {
        if (value == null) return null;
        String out = value.trim();
        return out.isEmpty() || "null".equalsIgnoreCase(out) ? null : out;
    }

    /**
     * Mutable accumulator in which null and 0 mean "not found yet".
     */
    private static final class ParsedPayload {
        private String sessionId;
        private long chatMessageId;
        private boolean openRequested;

        /**
         * Fills only fields that are still unset, so earlier sources keep priority. The open flags
         * are OR-ed.
         */
        private void merge(ParsedPayload source) {
            if (sessionId == null) {
                sessionId = source.sessionId;
            }
            if (chatMessageId <= 0L) {
                chatMessageId = source.chatMessageId;
            }
            openRequested = openRequested || source.openRequested;
        }
    }
}
