/*
 * Immutable attachment record with a base url and up to five size-variant links. fromJson trims
 * every field, turning blank or "null" values into null, and bestUrl picks a single link for
 * display from whichever variants are present.
 */
package com.fennora.android.gxtask.model;

import org.json.JSONObject;

public final class GxTaskFile {
    public final String name;
    public final String url;
    public final String type;
    public final String date;
    public final String tiny;
    public final String small;
    public final String compact;
    public final String medium;
    public final String large;

    public GxTaskFile(
            String name,
            String url,
            String type,
            String date,
            String tiny,
            String small,
            String compact,
            String medium,
            String large
    ) {
        this.name = name;
        this.url = url;
        this.type = type;
        this.date = date;
        this.tiny = tiny;
        this.small = small;
        this.compact = compact;
        this.medium = medium;
        this.large = large;
    }

    public static GxTaskFile fromJson(JSONObject json) {
        return new GxTaskFile(
                trimToNull(json.optString("name", null)),
                trimToNull(json.optString("url", null)),
                trimToNull(json.optString("type", json.optString("mime_type", null))),
                trimToNull(json.optString("date", null)),
                trimToNull(json.optString("tiny", null)),
                trimToNull(json.optString("small", null)),
                trimToNull(json.optString("compact", null)),
                trimToNull(json.optString("medium", null)),
                trimToNull(json.optString("large", null))
        );
    }

    /**
     * Prefers medium, then large, compact, small and tiny, and falls back to url. It returns null
     * when none of them is set; for example, with only small and url present it returns small.
     */
    public String bestUrl() {
        if (medium != null) {
            return medium;
        }
        if (large != null) {
            return large;
        }
        if (compact != null) {
            return compact;
        }
        if (small != null) {
            return small;
        }
        if (tiny != null) {
            return tiny;
        }
        return url;
    }

    /**
     * Blank text and the exact string "null" both become null, so callers can test fields with a
     * plain null check.
     */
    private static String trimToNull(String value) {
        String result = value == null ? "" : value.trim();
        return result.isEmpty() || "null".equals(result) ? null : result;
    }
}
