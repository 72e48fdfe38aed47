/*
 * Immutable priority entry parsed from JSON, with a placeholder name for blank names and a null
 * color when none is given.
 */
package com.fennora.android.gxtask.model;

import org.json.JSONObject;

public final class GxTaskPriority {
    public final int id;
    public final String name;
    public final String color;

    public GxTaskPriority(int id, String name, String color) {
        this.id = id;
        this.name = name;
        this.color = color;
    }

    /**
     * id defaults to 0 when missing. A name that is missing or blank becomes the placeholder
     * label, while the color is trimmed or set to null.
     */
    public static GxTaskPriority fromJson(JSONObject json) {
        return new GxTaskPriority(
                json.optInt("id", 0),
                trim(json.optString("name", "")),
                trimToNull(json.optString("color", null))
        );
    }

    private static String trim(String value) {
        String result = value == null ? "" : value.trim();
        return result.isEmpty() ? "Без названия" : result;
    }

    private static String trimToNull(String value) {
        String result = value == null ? "" : value.trim();
        return result.isEmpty() || "null".equals(result) ? null : result;
    }
}
