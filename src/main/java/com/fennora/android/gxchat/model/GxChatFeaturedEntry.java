/*
 * Parses one Featured entry from a loosely shaped JSON object and works out where it should open.
 * fromJson tries several key spellings for each field, cleans the strings and passes the nested
 * target fields to Target.fromJson, which reads the "target" object first and the entry itself
 * second. The result is immutable. directSessionTarget, safePersonCodeTarget and the id accessors
 * read from the Target, and hasOpenTarget combines them to say whether any route exists. Number
 * and boolean fields go through tolerant converters that return defaults instead of throwing.
 */
package com.fennora.android.gxchat.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fennora.android.gxchat.core.GxChatSessionContract;

import org.json.JSONObject;

/**
 * Featured item.
 *
 * It can describe a dialog target, a bot, or anything a backend returns for
 * Featured.
 */
public final class GxChatFeaturedEntry {

    /**
     * Entry type values, compared case-insensitively: "session" is the default when no type is
     * given, "bot" selects the bot branch in directSessionTarget, and "person" lets Target use
     * target_code as a person code.
     */
    private static final String TYPE_SESSION = "session";
    private static final String TYPE_BOT = "bot";
    private static final String TYPE_PERSON = "person";

    private final String id;
    private final String type;
    private final String title;
    private final String description;
    private final String icon;
    private final int sortOrder;
    private final boolean autoOpen;
    private final boolean autoOpenOnce;
    private final long autoOpenDelayMs;
    private final String openBehavior;
    private final Target target;

