/*
 * Parses a bot access grant, made of a role id, an access level, a permission code and timestamps,
 * from JSON that may spell keys several ways. fromJson resolves each field with firstValue,
 * optString and firstNonEmpty, then the private constructor clamps the role id and defaults the
 * level. isOperateLevel classifies the stored level.
 */
package com.fennora.android.gxchat.model;

import org.json.JSONObject;

public final class GxChatBotAccessEntry {
    private final long roleId;
    private final String title;
    private final String level;
    private final String permissionCode;
    private final String createdAt;
    private final String updatedAt;

    private GxChatBotAccessEntry(long roleId, String title, String level, String permissionCode,
                                 String createdAt, String updatedAt) {
        // A negative role id becomes 0. Level is trimmed, and a blank level falls back to "view".
        this.roleId = Math.max(0L, roleId);
        this.title = title;
        this.level = trimToNull(level) == null ? "view" : level.trim();
        this.permissionCode = permissionCode;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    /**
     * The role id comes from the first present key, so {"role_id":"x","id":7} yields 0. Without an
     * explicit title, {"role_id":7} gets a title with "#7" appended; an id of 0 gets the plain
     * fallback.
     */
    public static GxChatBotAccessEntry fromJson(JSONObject object) {
        long roleId = toLong(firstValue(object, "role_id", "roleId", "id"));
        String title = firstNonEmpty(
                optString(object, "title"),
                optString(object, "name"),
                optString(object, "role_title"),
                optString(object, "roleTitle"),
                roleId > 0L ? "Роль #" + roleId : "Роль"
        );
        String level = firstNonEmpty(
                optString(object, "level"),
                optString(object, "access_level"),
                optString(object, "accessLevel"),
                "view"
        );
        return new GxChatBotAccessEntry(
                roleId,
                title == null ? "Роль" : title,
                level == null ? "view" : level,
                firstNonEmpty(optString(object, "perm_code"), optString(object, "permCode"), optString(object, "permission_code"), optString(object, "permissionCode")),
                firstNonEmpty(optString(object, "created_at"), optString(object, "createdAt")),
                firstNonEmpty(optString(object, "updated_at"), optString(object, "updatedAt"))
        );
    }

    public long getRoleId() {
        return roleId;
    }

    public String getTitle() {
        return title;
    }

    public String getLevel() {
        return level;
    }

    /**
     * Comparison ignores case. Only these three words grant operate rights; "view" and every other
     * value count as view-only.
     */
    public boolean isOperateLevel() {
        return "operate".equalsIgnoreCase(level)
                || "operator".equalsIgnoreCase(level)
                || "write".equalsIgnoreCase(level);
    }

    public String getPermissionCode() {
        return permissionCode;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    private static Object firstValue(JSONObject object, String... keys) {
        if (object == null || keys == null) return null;
        for (String key : keys) {
            if (object.has(key) && !object.isNull(key)) return object.opt(key);
        }
        return null;
    }

    /**
     * Unlike the attachment parser, nested objects and arrays are also turned into strings here
     * rather than dropped.
     */
    private static String optString(JSONObject object, String key) {
        if (object == null || !object.has(key) || object.isNull(key)) return null;
        Object value = object.opt(key);
        return value == null ? null : String.valueOf(value);
    }

    private static String firstNonEmpty(String... values) {
        if (values == null) return null;
        for (String value : values) {
            String next = trimToNull(value);
            if (next != null) return next;
        }
        return null;
    }

    private static String trimToNull(String value) {
        if (value == null) return null;
        String next = value.trim();
        if (next.isEmpty() || "null".equalsIgnoreCase(next)) return null;
        return next;
    }

    private static long toLong(Object value) {
        if (value instanceof Number) return ((Number) value).longValue();
        if (value == null) return 0L;
        try {
            return Long.parseLong(String.valueOf(value).trim());
        } catch (Exception ignored) {
            return 0L;
        }
    }
}
