/*
 * Models the message that a chat message replies to: its ids, a short preview text and the author
 * name. It can be built from server JSON, from an existing GxChatMessage, or locally from quoted
 * text. toCacheJson writes it back in a shape that fromJson can read. Text is never blank: each
 * builder supplies a placeholder, and the constructor substitutes one as a last resort.
 */
package com.fennora.android.gxchat.model;

import com.fennora.android.gxobject.core.GxObjectText;

import org.json.JSONObject;

public final class GxChatReply {
    private final long id;
    private final long chatMessageId;
    private final String text;
    private final String authorName;

    private GxChatReply(long id, long chatMessageId, String text, String authorName) {
        this.id = id;
        this.chatMessageId = chatMessageId;
        // Blank text or the text "null" is replaced with the placeholder; any other text is kept
        // as given, untrimmed.
        this.text = trimToNull(text) == null ? "Сообщение" : text;
        this.authorName = authorName;
    }

    public static GxChatReply fromJson(JSONObject data) {
        if (data == null) {
            return null;
        }
        JSONObject from = data.optJSONObject("from");
        JSONObject author = data.optJSONObject("author");
        // Candidates are tried in order: a preview built from the whole message JSON, then
        // previews of the text, message, caption and preview fields, then the raw title. The
        // trailing placeholder guarantees a non-null result.
        String text = firstNonEmpty(
                GxObjectText.previewFromMessageJson(data),
                GxObjectText.previewFromText(optString(data, "text")),
                GxObjectText.previewFromText(optString(data, "message")),
                GxObjectText.previewFromText(optString(data, "caption")),
                GxObjectText.previewFromText(optString(data, "preview")),
                optString(data, "title"),
                "Сообщение"
        );
        // Stays null when none of the four sources has a non-blank name.
        String authorName = firstNonEmpty(
                optString(data, "author_name"),
                optString(data, "authorName"),
                optString(from, "name"),
                optString(author, "name")
        );
        return new GxChatReply(
                toLong(firstValue(data, "id", "message_id", "messageId")),
                toLong(firstValue(data, "chat_message_id", "chatMessageId")),
                text == null ? "Сообщение" : text,
                authorName
        );
    }

    /**
     * message must not be null. When the preview is empty but the message has files, an attachment
     * placeholder is used instead of the generic one.
     */
    public static GxChatReply fromMessage(GxChatMessage message) {
        return new GxChatReply(
                message.getId(),
                message.getChatMessageId(),
                firstNonEmpty(message.getPreviewText(), message.hasFiles() ? "Вложение" : null, "Сообщение"),
                message.getAuthorName()
        );
    }

    /**
     * Builds a reply with id 0 and no author, and clamps a negative chat message id to 0. Blank
     * quoted text gets its own placeholder.
     */
    public static GxChatReply local(long chatMessageId, String quotedText) {
        return new GxChatReply(
                0L,
                Math.max(0L, chatMessageId),
                firstNonEmpty(GxObjectText.previewFromText(quotedText), "Ответ на сообщение"),
                null
        );
    }

    public long getId() {
        return id;
    }

    public long getChatMessageId() {
        return chatMessageId;
    }

    public String getText() {
        return text;
    }

    public String getAuthorName() {
        return authorName;
    }

    /**
     * Writes the id under both "id" and "message_id" and nests the author as "from.name", keys
     * that fromJson reads, so a cached reply round-trips. A null author is stored as "" and reads
     * back as null, because blank names are skipped. Exceptions from put are swallowed, so the
     * object holds whatever was written before the failure.
     */
    public JSONObject toCacheJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("message_id", id);
            json.put("chat_message_id", chatMessageId);
            json.put("text", text);
            JSONObject from = new JSONObject();
            from.put("name", authorName == null ? "" : authorName);
            json.put("from", from);
        } catch (Exception ignored) {
        }
        return json;
    }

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

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return !trimmed.isEmpty() && !"null".equalsIgnoreCase(trimmed) ? trimmed : null;
    }

    /**
     * Numbers convert directly, and text is parsed after trimming. Unparsable or missing values
     * give 0.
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
