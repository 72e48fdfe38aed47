/*
 * Builds the "send as" choices offered in chat: a bot, identified by a numeric identity or a bot
 * service code, or an operator. The constructor fills in missing parts by reading a "bot:" prefix
 * on the id and normalizing the kind, so every option ends up with an id, a kind and a label.
 * fromJson accepts many alternative key spellings, decides the kind and turns down bot entries
 * that carry no way to identify the bot. toJson writes keys that fromJson reads back.
 */
package com.fennora.android.gxchat.model;

import com.fennora.android.gxchat.core.GxChatSessionContract;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class GxChatSendAsOption {
    private static final String KIND_BOT = "bot";
    private static final String KIND_OPERATOR = "operator";

    /**
     * The constructor sets these fields and nothing changes them afterwards. identityId is never
     * negative, and label falls back to a Russian default label for the kind.
     */
    private final String id;
    private final String kind;
    private final String label;
    private final long identityId;
    private final String botServiceCode;
    private final String avatarUrl;
    private final boolean defaultOption;

    public GxChatSendAsOption(
            String rawId,
            String rawKind,
            String rawLabel,
            long rawIdentityId,
            String rawBotServiceCode,
            String rawAvatarUrl,
            boolean defaultOption
    ) {
        // The kind is decided from the raw id before the id is trimmed, so an id such as "bot:42"
        // with no kind gives the kind bot.
        String kind = normalizeKind(rawKind, rawId);
        String id = trimToNull(rawId);
        long identityId = Math.max(0L, rawIdentityId);
        String botServiceCode = GxChatSessionContract.normalizeBotCode(rawBotServiceCode);

        // Runs whatever the kind is. For "bot:42", positiveLong gives 42. For "bot:support",
        // parsing fails and gives 0, so the tail is passed to normalizeBotCode as a service code,
        // unless a code was already supplied.
        if (identityId <= 0L && id != null && id.toLowerCase(Locale.US).startsWith("bot:")) {
            String tail = id.substring("bot:".length());
            identityId = positiveLong(tail);
            if (identityId <= 0L && botServiceCode == null) {
                botServiceCode = GxChatSessionContract.normalizeBotCode(tail);
            }
        }

        // Builds a fallback id in priority order: operator, then bot:<identity>, then bot:<code>,
        // then the kind string itself.
        if (id == null) {
            id = KIND_OPERATOR.equals(kind)
                    ? KIND_OPERATOR
                    : identityId > 0L
                        ? KIND_BOT + ":" + identityId
                        : botServiceCode != null
                            ? KIND_BOT + ":" + botServiceCode
                            : kind;
        }

        this.id = id;
        this.kind = kind;
        this.label = firstNonEmpty(rawLabel, KIND_BOT.equals(kind) ? "Бот" : "Оператор");
        this.identityId = identityId;
        this.botServiceCode = botServiceCode;
        this.avatarUrl = trimToNull(rawAvatarUrl);
        this.defaultOption = defaultOption;
    }

    public static GxChatSendAsOption operator() {
        return new GxChatSendAsOption(
                KIND_OPERATOR,
                KIND_OPERATOR,
                "Оператор",
                0L,
                null,
                null,
                false
        );
    }

    /**
     * Returns null for a null object, for a bot with neither identity nor code, and for an unknown
     * kind with no id. An empty object {} resolves to kind operator and id operator, so it yields
     * an operator option rather than null.
     */
    public static GxChatSendAsOption fromJson(JSONObject object, String fallbackLabel) {
        if (object == null) {
            return null;
        }

        String id = trimToNull(firstNonEmpty(
                optString(object, "id"),
                optString(object, "value"),
                optString(object, "key"),
                optString(object, "sender_id"),
                optString(object, "senderId")
        ));

        // firstValue keeps the raw value, so both the number 42 and the string "42" give 42.
        // Negative or unparsable values become 0.
        long identityId = positiveLong(firstValue(
                object,
                "identity_id",
                "identityId",
                "bot_identity_id",
                "botIdentityId",
                "sender_identity_id",
                "senderIdentityId"
        ));

        String botServiceCode = GxChatSessionContract.normalizeBotCode(firstNonEmpty(
                optString(object, "bot_service_code"),
                optString(object, "botServiceCode"),
                optString(object, "service_code"),
                optString(object, "serviceCode"),
                optString(object, "bot_code"),
                optString(object, "botCode"),
                optString(object, "code")
        ));

        // An id such as "bot:support" supplies the code only when no explicit code key was found.
        if (botServiceCode == null && id != null && id.toLowerCase(Locale.US).startsWith("bot:")) {
            botServiceCode = GxChatSessionContract.normalizeBotCode(id.substring("bot:".length()));
        }

        String kind = trimToNull(firstNonEmpty(
                optString(object, "kind"),
                optString(object, "type"),
                optString(object, "send_as"),
                optString(object, "sendAs"),
                optString(object, "role")
        ));
        // With no kind key, an identity or a code implies a bot. Otherwise normalizeKind derives
        // the kind from the id, or defaults to operator.
        if (kind == null) {
            kind = identityId > 0L || botServiceCode != null ? KIND_BOT : null;
        }
        kind = normalizeKind(kind, id);

        if (KIND_BOT.equals(kind) && id == null) {
            id = identityId > 0L
                    ? KIND_BOT + ":" + identityId
                    : botServiceCode == null ? null : KIND_BOT + ":" + botServiceCode;
        }
        if (KIND_OPERATOR.equals(kind) && id == null) {
            id = KIND_OPERATOR;
        }

        if (KIND_BOT.equals(kind) && identityId <= 0L && botServiceCode == null) {
            return null;
        }
        if (id == null && !KIND_BOT.equals(kind) && !KIND_OPERATOR.equals(kind)) {
            return null;
        }

        // Explicit label keys win, then the caller's fallbackLabel, then the Russian default for
        // the kind.
        String label = firstNonEmpty(
                optString(object, "label"),
                optString(object, "title"),
                optString(object, "name"),
                optString(object, "display_name"),
                optString(object, "displayName"),
                fallbackLabel,
                KIND_BOT.equals(kind) ? "Бот" : "Оператор"
        );
        String avatarUrl = firstNonEmpty(
                optString(object, "avatar_url"),
                optString(object, "avatarUrl"),
                optString(object, "photo_url"),
                optString(object, "photoUrl")
        );
        // Accepts booleans, numbers and text flags, so is_default: 1 written by toJson reads back
        // as true.
        boolean defaultOption = bool(firstValue(object, "is_default", "isDefault", "default"), false);

        return new GxChatSendAsOption(
                id,
                kind,
                label,
                identityId,
                botServiceCode,
                avatarUrl,
                defaultOption
        );
    }

    /**
     * Null code and null avatar are written as empty strings and the default flag as 1 or 0. All
     * keys match names that fromJson reads.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("kind", kind);
        json.put("label", label);
        json.put("identity_id", identityId);
        json.put("bot_service_code", botServiceCode == null ? "" : botServiceCode);
        json.put("avatar_url", avatarUrl == null ? "" : avatarUrl);
        json.put("is_default", defaultOption ? 1 : 0);
        return json;
    }

    public String getId() {
        return id;
    }

    public String getKind() {
        return kind;
    }

    public String getLabel() {
        return label;
    }

    public long getIdentityId() {
        return identityId;
    }

    public String getBotServiceCode() {
        return botServiceCode;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public boolean isDefaultOption() {
        return defaultOption;
    }

    /**
     * Requires the bot kind plus an identity or a code. The public constructor does not enforce
     * this, so an option with kind bot can still return false here.
     */
    public boolean isBot() {
        return KIND_BOT.equals(kind) && (identityId > 0L || botServiceCode != null);
    }

    public boolean isOperator() {
        return KIND_OPERATOR.equals(kind);
    }

    /**
     * Matches by substring on the lowercased text, so "chatbot" becomes bot and "staff_member"
     * becomes operator. Text that matches neither is returned lowercased and unchanged, for
     * example "Guest" gives "guest".
     */
    private static String normalizeKind(String rawKind, String rawId) {
        String kind = trimToNull(rawKind);
        String id = trimToNull(rawId);
        if (kind == null && id != null) {
            kind = id;
        }
        if (kind == null) {
            return KIND_OPERATOR;
        }

        String clean = kind.trim().toLowerCase(Locale.US);
        if (clean.startsWith(KIND_BOT) || clean.contains(KIND_BOT) || clean.contains("бот")) {
            return KIND_BOT;
        }
        if (clean.startsWith(KIND_OPERATOR)
                || clean.contains(KIND_OPERATOR)
                || clean.contains("staff")
                || clean.contains("employee")
                || clean.contains("оператор")) {
            return KIND_OPERATOR;
        }
        return clean;
    }

    /**
     * Skips keys that are missing or JSON null and returns the first present value as is, even an
     * empty string.
     */
    private static Object firstValue(JSONObject object, String... keys) {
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

    /**
     * Values that are not strings are turned into text, so a numeric id 7 becomes "7".
     */
    private static String optString(JSONObject object, String key) {
        if (object == null || !object.has(key) || object.isNull(key)) {
            return null;
        }
        Object value = object.opt(key);
        return value == null ? null : trimToNull(String.valueOf(value));
    }

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        return GxChatSessionContract.trimToNull(value.trim());
    }

    /**
     * Returns an empty string rather than null when nothing qualifies. Callers wrap it in
     * trimToNull or rely on a default that is never empty.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            String clean = trimToNull(value);
            if (clean != null) {
                return clean;
            }
        }
        return "";
    }

    /**
     * Number values are truncated by longValue, so 2.9 gives 2. Anything that does not parse,
     * including "abc", gives 0 instead of throwing.
     */
    private static long positiveLong(Object value) {
        if (value instanceof Number) {
            return Math.max(0L, ((Number) value).longValue());
        }
        if (value == null) {
            return 0L;
        }
        try {
            return Math.max(0L, Long.parseLong(String.valueOf(value).trim()));
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Numbers count as true when their int value is nonzero. Of the text values, only 1, true,
     * yes, y and on count as true, and any other non-empty text gives false rather than the
     * fallback.
     */
    private static boolean bool(Object value, boolean fallback) {
        if (value == null || JSONObject.NULL.equals(value)) {
            return fallback;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String clean = String.valueOf(value).trim().toLowerCase(Locale.US);
        if (clean.length() == 0 || "null".equals(clean)) {
            return fallback;
        }
        return "1".equals(clean)
                || "true".equals(clean)
                || "yes".equals(clean)
                || "y".equals(clean)
                || "on".equals(clean);
    }
}
