/*
 * Builds an immutable snapshot of one chat bot from a loosely shaped JSON object that may spell
 * each field several ways. fromJson resolves each field by trying its keys in order and taking the
 * first usable value, then hands the results to the private constructor, which clamps the numeric
 * fields. Text fields pass through firstNonEmpty, which treats blank text and the literal "null"
 * as missing. Flags pass through normalizeBoolean, and numbers through toLong or toInt with
 * fallbacks. displayMode later combines the stored modes with the active flag.
 */
package com.fennora.android.gxchat.model;

import org.json.JSONObject;

public final class GxChatBotInfo {

    private final long gxbotId;
    private final String code;
    private final String name;
    private final String photoUrl;
    private final String status;
    private final String description;
    private final String defaultMode;
    private final String effectiveMode;
    private final int sessionsCount;
    private final int unreadCount;
    private final boolean active;
    private final boolean entrypoint;
    private final boolean canOperate;
    private final boolean canManage;

    private GxChatBotInfo(
            long gxbotId,
            String code,
            String name,
            String photoUrl,
            String status,
            String description,
            String defaultMode,
            String effectiveMode,
            int sessionsCount,
            int unreadCount,
            boolean active,
            boolean entrypoint,
            boolean canOperate,
            boolean canManage
    ) {
        // Negative ids become 0, so 0 is the single "no id" value; toLong also yields 0 for
        // missing or unparseable ids.
        this.gxbotId = Math.max(0L, gxbotId);
        this.code = code;
        this.name = name;
        this.photoUrl = photoUrl;
        this.status = status;
        this.description = description;
        this.defaultMode = defaultMode;
        this.effectiveMode = effectiveMode;
        // -1 is kept as the marker for an unknown count, the fallback fromJson passes to toInt;
        // lower values such as -5 are raised to -1.
        this.sessionsCount = Math.max(-1, sessionsCount);
        this.unreadCount = Math.max(0, unreadCount);
        this.active = active;
        this.entrypoint = entrypoint;
        this.canOperate = canOperate;
        this.canManage = canManage;
    }

    /**
     * The source must not be null, because the flag checks and firstValue call it directly.
     */
    public static GxChatBotInfo fromJson(JSONObject source) {
        String botCode = firstNonEmpty(
                optString(source, "code"),
                optString(source, "bot_code"),
                optString(source, "botCode"),
                optString(source, "bot_service_code"),
                optString(source, "botServiceCode"),
                optString(source, "service_code"),
                optString(source, "serviceCode")
        );
        // An empty code is stored instead of null, so getCode never returns null; firstNonEmpty
        // still skips this empty string when it picks the title.
        if (botCode == null) {
            botCode = "";
        }
        // The title falls back to the code and finally to the literal "Bot", so the name is never
        // null.
        String title = firstNonEmpty(
                optString(source, "name"),
                optString(source, "title"),
                optString(source, "display_name"),
                optString(source, "displayName"),
                botCode,
                "Bot"
        );
        // A missing or JSON-null is_active counts as active; only a present value that
        // normalizeBoolean rejects makes it false.
        boolean sourceActive = !source.has("is_active") || source.isNull("is_active") || normalizeBoolean(source.opt("is_active"));
        boolean active = source.has("active") && !source.isNull("active")
                ? normalizeBoolean(source.opt("active"))
                : sourceActive;
        // enabled overrides active, which overrides is_active; e.g.
        // {"is_active":0,"enabled":"yes"} gives sourceActive false, active false, enabled true,
        // and true is stored as active.
        boolean enabled = source.has("enabled") && !source.isNull("enabled")
                ? normalizeBoolean(source.opt("enabled"))
                : active;
        // The canOperate argument is also true when can_manage/canManage is truthy, so a
        // manageable bot is always operable; canManage itself also accepts manager and admin keys.
        // Any flag with no matching key reads as false.
        return new GxChatBotInfo(
                toLong(
                        firstValue(source, "gxbot_id", "gxbotId", "bot_id", "botId", "id")
                ),
                botCode,
                title,
                firstNonEmpty(
                        optString(source, "photo"),
                        optString(source, "avatar"),
                        optString(source, "image"),
                        optString(source, "photo_url"),
                        optString(source, "photoUrl")
                ),
                firstNonEmpty(
                        optString(source, "status"),
                        optString(source, "state")
                ),
                firstNonEmpty(
                        optString(source, "description"),
                        optString(source, "about"),
                        optString(source, "summary"),
                        optString(source, "comment")
                ),
                firstNonEmpty(
                        optString(source, "default_mode"),
                        optString(source, "defaultMode")
                ),
                firstNonEmpty(
                        optString(source, "effective_mode"),
                        optString(source, "effectiveMode"),
                        optString(source, "mode")
                ),
                toInt(
                        firstValue(
                                source,
                                "sessions_count",
                                "session_count",
                                "dialogs_count",
                                "dialog_count",
                                "chats_count",
                                "chat_count",
                                "total_sessions"
                        ),
                        -1
                ),
                toInt(
                        firstValue(source, "unread_count", "unread", "new_count", "newCount"),
                        0
                ),
                enabled,
                normalizeBoolean(
                        firstValue(source, "is_entrypoint", "isEntrypoint", "entrypoint", "entry_point", "entryPoint")
                ),
                normalizeBoolean(
                        firstValue(source, "can_operate", "canOperate", "operator", "is_operator", "isOperator")
                ) || normalizeBoolean(
                        firstValue(source, "can_manage", "canManage")
                ),
                normalizeBoolean(
                        firstValue(
                                source,
                                "can_manage",
                                "canManage",
                                "manager",
                                "is_manager",
                                "isManager",
                                "admin",
                                "is_admin",
                                "isAdmin"
                        )
                )
        );
    }

