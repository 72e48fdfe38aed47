/*
 * Parses and holds the suggestion data a bot attaches to a chat message: its id, status, bot
 * service code, files group id and raw meta object. fromMessageJson searches the message's meta,
 * then the message itself, then its payload, under several key spellings, and returns the shared
 * EMPTY instance when nothing is found. The constructor clamps numbers at zero, trims the status
 * and stores its own copy of meta. getRawMeta and toJson hand out fresh copies, so the stored
 * object is never exposed.
 */
package com.fennora.android.gxchat.model;

import com.fennora.android.gxchat.core.GxChatSessionContract;

import org.json.JSONObject;

/**
 * Immutable information about a bot suggestion attached to a chat message.
 */
public final class GxChatSuggestionInfo {
    public static final String STATUS_PENDING = "pending";
    public static final String TYPE_SUGGESTED = "suggested";

    private static final GxChatSuggestionInfo EMPTY =
            new GxChatSuggestionInfo(0L, null, null, 0, null);

    private final long suggestionId;
    private final String status;
    private final String botServiceCode;
    private final int filesGroupId;
    private final JSONObject rawMeta;

    private GxChatSuggestionInfo(
            long suggestionId,
            String status,
            String botServiceCode,
            int filesGroupId,
            JSONObject rawMeta
    ) {
        this.suggestionId = Math.max(0L, suggestionId);
        this.status = trimToNull(status);
        this.botServiceCode = GxChatSessionContract.normalizeBotCode(botServiceCode);
        this.filesGroupId = Math.max(0, filesGroupId);
        this.rawMeta = rawMeta == null ? null : copy(rawMeta);
    }

    public static GxChatSuggestionInfo empty() {
        return EMPTY;
    }

    /**
     * item must be non-null. A top-level meta object wins over payload.meta, and only one of the
     * two is searched.
     */
    public static GxChatSuggestionInfo fromMessageJson(JSONObject item, long fallbackId) {
        JSONObject payload = item.optJSONObject("payload");
        JSONObject meta = firstObject(item.optJSONObject("meta"), payload == null ? null : payload.optJSONObject("meta"));

        // Each source contributes its first present key, and the first of the three results above
        // zero wins; a missing or unparsable value counts as 0.
        long id = firstPositiveLong(
                toLong(firstValue(meta, "suggestion_id", "suggestionId", "bot_suggestion_id", "botSuggestionId")),
                toLong(firstValue(item, "suggestion_id", "suggestionId", "bot_suggestion_id", "botSuggestionId")),
                toLong(firstValue(payload, "suggestion_id", "suggestionId", "bot_suggestion_id", "botSuggestionId"))
        );

        // Only a negative fallback is used, as its absolute value: fallbackId -42 gives id 42,
        // while fallbackId 42 leaves id at 0. Math.abs(Long.MIN_VALUE) stays negative and is
        // clamped to 0 by the constructor.
        if (id <= 0L && fallbackId < 0L) {
            id = Math.abs(fallbackId);
        }

        String status = firstNonEmpty(
                optString(meta, "status"),
                optString(meta, "suggestion_status"),
                optString(meta, "suggestionStatus"),
                optString(item, "suggestion_status"),
                optString(item, "suggestionStatus"),
                optString(item, "status"),
                optString(payload, "status")
        );

        String botServiceCode = firstNonEmpty(
                optString(meta, "bot_service_code"),
                optString(meta, "botServiceCode"),
                optString(item, "bot_service_code"),
                optString(item, "botServiceCode"),
                optString(payload, "bot_service_code"),
                optString(payload, "botServiceCode")
        );

        // Unlike the id, a bare files key is accepted on the message and on the payload but not in
        // meta. A value above the int range wraps in the cast, and a wrapped negative is clamped
        // to 0 by the constructor.
        int filesGroupId = (int) firstPositiveLong(
                toLong(firstValue(meta, "files_group_id", "filesGroupId", "file_group_id", "fileGroupId")),
                toLong(firstValue(item, "files_group_id", "filesGroupId", "file_group_id", "fileGroupId", "files")),
                toLong(firstValue(payload, "files_group_id", "filesGroupId", "file_group_id", "fileGroupId", "files"))
        );

        // A meta object on its own, even with none of the known keys, is enough to return a real
        // instance instead of EMPTY.
        if (id <= 0L && status == null && botServiceCode == null && filesGroupId <= 0 && meta == null) {
            return EMPTY;
        }

        return new GxChatSuggestionInfo(id, status, botServiceCode, filesGroupId, meta);
    }

