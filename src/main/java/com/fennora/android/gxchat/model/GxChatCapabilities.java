/*
 * Represents what the current user may do in a chat as five flags, parsed from JSON that may spell
 * each flag several ways. fromJson takes, for each flag, the first key present with a non-null
 * value and converts it with bool. When no key matches, reading and writing default to allowed and
 * the three management rights to denied. These are the same values defaults() returns for a null
 * source.
 */
package com.fennora.android.gxchat.model;

import java.util.Locale;

import org.json.JSONObject;

public final class GxChatCapabilities {

    private final boolean read;
    private final boolean write;
    private final boolean manageMembers;
    private final boolean manageRoles;
    private final boolean manageChat;

    public GxChatCapabilities(
            boolean read,
            boolean write,
            boolean manageMembers,
            boolean manageRoles,
            boolean manageChat
    ) {
        this.read = read;
        this.write = write;
        this.manageMembers = manageMembers;
        this.manageRoles = manageRoles;
        this.manageChat = manageChat;
    }

    public static GxChatCapabilities defaults() {
        return new GxChatCapabilities(true, true, false, false, false);
    }

    public static GxChatCapabilities fromJson(JSONObject source) {
        if (source == null) {
            return defaults();
        }
        return new GxChatCapabilities(
                bool(firstValue(source, "read", "can_read", "canRead"), true),
                bool(firstValue(source, "write", "can_write", "canWrite"), true),
                bool(firstValue(source, "manageMembers", "manage_members", "can_manage_members", "canManageMembers"), false),
                bool(firstValue(source, "manageRoles", "manage_roles", "can_manage_roles", "canManageRoles"), false),
                bool(firstValue(source, "manageChat", "manage_chat", "can_manage_chat", "canManageChat"), false)
        );
    }

    public boolean canRead() {
        return read;
    }

    public boolean canWrite() {
        return write;
    }

    public boolean canManageMembers() {
        return manageMembers;
    }

    public boolean canManageRoles() {
        return manageRoles;
    }

    public boolean canManageChat() {
        return manageChat;
    }

    private static Object firstValue(JSONObject source, String... keys) {
        if (source == null) {
            return null;
        }
        for (String key : keys) {
            if (source.has(key) && !source.isNull(key)) {
                return source.opt(key);
            }
        }
        return null;
    }

    /**
     * Non-zero numbers and the texts "1", "true", "yes", "y" and "on" in any case are true. Blank
     * or "null" text gives the fallback, so {"write":""} keeps write allowed, while other text
     * such as "false" or "0" gives false.
     */
    private static boolean bool(Object value, boolean fallback) {
        if (value == null) return fallback;
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).intValue() != 0;
        String normalized = String.valueOf(value).trim().toLowerCase(Locale.US);
        if (normalized.length() == 0 || "null".equals(normalized)) {
            return fallback;
        }
        return "1".equals(normalized)
                || "true".equals(normalized)
                || "yes".equals(normalized)
                || "y".equals(normalized)
                || "on".equals(normalized);
    }
}
