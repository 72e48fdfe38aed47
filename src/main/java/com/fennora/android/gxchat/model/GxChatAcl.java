/*
 * Holds a snapshot of the user's access rights for one chat session, with a status that follows
 * the request through idle, loading, success or failure. empty, loading and failed build
 * placeholder states with default capabilities and no roles. fromResponse parses a server payload
 * leniently, trying a "data" wrapper and then the top level, and accepting several key spellings.
 * The permission methods combine status, capabilities and feature flags. The "Soft" write and
 * search checks allow the action until a successful response says otherwise, while management
 * checks require SUCCESS.
 */
package com.fennora.android.gxchat.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

import org.json.JSONObject;

public final class GxChatAcl {
    public enum Status {
        IDLE,
        LOADING,
        SUCCESS,
        FAILED
    }

    private final Status status;
    private final String sessionId;
    private final boolean aclReady;
    private final boolean globalAdmin;
    private final boolean globalOperator;
    private final boolean globalOperatorMode;
    private final String meRole;
    private final String meAclRoleCode;
    private final boolean meActive;
    private final GxChatCapabilities capabilities;
    private final GxChatFeatureFlags features;
    private final GxChatSessionInfo session;
    private final boolean botRuntimeCanManage;
    private final String errorText;

    private GxChatAcl(
            @NonNull Status status,
            @Nullable String sessionId,
            boolean aclReady,
            boolean globalAdmin,
            boolean globalOperator,
            boolean globalOperatorMode,
            @Nullable String meRole,
            @Nullable String meAclRoleCode,
            boolean meActive,
            @NonNull GxChatCapabilities capabilities,
            @NonNull GxChatFeatureFlags features,
            @NonNull GxChatSessionInfo session,
            boolean botRuntimeCanManage,
            @Nullable String errorText
    ) {
        this.status = status;
        // Blank or "null" ids become null, which isForSession treats as "no session".
        this.sessionId = trimToNull(sessionId);
        this.aclReady = aclReady;
        this.globalAdmin = globalAdmin;
        this.globalOperator = globalOperator;
        this.globalOperatorMode = globalOperatorMode;
        this.meRole = trimToNull(meRole);
        this.meAclRoleCode = trimToNull(meAclRoleCode);
        this.meActive = meActive;
        this.capabilities = capabilities;
        this.features = features;
        this.session = session;
        this.botRuntimeCanManage = botRuntimeCanManage;
        this.errorText = trimToNull(errorText);
    }

    @NonNull
    public static GxChatAcl empty() {
        // Like loading and failed, this marks the user active and grants no roles, admin flags or
        // bot-runtime management.
        return new GxChatAcl(
                Status.IDLE,
                null,
                false,
                false,
                false,
                false,
                null,
                null,
                true,
                GxChatCapabilities.defaults(),
                GxChatFeatureFlags.empty(),
                GxChatSessionInfo.empty(),
                false,
                null
        );
    }

    @NonNull
    public static GxChatAcl loading(@Nullable String sessionId) {
        return new GxChatAcl(
                Status.LOADING,
                sessionId,
                false,
                false,
                false,
                false,
                null,
                null,
                true,
                GxChatCapabilities.defaults(),
                GxChatFeatureFlags.empty(),
                GxChatSessionInfo.empty(),
                false,
                null
        );
    }

    @NonNull
    public static GxChatAcl failed(@Nullable String sessionId, @Nullable String errorText) {
        return new GxChatAcl(
                Status.FAILED,
                sessionId,
                false,
                false,
                false,
                false,
                null,
                null,
                true,
                GxChatCapabilities.defaults(),
                GxChatFeatureFlags.empty(),
                GxChatSessionInfo.empty(),
                false,
                errorText
        );
    }

