/*
 * Maps the many spellings of realtime chat event names onto one set of canonical type strings,
 * groups those canonical types with boolean predicates, and pulls streamed text deltas out of
 * nested JSON payloads. Callers should pass a raw name through normalizeEventType before using the
 * predicates, since each predicate compares only against the canonical constants. Normalizing
 * relies on EVENT_ALIASES, which the static initializer builds once through putAliases and
 * normalizeAliasKey. extractStreamDelta searches a fixed order of nested objects and returns the
 * first delta found by firstNonEmpty.
 */
package com.fennora.android.gxchat.realtime;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class GxChatRealtimeContract {
    public static final String TYPE_CHAT_EDIT_KEYBOARD = "chat_edit_keyboard";
    public static final String TYPE_CHAT_NEW_STREAM_MESSAGE = "chat_new_stream_message";
    public static final String TYPE_CHAT_STREAM_START = "chat_stream_start";
    public static final String TYPE_CHAT_STREAM_DELTA = "chat_stream_delta";
    public static final String TYPE_CHAT_NEW_MESSAGE = "chat_new_message";
    public static final String TYPE_CHAT_NEW_MEDIA_GROUP = "chat_new_media_group";
    public static final String TYPE_CHAT_EDIT_MESSAGE = "chat_edit_message";
    public static final String TYPE_CHAT_UPDATE_MESSAGE_AVATAR = "chat_update_message_avatar";
    public static final String TYPE_CHAT_DELETE_MESSAGE = "chat_delete_message";
    public static final String TYPE_CHAT_INLINE_MESSAGE_EDIT = "chat_inline_message_edit";
    public static final String TYPE_CHAT_INLINE_MESSAGE_DELETE = "chat_inline_message_delete";
    public static final String TYPE_CHAT_CARD_UPDATE = "chat_card_update";
    public static final String TYPE_CHAT_NEW = "chat_new";
    public static final String TYPE_CHAT_READ_STATE_UPDATE = "chat_read_state_update";
    public static final String TYPE_CHAT_BOT_MODE_EVENT = "chat_bot_mode_event";
    public static final String TYPE_CHAT_TYPING = "chat_typing";
    public static final String TYPE_CHAT_TYPING_START = "chat_typing_start";
    public static final String TYPE_CHAT_TYPING_STOP = "chat_typing_stop";
    public static final String TYPE_CHAT_MESSAGE_DRAFT = "chat_message_draft";
    public static final long STREAM_DELTA_FLUSH_MS = 50L;

    /**
     * Unmodifiable view, so add or remove throws UnsupportedOperationException, and each name
     * keeps the order it is listed in here.
     */
    public static final List<String> EVENT_TYPE_KEYS = Collections.unmodifiableList(Arrays.asList(
            "type",
            "event",
            "event_type",
            "eventType",
            "event_name",
            "eventName",
            "name",
            "provider_event_type",
            "providerEventType"));

    public static final List<String> SESSION_ID_KEYS = Collections.unmodifiableList(Arrays.asList(
            "session_id",
            "sessionId",
            "session",
            "session_key",
            "sessionKey",
            "chat_session_key",
            "chatSessionKey",
            "conversation_session_key",
            "conversationSessionKey",
            "chat_session_id",
            "chatSessionId",
            "conversation_session_id",
            "conversationSessionId",
            "chat_id",
            "chatId"));

    public static final List<String> MESSAGE_ID_KEYS = Collections.unmodifiableList(Arrays.asList(
            "id",
            "message_id",
            "messageId",
            "chat_message_id",
            "chatMessageId"));

    public static final List<String> REALTIME_EVENT_ID_KEYS = Collections.unmodifiableList(Arrays.asList(
            "realtime_event_id",
            "realtimeEventId",
            "realtime_event_seq",
            "realtimeEventSeq",
            "event_id",
            "eventId",
            "seq"));

    /**
     * Holds the same three names, in the same order, that deltaString checks, so a change to one
     * list should be made in the other too.
     */
    public static final List<String> STREAM_DELTA_KEYS = Collections.unmodifiableList(Arrays.asList(
            "delta",
            "text_delta",
            "textDelta"));

    /**
     * Holds the same three types that isLegacyStreamEvent tests for.
     */
    public static final List<String> STREAM_EVENT_TYPES = Collections.unmodifiableList(Arrays.asList(
            TYPE_CHAT_NEW_STREAM_MESSAGE,
            TYPE_CHAT_STREAM_START,
            TYPE_CHAT_STREAM_DELTA));

    /**
     * Matches the set that isFinalMessageEvent accepts.
     */
    public static final List<String> DURABLE_MESSAGE_EVENT_TYPES = Collections.unmodifiableList(Arrays.asList(
            TYPE_CHAT_NEW_MESSAGE,
            TYPE_CHAT_NEW_MEDIA_GROUP,
            TYPE_CHAT_EDIT_MESSAGE,
            TYPE_CHAT_INLINE_MESSAGE_EDIT));

    /**
     * Is the union of the final-message and delete types, the same set isStreamTerminalEvent
     * accepts.
     */
    public static final List<String> STREAM_TERMINAL_EVENT_TYPES = Collections.unmodifiableList(Arrays.asList(
            TYPE_CHAT_NEW_MESSAGE,
            TYPE_CHAT_NEW_MEDIA_GROUP,
            TYPE_CHAT_EDIT_MESSAGE,
            TYPE_CHAT_INLINE_MESSAGE_EDIT,
            TYPE_CHAT_DELETE_MESSAGE,
            TYPE_CHAT_INLINE_MESSAGE_DELETE));

    /**
     * Keys are normalized spellings and values are canonical TYPE_ constants; every canonical type
     * that gets aliases also maps to itself.
     */
    private static final Map<String, String> EVENT_ALIASES;

    static {
        // LinkedHashMap keeps insertion order; a key put twice would keep only the canonical type
        // from its later put.
        LinkedHashMap<String, String> aliases = new LinkedHashMap<>();
        putAliases(aliases,
                TYPE_CHAT_MESSAGE_DRAFT,
                "message_draft",
                "message_draft_active",
                "message_draft_update",
                "message_draft_updated",
                "message_draft_refresh",
                "message_draft_refreshed",
                "message_draft_finalized",
                "chat_message_draft_active",
                "chat_message_draft_update",
                "chat_message_draft_updated",
                "chat_message_draft_refresh",
                "chat_message_draft_refreshed",
                "chat_message_draft_finalized",
                "draft_message",
                "draft_message_update",
                "draft_message_updated",
                "chat_draft",
                "chat_draft_update",
                "chat_draft_updated",
                "chat_message_preview");
        putAliases(aliases,
                TYPE_CHAT_NEW_STREAM_MESSAGE,
                "new_stream_message",
                "stream_message_new",
                "chat_stream_message_new");
        putAliases(aliases,
                TYPE_CHAT_STREAM_START,
                "stream_start",
                "message_stream_start");
        putAliases(aliases,
                TYPE_CHAT_STREAM_DELTA,
                "stream_delta",
                "message_stream_delta");
        putAliases(aliases,
                TYPE_CHAT_NEW_MESSAGE,
                "message_new",
                "new_message",
                "chat_message_new");
        putAliases(aliases,
                TYPE_CHAT_NEW_MEDIA_GROUP,
                "media_group_new",
                "new_media_group",
                "chat_media_group_new",
                "message_media_group_new");
        putAliases(aliases,
                TYPE_CHAT_EDIT_MESSAGE,
                "message_edit",
                "message_updated",
                "update_message");
        putAliases(aliases,
                TYPE_CHAT_INLINE_MESSAGE_EDIT,
                "inline_message_edit",
                "inline_message_updated",
                "message_inline_edit",
                "message_inline_updated");
        putAliases(aliases,
                TYPE_CHAT_DELETE_MESSAGE,
                "message_deleted",
                "delete_message");
        putAliases(aliases,
                TYPE_CHAT_INLINE_MESSAGE_DELETE,
                "inline_message_delete",
                "inline_message_deleted",
                "message_inline_delete",
                "message_inline_deleted");
        putAliases(aliases,
                TYPE_CHAT_EDIT_KEYBOARD,
                "keyboard_updated",
                "message_keyboard_updated");
        putAliases(aliases,
                TYPE_CHAT_READ_STATE_UPDATE,
                "read",
                "read_state",
                "read_state_update");
        putAliases(aliases,
                TYPE_CHAT_BOT_MODE_EVENT,
                "bot_mode",
                "bot_mode_event",
                "chat_bot_mode");
        putAliases(aliases,
                TYPE_CHAT_TYPING,
                "typing",
                "user_typing",
                "message_typing",
                "chat_user_typing",
                "typing_refresh",
                "typing_refreshed",
                "user_typing_refresh",
                "user_typing_refreshed",
                "chat_typing_refreshed");
        putAliases(aliases,
                TYPE_CHAT_TYPING_START,
                "typing_start",
                "typing_started",
                "user_typing_start",
                "user_typing_started",
                "chat_typing_started");
        putAliases(aliases,
                TYPE_CHAT_TYPING_STOP,
                "typing_stop",
                "typing_stopped",
                "user_typing_stop",
                "user_typing_stopped",
                "chat_typing_stopped");
        // Wrapped only after every putAliases call, so the shared map is read-only once class
        // initialization finishes.
        EVENT_ALIASES = Collections.unmodifiableMap(aliases);
    }

    /**
     * Private constructor, so the class only serves static members and cannot be instantiated.
     */
    private GxChatRealtimeContract() {
    }

    /**
     * Returns null for null, blank or "null" input; otherwise returns the canonical type for a
     * known spelling, or else the normalized string itself.
     */
    public static String normalizeEventType(String rawType) {
        String value = trimToNull(rawType);
        if (value == null) {
            return null;
        }
        // Uses the same rules as normalizeAliasKey so input matches the stored keys; e.g.
        // "Message.New" becomes "message_new", which maps to chat_new_message, and "Typing-Start"
        // becomes "typing_start", which maps to chat_typing_start.
        value = value.toLowerCase(Locale.US).replace('-', '_').replace('.', '_').replace(':', '_');
        String alias = EVENT_ALIASES.get(value);
        if (alias != null) {
            return alias;
        }
        // An unknown type such as "Chat-Card.Update" still comes back as "chat_card_update", which
        // is how canonical types with no alias entry, like chat_new, pass through.
        return value.startsWith("chat_") ? value : value;
    }

    /**
     * Uses equals on the constant, so a null or raw, un-normalized type gives false.
     */
    public static boolean isLegacyStreamEvent(String eventType) {
        return TYPE_CHAT_NEW_STREAM_MESSAGE.equals(eventType)
                || TYPE_CHAT_STREAM_START.equals(eventType)
                || TYPE_CHAT_STREAM_DELTA.equals(eventType);
    }

    public static boolean isAgentDraftEvent(String eventType) {
        return TYPE_CHAT_MESSAGE_DRAFT.equals(eventType);
    }

    /**
     * Covers created, media-group and edited messages, but not deletes; see isDeleteMessageEvent.
     */
    public static boolean isFinalMessageEvent(String eventType) {
        return TYPE_CHAT_NEW_MESSAGE.equals(eventType)
                || TYPE_CHAT_NEW_MEDIA_GROUP.equals(eventType)
                || TYPE_CHAT_EDIT_MESSAGE.equals(eventType)
                || TYPE_CHAT_INLINE_MESSAGE_EDIT.equals(eventType);
    }

    public static boolean isDeleteMessageEvent(String eventType) {
        return TYPE_CHAT_DELETE_MESSAGE.equals(eventType) || TYPE_CHAT_INLINE_MESSAGE_DELETE.equals(eventType);
    }

    /**
     * For example, both chat_new_message and chat_inline_message_delete return true, while
     * chat_stream_delta returns false.
     */
    public static boolean isStreamTerminalEvent(String eventType) {
        return isFinalMessageEvent(eventType) || isDeleteMessageEvent(eventType);
    }

    /**
     * Also includes avatar, keyboard, read-state and bot-mode updates on top of the terminal
     * types, and excludes chat_new and chat_card_update.
     */
    public static boolean isMessageMutationEvent(String eventType) {
        return TYPE_CHAT_NEW_MESSAGE.equals(eventType)
                || TYPE_CHAT_NEW_MEDIA_GROUP.equals(eventType)
                || TYPE_CHAT_EDIT_MESSAGE.equals(eventType)
                || TYPE_CHAT_UPDATE_MESSAGE_AVATAR.equals(eventType)
                || TYPE_CHAT_EDIT_KEYBOARD.equals(eventType)
                || TYPE_CHAT_INLINE_MESSAGE_EDIT.equals(eventType)
                || TYPE_CHAT_DELETE_MESSAGE.equals(eventType)
                || TYPE_CHAT_INLINE_MESSAGE_DELETE.equals(eventType)
                || TYPE_CHAT_READ_STATE_UPDATE.equals(eventType)
                || TYPE_CHAT_BOT_MODE_EVENT.equals(eventType);
    }

    /**
     * Differs from isMessageMutationEvent: it adds chat_new and chat_card_update but leaves out
     * avatar, keyboard and inline-edit events.
     */
    public static boolean isListMutationEvent(String eventType) {
        return TYPE_CHAT_NEW.equals(eventType)
                || TYPE_CHAT_CARD_UPDATE.equals(eventType)
                || TYPE_CHAT_NEW_MESSAGE.equals(eventType)
                || TYPE_CHAT_NEW_MEDIA_GROUP.equals(eventType)
                || TYPE_CHAT_EDIT_MESSAGE.equals(eventType)
                || TYPE_CHAT_DELETE_MESSAGE.equals(eventType)
                || TYPE_CHAT_INLINE_MESSAGE_DELETE.equals(eventType)
                || TYPE_CHAT_READ_STATE_UPDATE.equals(eventType)
                || TYPE_CHAT_BOT_MODE_EVENT.equals(eventType);
    }

    /**
     * Either argument may be null. The search goes event, event.payload, root.message,
     * root.message.payload, root.data.message, root.data.message.payload, root.data,
     * root.data.payload, root.payload.message, root.payload and then root, and the first delta
     * found wins.
     */
    public static String extractStreamDelta(JSONObject root, JSONObject event) {
        // Missing or non-object children resolve to null here, and deltaString treats null as
        // having no delta, so the lookup order below needs no further checks.
        JSONObject message = root == null ? null : root.optJSONObject("message");
        JSONObject data = root == null ? null : root.optJSONObject("data");
        JSONObject payload = root == null ? null : root.optJSONObject("payload");
        JSONObject dataMessage = data == null ? null : data.optJSONObject("message");
        JSONObject dataPayload = data == null ? null : data.optJSONObject("payload");
        JSONObject payloadMessage = payload == null ? null : payload.optJSONObject("message");
        return firstNonEmpty(
                deltaString(event),
                deltaString(event == null ? null : event.optJSONObject("payload")),
                deltaString(message),
                deltaString(message == null ? null : message.optJSONObject("payload")),
                deltaString(dataMessage),
                deltaString(dataMessage == null ? null : dataMessage.optJSONObject("payload")),
                deltaString(data),
                deltaString(dataPayload),
                deltaString(payloadMessage),
                deltaString(payload),
                deltaString(root));
    }

    /**
     * Checks delta, then text_delta, then textDelta on one object; a numeric value such as 5 comes
     * back as "5" through String.valueOf.
     */
    private static String deltaString(JSONObject object) {
        return firstNonEmpty(optString(object, "delta"), optString(object, "text_delta"), optString(object, "textDelta"));
    }

    /**
     * Stores the canonical type under its own name first, then each alias after normalizing;
     * aliases that normalize to null are skipped.
     */
    private static void putAliases(Map<String, String> target, String canonical, String... aliases) {
        target.put(canonical, canonical);
        for (String alias : aliases) {
            String normalizedAlias = normalizeAliasKey(alias);
            if (normalizedAlias != null) {
                target.put(normalizedAlias, canonical);
            }
        }
    }

    /**
     * Trims, lowercases with Locale.US so the result does not depend on the device locale, and
     * turns '-', '.' and ':' into '_'; e.g. " Read-State " becomes "read_state".
     */
    private static String normalizeAliasKey(String value) {
        String normalized = trimToNull(value);
        if (normalized == null) {
            return null;
        }
        return normalized.toLowerCase(Locale.US).replace('-', '_').replace('.', '_').replace(':', '_');
    }

    /**
     * An absent key and a JSON null both give null; any other value is stringified, including a
     * literal "null" string, which firstNonEmpty then skips.
     */
    private static String optString(JSONObject object, String key) {
        if (object == null || !object.has(key) || object.isNull(key)) {
            return null;
        }
        Object raw = object.opt(key);
        return raw == null ? null : String.valueOf(raw);
    }

    /**
     * Returns the original, untrimmed value, so a streamed delta such as " world" keeps its
     * leading space when it is appended after "Hello".
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            String normalized = trimToNull(value);
            // A value made only of whitespace, such as " ", is accepted even though trimToNull
            // rejects it, so space-only stream chunks are not lost; "" and "null" are still
            // skipped.
            if (normalized != null || (value != null && !value.isEmpty() && value.trim().isEmpty())) {
                return value;
            }
        }
        return null;
    }

    /**
     * Treats the text "null" in any case, after trimming, the same as a missing value; e.g. " NULL
     * " gives null and " abc " gives "abc".
     */
    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String normalized = value.trim();
        return normalized.isEmpty() || "null".equalsIgnoreCase(normalized) ? null : normalized;
    }
}
