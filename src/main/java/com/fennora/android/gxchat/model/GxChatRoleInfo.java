/*
 * Holds a chat role's numeric id and display title parsed from JSON, and formats a label that
 * combines them. fromJson reads the id from one of three keys and the title from the first
 * non-blank name field. If there is no name, it generates a title from the id. The constructor
 * clamps the id at zero.
 */
package com.fennora.android.gxchat.model;

import org.json.JSONObject;

public final class GxChatRoleInfo {
    private final long roleId;
    private final String title;

    private GxChatRoleInfo(long roleId, String title) {
        this.roleId = Math.max(0L, roleId);
        this.title = title;
    }

    public static GxChatRoleInfo fromJson(JSONObject json) {
        // json may be null, in which case roleId is 0 and the generated title is used.
        long roleId = toLong(firstValue(json, "role_id", "roleId", "id"));
        // For example, {"id":7} with no name fields produces the generic title followed by " #7".
        // Without a positive id the title is the plain generic text.
        String title = firstNonEmpty(
                optString(json, "title"),
                optString(json, "name"),
                optString(json, "label"),
                roleId > 0L ? "Роль #" + roleId : "Роль"
        );
        return new GxChatRoleInfo(roleId, title == null ? "Роль" : title);
    }

    public long getRoleId() {
        return roleId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * For example, title "Admin" with id 7 gives "Admin (#7)". With id 0 only the title is
     * returned.
     */
    public String label() {
        return roleId > 0L ? title + " (#" + roleId + ")" : title;
    }

    /**
     * Returns the value of the first key, in argument order, that is present with a non-null
     * value.
     */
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
     * Unparsable text gives 0, which the rest of the class treats as having no id.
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
