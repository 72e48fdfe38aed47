/*
 * Normalizes one chat message from loosely shaped JSON into immutable fields: the constructor
 * accepts several key spellings and fallback places (top level, meta, payload) for each value and
 * takes the first usable one. A private copy of the source JSON is kept as raw, and rarer flags
 * such as pinned, system or edit rights are read from it on demand. toCacheJson writes the
 * normalized values back over that copy so fromJson or withText can rebuild an equal message, and
 * localOutbox creates the pending copy of a message being sent. Ownership comes from comparing
 * person ids when both are known, and otherwise from a stored own flag.
 */
package com.fennora.android.gxchat.model;

import com.fennora.android.gxobject.core.GxObjectText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** One chat message as the server sends it, or a local outbox message that is still on its way. */
public final class GxChatMessage {
    /**
     * The only named rich schema accepted; rich content with any other schema is dropped.
     */
    private static final String RICH_SCHEMA = "gx.rich_message.v1";
    private static final String LOCAL_PENDING = "pending";
    private static final String LOCAL_FAILED = "failed";

    /**
     * A private copy of the source JSON; it is never handed out, and getRich also returns a copy.
     */
    private final JSONObject raw;
    private final long id;
    private final long chatMessageId;
    private final String text;
    private final String date;
    private final String parseMode;
    private final String authorName;
    private final String localOutboxKey;
    private final String localStatus;
    private final boolean own;
    private final List<GxChatAttachment> attachments;
    private final GxChatReply replyTo;
    private final GxChatKeyboard keyboard;
    private final JSONObject rich;

    private GxChatMessage(JSONObject raw, long mePersonId) {
        this.raw = raw;
        JSONObject payload = raw.optJSONObject("payload");
        // meta and from each take the first of their candidate places that holds an object.
        JSONObject meta = firstObject(raw.optJSONObject("meta"), payload == null ? null : payload.optJSONObject("meta"));
        JSONObject from = firstObject(raw.optJSONObject("from"), raw.optJSONObject("author"));
        // Missing or unparsable ids become 0, which isDurableOwn treats as having no server id.
        this.id = toLong(firstValue(raw, "id", "message_id", "messageId"));
        this.chatMessageId = toLong(firstValue(raw, "chat_message_id", "chatMessageId"));
        // Text falls back through text, message and caption; when none is usable it is an empty
        // string rather than null.
        String body = firstNonEmpty(optString(raw, "text"), optString(raw, "message"), optString(raw, "caption"));
        this.text = body == null ? "" : body;
        this.date = firstNonEmpty(optString(raw, "date"), optString(raw, "created_at"), optString(raw, "createdAt"));
        this.parseMode = firstNonEmpty(optString(raw, "parse_mode"), optString(raw, "parseMode"), optString(payload, "parse_mode"));
        this.authorName = firstNonEmpty(optString(raw, "author_name"), optString(from, "name"));
        this.localOutboxKey = firstNonEmpty(optString(raw, "local_outbox_key"));
        this.localStatus = firstNonEmpty(optString(raw, "local_status"));
        long personId = toLong(firstValue(from, "person_id", "personId"));
        // Ownership compares the author's person id with mine; a cached or local copy carries its own flag.
        this.own = mePersonId > 0L && personId > 0L ? personId == mePersonId : raw.optBoolean("own", false);

        List<GxChatAttachment> files = new ArrayList<>();
        // The first present array among files, attachments and payload.files is used; the later
        // ones are ignored even when non-empty.
        JSONArray fileArray = firstArray(raw.optJSONArray("files"), raw.optJSONArray("attachments"),
                payload == null ? null : payload.optJSONArray("files"));
        for (int i = 0; fileArray != null && i < fileArray.length(); i++) {
            JSONObject file = fileArray.optJSONObject(i);
            if (file != null) {
                files.add(GxChatAttachment.fromJson(file));
            }
        }
        this.attachments = Collections.unmodifiableList(files);

        // reply_to may be an object, which is parsed, or a bare id, which makes a local reply; an
        // id of 0 or a non-numeric value means no reply.
        Object reply = firstValue(raw, "reply_to", "replyTo", "reply");
        if (reply instanceof JSONObject) {
            this.replyTo = GxChatReply.fromJson((JSONObject) reply);
        } else {
            long replyId = toLong(reply);
            this.replyTo = replyId > 0L ? GxChatReply.local(replyId, null) : null;
        }
        // The top-level keyboard wins; the payload is consulted only when none parses there.
        GxChatKeyboard parsedKeyboard = GxChatKeyboard.fromJson(firstValue(raw, "keyboard", "reply_markup", "replyMarkup"), "inline");
        if (parsedKeyboard == null && payload != null) {
            parsedKeyboard = GxChatKeyboard.fromJson(firstValue(payload, "keyboard", "reply_markup", "replyMarkup"), "inline");
        }
        this.keyboard = parsedKeyboard;
        // Only the first rich object found is vetted; if it is refused, the later places are not
        // tried.
        this.rich = acceptedRich(firstObject(raw.optJSONObject("rich"), meta == null ? null : meta.optJSONObject("rich"),
                payload == null ? null : payload.optJSONObject("rich")));
    }

