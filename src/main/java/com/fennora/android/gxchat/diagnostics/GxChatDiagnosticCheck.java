/*
 * Holds the outcome of one smoke check and renders it either as a JSON object or as a single
 * human-readable line. The constructor normalizes its input once. Both renderers then rely on
 * detail being either null or non-blank trimmed text, and on the duration never being negative.
 */
package com.fennora.android.gxchat.diagnostics;

import org.json.JSONObject;

/**
 * Результат одной smoke-проверки GxChat.
 */
public final class GxChatDiagnosticCheck {
    private final String code;
    private final String title;
    private final boolean success;
    private final String detail;
    private final long durationMs;

    public GxChatDiagnosticCheck(String code, String title, boolean success, String detail, long durationMs) {
        this.code = code;
        this.title = title;
        this.success = success;
        // Blank text or the literal "null" in any letter case becomes null, so a detail of "  NULL
        // " never reaches either output.
        this.detail = trimToNull(detail);
        // A negative duration such as -5 is stored as 0.
        this.durationMs = Math.max(0L, durationMs);
    }

    public String getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getDetail() {
        return detail;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("title", title);
            // Success is encoded as the number 1 or 0 rather than a JSON boolean.
            json.put("success", success ? 1 : 0);
            json.put("duration_ms", durationMs);
            if (detail != null) {
                json.put("detail", detail);
            }
        } catch (Exception ignored) {
        }
        return json;
    }

    public String toHumanLine() {
        StringBuilder sb = new StringBuilder();
        sb.append(success ? "✓ " : "× ").append(title);
        // A zero duration is left out, so a check timed at 0 ms prints only its mark and title.
        if (durationMs > 0L) {
            sb.append(" · ").append(durationMs).append(" мс");
        }
        if (detail != null) {
            sb.append(" · ").append(detail);
        }
        return sb.toString();
    }

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() || "null".equalsIgnoreCase(trimmed) ? null : trimmed;
    }
}