    @NonNull
    public static GxChatAcl fromResponse(
            @NonNull JSONObject payload,
            @Nullable String requestedSessionId
    ) {
        // Payloads may wrap fields in "data" or send them at the top level.
        JSONObject data = payload.optJSONObject("data");
        if (data == null) {
            data = payload;
        }

        // Each section is looked up in data first and in the outer payload second.
        JSONObject global = firstObject(data.optJSONObject("global"), payload.optJSONObject("global"));
        JSONObject me = firstObject(data.optJSONObject("me"), payload.optJSONObject("me"));
        JSONObject session = firstObject(data.optJSONObject("session"), payload.optJSONObject("session"));
        // Capabilities may also arrive under "perms"; any key inside data takes precedence over
        // any key at the top level.
        JSONObject caps = firstObject(
                data.optJSONObject("capabilities"),
                data.optJSONObject("perms"),
                payload.optJSONObject("capabilities"),
                payload.optJSONObject("perms")
        );
        JSONObject features = firstObject(data.optJSONObject("features"), payload.optJSONObject("features"));
        // Precedence runs top level, then data, then the session object, and only then the
        // requested id, so an id the server reports overrides the one asked for.
        String resolvedSessionId = firstNonEmpty(
                optString(payload, "session_id"),
                optString(payload, "sessionId"),
                optString(data, "session_id"),
                optString(data, "sessionId"),
                optString(session, "session_id"),
                optString(session, "sessionId"),
                requestedSessionId
        );
        // True if any of the three places grants it; a single "can_manage" true is enough.
        boolean botCanManage = botRuntimeCanManage(data)
                || botRuntimeCanManage(payload)
                || botRuntimeCanManage(session);

        // Always SUCCESS with no error text. The user counts as active when "me" is missing, lacks
        // "active", or holds a null there; otherwise the value is parsed, so "no" gives false.
        return new GxChatAcl(
                Status.SUCCESS,
                resolvedSessionId,
                bool(firstValue(data, "acl_ready", "aclReady"), false),
                bool(firstValue(global, "is_admin", "isAdmin", "admin"), false),
                bool(firstValue(global, "is_operator", "isOperator", "operator"), false),
                bool(firstValue(global, "is_operator_mode", "isOperatorMode", "operator_mode", "operatorMode"), false),
                firstNonEmpty(optString(me, "role"), optString(me, "role_code"), optString(me, "roleCode")),
                firstNonEmpty(optString(me, "acl_role_code"), optString(me, "aclRoleCode")),
                me == null || !me.has("active") || bool(firstValue(me, "active"), true),
                GxChatCapabilities.fromJson(caps),
                GxChatFeatureFlags.fromJson(features),
                GxChatSessionInfo.fromJson(session),
                botCanManage,
                null
        );
    }

    @NonNull
    public Status getStatus() {
        return status;
    }

    @Nullable
    public String getSessionId() {
        return sessionId;
    }

    /**
     * A blank request matches only a state with no session id; otherwise the trimmed request must
     * equal the id exactly, so " s1 " matches "s1".
     */
    public boolean isForSession(@Nullable String requestedSessionId) {
        String clean = trimToNull(requestedSessionId);
        return clean == null ? sessionId == null : clean.equals(sessionId);
    }

    public boolean isAuthoritative() {
        // Only a parsed server response is authoritative; placeholders are not.
        return status == Status.SUCCESS;
    }

    public boolean isLoading() {
        return status == Status.LOADING;
    }

    public boolean isFailed() {
        return status == Status.FAILED;
    }

    public boolean isAclReady() {
        return aclReady;
    }

    public boolean isGlobalAdmin() {
        return globalAdmin;
    }

    public boolean isGlobalOperator() {
        return globalOperator;
    }

    public boolean isGlobalOperatorMode() {
        return globalOperatorMode;
    }

    @Nullable
    public String getMeRole() {
        return meRole;
    }

    @Nullable
    public String getMeAclRoleCode() {
        return meAclRoleCode;
    }

    public boolean isMeActive() {
        return meActive;
    }

    @NonNull
    public GxChatCapabilities getCapabilities() {
        return capabilities;
    }

    @NonNull
    public GxChatFeatureFlags getFeatures() {
        return features;
    }

    @NonNull
    public GxChatSessionInfo getSession() {
        return session;
    }

    public boolean canManageBotRuntime() {
        return botRuntimeCanManage;
    }

    @Nullable
    public String getErrorText() {
        return errorText;
    }

    public boolean canWriteSoft() {
        // Optimistic: while the state is idle, loading or failed this returns true, and only a
        // SUCCESS state defers to capabilities.canWrite().
        return !isAuthoritative() || capabilities.canWrite();
    }

    public boolean canReplySoft() {
        return canWriteSoft() && features.replyEnabled();
    }

    public boolean canEditMessagesSoft() {
        return canWriteSoft() && features.editMessagesEnabled();
    }

    public boolean canDeleteMessagesSoft() {
        return canWriteSoft() && features.deleteMessagesEnabled();
    }

    public boolean canAttachSoft() {
        return canWriteSoft() && features.attachmentsEnabled();
    }

