/*
 * Turns loosely shaped server JSON into immutable pinned-message records and an ordered,
 * de-duplicated list of them. listFromResponse gathers candidate objects through extractItems and
 * converts each with fromJson. It then keys the results by stableKey in a LinkedHashMap, so a
 * repeated pin collapses to one entry, and finally sorts them. fromJson reads each field from
 * several alternative key spellings and takes the first present one. Numbers, booleans and strings
 * are coerced leniently, so malformed values become zero, false or null instead of throwing.
 */
package com.fennora.android.gxchat.model;

import com.fennora.android.gxobject.core.GxObjectText;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Закрепленное сообщение чата, разобранное из ответа сервера.
 */
public final class GxChatMessagePin {
    /**
     * safeTime tries these in order after integer parsing fails, and the first pattern that parses
     * wins.
     */
    private static final String[] DATE_PATTERNS = new String[]{
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"
    };

    private final long pinId;
    private final long messageId;
    private final long chatMessageId;
    private final String sessionId;
    private final int orderNo;
    private final String preview;
    private final String date;
    private final String pinnedAt;
    private final String thumbnailUrl;
    private final boolean thumbnailImage;
    private final int filesCount;
    private final boolean hasFiles;

    public GxChatMessagePin(long pinId,
                            long messageId,
                            long chatMessageId,
                            String sessionId,
                            int orderNo,
                            String preview,
                            String date,
                            String pinnedAt,
                            String thumbnailUrl,
                            boolean thumbnailImage,
                            int filesCount,
                            boolean hasFiles) {
        this.pinId = pinId;
        this.messageId = messageId;
        this.chatMessageId = chatMessageId;
        this.sessionId = sessionId;
        this.orderNo = orderNo;
        this.preview = preview;
        this.date = date;
        this.pinnedAt = pinnedAt;
        this.thumbnailUrl = thumbnailUrl;
        this.thumbnailImage = thumbnailImage;
        // Negative counts are clamped, and any positive count forces the flag. For example,
        // filesCount 3 with hasFiles false gives hasFiles true, while -2 becomes 0 and leaves the
        // flag as passed.
        this.filesCount = Math.max(0, filesCount);
        this.hasFiles = hasFiles || this.filesCount > 0;
    }

    /**
     * Returns a new mutable list, which is empty for a null response or when no candidate item has
     * a positive pin, message or chat message id.
     */
    public static List<GxChatMessagePin> listFromResponse(JSONObject response, String fallbackSessionId) {
        if (response == null) return new ArrayList<GxChatMessagePin>();
        List<JSONObject> raw = extractItems(response);
        LinkedHashMap<String, GxChatMessagePin> out = new LinkedHashMap<String, GxChatMessagePin>();
        for (JSONObject item : raw) {
            GxChatMessagePin pin = fromJson(item, fallbackSessionId);
            if (pin == null) continue;
            // A repeated stableKey overwrites the value but keeps the first insertion slot, so the
            // last copy's fields win. One object can be reached through more than one envelope,
            // for example the response's message object.
            out.put(pin.stableKey(), pin);
        }
        ArrayList<GxChatMessagePin> items = new ArrayList<GxChatMessagePin>(out.values());
        Collections.sort(items, new Comparator<GxChatMessagePin>() {
            @Override
            public int compare(GxChatMessagePin left, GxChatMessagePin right) {
                long lt = safeTime(left.getDate());
                long rt = safeTime(right.getDate());
                // Pins with a parseable date come before undated ones, and among dated pins the
                // larger time comes first, so 1700000000000 ranks above 1600000000000.
                if ((lt > 0L) != (rt > 0L)) return lt > 0L ? -1 : 1;
                if (lt > 0L && rt > 0L && lt != rt) return lt > rt ? -1 : 1;
                // Ties fall back to ascending orderNo, then to the larger target message key.
                // Fully equal pins keep map order, because Collections.sort is stable.
                if (left.getOrderNo() != right.getOrderNo()) return left.getOrderNo() < right.getOrderNo() ? -1 : 1;
                long lk = left.getTargetMessageKey();
                long rk = right.getTargetMessageKey();
                if (lk != rk) return lk > rk ? -1 : 1;
                return 0;
            }
        });
        return items;
    }