    public long getSuggestionId() {
        return suggestionId;
    }

    public String getStatus() {
        return status;
    }

    /**
     * A blank or missing status reads as pending. Anything else is lowercased in the default
     * locale, so "Accepted" becomes "accepted".
     */
    public String getEffectiveStatus() {
        String clean = trimToNull(status);
        return clean == null ? STATUS_PENDING : clean.toLowerCase();
    }

    public String getBotServiceCode() {
        return botServiceCode;
    }

    public int getFilesGroupId() {
        return filesGroupId;
    }

    public JSONObject getRawMeta() {
        return rawMeta == null ? null : copy(rawMeta);
    }

    public boolean isPresent() {
        return suggestionId > 0L || status != null || botServiceCode != null || filesGroupId > 0 || rawMeta != null;
    }

    public boolean isPending() {
        String clean = trimToNull(status);
        return clean == null || STATUS_PENDING.equalsIgnoreCase(clean);
    }

    public JSONObject toJson() {
        // Normalized fields overwrite matching snake_case keys in the meta copy, but camelCase
        // aliases stay. For example, meta {"suggestionId":"7"} yields both suggestionId "7" and
        // suggestion_id 7.
        JSONObject json = rawMeta == null ? new JSONObject() : copy(rawMeta);
        try {
            if (suggestionId > 0L) json.put("suggestion_id", suggestionId);
            if (status != null) json.put("status", status);
            if (botServiceCode != null) json.put("bot_service_code", botServiceCode);
            if (filesGroupId > 0) json.put("files_group_id", filesGroupId);
        } catch (Exception ignored) {
        }
        return json;
    }

    /**
     * Round-trips through text to get an independent copy; if that fails, the result is an empty
     * object rather than an exception.
     */
    private static JSONObject copy(JSONObject source) {
        try {
            return new JSONObject(source.toString());
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    private static JSONObject firstObject(JSONObject... values) {
        if (values == null) return null;
        for (JSONObject value : values) {
            if (value != null) return value;
        }
        return null;
    }

    private static Object firstValue(JSONObject json, String... keys) {
        if (json == null || keys == null) return null;
        for (String key : keys) {
            if (json.has(key) && !json.isNull(key)) {
                return json.opt(key);
            }
        }
        return null;
    }

    private static String optString(JSONObject json, String key) {
        if (json == null || !json.has(key) || json.isNull(key)) return null;
        Object value = json.opt(key);
        return value == null || JSONObject.NULL.equals(value) ? null : String.valueOf(value);
    }

    private static String firstNonEmpty(String... values) {
        if (values == null) return null;
        for (String value : values) {
            String clean = trimToNull(value);
            if (clean != null) return clean;
        }
        return null;
    }

    private static long firstPositiveLong(long... values) {
        if (values == null) return 0L;
        for (long value : values) {
            if (value > 0L) return value;
        }
        return 0L;
    }

    /**
     * Numbers are truncated by longValue. Text is tried first as a long, then as a double that
     * gets rounded, so "12.6" gives 13, and "abc" or true gives 0.
     */
    private static long toLong(Object value) {
        if (value instanceof Number) return ((Number) value).longValue();
        if (value == null || JSONObject.NULL.equals(value)) return 0L;
        try {
            return Long.parseLong(String.valueOf(value).trim());
        } catch (Exception ignored) {
        }
        try {
            return Math.round(Double.parseDouble(String.valueOf(value).trim()));
        } catch (Exception ignored) {
            return 0L;
        }
    }

    private static String trimToNull(String value) {
        // Trims before handing the value to the session contract's own trimToNull.
        return value == null ? null : GxChatSessionContract.trimToNull(value.trim());
    }
}
