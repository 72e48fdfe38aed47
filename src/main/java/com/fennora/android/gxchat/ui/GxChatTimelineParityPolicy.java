/*
 * Builds string keys and signatures for the chat timeline's stream row, and a counter of changes
 * while the chat is off screen. streamStableKey names the row by chat id. streamStructureSignature
 * strips patch-prone fields such as text, date and delivery state from the message's cache JSON,
 * so it differs only when other fields, the text kind or the tags differ. streamPatchSignature
 * captures only the text hash, streaming flag and update time, and streamSignature combines
 * structure with those. transientAwayIndicatorKey summarises non-blank drafts and the stream
 * message, and nextTransientAwayCount counts key changes while the chat is hidden.
 */
package com.fennora.android.gxchat.ui;

import com.fennora.android.gxchat.model.GxChatMessage;
import com.fennora.android.gxchat.store.GxChatStreamEntry;

import java.util.List;

import org.json.JSONObject;

/** Pure timeline rules kept outside Android views. */
final class GxChatTimelineParityPolicy {
    private GxChatTimelineParityPolicy() {
    }

    /** The stream row is hidden while a text search with a non-blank query is active. */
    static boolean shouldHideStreamForTextSearch(boolean textSearchActive, String query) {
        // A blank or whitespace query does not hide the row.
        return textSearchActive && trimToNull(query) != null;
    }

    static String streamStableKey(GxChatStreamEntry entry) {
        return "stream:" + entry.getChatId();
    }

    static String streamSignature(GxChatStreamEntry entry) {
        GxChatMessage message = entry.getMessage();
        // Without a message, every signature reduces to a fixed value per chat.
        if (message == null) return streamStableKey(entry) + ":empty";
        return streamStructureSignature(entry)
                + ";streaming=" + (entry.isStreaming() ? 1 : 0)
                + ";text=" + safeHash(message.getText())
                + ";updated=" + entry.getUpdatedAtMs();
    }

    static String streamStructureSignature(GxChatStreamEntry entry) {
        GxChatMessage message = entry.getMessage();
        if (message == null) return streamStableKey(entry) + ":structure:empty";
        JSONObject json = message.toCacheJson();
        removeVolatileMessagePatchFields(json);
        return streamStableKey(entry)
                + ":structure=" + json.toString()
                + ";textKind=" + messageTextStructureKind(message)
                + ";tags=" + entry.getTagIds();
    }

    static String streamPatchSignature(GxChatStreamEntry entry) {
        GxChatMessage message = entry.getMessage();
        if (message == null) return streamStableKey(entry) + ":patch:empty";
        return streamStableKey(entry)
                + ":patch:text=" + safeHash(message.getText())
                + ";streaming=" + (entry.isStreaming() ? 1 : 0)
                + ";updated=" + entry.getUpdatedAtMs();
    }

    /**
     * Example: session " s1 ", drafts ["hi", " "] and chat 7 with chatMessageId 0 and id 42 give
     * "session:s1;drafts=hi|;stream=7#42". The result is "" when there are no non-blank drafts and
     * no stream message, whatever the session. userDraftTexts must not be null.
     */
    static String transientAwayIndicatorKey(String sessionId,
                                            List<String> userDraftTexts,
                                            GxChatStreamEntry entry) {
        String normalizedSessionId = trimToNull(sessionId);
        StringBuilder key = new StringBuilder(normalizedSessionId == null
                ? "session:none"
                : "session:" + normalizedSessionId);
        key.append(";drafts=");
        for (String text : userDraftTexts) {
            String normalized = trimToNull(text);
            if (normalized != null) key.append(normalized).append('|');
        }
        key.append(";stream=");
        if (entry == null || entry.getMessage() == null) {
            key.append("none");
        } else {
            GxChatMessage message = entry.getMessage();
            // chatMessageId is preferred, then id, then 0 when neither is positive.
            long durableId = firstPositiveLong(message.getChatMessageId(), message.getId());
            key.append(entry.getChatId()).append('#').append(durableId);
        }
        String result = key.toString();
        return result.endsWith(";drafts=;stream=none") ? "" : result;
    }

