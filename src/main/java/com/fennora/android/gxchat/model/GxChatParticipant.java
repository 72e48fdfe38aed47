/*
 * Represents a chat participant parsed from server JSON or from its own cache form. fromJson tries
 * several key spellings per field and coerces flags from booleans, numbers or text, and the
 * constructor normalizes blank text to null and derives a display name and the bot flag.
 * toCacheJson writes snake_case keys with 1/0 flags, each of which fromJson's key lists accept, so
 * a cached participant reads back to the same values. listFromJson applies fromJson to each object
 * in an array.
 */
package com.fennora.android.gxchat.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GxChatParticipant {
    private final long identityId;
    private final long personId;
    private final String userName;
    private final String role;
    private final String aclRoleCode;
    private final String endpointKey;
    private final String avatarUrl;
    private final boolean active;
    private final boolean online;
    private final String lastOnlineFormatted;
    private final boolean muted;
    private final String mutedUntil;
    private final String muteReason;
    private final boolean banned;
    private final String bannedUntil;
    private final String banReason;
    private final boolean bot;

    public GxChatParticipant(long identityId,
                             long personId,
                             String userName,
                             String role,
                             String aclRoleCode,
                             String endpointKey,
                             String avatarUrl,
                             boolean active,
                             boolean online,
                             String lastOnlineFormatted,
                             boolean muted,
                             String mutedUntil,
                             String muteReason,
                             boolean banned,
                             String bannedUntil,
                             String banReason,
                             boolean bot) {
        this.identityId = Math.max(0L, identityId);
        this.personId = Math.max(0L, personId);
        // The name falls back to "Бот" when the raw role is a bot role, and otherwise to
        // "Участник", so userName is never null or blank.
        this.userName = firstNonEmpty(userName, roleLabel(role), "Участник");
        this.role = trimToNull(role);
        this.aclRoleCode = trimToNull(aclRoleCode);
        this.endpointKey = trimToNull(endpointKey);
        this.avatarUrl = trimToNull(avatarUrl);
        this.active = active;
        this.online = online;
        this.lastOnlineFormatted = trimToNull(lastOnlineFormatted);
        this.muted = muted;
        this.mutedUntil = trimToNull(mutedUntil);
        this.muteReason = trimToNull(muteReason);
        this.banned = banned;
        this.bannedUntil = trimToNull(bannedUntil);
        this.banReason = trimToNull(banReason);
        // A participant counts as a bot when the flag is set or when either the role or the ACL
        // role code is "bot" or "group_bot", case-insensitively.
        this.bot = bot || isBotRole(role) || isBotRole(aclRoleCode);
    }

    public static GxChatParticipant fromJson(JSONObject obj) {
        JSONObject icon = obj.optJSONObject("icon");
        // Absent roles come back as "" from firstNonEmpty; the constructor then stores them as
        // null.
        String role = firstNonEmpty(optString(obj, "role"), optString(obj, "side_role"), optString(obj, "sideRole"), optString(obj, "kind"), optString(obj, "type"));
        String aclRoleCode = firstNonEmpty(optString(obj, "acl_role_code"), optString(obj, "aclRoleCode"), optString(obj, "role_code"), optString(obj, "roleCode"));
        String endpointKey = firstNonEmpty(optString(obj, "endpoint_key"), optString(obj, "endpointKey"));
        // Ids come from the first present key, so "identity_id" beats "identityId" beats "id";
        // missing or unparsable ids become 0.
        return new GxChatParticipant(
                toLong(firstValue(obj, "identity_id", "identityId", "id")),
                toLong(firstValue(obj, "person_id", "personId", "user_id", "userId")),
                firstNonEmpty(optString(obj, "userName"), optString(obj, "user_name"), optString(obj, "display_name"), optString(obj, "displayName"), optString(obj, "name"), optString(obj, "title")),
                role,
                aclRoleCode,
                endpointKey,
                firstNonEmpty(optString(obj, "avatar"), optString(obj, "photo"), optString(obj, "userPhoto"), optString(obj, "user_photo"), icon == null ? null : optString(icon, "url")),
                !obj.has("active") || obj.isNull("active") || bool(firstValue(obj, "active"), true),
                bool(firstValue(obj, "is_online", "isOnline", "online"), false),
                firstNonEmpty(optString(obj, "last_online_formatted"), optString(obj, "lastOnlineFormatted"), optString(obj, "last_online"), optString(obj, "lastOnline")),
                bool(firstValue(obj, "is_muted", "isMuted", "muted"), false),
                firstNonEmpty(optString(obj, "muted_until"), optString(obj, "mutedUntil")),
                firstNonEmpty(optString(obj, "mute_reason"), optString(obj, "muteReason")),
                bool(firstValue(obj, "is_banned", "isBanned", "banned"), false),
                firstNonEmpty(optString(obj, "banned_until"), optString(obj, "bannedUntil")),
                firstNonEmpty(optString(obj, "ban_reason"), optString(obj, "banReason")),
                bool(firstValue(obj, "is_bot", "isBot", "bot"), false)
        );
    }

    /**
     * Empty strings stand for null fields and the flags are written as 1 or 0; any failure while
     * writing leaves only the keys already put.
     */
    public JSONObject toCacheJson() {
        JSONObject out = new JSONObject();
        try {
            out.put("identity_id", identityId);
            out.put("person_id", personId);
            out.put("userName", userName);
            out.put("role", role == null ? "" : role);
            out.put("acl_role_code", aclRoleCode == null ? "" : aclRoleCode);
            out.put("endpoint_key", endpointKey == null ? "" : endpointKey);
            out.put("avatar", avatarUrl == null ? "" : avatarUrl);
            out.put("active", active ? 1 : 0);
            out.put("is_online", online ? 1 : 0);
            out.put("last_online_formatted", lastOnlineFormatted == null ? "" : lastOnlineFormatted);
            out.put("is_muted", muted ? 1 : 0);
            out.put("muted_until", mutedUntil == null ? "" : mutedUntil);
            out.put("mute_reason", muteReason == null ? "" : muteReason);
            out.put("is_banned", banned ? 1 : 0);
            out.put("banned_until", bannedUntil == null ? "" : bannedUntil);
            out.put("ban_reason", banReason == null ? "" : banReason);
            out.put("is_bot", bot ? 1 : 0);
        } catch (Exception ignored) {
        }
        return out;
    }

    public static List<GxChatParticipant> listFromJson(JSONArray arr) {
        // Null or empty input gives Collections.emptyList(), which is immutable; otherwise a new
        // ArrayList is returned.
        if (arr == null || arr.length() == 0) return Collections.emptyList();
        List<GxChatParticipant> list = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject item = arr.optJSONObject(i);
            // Array entries that are not JSON objects are skipped, so the list can be shorter than
            // the array.
            if (item != null) list.add(fromJson(item));
        }
        return list;
    }

    public long getIdentityId() { return identityId; }

    public long getPersonId() { return personId; }

    public String getUserName() { return userName; }

    public String getRole() { return role; }

    public String getAclRoleCode() { return aclRoleCode; }

    public String getEndpointKey() { return endpointKey; }

    public String getAvatarUrl() { return avatarUrl; }

    public boolean isActive() { return active; }

    public boolean isOnline() { return online; }

    public String getLastOnlineFormatted() { return lastOnlineFormatted; }

    public boolean isMuted() { return muted; }

    public String getMutedUntil() { return mutedUntil; }

    public String getMuteReason() { return muteReason; }

    public boolean isBanned() { return banned; }

    public String getBannedUntil() { return bannedUntil; }

    public String getBanReason() { return banReason; }

    public boolean isBot() { return bot; }

    public String displayRoleCode() {
        // Picks the ACL role code, then the role, then "bot" or "member", e.g. no ACL code with
        // role "admin" gives "admin".
        return firstNonEmpty(aclRoleCode, role, bot ? "bot" : "member");
    }

    /**
     * Returns the raw value of the first key that is present and not JSON null, leaving its type
     * to toLong or bool.
     */
    private static Object firstValue(JSONObject object, String... keys) {
        if (object == null) return null;
        for (String key : keys) {
            if (object.has(key) && !object.isNull(key)) return object.opt(key);
        }
        return null;
    }

    private static String optString(JSONObject object, String key) {
        if (object == null || !object.has(key) || object.isNull(key)) return null;
        Object value = object.opt(key);
        // Unlike the other model classes, this helper already trims and drops blank or "null"
        // text.
        return value == null ? null : trimToNull(String.valueOf(value));
    }

    private static String firstNonEmpty(String... values) {
        if (values == null) return "";
        for (String value : values) {
            String clean = trimToNull(value);
            if (clean != null) return clean;
        }
        return "";
    }

    private static String trimToNull(String value) {
        if (value == null) return null;
        String clean = value.trim();
        if (clean.length() == 0 || "null".equalsIgnoreCase(clean)) return null;
        return clean;
    }

    private static long toLong(Object value) {
        if (value instanceof Number) return ((Number) value).longValue();
        if (value == null) return 0L;
        try { return Long.parseLong(String.valueOf(value).trim()); } catch (Exception ignored) { return 0L; }
    }

    private static boolean bool(Object value, boolean fallback) {
        // Absent values, JSON null, blank text and "null" text all fall back.
        if (value == null || JSONObject.NULL.equals(value)) return fallback;
        if (value instanceof Boolean) return (Boolean) value;
        // Numbers go through intValue, so 2 gives true but 0.5 gives false.
        if (value instanceof Number) return ((Number) value).intValue() != 0;
        String s = String.valueOf(value).trim().toLowerCase(Locale.US);
        if (s.length() == 0 || "null".equals(s)) return fallback;
        // Only "1", "true", "yes", "y" and "on" are true, after trimming and lower-casing; any
        // other text such as "maybe" gives false, not the fallback.
        return "1".equals(s) || "true".equals(s) || "yes".equals(s) || "y".equals(s) || "on".equals(s);
    }

    private static boolean isBotRole(String role) {
        String clean = trimToNull(role);
        return clean != null && ("bot".equalsIgnoreCase(clean) || "group_bot".equalsIgnoreCase(clean));
    }

    /**
     * Only bot roles get a label; every other role returns null so the constructor moves on to the
     * generic name.
     */
    private static String roleLabel(String role) {
        String clean = trimToNull(role);
        if (clean == null) return null;
        if (isBotRole(clean)) return "Бот";
        return null;
    }
}
