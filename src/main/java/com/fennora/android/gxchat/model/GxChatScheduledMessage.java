/*
 * Turns a server response listing scheduled messages into immutable values, keeping only active
 * entries ordered by send time. listFromResponse finds the item array with extractItems, converts
 * each object with fromJson, drops entries that are not active and sorts the rest. fromJson reads
 * several alternative key spellings from the item and its nested "payload" object. The constructor
 * then normalizes the values: negatives become zero, blank text becomes null and status aliases
 * are mapped. Sorting and display both start from rawScheduledAt, which prefers the local time
 * string; safeTime turns it into epoch milliseconds and formatScheduledDate reshapes it for
 * display.
 */
package com.fennora.android.gxchat.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GxChatScheduledMessage {
    /**
     * safeTime tries these patterns in array order and uses the first that parses; parse(String)
     * need not consume the whole text, so an earlier, shorter pattern can match before a longer
     * one is reached.
     */
    private static final String[] DATE_PATTERNS = new String[] {
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"
    };

    /**
     * Zero when the source gave no id or an unparsable one, because the constructor clamps
     * negatives and toLong returns 0 on failure.
     */
    private final long id;
    private final String sessionId;
    private final String status;
    private final String preview;
    /**
     * Both time fields and the other optional strings below are null, never blank, after
     * trimToNull in the constructor.
     */
    private final String scheduledAtLocal;
    private final String scheduledAtUtc;
    private final String timezone;
    private final String lastError;
    private final String sendAs;
    /**
     * Zero when the payload names no reply target.
     */
    private final long replyTo;
    private final int filesCount;

    public GxChatScheduledMessage(
            long id,
            String sessionId,
            String status,
            String preview,
            String scheduledAtLocal,
            String scheduledAtUtc,
            String timezone,
            String lastError,
            String sendAs,
            long replyTo,
            int filesCount
    ) {
        this.id = Math.max(0L, id);
        // Callers get a non-null session id even when none was found anywhere.
        this.sessionId = firstNonEmpty(sessionId, "");
        // Status is lowercased and aliased here, so the is*() checks can compare exact lowercase
        // strings.
        this.status = normalizeStatus(status);
        // A blank preview is replaced by one of two fixed placeholder strings, chosen by whether
        // any files are attached.
        this.preview = firstNonEmpty(preview, filesCount > 0 ? "Вложение" : "Сообщение");
        this.scheduledAtLocal = trimToNull(scheduledAtLocal);
        this.scheduledAtUtc = trimToNull(scheduledAtUtc);
        this.timezone = trimToNull(timezone);
        this.lastError = trimToNull(lastError);
        this.sendAs = trimToNull(sendAs);
        this.replyTo = Math.max(0L, replyTo);
        this.filesCount = Math.max(0, filesCount);
    }

    @NonNull
    public static List<GxChatScheduledMessage> listFromResponse(@Nullable JSONObject response, @Nullable String fallbackSessionId) {
        JSONArray array = extractItems(response);
        // Both a missing array and an empty one give the immutable empty list, so callers must not
        // add to the result.
        if (array == null || array.length() == 0) {
            return Collections.emptyList();
        }
        List<GxChatScheduledMessage> out = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) {
            JSONObject item = array.optJSONObject(index);
            if (item == null) {
                continue;
            }
            GxChatScheduledMessage parsed = fromJson(item, fallbackSessionId);
            // Any status other than scheduled, failed or processing, after alias mapping, drops
            // the entry.
            if (parsed != null && parsed.isActive()) {
                out.add(parsed);
            }
        }
        // Entries with a parsable time come first, earliest first; ties and untimed entries fall
        // back to ascending id. Example: (id 5, no time), (id 9, t=1000), (id 3, t=1000) sort as
        // 3, 9, 5.
        Collections.sort(out, new Comparator<GxChatScheduledMessage>() {
            @Override
            public int compare(GxChatScheduledMessage left, GxChatScheduledMessage right) {
                long leftTime = safeTime(left.rawScheduledAt());
                long rightTime = safeTime(right.rawScheduledAt());
                // Exactly one side has a time, so that side sorts first.
                if ((leftTime > 0L) != (rightTime > 0L)) {
                    return leftTime > 0L ? -1 : 1;
                }
                if (leftTime > 0L && rightTime > 0L && leftTime != rightTime) {
                    return leftTime < rightTime ? -1 : 1;
                }
                long leftId = left.getId();
                long rightId = right.getId();
                if (leftId == rightId) {
                    return 0;
                }
                return leftId < rightId ? -1 : 1;
            }
        });
        return out;
    }

    @Nullable
    public static GxChatScheduledMessage fromJson(@Nullable JSONObject item, @Nullable String fallbackSessionId) {
        if (item == null) {
            return null;
        }
        // The payload may be absent; optString and firstValue accept null and just yield null, so
        // payload-only fields default downstream.
        JSONObject payload = item.optJSONObject("payload");
        // Session id precedence: item session_key, item session_id, payload session_id, then the
        // caller's fallback.
        String sessionId = firstNonEmpty(
                optString(item, "session_key"),
                optString(item, "session_id"),
                optString(payload, "session_id"),
                fallbackSessionId,
                ""
        );
        // The first key that is present and not JSON null decides, even if its value then fails to
        // parse to 0.
        long id = toLong(firstValue(item, "id", "scheduled_id", "scheduledId"));
        // May end up null; the constructor then substitutes a placeholder.
        String preview = firstNonEmpty(
                optString(payload, "text"),
                optString(payload, "message"),
                optString(payload, "caption"),
                optString(item, "preview"),
                optString(item, "text")
        );
        int filesCount = filesCount(payload);
        long replyTo = toLong(firstValue(payload, "reply_to", "replyTo"));
        // With two String arguments this resolves to the fixed-arity overload with a fallback, so
        // the camelCase value passes through untrimmed and the constructor trims it.
        String sendAs = firstNonEmpty(optString(payload, "send_as"), optString(payload, "sendAs"));
        // Status is passed raw; normalizeStatus in the constructor applies the default and the
        // aliases.
        return new GxChatScheduledMessage(
                id,
                sessionId,
                optString(item, "status"),
                preview,
                firstNonEmpty(optString(item, "scheduled_at_local"), optString(item, "scheduledAtLocal")),
                firstNonEmpty(optString(item, "scheduled_at_utc"), optString(item, "scheduledAtUtc"), optString(item, "scheduled_at"), optString(item, "scheduledAt")),
                optString(item, "timezone"),
                firstNonEmpty(optString(item, "last_error"), optString(item, "lastError"), optString(item, "error")),
                sendAs,
                replyTo,
                filesCount
        );
    }

    public long getId() {
        return id;
    }

    @NonNull
    public String getSessionId() {
        return sessionId;
    }

    @NonNull
    public String getStatus() {
        return status;
    }

    @NonNull
    public String getPreview() {
        return preview;
    }

    @Nullable
    public String getScheduledAtLocal() {
        return scheduledAtLocal;
    }

    @Nullable
    public String getScheduledAtUtc() {
        return scheduledAtUtc;
    }

    @Nullable
    public String getTimezone() {
        return timezone;
    }

    @Nullable
    public String getLastError() {
        return lastError;
    }

    @Nullable
    public String getSendAs() {
        return sendAs;
    }

    public long getReplyTo() {
        return replyTo;
    }

    public int getFilesCount() {
        return filesCount;
    }

    public boolean isFailed() {
        return "failed".equals(status);
    }

    public boolean isProcessing() {
        return "processing".equals(status);
    }

    public boolean isScheduled() {
        return "scheduled".equals(status);
    }

    public boolean isActive() {
        // The "error" and "sending" aliases count as active, because they were mapped to failed
        // and processing at construction.
        return isScheduled() || isFailed() || isProcessing();
    }

    @NonNull
    public String statusLabel() {
        if (isFailed()) {
            return "ошибка";
        }
        if (isProcessing()) {
            return "отправляется";
        }
        return "ожидает";
    }

    @NonNull
    public String rawScheduledAt() {
        // The local time wins over UTC whenever both are present.
        return firstNonEmpty(scheduledAtLocal, scheduledAtUtc, "");
    }

    @NonNull
    public String formatScheduledDate() {
        String raw = rawScheduledAt();
        String normalized = raw.replace('T', ' ').trim();
        if (normalized.length() >= 16) {
            try {
                return normalized.substring(8, 10) + "." + normalized.substring(5, 7) + " " + normalized.substring(11, 16);
            } catch (Exception ignored) {
            }
        }
        return raw;
    }

    @Nullable
    private static JSONArray extractItems(@Nullable JSONObject response) {
        if (response == null) {
            return null;
        }
        JSONObject data = response.optJSONObject("data");
        return firstArray(
                response.optJSONArray("items"),
                response.optJSONArray("list"),
                response.optJSONArray("rows"),
                response.optJSONArray("messages"),
                response.optJSONArray("data"),
                data == null ? null : data.optJSONArray("items"),
                data == null ? null : data.optJSONArray("list"),
                data == null ? null : data.optJSONArray("rows"),
                data == null ? null : data.optJSONArray("messages"),
                data == null ? null : data.optJSONArray("data")
        );
    }

    private static int filesCount(@Nullable JSONObject payload) {
        // A "files"/"attachments" array counts by length and a number is taken as the count. Any
        // other value falls through to the explicit count keys, and negatives clamp to 0.
        if (payload == null) {
            return 0;
        }
        Object files = firstValue(payload, "files", "attachments");
        if (files instanceof JSONArray) {
            return ((JSONArray) files).length();
        }
        if (files instanceof Number) {
            return Math.max(0, ((Number) files).intValue());
        }
        int count = toInt(firstValue(payload, "files_count", "filesCount", "attachments_count", "attachmentsCount"));
        return Math.max(0, count);
    }

    @NonNull
    private static String normalizeStatus(@Nullable String status) {
        String normalized = firstNonEmpty(status, "scheduled").toLowerCase(Locale.US);
        if ("error".equals(normalized)) {
            return "failed";
        }
        if ("sending".equals(normalized)) {
            return "processing";
        }
        return normalized;
    }

    @Nullable
    private static Object firstValue(@Nullable JSONObject object, @NonNull String... keys) {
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

    @Nullable
    private static String optString(@Nullable JSONObject object, @NonNull String key) {
        if (object == null || !object.has(key) || object.isNull(key)) {
            return null;
        }
        Object value = object.opt(key);
        if (value instanceof JSONObject || value instanceof JSONArray) {
            return null;
        }
        return value == null ? null : String.valueOf(value);
    }

    @Nullable
    private static JSONArray firstArray(@Nullable JSONArray... arrays) {
        if (arrays == null) {
            return null;
        }
        for (JSONArray array : arrays) {
            if (array != null) {
                return array;
            }
        }
        return null;
    }

    @Nullable
    private static String trimToNull(@Nullable String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty() || "null".equalsIgnoreCase(trimmed)) {
            return null;
        }
        return trimmed;
    }

    @NonNull
    private static String firstNonEmpty(@Nullable String value, @NonNull String fallback) {
        String normalized = trimToNull(value);
        return normalized == null ? fallback : normalized;
    }

    @Nullable
    private static String firstNonEmpty(@NonNull String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            String normalized = trimToNull(value);
            if (normalized != null) {
                return normalized;
            }
        }
        return null;
    }

    private static long toLong(@Nullable Object value) {
        // Numbers are truncated with longValue. Strings must be whole integers, so "12.5" or "abc"
        // give 0.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null) {
            return 0L;
        }
        try {
            return Long.parseLong(String.valueOf(value).trim());
        } catch (Exception ignored) {
            return 0L;
        }
    }

    private static int toInt(@Nullable Object value) {
        // Same rules as toLong, narrowed to int.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (Exception ignored) {
            return 0;
        }
    }

    private static long safeTime(@Nullable String raw) {
        // Blank or unparsable input gives 0, which the comparator treats as having no time.
        String value = trimToNull(raw);
        if (value == null) {
            return 0L;
        }
        try {
            // All-digit strings are epoch values. Those below 100000000000 are read as seconds and
            // scaled, so "50" becomes 50000 ms, while larger values are kept as milliseconds.
            long numeric = Long.parseLong(value);
            return numeric < 100000000000L ? numeric * 1000L : numeric;
        } catch (NumberFormatException ignored) {
        }
        for (String pattern : DATE_PATTERNS) {
            try {
                // A new formatter is built on each try, in the device's default time zone.
                SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.US);
                return formatter.parse(value).getTime();
            } catch (Exception ignored) {
            }
        }
        return 0L;
    }
}