    /**
     * Only fromJson calls this. Description, icon and open behavior go through trimToNull once
     * more, and a negative delay is clamped so getAutoOpenDelayMs is never below zero, e.g. -500
     * becomes 0.
     */
    private GxChatFeaturedEntry(
            String id,
            String type,
            String title,
            String description,
            String icon,
            int sortOrder,
            boolean autoOpen,
            boolean autoOpenOnce,
            long autoOpenDelayMs,
            String openBehavior,
            Target target
    ) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.description = trimToNull(description);
        this.icon = trimToNull(icon);
        this.sortOrder = sortOrder;
        this.autoOpen = autoOpen;
        this.autoOpenOnce = autoOpenOnce;
        this.autoOpenDelayMs = Math.max(0L, autoOpenDelayMs);
        this.openBehavior = trimToNull(openBehavior);
        this.target = target;
    }

    @NonNull
    public static GxChatFeaturedEntry fromJson(@NonNull JSONObject json) {
        // Candidates are tried in order and the first one firstNonEmpty keeps wins. Numeric ids
        // arrive as text through optString, so {"item_id": 42} gives "42".
        String rawId = firstNonEmpty(
                optString(json, "id"),
                optString(json, "item_id"),
                optString(json, "itemId"),
                optString(json, "key"),
                optString(json, "uuid")
        );
        // With no usable id key, the id becomes the text of the JSONObject's hashCode, so id and
        // stableKey are never null.
        String id = rawId != null ? rawId : String.valueOf(json.hashCode());

        // type and title end with a literal default, used only when no earlier candidate survives
        // cleaning. This keeps them non-null, as the @NonNull getters promise.
        String type = firstNonEmpty(
                optString(json, "type"),
                optString(json, "kind"),
                TYPE_SESSION
        );

        String title = firstNonEmpty(
                optString(json, "title"),
                optString(json, "name"),
                optString(json, "display_name"),
                optString(json, "displayName"),
                "Чат"
        );

        // optJSONObject gives null when "target" is absent or is not an object; Target.fromJson
        // then reads only the entry's own keys.
        Target target = Target.fromJson(json.optJSONObject("target"), json);

        // firstValue returns the raw value of the first key that is present and not null. A string
        // "5" and a number 5 in sort_order both become 5, while an empty string ends the search,
        // fails parsing and gives the default.
        return new GxChatFeaturedEntry(
                id,
                type,
                title,
                firstNonEmpty(optString(json, "description"), optString(json, "subtitle"), optString(json, "caption")),
                firstNonEmpty(optString(json, "icon"), optString(json, "avatar"), optString(json, "photo"), optString(json, "image")),
                toInt(firstValue(json, "sort_order", "sortOrder", "order"), 0),
                bool(firstValue(json, "auto_open", "autoOpen"), false),
                bool(firstValue(json, "auto_open_once", "autoOpenOnce"), false),
                toLong(firstValue(json, "auto_open_delay_ms", "autoOpenDelayMs"), 0L),
                firstNonEmpty(optString(json, "open_behavior"), optString(json, "openBehavior"), optString(json, "behavior")),
                target
        );
    }

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public String getType() {
        return type;
    }

    @NonNull
    public String getTitle() {
        return title;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    @Nullable
    public String getIcon() {
        return icon;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public boolean isAutoOpen() {
        return autoOpen;
    }

    public boolean isAutoOpenOnce() {
        return autoOpenOnce;
    }

    public long getAutoOpenDelayMs() {
        return autoOpenDelayMs;
    }

    @Nullable
    public String getOpenBehavior() {
        return openBehavior;
    }

    @NonNull
    public Target getTarget() {
        return target;
    }

    /**
     * True when any route exists: a session key, session id or bot code through
     * directSessionTarget, a person code, a person id or an identity id. targetType, targetCode
     * and channelAccountUuid alone never make it true.
     */
    public boolean hasOpenTarget() {
        return directSessionTarget() != null
                || safePersonCodeTarget() != null
                || target.getPersonId() != null
                || target.getIdentityId() != null;
    }

    /**
     * Priority is session key, then session id, then the normalized bot code prefixed with "@". A
     * target with only bot_code yields "@" plus the normalized code, and a target with both
     * session_key and bot_code yields the session key. Bot entries and "start_bot" behavior take
     * the first block, which checks in the same order.
     */
    @Nullable
    public String directSessionTarget() {
        String sessionKey = target.getSessionKey();
        String sessionId = target.getSessionId();
        String botCode = normalizeBotCode(target.getBotCode());

        if (TYPE_BOT.equalsIgnoreCase(type) || "start_bot".equalsIgnoreCase(openBehavior)) {
            if (sessionKey != null) return sessionKey;
            if (sessionId != null) return sessionId;
            if (botCode != null) return "@" + botCode;
        }

        if (sessionKey != null) return sessionKey;
        if (sessionId != null) return sessionId;
        if (botCode != null) return "@" + botCode;
        return null;
    }

    @Nullable
    public String safePersonCodeTarget() {
        return target.getPersonCode();
    }

    @Nullable
    public String targetType() {
        return target.getTargetType();
    }

    @Nullable
    public String targetCode() {
        return target.getTargetCode();
    }

    @Nullable
    public String personIdTarget() {
        return target.getPersonId();
    }

    @Nullable
    public String identityIdTarget() {
        return target.getIdentityId();
    }

    /**
     * Joins type and id, e.g. type "bot" and id "42" give "bot:42", so entries with equal ids but
     * different types stay distinct.
     */
    @NonNull
    public String stableKey() {
        return type + ":" + id;
    }

    /**
     * Returns the untyped value of the first key that is present and not JSON null, for the
     * converters below; an empty string still counts as present and stops the search.
     */
    @Nullable
    private static Object firstValue(@NonNull JSONObject json, @NonNull String... keys) {
        if (json == null || keys == null) return null;
        for (String key : keys) {
            if (!json.has(key) || json.isNull(key)) continue;
            return json.opt(key);
        }
        return null;
    }

    /**
     * Turns any present value into text with String.valueOf, so numbers and booleans come back as
     * strings. A missing key, JSON null or a null object gives null, which lets Target.fromJson
     * pass a null target object.
     */
    @Nullable
    private static String optString(@Nullable JSONObject json, @NonNull String key) {
        if (json == null || !json.has(key) || json.isNull(key)) return null;
        Object value = json.opt(key);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Returns the first value that survives trimToNull, or null when none does.
     */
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
        return GxChatSessionContract.trimToNull(value);
    }

    @Nullable
    private static String normalizeBotCode(@Nullable String value) {
        return GxChatSessionContract.normalizeBotCode(value);
    }

    /**
     * Lenient boolean. A Boolean is used as is. A number is true only when intValue is 1, so 2 is
     * false and 1.9 truncates to 1 and is true. The strings 1/true/yes/on and 0/false/no/off match
     * in any case, and anything else, e.g. "maybe", gives the fallback.
     */
    private static boolean bool(@Nullable Object value, boolean fallback) {
        if (value == null) return fallback;
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).intValue() == 1;

        String cleaned = String.valueOf(value).trim();
        if ("1".equals(cleaned) || "true".equalsIgnoreCase(cleaned) || "yes".equalsIgnoreCase(cleaned) || "on".equalsIgnoreCase(cleaned)) {
            return true;
        }
        if ("0".equals(cleaned) || "false".equalsIgnoreCase(cleaned) || "no".equalsIgnoreCase(cleaned) || "off".equalsIgnoreCase(cleaned)) {
            return false;
        }
        return fallback;
    }

    /**
     * Numbers are truncated by intValue, so 3.7 gives 3. Text must parse as a whole integer after
     * trimming, so "12" gives 12 but "12.5" or "" gives the fallback.
     */
    private static int toInt(@Nullable Object value, int fallback) {
        if (value instanceof Number) return ((Number) value).intValue();
        if (value == null) return fallback;
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Same rules as toInt with the long range; used for the auto-open delay, which the constructor
     * then clamps at zero.
     */
    private static long toLong(@Nullable Object value, long fallback) {
        if (value instanceof Number) return ((Number) value).longValue();
        if (value == null) return fallback;
        try {
            return Long.parseLong(String.valueOf(value).trim());
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /** Low-level Featured target. No navigation logic. */
    public static final class Target {

        @Nullable
        private final String targetType;

        @Nullable
        private final String targetCode;

        @Nullable
        private final String personCode;

        @Nullable
        private final String personId;

        @Nullable
        private final String identityId;

        @Nullable
        private final String sessionId;

        @Nullable
        private final String sessionKey;

        @Nullable
        private final String botCode;

        @Nullable
        private final String channelAccountUuid;

        private Target(
                @Nullable String targetType,
                @Nullable String targetCode,
                @Nullable String personCode,
                @Nullable String personId,
                @Nullable String identityId,
                @Nullable String sessionId,
                @Nullable String sessionKey,
                @Nullable String botCode,
                @Nullable String channelAccountUuid
        ) {
            this.targetType = trimToNull(targetType);
            this.targetCode = trimToNull(targetCode);
            // The person code is the explicit person code, or targetCode when targetType is
            // "person" in any case. For example, target_type "Person" with target_code "abc" and
            // no person_code gives the normalized "abc". targetType is assigned first because this
            // check reads this.targetType.
            this.personCode = GxChatSessionContract.normalizePersonObjectCode(firstNonEmpty(
                    personCode,
                    TYPE_PERSON.equalsIgnoreCase(this.targetType) ? this.targetCode : null
            ));
            this.personId = trimToNull(personId);
            this.identityId = trimToNull(identityId);
            this.sessionId = trimToNull(sessionId);
            this.sessionKey = trimToNull(sessionKey);
            this.botCode = normalizeBotCode(botCode);
            this.channelAccountUuid = trimToNull(channelAccountUuid);
        }

        /**
         * Each field is looked up in the nested target object first and the entry object second.
         * optString accepts a null targetJson, so a missing target block just skips those keys.
         * The entry-level "type" key is not a candidate for the target type, because fromJson
         * reads it as the entry type.
         */
        @NonNull
        private static Target fromJson(@Nullable JSONObject targetJson, @NonNull JSONObject parentJson) {
            String rawTargetType = firstNonEmpty(
                    optString(targetJson, "target_type"),
                    optString(targetJson, "targetType"),
                    optString(targetJson, "type"),
                    optString(parentJson, "target_type"),
                    optString(parentJson, "targetType")
            );
            String rawTargetCode = firstNonEmpty(
                    optString(targetJson, "target_code"),
                    optString(targetJson, "targetCode"),
                    optString(targetJson, "code"),
                    optString(parentJson, "target_code"),
                    optString(parentJson, "targetCode")
            );
            String rawPersonCode = firstNonEmpty(
                    optString(targetJson, "person_code"),
                    optString(targetJson, "personCode"),
                    optString(targetJson, "gx_object_uuid"),
                    optString(targetJson, "person_object_uuid"),
                    optString(targetJson, "personObjectUuid"),
                    optString(parentJson, "person_code"),
                    optString(parentJson, "personCode"),
                    optString(parentJson, "gx_object_uuid"),
                    optString(parentJson, "person_object_uuid"),
                    optString(parentJson, "personObjectUuid")
            );
            return new Target(
                    rawTargetType,
                    rawTargetCode,
                    rawPersonCode,
                    firstNonEmpty(
                            optString(targetJson, "person_id"),
                            optString(targetJson, "personId"),
                            optString(parentJson, "person_id"),
                            optString(parentJson, "personId")
                    ),
                    firstNonEmpty(
                            optString(targetJson, "identity_id"),
                            optString(targetJson, "identityId"),
                            optString(targetJson, "user_id"),
                            optString(targetJson, "userId"),
                            optString(parentJson, "identity_id"),
                            optString(parentJson, "identityId"),
                            optString(parentJson, "user_id"),
                            optString(parentJson, "userId")
                    ),
                    firstNonEmpty(
                            optString(targetJson, "session_id"),
                            optString(targetJson, "sessionId"),
                            optString(parentJson, "session_id"),
                            optString(parentJson, "sessionId")
                    ),
                    firstNonEmpty(
                            optString(targetJson, "session_key"),
                            optString(targetJson, "sessionKey"),
                            optString(targetJson, "chat_session_key"),
                            optString(targetJson, "chatSessionKey"),
                            optString(parentJson, "session_key"),
                            optString(parentJson, "sessionKey"),
                            optString(parentJson, "chat_session_key"),
                            optString(parentJson, "chatSessionKey")
                    ),
                    firstNonEmpty(
                            optString(targetJson, "bot_code"),
                            optString(targetJson, "botCode"),
                            optString(targetJson, "bot_service_code"),
                            optString(targetJson, "botServiceCode"),
                            optString(parentJson, "bot_code"),
                            optString(parentJson, "botCode"),
                            optString(parentJson, "bot_service_code"),
                            optString(parentJson, "botServiceCode")
                    ),
                    firstNonEmpty(
                            optString(targetJson, "channel_account_uuid"),
                            optString(targetJson, "channelAccountUuid"),
                            optString(parentJson, "channel_account_uuid"),
                            optString(parentJson, "channelAccountUuid")
                    )
            );
        }

        @Nullable public String getTargetType() { return targetType; }
        @Nullable public String getTargetCode() { return targetCode; }
        @Nullable public String getPersonCode() { return personCode; }
        @Nullable public String getPersonId() { return personId; }
        @Nullable public String getIdentityId() { return identityId; }
        @Nullable public String getSessionId() { return sessionId; }
        @Nullable public String getSessionKey() { return sessionKey; }
        @Nullable public String getBotCode() { return botCode; }
        @Nullable public String getChannelAccountUuid() { return channelAccountUuid; }
    }
}
