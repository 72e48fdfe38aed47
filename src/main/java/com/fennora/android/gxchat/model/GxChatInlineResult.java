/*
 * Turns backend inline query results into immutable objects holding message text, a title, an
 * optional description and thumbnail, and a keyboard payload. listFromJson walks an array and
 * calls fromJson with each position; fromJson drops entries without usable text. Keyboard data is
 * rewritten into one {"type":"inline","rows":[...]} object, looked up on the result first and on
 * its nested message second.
 */
package com.fennora.android.gxchat.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Backend-provided inline query result. */
public final class GxChatInlineResult {

    @NonNull private final String id;
    @NonNull private final String title;
    @Nullable private final String description;
    @Nullable private final String messageText;
    @Nullable private final String thumbnailUrl;
    @Nullable private final JSONObject keyboardPayload;
    @Nullable private final JSONObject raw;

    private GxChatInlineResult(
            @NonNull String id,
            @NonNull String title,
            @Nullable String description,
            @Nullable String messageText,
            @Nullable String thumbnailUrl,
            @Nullable JSONObject keyboardPayload,
            @Nullable JSONObject raw) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.messageText = messageText;
        this.thumbnailUrl = thumbnailUrl;
        this.keyboardPayload = keyboardPayload;
        this.raw = raw;
    }

    @Nullable
    public static GxChatInlineResult fromJson(@Nullable JSONObject json, int index) {
        if (json == null) return null;

        JSONObject message = json.optJSONObject("message");
        // The positional default "result:" plus the index means the id is never null. index is the
        // raw array position, so skipped earlier elements do not shift it.
        String id = firstNonEmpty(
                optString(json, "id"),
                optString(json, "result_id"),
                "result:" + index
        );
        // Text prefers the nested message object, then the result itself, and ends with the title;
        // when all of these are absent or blank, the whole result is rejected.
        String text = firstNonEmpty(
                optString(message, "text"),
                optString(message, "message"),
                optString(json, "text"),
                optString(json, "message"),
                optString(json, "title")
        );
        if (text == null) return null;

        // Title falls back to the text, e.g. {"text":"hi"} gets the title "hi".
        String title = firstNonEmpty(optString(json, "title"), text, id);
        // Keys on the result win; the nested message is checked only when the result yields no
        // non-empty rows.
        JSONObject keyboard = normalizeKeyboardPayload(firstValue(json, "keyboard", "inline_keyboard", "inlineKeyboard"));
        if (keyboard == null && message != null) {
            keyboard = normalizeKeyboardPayload(firstValue(message, "keyboard", "inline_keyboard", "inlineKeyboard"));
        }

        // The description falls back to url, and raw keeps the source JSONObject itself.
        return new GxChatInlineResult(
                id == null ? "result:" + index : id,
                title == null ? text : title,
                firstNonEmpty(optString(json, "description"), optString(json, "url")),
                text,
                firstNonEmpty(optString(json, "thumbnail_url"), optString(json, "thumb_url"), optString(json, "thumbnail"), optString(json, "thumb")),
                keyboard,
                json
        );
    }

    @NonNull
    public static List<GxChatInlineResult> listFromJson(@Nullable JSONArray results) {
        // Non-object elements and results without text are skipped, so the list can be shorter
        // than the array. Null or empty input returns an immutable empty list.
        if (results == null || results.length() == 0) return Collections.emptyList();
        List<GxChatInlineResult> out = new ArrayList<>();
        for (int i = 0; i < results.length(); i++) {
            GxChatInlineResult item = fromJson(results.optJSONObject(i), i);
            if (item != null) out.add(item);
        }
        return out;
    }

    @NonNull public String getId() { return id; }
    @NonNull public String getTitle() { return title; }
    @Nullable public String getDescription() { return description; }
    @Nullable public String getMessageText() { return messageText; }
    @Nullable public String getThumbnailUrl() { return thumbnailUrl; }
    @Nullable public JSONObject getKeyboardPayload() { return keyboardPayload; }
    @Nullable public JSONObject getRaw() { return raw; }

    /**
     * Accepts either a bare array of rows or an object with rows under rows, inline_keyboard,
     * inlineKeyboard or keyboard, where the first non-empty one wins. The output is always
     * labelled inline, and the contents of the rows are not inspected here.
     */
    @Nullable
    private static JSONObject normalizeKeyboardPayload(@Nullable Object value) {
        if (value == null || value == JSONObject.NULL) return null;

        JSONArray rows = null;
        if (value instanceof JSONArray) {
            rows = (JSONArray) value;
        } else if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            rows = firstArray(
                    json.optJSONArray("rows"),
                    json.optJSONArray("inline_keyboard"),
                    json.optJSONArray("inlineKeyboard"),
                    json.optJSONArray("keyboard")
            );
        }
        if (rows == null || rows.length() == 0) return null;

        JSONObject out = new JSONObject();
        try {
            out.put("type", "inline");
            out.put("rows", rows);
            return out;
        } catch (Exception ignored) {
            return null;
        }
    }

    @Nullable
    private static Object firstValue(@Nullable JSONObject json, @NonNull String... keys) {
        if (json == null || keys == null) return null;
        for (String key : keys) {
            if (!json.has(key) || json.isNull(key)) continue;
            return json.opt(key);
        }
        return null;
    }

    @Nullable
    private static JSONArray firstArray(@Nullable JSONArray... arrays) {
        if (arrays == null) return null;
        for (JSONArray array : arrays) {
            if (array != null && array.length() > 0) return array;
        }
        return null;
    }

    @Nullable
    private static String optString(@Nullable JSONObject json, @NonNull String key) {
        if (json == null || !json.has(key) || json.isNull(key)) return null;
        Object value = json.opt(key);
        return value == null ? null : String.valueOf(value);
    }

    @Nullable
    private static String firstNonEmpty(@Nullable String... values) {
        if (values == null) return null;
        for (String value : values) {
            String cleaned = trimToNull(value);
            if (cleaned != null) return cleaned;
        }
        return null;
    }

    @Nullable
    private static String trimToNull(@Nullable String value) {
        if (value == null) return null;
        String cleaned = value.trim();
        // Blank strings and the literal text "null" in any case count as absent, so "null" sent as
        // a string behaves like a missing field.
        if (cleaned.isEmpty() || "null".equalsIgnoreCase(cleaned)) return null;
        return cleaned;
    }
}
