/*
 * Holds the bot state attached to a chat session: modes, the bot's service code and title, status,
 * and whether the user may manage it. It is parsed from server JSON or rebuilt from what
 * toCacheJson writes. The constructor normalizes every value: recognised mode synonyms are mapped
 * onto off, suggested or answer, the service code goes through
 * GxChatSessionContract.normalizeBotCode, and other texts are trimmed. fromJson returns an empty
 * runtime (all texts null, present false) when the payload is null, explicitly not present, or
 * carries nothing usable. modeOrDefault picks the effective, session or default mode in that
 * order.
 */
package com.fennora.android.gxchat.model;

import com.fennora.android.gxchat.core.GxChatSessionContract;

import java.util.Locale;

import org.json.JSONObject;

public final class GxChatBotRuntime {

    private final String effectiveMode;
    private final String sessionMode;
    private final String defaultMode;
    private final String botServiceCode;
    private final String botTitle;
    private final String status;
    private final boolean canManage;
    private final boolean present;

    public GxChatBotRuntime(
            String effectiveMode,
            String sessionMode,
            String defaultMode,
            String botServiceCode,
            String botTitle,
            String status,
            boolean canManage,
            boolean present
    ) {
        // Modes are normalized here, so direct constructor callers get the same canonical values
        // as fromJson, which passes raw text.
        this.effectiveMode = normalizeMode(effectiveMode);
        this.sessionMode = normalizeMode(sessionMode);
        this.defaultMode = normalizeMode(defaultMode);
        this.botServiceCode = GxChatSessionContract.normalizeBotCode(botServiceCode);
        this.botTitle = trimToNull(botTitle);
        this.status = trimToNull(status);
        this.canManage = canManage;
        this.present = present;
    }

    /**
     * Every text is null and both flags are false; modeOrDefault on this instance yields "off".
     */
    public static GxChatBotRuntime empty() {
        return new GxChatBotRuntime(null, null, null, null, null, null, false, false);
    }

    public static GxChatBotRuntime fromJson(final JSONObject payload) {
        if (payload == null) {
            return empty();
        }
        // An explicit present key that is false, 0, "no", blank or JSON null returns empty even
        // when other fields are filled. JSON null counts because firstValue skips it and bool then
        // falls back to false.
        if (payload.has("present") && !bool(firstValue(payload, "present"), false)) {
            return empty();
        }
        String effectiveMode = firstNonEmpty(optString(payload, "effective_mode"), optString(payload, "effectiveMode"), optString(payload, "mode"));
        String sessionMode = firstNonEmpty(optString(payload, "session_mode"), optString(payload, "sessionMode"));
        String defaultMode = firstNonEmpty(optString(payload, "default_mode"), optString(payload, "defaultMode"));
        String botServiceCode = GxChatSessionContract.normalizeBotCode(
                firstNonEmpty(optString(payload, "bot_service_code"), optString(payload, "botServiceCode"), optString(payload, "service_code"), optString(payload, "serviceCode"))
        );
        String botTitle = firstNonEmpty(optString(payload, "bot_title"), optString(payload, "botTitle"), optString(payload, "title"), optString(payload, "name"));
        String status = firstNonEmpty(optString(payload, "status"), optString(payload, "state"));
        boolean canManage = bool(firstValue(payload, "can_manage", "canManage", "manage", "can_manage_runtime"), false);
        // Without an explicit false flag the runtime counts as present when any text survives
        // trimming or the user can manage it; e.g. {"can_manage":1} alone is present with every
        // text null.
        boolean present = firstNonEmpty(effectiveMode, sessionMode, defaultMode, botServiceCode, botTitle, status) != null || canManage;
        if (!present) {
            return empty();
        }
        return new GxChatBotRuntime(effectiveMode, sessionMode, defaultMode, botServiceCode, botTitle, status, canManage, true);
    }

    /**
     * Writes nulls as empty strings and flags as 1 or 0 under the first key names fromJson looks
     * up, so the result can be fed back through fromJson; present 0 makes it come back empty. The
     * catch covers the checked JSONException that put declares.
     */
    public JSONObject toCacheJson() {
        JSONObject payload = new JSONObject();
        try {
            payload.put("effective_mode", effectiveMode == null ? "" : effectiveMode);
            payload.put("session_mode", sessionMode == null ? "" : sessionMode);
            payload.put("default_mode", defaultMode == null ? "" : defaultMode);
            payload.put("bot_service_code", botServiceCode == null ? "" : botServiceCode);
            payload.put("bot_title", botTitle == null ? "" : botTitle);
            payload.put("status", status == null ? "" : status);
            payload.put("can_manage", canManage ? 1 : 0);
            payload.put("present", present ? 1 : 0);
        } catch (Exception ignored) {
        }
        return payload;
    }

    public boolean isPresent() {
        return present;
    }

    public boolean canManage() {
        return canManage;
    }

    public String getEffectiveMode() {
        return effectiveMode;
    }

    public String getSessionMode() {
        return sessionMode;
    }

    public String getDefaultMode() {
        return defaultMode;
    }

    public String getBotServiceCode() {
        return botServiceCode;
    }

    public String getBotTitle() {
        return botTitle;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Falls back to "off" when none of the three modes is set.
     */
    public String modeOrDefault() {
        String mode = firstNonEmpty(effectiveMode, sessionMode, defaultMode);
        return mode == null ? "off" : mode;
    }

    private static Object firstValue(final JSONObject payload, final String... keys) {
        if (payload == null) {
            return null;
        }
        for (String key : keys) {
            if (payload.has(key) && !payload.isNull(key)) {
                return payload.opt(key);
            }
        }
        return null;
    }

    /**
     * Returns the value as trimmed text, or null when the key is missing, JSON null or reduces to
     * nothing.
     */
    private static String optString(final JSONObject payload, final String key) {
        if (payload == null || !payload.has(key) || payload.isNull(key)) {
            return null;
        }
        Object value = payload.opt(key);
        return value == null ? null : trimToNull(String.valueOf(value));
    }

    private static String firstNonEmpty(final String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            String normalized = trimToNull(value);
            if (normalized != null) {
                return normalized;
            }
        }
        return null;
    }

    /**
     * Matching ignores case: e.g. "Reply" gives "answer", "SUGGESTIONS" gives "suggested", "None"
     * gives "off". An unrecognised mode such as "Custom" is returned trimmed but with its case
     * kept.
     */
    private static String normalizeMode(final String value) {
        String normalized = trimToNull(value);
        if (normalized == null) {
            return null;
        }
        String lower = normalized.toLowerCase(Locale.US);
        if ("auto".equals(lower) || "reply".equals(lower) || "on".equals(lower)) {
            return "answer";
        }
        if ("suggest".equals(lower) || "suggestions".equals(lower)) {
            return "suggested";
        }
        if ("disabled".equals(lower) || "none".equals(lower)) {
            return "off";
        }
        if ("off".equals(lower) || "suggested".equals(lower) || "answer".equals(lower)) {
            return lower;
        }
        return normalized;
    }

    /**
     * Trims first, then leaves the remaining checks to GxChatSessionContract.trimToNull.
     */
    private static String trimToNull(final String value) {
        if (value == null) {
            return null;
        }
        return GxChatSessionContract.trimToNull(value.trim());
    }

    /**
     * Numbers are true when non-zero, while text is true only for "1", "true", "yes", "y" or "on"
     * in any case. Null, JSON NULL, blank and "null" give the fallback, and any other text gives
     * false.
     */
    private static boolean bool(final Object value, final boolean fallback) {
        if (value == null || JSONObject.NULL.equals(value)) {
            return fallback;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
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