    public static GxChatMessage fromJson(JSONObject json, long mePersonId) {
        // Copies the input so later changes to the caller's JSON cannot reach this message; null
        // gives an empty message with ids 0 and empty text.
        return new GxChatMessage(copy(json == null ? new JSONObject() : json), mePersonId);
    }

    /** A message written here and not yet confirmed by the server: shown at once, pending. */
    public static GxChatMessage localOutbox(String key, String text, String createdAt, List<GxChatAttachment> attachments,
                                            GxChatReply reply, GxChatKeyboard keyboard) {
        JSONObject json = new JSONObject();
        try {
            // Marked pending and own with no server ids; built with person id 0 so the own flag
            // decides ownership.
            json.put("local_outbox_key", key);
            json.put("local_status", LOCAL_PENDING);
            json.put("own", true);
            json.put("text", text);
            json.put("date", createdAt == null ? "" : createdAt);
            JSONArray files = new JSONArray();
            for (GxChatAttachment attachment : attachments == null ? Collections.<GxChatAttachment>emptyList() : attachments) {
                files.put(attachment.toCacheJson());
            }
            json.put("files", files);
            if (reply != null) {
                json.put("reply_to", reply.toCacheJson());
            }
            if (keyboard != null) {
                json.put("keyboard", keyboard.toJson());
            }
        } catch (Exception ignored) {
        }
        return new GxChatMessage(json, 0L);
    }

    /** A fresh JSON object from which {@link #fromJson} gives this message back. */
    public JSONObject toCacheJson() {
        // Starts from the raw copy so fields without a stored value (pinned, rights, type,
        // provider ids) survive, then overwrites the normalized ones under their primary keys.
        JSONObject json = copy(raw);
        try {
            json.put("id", id);
            json.put("chat_message_id", chatMessageId);
            json.put("text", text);
            json.put("date", date == null ? "" : date);
            // own is written explicitly because withText rebuilds with person id 0, which falls
            // back to this flag.
            json.put("own", own);
            JSONArray files = new JSONArray();
            for (GxChatAttachment attachment : attachments) {
                files.put(attachment.toCacheJson());
            }
            json.put("files", files);
            // Removed so that only the files array written above remains for the rebuilt message
            // to read.
            json.remove("attachments");
            if (replyTo != null) {
                json.put("reply_to", replyTo.toCacheJson());
            }
            if (keyboard != null) {
                json.put("keyboard", keyboard.toJson());
            }
            // A top-level rich that was refused is dropped here; only the accepted one is written
            // back.
            json.remove("rich");
            if (rich != null) {
                json.put("rich", copy(rich));
            }
        } catch (Exception ignored) {
        }
        return json;
    }

