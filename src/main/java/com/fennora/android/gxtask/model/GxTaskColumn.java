/*
 * Immutable board column parsed from JSON by fromJson, which trims every string. The names fall
 * back to a fixed placeholder label, and the optional fields fall back to null.
 */
package com.fennora.android.gxtask.model;

import org.json.JSONObject;

public final class GxTaskColumn {
    public final int id;
    public final String projectId;
    public final String name;
    public final String displayName;
    public final String color;
    public final String boardId;
    public final String boardUuid;
    public final String boardName;

    public GxTaskColumn(
            int id,
            String projectId,
            String name,
            String displayName,
            String color,
            String boardId,
            String boardUuid,
            String boardName
    ) {
        this.id = id;
        this.projectId = projectId;
        this.name = name;
        this.displayName = displayName;
        this.color = color;
        this.boardId = boardId;
        this.boardUuid = boardUuid;
        this.boardName = boardName;
    }

    public static GxTaskColumn fromJson(JSONObject json, String fallbackProjectId) {
        // project_uuid is read only when the project_id key is absent. A JSON-null or blank
        // project_id yields null here, so fallbackProjectId is used instead.
        String projectId = trimToNull(json.optString("project_id", json.optString("project_uuid", null)));
        String name = trim(json.optString("name", ""));
        // When display_name is missing, the already-trimmed name is used, placeholder included. A
        // present but blank display_name becomes the placeholder, not the name.
        String displayName = trim(json.optString("display_name", name));
        return new GxTaskColumn(
                json.optInt("id", 0),
                projectId == null ? fallbackProjectId : projectId,
                name,
                displayName,
                trimToNull(json.optString("color", null)),
                trimToNull(json.optString("board_id", null)),
                trimToNull(json.optString("board_uuid", null)),
                trimToNull(json.optString("board_name", null))
        );
    }

    /**
     * Returns the trimmed text, or the placeholder label for null or blank input.
     */
    private static String trim(String value) {
        String result = value == null ? "" : value.trim();
        return result.isEmpty() ? "Без названия" : result;
    }

    /**
     * The "null" check is case-sensitive, so "NULL" is kept as text.
     */
    private static String trimToNull(String value) {
        String result = value == null ? "" : value.trim();
        return result.isEmpty() || "null".equals(result) ? null : result;
    }
}
