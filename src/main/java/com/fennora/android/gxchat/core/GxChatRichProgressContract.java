/*
 * Turns loosely shaped JSON blocks from a backend into progress display values: a percent in
 * 0..100, an indeterminate flag, a rounded ETA label and one of four tone names. percent tries
 * explicit percent fields first, then progress fields that may hold a fraction, then a
 * current/total pair, and returns null when none yields a finite number; isIndeterminate takes
 * that result as its second argument. Numeric parsing goes through finiteDouble, so nested
 * objects, arrays, JSON null and unparsable strings count as absent, and booleans count as 1 or 0.
 * No state is kept and every method is static.
 */
package com.fennora.android.gxchat.core;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Progress / ETA helpers for rich actions — pure Java.
 */
public final class GxChatRichProgressContract {
    private GxChatRichProgressContract() {}

    /** Resolve percent 0..100 from heterogeneous backend payloads. */
    public static Double percent(JSONObject block) {
        JSONObject progress = block.optJSONObject("progress");
        JSONObject job = block.optJSONObject("job");

        // These fields are taken as already in percent, so 0.5 stays 0.5 percent; the first finite
        // value wins in array order, and an out-of-range value is clamped rather than skipped, so
        // 150 gives 100.
        Object[] direct = {
                block.opt("percent"),
                block.opt("progress_percent"),
                progress == null ? null : progress.opt("percent"),
                job == null ? null : job.opt("percent"),
                job == null ? null : job.opt("progress_percent")
        };
        for (Object v : direct) {
            Double p = percentFromValue(v, false);
            if (p != null) return p;
        }

        // These fields may hold either a fraction or a percent: a value in 0..1 is scaled, so 0.4
        // becomes 40 and 1 becomes 100, while 2 stays 2 percent.
        Object[] valueFields = {
                block.opt("progress"),
                progress == null ? null : progress.opt("value"),
                job == null ? null : job.opt("progress")
        };
        for (Object v : valueFields) {
            Double p = percentFromValue(v, true);
            if (p != null) return p;
        }

        // current and total are picked independently, each as the first finite value in its own
        // list, so they can come from different nesting levels.
        Double current = firstDouble(
                block.opt("current"), block.opt("done"), block.opt("completed"), block.opt("value"),
                progress == null ? null : progress.opt("current"),
                progress == null ? null : progress.opt("done"),
                progress == null ? null : progress.opt("value"),
                job == null ? null : job.opt("current"),
                job == null ? null : job.opt("done")
        );
        Double total = firstDouble(
                block.opt("total"), block.opt("max"),
                progress == null ? null : progress.opt("total"),
                progress == null ? null : progress.opt("max"),
                job == null ? null : job.opt("total"),
                job == null ? null : job.opt("max")
        );
        // A zero or negative total is skipped so there is no division by it; current 3 with total
        // 8 gives 37.5, and current above total clamps to 100.
        if (current != null && total != null && total > 0) {
            return clamp((current / total) * 100d, 0d, 100d);
        }
        return null;
    }

    /**
     * An explicit indeterminate flag wins; when it is missing or not a recognised value, the block
     * counts as indeterminate exactly when no percent was resolved.
     */
    public static boolean isIndeterminate(JSONObject block, Double percent) {
        return bool(block.opt("indeterminate"), percent == null);
    }

    /**
     * Missing, non-finite, zero or negative input gives null instead of a label.
     */
    public static String etaLabel(Object value) {
        Double seconds = finiteDouble(value);
        if (seconds == null || seconds <= 0) return null;
        // Seconds are rounded first and minutes are rounded from them: 59.6 s becomes 60 and takes
        // the minute branch as 1 minute, while 90 s gives 1.5, rounded up to 2 minutes.
        int sec = (int) Math.round(seconds);
        if (sec < 60) return "~" + sec + " сек";
        int min = Math.round(sec / 60f);
        if (min < 60) return "~" + min + " мин";
        // From an hour up, the rounded minutes split into hours and remainder: 5400 s is 90
        // minutes, shown as 1 hour 30 minutes, while 3600 s shows hours only.
        int hours = min / 60;
        int mins = min % 60;
        if (mins > 0) return "~" + hours + " ч " + mins + " мин";
        return "~" + hours + " ч";
    }

    /**
     * The fallback is used only when value is null or JSON null, so an empty string value yields
     * info rather than the fallback; a null fallback also yields info.
     */
    public static String tone(Object value, String fallback) {
        String tone = str(value == null || value == JSONObject.NULL ? fallback : value)
                .trim().toLowerCase(Locale.US);
        if ("success".equals(tone) || "ok".equals(tone) || "done".equals(tone) || "completed".equals(tone)) {
            return "success";
        }
        if ("warning".equals(tone) || "warn".equals(tone) || "queued".equals(tone)) {
            return "warning";
        }
        if ("danger".equals(tone) || "error".equals(tone) || "failed".equals(tone) ||
                "cancelled".equals(tone) || "canceled".equals(tone)) {
            return "danger";
        }
        return "info";
    }

    public static double clamp(double value, double min, double max) {
        return Math.min(max, Math.max(min, value));
    }

    /**
     * With ambiguousFraction set, a boolean true becomes 1 and then 100, whereas for direct
     * percent fields it stays 1.
     */
    private static Double percentFromValue(Object value, boolean ambiguousFraction) {
        Double number = finiteDouble(value);
        if (number == null) return null;
        double v = number.doubleValue();
        if (ambiguousFraction && v >= 0 && v <= 1) {
            return clamp(v * 100d, 0d, 100d);
        }
        return clamp(v, 0d, 100d);
    }

    private static Double firstDouble(Object... values) {
        if (values == null) return null;
        for (Object v : values) {
            Double n = finiteDouble(v);
            if (n != null) return n;
        }
        return null;
    }

    /**
     * Returns null rather than NaN so callers can chain null checks; NaN and infinite results,
     * including parsed text such as Infinity, are rejected.
     */
    private static Double finiteDouble(Object value) {
        if (value == null || value == JSONObject.NULL ||
                value instanceof JSONObject || value instanceof JSONArray) {
            return null;
        }
        if (value instanceof Boolean) return Boolean.TRUE.equals(value) ? 1d : 0d;
        double n = doubleValue(value, Double.NaN);
        return Double.isFinite(n) ? Double.valueOf(n) : null;
    }

    /**
     * An empty string counts as false, while unrecognised strings and other types return the
     * fallback instead of false.
     */
    private static boolean bool(Object value, boolean fallback) {
        if (value instanceof Boolean) return ((Boolean) value).booleanValue();
        if (value instanceof Number) return ((Number) value).doubleValue() != 0;
        if (value instanceof String) {
            String normalized = ((String) value).trim().toLowerCase(Locale.US);
            if ("1".equals(normalized) || "true".equals(normalized) ||
                    "yes".equals(normalized) || "on".equals(normalized)) return true;
            if ("0".equals(normalized) || "false".equals(normalized) ||
                    "no".equals(normalized) || "off".equals(normalized) || normalized.length() == 0) {
                return false;
            }
        }
        return fallback;
    }

    /**
     * Text is parsed after trimming, and any parse failure returns the fallback instead of
     * throwing.
     */
    private static double doubleValue(Object value, double fallback) {
        if (value == null || value == JSONObject.NULL) return fallback;
        if (value instanceof Number) return ((Number) value).doubleValue();
        try {
            return Double.parseDouble(String.valueOf(value).trim());
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static String str(Object value) {
        if (value == null || value == JSONObject.NULL) return "";
        return value instanceof String ? (String) value : String.valueOf(value);
    }
}