    public GxChatMessage withText(String newText) {
        // Goes through the cache form, so the local status, reply, keyboard and rich all carry
        // over to the edited copy.
        JSONObject json = toCacheJson();
        try {
            json.put("text", newText == null ? "" : newText);
        } catch (Exception ignored) {
        }
        return new GxChatMessage(json, 0L);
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

    public String getDate() {
        return date;
    }

    public String getParseMode() {
        return parseMode;
    }

    public String getAuthorName() {
        return authorName;
    }

    public String getPreviewText() {
        // Recomputed from the cache JSON on every call.
        return GxObjectText.previewFromMessageJson(toCacheJson());
    }

    public String getLocalOutboxKey() {
        return localOutboxKey;
    }

    public List<GxChatAttachment> getAttachments() {
        return attachments;
    }

    public GxChatReply getReplyTo() {
        return replyTo;
    }

    public GxChatKeyboard getKeyboard() {
        return keyboard;
    }

    public JSONObject getRich() {
        return rich == null ? null : copy(rich);
    }

    public GxChatSuggestionInfo getSuggestionInfo() {
        // Derived from raw on every call, not cached.
        return GxChatSuggestionInfo.fromMessageJson(raw, id);
    }

    public String getInlineMessageId() {
        return firstNonEmpty(optString(raw, "inline_message_id"), optString(raw, "inlineMessageId"));
    }

    public String getProviderMessageId() {
        return firstNonEmpty(optString(raw, "provider_message_id"), optString(raw, "providerMessageId"));
    }

    public String getExternalChatId() {
        return firstNonEmpty(optString(raw, "external_chat_id"), optString(raw, "externalChatId"));
    }

    public String getExternalUserId() {
        return firstNonEmpty(optString(raw, "external_user_id"), optString(raw, "externalUserId"));
    }

    public String getProviderKey() {
        JSONObject payload = raw.optJSONObject("payload");
        return GxChatProviderInfo.fromJson(raw, firstObject(raw.optJSONObject("meta"),
                payload == null ? null : payload.optJSONObject("meta"))).getKey();
    }

    public boolean isOwn() {
        return own;
    }

    public boolean isPending() {
        return LOCAL_PENDING.equals(localStatus);
    }

    public boolean isFailed() {
        return LOCAL_FAILED.equals(localStatus);
    }

    public boolean isPinned() {
        return toBoolean(firstValue(raw, "pinned", "is_pinned", "isPinned"));
    }

    public boolean isSystem() {
        String type = optString(raw, "type");
        return toBoolean(firstValue(raw, "system", "is_system")) || "system".equals(type) || "service".equals(type);
    }

    public boolean isSuggested() {
        return GxChatSuggestionInfo.TYPE_SUGGESTED.equals(optString(raw, "type"))
                || getSuggestionInfo().getSuggestionId() > 0L;
    }

    public boolean canEdit() {
        Object explicit = firstValue(raw, "can_edit", "canEdit");
        // An explicit server flag, true or false, wins; only without one does durable ownership
        // decide.
        return explicit != null ? toBoolean(explicit) : isDurableOwn();
    }

    public boolean canDelete() {
        Object explicit = firstValue(raw, "can_delete", "canDelete");
        return explicit != null ? toBoolean(explicit) : isDurableOwn();
    }

    public boolean hasFiles() {
        return !attachments.isEmpty();
    }

    public boolean hasReplyTo() {
        return replyTo != null;
    }

    public boolean hasInlineKeyboard() {
        return keyboard != null && keyboard.isInline() && !keyboard.isEmpty();
    }

    public boolean hasRich() {
        return rich != null;
    }

    public boolean hasEntities() {
        return !GxChatMessageEntity.collectFromMessage(raw, raw.optJSONObject("payload")).isEmpty();
    }

    public boolean hasDeliveryVisualStatus() {
        return !GxChatDeliveryAttempt.collectFromMessage(raw, raw.optJSONObject("payload")).isEmpty();
    }

    /** The text only repeats the object reference that the rich object card shows. */
    public boolean shouldHideTextBecauseObjectRich() {
        JSONArray blocks = rich == null ? null : rich.optJSONArray("blocks");
        // Example: blank text, or text that is only an object reference, next to a block that is
        // an object card gets hidden; any other text stays visible.
        if (blocks == null || (!text.trim().isEmpty() && !GxObjectText.isObjectRef(text.trim()))) {
            return false;
        }
        for (int i = 0; i < blocks.length(); i++) {
            if (GxObjectText.isObjectRichBlock(blocks.optJSONObject(i))) {
                return true;
            }
        }
        return false;
    }

    private boolean isDurableOwn() {
        // Durable only once the server knows the message: no local status and a positive id or
        // chat message id, so pending copies can't be edited or deleted by default.
        return own && !isSystem() && localStatus == null && (id > 0L || chatMessageId > 0L);
    }

    /** Rich content of schema gx.rich_message.v1, or blocks without a schema; other schemas are refused. */
    private static JSONObject acceptedRich(JSONObject candidate) {
        if (candidate == null || candidate.optJSONArray("blocks") == null) {
            return null;
        }
        String schema = firstNonEmpty(optString(candidate, "schema"));
        // A candidate without a blocks array is refused; one without a schema is accepted and
        // copied.
        return schema == null || RICH_SCHEMA.equals(schema) ? copy(candidate) : null;
    }

    private static JSONObject copy(JSONObject value) {
        try {
            // A deep copy through the JSON text; a failure yields an empty object instead of an
            // exception.
            return new JSONObject(value.toString());
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static JSONObject firstObject(JSONObject... values) {
        for (JSONObject value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    private static JSONArray firstArray(JSONArray... values) {
        for (JSONArray value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    private static Object firstValue(JSONObject json, String... keys) {
        if (json == null) {
            return null;
        }
        for (String key : keys) {
            // Keys holding JSON null are skipped as if absent, so the next spelling is tried.
            if (json.has(key) && !json.isNull(key)) {
                return json.opt(key);
            }
        }
        return null;
    }

    private static String optString(JSONObject json, String key) {
        // Numbers and booleans come back as their text, for example 42 becomes "42".
        return json != null && json.has(key) && !json.isNull(key) ? String.valueOf(json.opt(key)) : null;
    }

    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            // The literal text null counts as empty, which covers values that were stringified
            // from null.
            if (value != null && !value.trim().isEmpty() && !"null".equalsIgnoreCase(value.trim())) {
                return value;
            }
        }
        return null;
    }

    private static long toLong(Object value) {
        // Fractional numbers are truncated; text such as " 12 " parses to 12, while "1.5" or "abc"
        // gives 0.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value == null ? 0L : Long.parseLong(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        // Strings count as true only for "1" or "true" in any case, so "yes" or "0" is false;
        // numbers are true when their int value is non-zero.
        return value != null && ("1".equals(String.valueOf(value)) || "true".equalsIgnoreCase(String.valueOf(value)));
    }
}