    public long getGxbotId() {
        return gxbotId;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getStatus() {
        return status;
    }

    public String getDescription() {
        return description;
    }

    public String getDefaultMode() {
        return defaultMode;
    }

    public String getEffectiveMode() {
        return effectiveMode;
    }

    public int getSessionsCount() {
        return sessionsCount;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isEntrypoint() {
        return entrypoint;
    }

    public boolean canOperate() {
        return canOperate;
    }

    public boolean canManage() {
        return canManage;
    }

    /**
     * Prefers the effective mode, then the default mode, then "answer" for an active bot or "off"
     * for an inactive one; e.g. no modes and active false gives "off".
     */
    public String displayMode() {
        String mode = firstNonEmpty(effectiveMode, defaultMode, active ? "answer" : "off");
        return mode == null ? "answer" : mode;
    }

    /**
     * Returns the raw value of the first key present with a non-null value, so an earlier key
     * holding JSON null does not hide a later one; null when nothing matches.
     */
    private static Object firstValue(JSONObject source, String... keys) {
        for (String key : keys) {
            if (source.has(key) && !source.isNull(key)) {
                return source.opt(key);
            }
        }
        return null;
    }

    /**
     * Any non-null value is turned into text, so a numeric 42 becomes "42"; blank results are left
     * for firstNonEmpty to drop.
     */
    private static String optString(JSONObject source, String key) {
        if (source == null || !source.has(key) || source.isNull(key)) {
            return null;
        }
        Object value = source.opt(key);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Returns the first argument that is not null, blank or "null" in any case, trimmed; e.g. ("
     * ", "NULL", " x ") gives "x".
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            String normalized = trimToNull(value);
            if (normalized != null) return normalized;
        }
        return null;
    }

    private static String trimToNull(String value) {
        if (value == null) return null;
        String normalized = value.trim();
        if (normalized.isEmpty() || "null".equalsIgnoreCase(normalized)) {
            return null;
        }
        return normalized;
    }

    /**
     * Numbers are true only when their int value is exactly 1, so 2 or 0 read as false; text
     * accepts "1", "true", "yes" and "on" in any case, and everything else, null included, is
     * false.
     */
    private static boolean normalizeBoolean(Object value) {
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).intValue() == 1;
        if (value == null) return false;
        String normalized = String.valueOf(value).trim();
        return "1".equals(normalized)
                || "true".equalsIgnoreCase(normalized)
                || "yes".equalsIgnoreCase(normalized)
                || "on".equalsIgnoreCase(normalized);
    }

    /**
     * Numbers are truncated (12.9 gives 12); other values are trimmed and parsed, and unparseable
     * text such as "12.9" or "abc" gives 0.
     */
    private static long toLong(Object value) {
        if (value instanceof Number) return ((Number) value).longValue();
        if (value == null) return 0L;
        try {
            return Long.parseLong(String.valueOf(value).trim());
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Same conversion as toLong but for int, returning the caller's fallback for null or
     * unparseable input, e.g. " 7 " gives 7 and "x" gives the fallback.
     */
    private static int toInt(Object value, int fallback) {
        if (value instanceof Number) return ((Number) value).intValue();
        if (value == null) return fallback;
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (Exception ignored) {
            return fallback;
        }
    }
}
