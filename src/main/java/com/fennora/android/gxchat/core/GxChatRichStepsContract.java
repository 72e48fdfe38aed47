/*
 * Reads single steps of a step list or timeline from JSON and maps their fields to display values:
 * id, label, description, raw status, a normalised status kind, a localised status label and a
 * clamped percent. Each text field tries alternate keys in a fixed order and ignores blank values
 * and the literal text null; id and label fall back to values built from the step's position.
 * stepsArray chooses which array of the block holds the steps, and isActive compares the derived
 * id with an active id, so it must get the same index that stepId would.
 */
package com.fennora.android.gxchat.core;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Step / run status helpers for rich actions — pure Java.
 */
public final class GxChatRichStepsContract {
    public static final int MAX_STEPS = 12;

    private GxChatRichStepsContract() {}

    /**
     * Takes the first non-blank of id and key, otherwise step_ plus the index, with negative
     * indices treated as 0; a step without either key at index 2 gets step_2.
     */
    public static String stepId(JSONObject step, int index) {
        return firstNonEmpty(
                trimToNull(str(step.opt("id"))),
                trimToNull(str(step.opt("key"))),
                "step_" + Math.max(0, index)
        );
    }

    /**
     * The fallback label is one-based: index 0 gives the prefix followed by 1, and a negative
     * index also gives 1.
     */
    public static String stepLabel(JSONObject step, int index) {
        return firstNonEmpty(
                trimToNull(str(step.opt("label"))),
                trimToNull(str(step.opt("title"))),
                trimToNull(str(step.opt("name"))),
                "Шаг " + (Math.max(0, index) + 1)
        );
    }

    /**
     * Returns an empty string, not null, when neither field holds text.
     */
    public static String stepDescription(JSONObject step) {
        return firstNonEmpty(
                trimToNull(str(step.opt("description"))),
                trimToNull(str(step.opt("message")))
        );
    }

    /**
     * Yields an empty string when neither status nor state is set, which statusKind maps to
     * pending and statusLabel maps to null.
     */
    public static String rawStatus(JSONObject step) {
        return firstNonEmpty(
                trimToNull(str(step.opt("status"))),
                trimToNull(str(step.opt("state")))
        );
    }

    /** pending | running | done | danger | skipped */
    public static String statusKind(Object value) {
        // Matching is case-insensitive after trimming; unknown words, queued, and empty or null
        // input all map to pending.
        String status = str(value).trim().toLowerCase(Locale.US);
        if ("completed".equals(status) || "complete".equals(status) ||
                "done".equals(status) || "success".equals(status)) return "done";
        if ("running".equals(status) || "processing".equals(status) ||
                "in_progress".equals(status)) return "running";
        if ("failed".equals(status) || "error".equals(status) ||
                "cancelled".equals(status) || "canceled".equals(status) ||
                "expired".equals(status)) return "danger";
        if ("skipped".equals(status)) return "skipped";
        return "pending";
    }

    /**
     * Unlike statusKind, this separates failures from cancellations and expiry, returns null for
     * blank input, and passes unknown statuses through lower-cased, so Paused becomes paused.
     */
    public static String statusLabel(Object value) {
        String status = str(value).trim().toLowerCase(Locale.US);
        if (status.length() == 0) return null;
        if ("completed".equals(status) || "complete".equals(status) ||
                "done".equals(status) || "success".equals(status)) return "готово";
        if ("running".equals(status) || "processing".equals(status) ||
                "in_progress".equals(status)) return "в работе";
        if ("failed".equals(status) || "error".equals(status)) return "ошибка";
        if ("cancelled".equals(status) || "canceled".equals(status)) return "отменено";
        if ("expired".equals(status)) return "истекло";
        if ("skipped".equals(status)) return "пропущено";
        if ("queued".equals(status) || "pending".equals(status)) return "ожидает";
        return status;
    }

    /**
     * Only the percent key is read and no fraction scaling is applied: 0.5 stays 0.5, 120 clamps
     * to 100, and non-numeric text gives null.
     */
    public static Double stepPercent(JSONObject step) {
        Double percent = finiteDouble(step.opt("percent"));
        return percent == null ? null : clamp(percent, 0d, 100d);
    }

    /**
     * A blank or missing active id never matches; otherwise the comparison is exact and
     * case-sensitive against the id stepId derives, including the step_ fallback for steps without
     * an id.
     */
    public static boolean isActive(JSONObject step, int index, Object activeId) {
        String current = trimToNull(str(activeId));
        return current != null && current.equals(stepId(step, index));
    }

    /**
     * Keys are tried in a fixed order, so items wins over steps and timeline when several are
     * arrays; null comes back when none is an array.
     */
    public static JSONArray stepsArray(JSONObject block) {
        JSONArray items = block.optJSONArray("items");
        if (items != null) return items;
        JSONArray steps = block.optJSONArray("steps");
        if (steps != null) return steps;
        return block.optJSONArray("timeline");
    }

    public static double clamp(double value, double min, double max) {
        return Math.min(max, Math.max(min, value));
    }

    private static Double finiteDouble(Object value) {
        if (value == null || value == JSONObject.NULL ||
                value instanceof JSONObject || value instanceof JSONArray) {
            return null;
        }
        if (value instanceof Boolean) return Boolean.TRUE.equals(value) ? 1d : 0d;
        double n = doubleValue(value, Double.NaN);
        return Double.isFinite(n) ? Double.valueOf(n) : null;
    }

    private static double doubleValue(Object value, double fallback) {
        if (value == null || value == JSONObject.NULL) return fallback;
        if (value instanceof Number) return ((Number) value).doubleValue();
        try {
            return Double.parseDouble(String.valueOf(value).trim());
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Treats the word null in any case as empty, but unlike the session helper of the same name it
     * does not strip quotes.
     */
    private static String trimToNull(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        if (trimmed.length() == 0 || "null".equalsIgnoreCase(trimmed)) return null;
        return trimmed;
    }

    /**
     * Returns the first value whose text is non-blank, as passed in; callers here pass already
     * trimmed values, so the result is trimmed too.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) return "";
        for (String v : values) {
            if (trimToNull(v) != null) return v;
        }
        return "";
    }

    private static String str(Object value) {
        if (value == null || value == JSONObject.NULL) return "";
        return value instanceof String ? (String) value : String.valueOf(value);
    }
}