    /**
     * Returns null for a null item or when all three ids are zero or below. Each lookup takes the
     * first key that is present and not JSON null, so {"pin_id":"7","id":9} gives pinId 7, and a
     * non-numeric value gives 0.
     */
    public static GxChatMessagePin fromJson(JSONObject item, String fallbackSessionId) {
        if (item == null) return null;
        long pinId = toLong(firstValue(item,
                "pin_id", "pinId", "id"));
        long messageId = toLong(firstValue(item,
                "message_id", "messageId"));
        long chatMessageId = toLong(firstValue(item,
                "chat_message_id", "chatMessageId", "chatMessageID"));
        String sessionId = firstNonEmpty(optString(item, "session_id"),
                optString(item, "sessionId"),
                optString(item, "session_key"),
                optString(item, "sessionKey"),
                fallbackSessionId,
                "");
        // firstNonEmpty trims the trailing "" to null, so with no session key and a blank fallback
        // this line restores the empty string. The stored sessionId is therefore never null.
        if (sessionId == null) sessionId = "";
        int orderNo = toInt(firstValue(item, "order_no", "orderNo", "position"));
        boolean hasFiles = toBoolean(firstValue(item, "has_files", "hasFiles"));
        int filesCount = toInt(firstValue(item, "files_count", "filesCount"));
        String preview = firstNonEmpty(
                GxObjectText.previewFromMessageJson(item),
                GxObjectText.previewFromText(optString(item, "preview")),
                GxObjectText.previewFromText(optString(item, "text")),
                GxObjectText.previewFromText(optString(item, "message")),
                GxObjectText.previewFromText(optString(item, "caption")));
        // When no preview source yields text, a fixed attachment label is used if files are
        // flagged or counted, and a generic message label otherwise.
        if (preview == null) preview = hasFiles || filesCount > 0 ? "Вложение" : "Сообщение";
        String date = firstNonEmpty(
                optString(item, "message_sort_at"),
                optString(item, "messageSortAt"),
                optString(item, "date"),
                optString(item, "message_created_at"),
                optString(item, "messageCreatedAt"),
                optString(item, "chat_message_created_at"),
                optString(item, "chatMessageCreatedAt"),
                optString(item, "created_at"),
                optString(item, "createdAt"));
        String pinnedAt = firstNonEmpty(
                optString(item, "pinned_at"),
                optString(item, "pinnedAt"));
        String thumbnailUrl = firstNonEmpty(
                optString(item, "thumbnail_url"),
                optString(item, "thumbnailUrl"),
                optString(item, "thumb_url"),
                optString(item, "thumbUrl"));
        boolean thumbnailImage = toBoolean(firstValue(item, "thumbnail_is_image", "thumbnailIsImage", "thumb_is_image", "thumbIsImage"));
        if (pinId <= 0L && messageId <= 0L && chatMessageId <= 0L) return null;
        return new GxChatMessagePin(pinId, messageId, chatMessageId, sessionId, orderNo, preview, date, pinnedAt, thumbnailUrl, thumbnailImage, filesCount, hasFiles);
    }

    public long getPinId() { return pinId; }
    public long getMessageId() { return messageId; }
    public long getChatMessageId() { return chatMessageId; }
    /**
     * Prefers chatMessageId and falls back to messageId, which may itself be zero or negative. It
     * serves both de-duplication and the last sort key.
     */
    public long getTargetMessageKey() { return chatMessageId > 0L ? chatMessageId : messageId; }
    public String getSessionId() { return sessionId; }
    public int getOrderNo() { return orderNo; }
    public String getPreview() { return preview; }
    public String getDate() { return date; }
    public String getPinnedAt() { return pinnedAt; }
    public String getThumbnailUrl() { return thumbnailUrl; }
    public boolean isThumbnailImage() { return thumbnailImage; }
    public int getFilesCount() { return filesCount; }
    public boolean hasFiles() { return hasFiles; }

    /**
     * Pins built by fromJson always get a p: or m: key, because at least one of their ids is
     * positive. The r: composite arises only for directly constructed pins, and there equal
     * session, preview and date merge two pins.
     */
    private String stableKey() {
        if (pinId > 0L) return "p:" + pinId;
        long key = getTargetMessageKey();
        if (key > 0L) return "m:" + key;
        return "r:" + sessionId + ":" + preview + ":" + date;
    }