    public boolean canInlineKeyboardSoft() {
        return canWriteSoft() && features.inlineKeyboardEnabled();
    }

    public boolean canManageMessagePins() {
        // Unlike the other message actions, pins need a SUCCESS state and an explicit feature
        // flag, so they are never offered before the response arrives.
        return isAuthoritative() && canWriteSoft() && features.pinMessagesEnabledExplicitly();
    }

    public boolean canSearchSoft() {
        // Search stays on until an authoritative response turns the search feature off.
        return !isAuthoritative() || features.searchEnabled();
    }

    public boolean canManageChat() {
        // Either the capability or the session's own manage flag is enough, but only in a SUCCESS
        // state.
        return isAuthoritative() && (capabilities.canManageChat() || session.isManageChatAllowed());
    }

    public boolean canManageMembers() {
        return isAuthoritative() && capabilities.canManageMembers();
    }

    public boolean canManageRoles() {
        return isAuthoritative() && capabilities.canManageRoles();
    }

    public boolean settingsAllowed() {
        // Placeholder states never pass, since they are not SUCCESS and their bot-runtime flag is
        // false.
        return canManageChat() || botRuntimeCanManage;
    }

    public boolean isMeOwner() {
        // The ACL role code wins over the plain role, so acl code "member" with role "owner" is
        // not treated as owner.
        String role = firstNonEmpty(meAclRoleCode, meRole);
        return role != null && "owner".equalsIgnoreCase(role);
    }

    public boolean isMeAdminLike() {
        String role = firstNonEmpty(meAclRoleCode, meRole);
        // A global admin counts as admin-like whatever the chat role says.
        return globalAdmin
                || (role != null && ("owner".equalsIgnoreCase(role) || "admin".equalsIgnoreCase(role)));
    }

    private static boolean botRuntimeCanManage(@Nullable JSONObject source) {
        if (source == null) {
            return false;
        }
        // The bot_runtime object may sit directly in the source or inside session_meta, in either
        // spelling.
        JSONObject sessionMeta = source.optJSONObject("session_meta");
        JSONObject botRuntime = firstObject(
                source.optJSONObject("bot_runtime"),
                source.optJSONObject("botRuntime"),
                sessionMeta == null ? null : sessionMeta.optJSONObject("bot_runtime"),
                sessionMeta == null ? null : sessionMeta.optJSONObject("botRuntime")
        );
        return bool(firstValue(botRuntime, "can_manage", "canManage", "manage", "can_manage_runtime"), false);
    }

    @Nullable
    private static JSONObject firstObject(@Nullable JSONObject... values) {
        if (values == null) {
            return null;
        }
        for (JSONObject value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    @Nullable
    private static Object firstValue(@Nullable JSONObject source, @NonNull String... keys) {
        if (source == null) {
            return null;
        }
        for (String key : keys) {
            // A key holding JSON null is skipped, so a later spelling of the same field can still
            // supply the value.
            if (!source.has(key) || source.isNull(key)) {
                continue;
            }
            return source.opt(key);
        }
        return null;
    }

    @Nullable
    private static String optString(@Nullable JSONObject object, @NonNull String key) {
        if (object == null || !object.has(key) || object.isNull(key)) {
            return null;
        }
        // Non-string values are returned as text and trimmed, and blank or "null" results become
        // null.
        return trimToNull(object.optString(key, null));
    }

    @Nullable
    private static String firstNonEmpty(@Nullable String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            String clean = trimToNull(value);
            if (clean != null) {
                return clean;
            }
        }
        return null;
    }

    @Nullable
    private static String trimToNull(@Nullable String value) {
        if (value == null) {
            return null;
        }
        String clean = value.trim();
        return clean.length() == 0 || "null".equalsIgnoreCase(clean) ? null : clean;
    }

    /**
     * Booleans are used as-is, and numbers are true when their int value is non-zero, so 0.5
     * truncates to 0 and gives false. Missing, blank or "null" text gives the fallback, "1",
     * "true", "yes", "y" or "on" in any case give true, and any other text, such as "off", gives
     * false.
     */
    private static boolean bool(@Nullable Object value, boolean fallback) {
        if (value == null) {
            return fallback;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = String.valueOf(value).trim().toLowerCase(Locale.US);
        if (text.length() == 0 || "null".equals(text)) {
            return fallback;
        }
        return "1".equals(text)
                || "true".equals(text)
                || "yes".equals(text)
                || "y".equals(text)
                || "on".equals(text);
    }
}