    /**
     * Example with the chat hidden: previousKey "k1", currentKey "k1" and count 0 give 1;
     * currentKey "k2" with count 3 gives 4. The count is capped at 99 and reset to 0 while the
     * chat is visible or the previous key is blank.
     */
    static int nextTransientAwayCount(int previousCount,
                                      boolean chatVisible,
                                      String previousKey,
                                      String currentKey) {
        if (chatVisible || trimToNull(previousKey) == null) return 0;
        // The current key is trimmed before comparison and the previous key is not.
        if (previousKey.equals(trimToNull(currentKey))) return Math.max(1, previousCount);
        return Math.min(99, Math.max(0, previousCount) + 1);
    }

    /** Remove fields that change during an ordinary edit/delete/delivery patch. */
    static void removeVolatileMessagePatchFields(JSONObject json) {
        json.remove("text");
        json.remove("parse_mode");
        json.remove("date");
        json.remove("delivery_status");
        json.remove("delivery");
        json.remove("is_delivered");
        json.remove("is_read");
        json.remove("edited");
        json.remove("comments_count");
        // Only the preview inside the pin object is removed; the rest of the pin stays.
        JSONObject pin = json.optJSONObject("pin");
        if (pin != null) pin.remove("preview");
    }

    /** Also removes identity and routing fields, leaving only the row structure. */
    static void removeMessageStructureIdentityFields(JSONObject json) {
        // Runs the volatile removal first, so this strips a superset of those fields.
        removeVolatileMessagePatchFields(json);
        json.remove("id");
        json.remove("chat_message_id");
        json.remove("provider");
        json.remove("provider_event_type");
        json.remove("provider_message_id");
        json.remove("visible_operator_signature_name");
        json.remove("forwarded_caption");
        json.remove("sender_actor_caption");
        json.remove("external_chat_id");
        json.remove("external_user_id");
        json.remove("type");
    }

    /** Classifies the visible text container of the bubble: "none", "emoji" or "text". */
    static String messageTextStructureKind(GxChatMessage message) {
        String text = trimToNull(message.getText());
        // Text the message hides in favour of rich content counts as "none" even when present.
        if (text == null || message.shouldHideTextBecauseObjectRich()) return "none";
        // Files, replies, keyboards or rich content force "text" even for emoji-only text.
        if (message.hasFiles() || message.hasReplyTo() || message.hasInlineKeyboard() || message.hasRich()) return "text";
        return isEmojiOnly(text) ? "emoji" : "text";
    }

    /**
     * Whitespace, variation selector 0xFE0F and zero-width joiner 0x200D are skipped; any other
     * code point must be at least 0x1F000 or within 0x2600–0x27BF. Example: "👍" returns true, "a😀"
     * fails at 'a', and a lone 0xFE0F returns false because no emoji was seen.
     */
    private static boolean isEmojiOnly(String text) {
        String trimmed = text.trim();
        // The limit counts skipped joiners too, so a joined sequence of more than four code points
        // is rejected.
        if (trimmed.length() == 0 || trimmed.codePointCount(0, trimmed.length()) > 4) return false;
        boolean hasEmojiCodePoint = false;
        for (int index = 0; index < trimmed.length(); ) {
            int codePoint = trimmed.codePointAt(index);
            index += Character.charCount(codePoint);
            if (Character.isWhitespace(codePoint) || codePoint == 0xFE0F || codePoint == 0x200D) continue;
            if (codePoint < 0x1F000 && (codePoint < 0x2600 || codePoint > 0x27BF)) return false;
            hasEmojiCodePoint = true;
        }
        return hasEmojiCodePoint;
    }

    private static long firstPositiveLong(long first, long second) {
        return first > 0L ? first : second > 0L ? second : 0L;
    }

    private static int safeHash(String value) {
        return value == null ? 0 : value.hashCode();
    }

    private static String trimToNull(String value) {
        if (value == null) return null;
        value = value.trim();
        return value.length() == 0 ? null : value;
    }
}