    /**
     * From every envelope, collects the first non-null array among items, list, rows, pins and
     * data, plus at most one object from current, pin or message. Non-object array entries are
     * skipped. Only when nothing is found and the response has a pin-like key is the response
     * itself taken as one pin.
     */
    private static List<JSONObject> extractItems(JSONObject response) {
        ArrayList<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject envelope : candidateEnvelopes(response)) {
            if (envelope == null) continue;
            JSONArray arr = firstArray(
                    envelope.optJSONArray("items"),
                    envelope.optJSONArray("list"),
                    envelope.optJSONArray("rows"),
                    envelope.optJSONArray("pins"),
                    envelope.optJSONArray("data"));
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject item = arr.optJSONObject(i);
                    if (item != null) out.add(item);
                }
            }
            JSONObject current = firstObject(
                    envelope.optJSONObject("current"),
                    envelope.optJSONObject("pin"),
                    envelope.optJSONObject("message"));
            if (current != null) out.add(current);
        }
        if (out.isEmpty() && looksLikePin(response)) out.add(response);
        return out;
    }

    /**
     * Builds up to six envelopes in this order: the response, data, data.data, message,
     * message.data and message.data.data. This order fixes the order in which items are collected.
     */
    private static List<JSONObject> candidateEnvelopes(JSONObject response) {
        ArrayList<JSONObject> out = new ArrayList<JSONObject>();
        out.add(response);
        JSONObject data = response.optJSONObject("data");
        if (data != null) {
            out.add(data);
            JSONObject nestedData = data.optJSONObject("data");
            if (nestedData != null) out.add(nestedData);
        }
        JSONObject message = response.optJSONObject("message");
        if (message != null) {
            out.add(message);
            JSONObject messageData = message.optJSONObject("data");
            if (messageData != null) {
                out.add(messageData);
                JSONObject nestedData = messageData.optJSONObject("data");
                if (nestedData != null) out.add(nestedData);
            }
        }
        return out;
    }

    private static boolean looksLikePin(JSONObject item) {
        return item.has("pin_id") || item.has("message_id") || item.has("chat_message_id") || item.has("preview") || item.has("text");
    }

    private static JSONArray firstArray(JSONArray... arrays) {
        if (arrays == null) return null;
        for (JSONArray item : arrays) if (item != null) return item;
        return null;
    }

    private static JSONObject firstObject(JSONObject... objects) {
        if (objects == null) return null;
        for (JSONObject item : objects) if (item != null) return item;
        return null;
    }

    /**
     * Returns the raw, untyped value so the to* converters decide how to coerce it.
     */
    private static Object firstValue(JSONObject item, String... keys) {
        if (item == null || keys == null) return null;
        for (String key : keys) {
            if (item.has(key) && !item.isNull(key)) return item.opt(key);
        }
        return null;
    }

    /**
     * Any value type is stringified, so the number 5 becomes "5".
     */
    private static String optString(JSONObject item, String key) {
        if (item == null || !item.has(key) || item.isNull(key)) return null;
        Object value = item.opt(key);
        return value == null ? null : String.valueOf(value);
    }

    private static String firstNonEmpty(String... values) {
        if (values == null) return null;
        for (String value : values) {
            value = trimToNull(value);
            if (value != null) return value;
        }
        return null;
    }

    private static String trimToNull(String value) {
        if (value == null) return null;
        value = value.trim();
        // A literal "null" in any case counts as absent, so " NULL " becomes null.
        if (value.length() == 0 || "null".equalsIgnoreCase(value)) return null;
        return value;
    }

    private static long toLong(Object value) {
        // Numbers are truncated, so 12.9 becomes 12. Strings are trimmed and parsed, and any
        // failure, such as "12.9" or "abc", yields 0.
        if (value instanceof Number) return ((Number) value).longValue();
        if (value == null) return 0L;
        try { return Long.parseLong(String.valueOf(value).trim()); } catch (Exception ignored) { return 0L; }
    }

    private static int toInt(Object value) {
        if (value instanceof Number) return ((Number) value).intValue();
        if (value == null) return 0;
        try { return Integer.parseInt(String.valueOf(value).trim()); } catch (Exception ignored) { return 0; }
    }

    /**
     * Yields true only for Boolean true, a number whose intValue is non-zero, or the trimmed text
     * "1", "true" or "yes" in any case. Everything else yields false.
     */
    private static boolean toBoolean(Object value) {
        if (value instanceof Boolean) return ((Boolean) value).booleanValue();
        if (value instanceof Number) return ((Number) value).intValue() != 0;
        if (value == null) return false;
        String text = String.valueOf(value).trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text) || "yes".equalsIgnoreCase(text);
    }

    /**
     * Returns epoch milliseconds, or 0 for blank, "null" or unparseable text. Plain integers below
     * 100000000000 are multiplied by 1000, so 1700000000 becomes 1700000000000, while larger
     * integers are kept as they are. A fresh SimpleDateFormat per attempt avoids sharing one
     * across threads, which that class does not support.
     */
    private static long safeTime(String raw) {
        raw = trimToNull(raw);
        if (raw == null) return 0L;
        try {
            long numeric = Long.parseLong(raw);
            return numeric < 100000000000L ? numeric * 1000L : numeric;
        } catch (NumberFormatException ignored) {}
        for (String pattern : DATE_PATTERNS) {
            try { return new SimpleDateFormat(pattern, Locale.US).parse(raw).getTime(); } catch (Exception ignored) {}
        }
        return 0L;
    }
}
