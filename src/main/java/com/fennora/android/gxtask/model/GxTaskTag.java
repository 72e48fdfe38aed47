/*
 * Holds a task tag's name and optional color, read from JSON. The name is never null, and a
 * missing color is kept as null.
 */
package com.fennora.android.gxtask.model;

import org.json.JSONObject;

public final class GxTaskTag {
    public final String tag;
    public final String color;

    public GxTaskTag(String tag, String color) {
        this.tag = tag == null ? "" : tag.trim();
        this.color = trimToNull(color);
    }

    public static GxTaskTag fromJson(JSONObject json) {
        return new GxTaskTag(json.optString("tag", ""), json.optString("color", null));
    }

    private static String trimToNull(String value) {
        String result = value == null ? "" : value.trim();
        // Blank text and the literal text "null" both count as no color.
        return result.isEmpty() || "null".equals(result) ? null : result;
    }
}
