/*
 * Models one queued outgoing chat message that is stored as JSON and shown in the chat before it
 * is sent. fromJson reads snake_case or camelCase keys with defaults, toJson writes the snake_case
 * form that fromJson reads back, and toMessage builds a local GxChatMessage with placeholder
 * attachment, reply and keyboard parts. The JSON objects are kept as copies and returned as
 * copies.
 */
package com.fennora.android.gxchat.model;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class GxChatOutboxItem {
    private final String key;
    private final String sessionId;
    private final String text;
    private final int fileGroupId;
    private final long replyTo;
    private final JSONObject keyboardPayload;
    private final JSONObject sendOverrides;
    private final String createdAt;
    private final String error;

    public GxChatOutboxItem(String key, String sessionId, String text, int fileGroupId, long replyTo, JSONObject keyboardPayload, JSONObject sendOverrides, String createdAt, String error) {
        this.key = key;
        this.sessionId = sessionId;
        this.text = text;
        // Negative ids are clamped to 0, which the rest of the class treats as "none".
        this.fileGroupId = Math.max(0, fileGroupId);
        this.replyTo = Math.max(0L, replyTo);
        // Unlike a missing field elsewhere, a null payload stays null here, so toJson can omit the
        // key.
        this.keyboardPayload = cloneObject(keyboardPayload);
        this.sendOverrides = cloneObject(sendOverrides);
        this.createdAt = createdAt;
        this.error = error;
    }

    /**
     * value must not be null, since optJSONObject is called on it directly.
     */
    public static GxChatOutboxItem fromJson(JSONObject value) {
        // A missing key gets "out:" plus the current millisecond time, so the key is never empty;
        // the session id and text default to "". The file group may also come from a "files" key.
        return new GxChatOutboxItem(
                firstNonEmpty(optString(value, "key"), "out:" + System.currentTimeMillis()),
                firstNonEmpty(optString(value, "session_id"), optString(value, "sessionId"), ""),
                firstNonEmpty(optString(value, "text"), ""),
                toInt(firstValue(value, "file_group_id", "fileGroupId", "files")),
                toLong(firstValue(value, "reply_to", "replyTo")),
                value.optJSONObject("keyboard"),
                firstObject(value.optJSONObject("send_overrides"), value.optJSONObject("sendOverrides")),
                optString(value, "created_at"),
                optString(value, "error")
        );
    }

    /**
     * Writes only snake_case keys, all of which fromJson reads back; null createdAt and error are
     * written as "" and so come back as "" rather than null.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject value = new JSONObject();
        value.put("key", key);
        value.put("session_id", sessionId);
        value.put("text", text);
        value.put("file_group_id", fileGroupId);
        value.put("reply_to", replyTo);
        if (keyboardPayload != null) value.put("keyboard", keyboardPayload);
        if (sendOverrides != null) value.put("send_overrides", sendOverrides);
        value.put("created_at", createdAt == null ? "" : createdAt);
        value.put("error", error == null ? "" : error);
        return value;
    }

    public GxChatMessage toMessage() {
        // Any positive file group id yields a single placeholder attachment, not one per file.
        List<GxChatAttachment> attachments = fileGroupId > 0
                ? Collections.singletonList(GxChatAttachment.local("Вложения к отправке", null))
                : Collections.<GxChatAttachment>emptyList();
        GxChatReply reply = replyTo > 0L ? GxChatReply.local(replyTo, "Ответ на сообщение") : null;
        GxChatKeyboard keyboard = GxChatKeyboard.fromJson(keyboardPayload, "inline");
        return GxChatMessage.localOutbox(key, text, createdAt, attachments, reply, keyboard);
    }

    public String getKey() {
        return key;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getText() {
        return text;
    }

    public int getFileGroupId() {
        return fileGroupId;
    }

    public long getReplyTo() {
        return replyTo;
    }

    public JSONObject getKeyboardPayload() {
        return cloneObject(keyboardPayload);
    }

    public JSONObject getSendOverrides() {
        return cloneObject(sendOverrides);
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getError() {
        return error;
    }

    private static JSONObject cloneObject(JSONObject value) {
        if (value == null) return null;
        try {
            return new JSONObject(value.toString());
        } catch (Exception ignored) {
            // If the copy fails, the original instance is kept, so it would then be shared with
            // the caller.
            return value;
        }
    }

    private static JSONObject firstObject(JSONObject... values) {
        if (values == null) return null;
        for (JSONObject value : values) {
            if (value != null) return value;
        }
        return null;
    }

    private static Object firstValue(JSONObject object, String... keys) {
        if (object == null || keys == null) return null;
        for (String key : keys) {
            if (object.has(key) && !object.isNull(key)) return object.opt(key);
        }
        return null;
    }

    private static String optString(JSONObject object, String key) {
        if (object == null || !object.has(key) || object.isNull(key)) return null;
        Object value = object.opt(key);
        return value == null ? null : String.valueOf(value);
    }


    /**
     * Returns "" rather than null when nothing is usable, so fields filled through it are never
     * null.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) return "";
        for (String value : values) {
            if (value == null) continue;
            String clean = value.trim();
            if (!clean.isEmpty() && !"null".equalsIgnoreCase(clean)) return clean;
        }
        return "";
    }

    private static int toInt(Object value) {
        // Numbers are truncated, e.g. 3.9 gives 3; strings are trimmed and parsed, so " 7 " gives
        // 7, while "abc" or "7.5" gives 0.
        if (value instanceof Number) return ((Number) value).intValue();
        if (value == null) return 0;
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (Exception ignored) {
            return 0;
        }
    }

    private static long toLong(Object value) {
        // Same rules as toInt but with a long result, so a numeric reply id beyond the int range
        // is kept.
        if (value instanceof Number) return ((Number) value).longValue();
        if (value == null) return 0L;
        try {
            return Long.parseLong(String.valueOf(value).trim());
        } catch (Exception ignored) {
            return 0L;
        }
    }
}
