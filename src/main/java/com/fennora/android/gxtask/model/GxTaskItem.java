/*
 * Models one task read from a JSON object whose field names vary. fromJson tries several
 * alternative keys for most values, builds tags and file entries from nested arrays, and derives a
 * plain-text preview when none is sent. Small static helpers do the per-key fallback, number
 * parsing and text cleanup. A missing or unparsable id comes out as 0, and the board column and
 * list parsers use that to drop the item.
 */
package com.fennora.android.gxtask.model;

import android.text.Html;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GxTaskItem {
    public final long id;
    public final String name;
    public final String text;
    public final String textPreview;
    public final long projectId;
    public final String projectUuid;
    public final String projectName;
    public final int columnId;
    public final String columnName;
    public final String columnColor;
    public final String createdAt;
    public final String startDate;
    public final String endDate;
    public final int priorityId;
    public final boolean closed;
    public final boolean pinned;
    public final int filesGid;
    public final List<GxTaskTag> tags;
    public final List<GxTaskFile> files;

    public GxTaskItem(
            long id,
            String name,
            String text,
            String textPreview,
            long projectId,
            String projectUuid,
            String projectName,
            int columnId,
            String columnName,
            String columnColor,
            String createdAt,
            String startDate,
            String endDate,
            int priorityId,
            boolean closed,
            boolean pinned,
            int filesGid,
            List<GxTaskTag> tags,
            List<GxTaskFile> files
    ) {
        this.id = id;
        this.name = name;
        this.text = text;
        this.textPreview = textPreview;
        this.projectId = projectId;
        this.projectUuid = projectUuid;
        this.projectName = projectName;
        this.columnId = columnId;
        this.columnName = columnName;
        this.columnColor = columnColor;
        this.createdAt = createdAt;
        this.startDate = startDate;
        this.endDate = endDate;
        this.priorityId = priorityId;
        this.closed = closed;
        this.pinned = pinned;
        this.filesGid = filesGid;
        // Both lists are copied and then wrapped, so neither may be null and callers cannot change
        // them afterwards.
        this.tags = Collections.unmodifiableList(new ArrayList<>(tags));
        this.files = Collections.unmodifiableList(new ArrayList<>(files));
    }

    public static GxTaskItem fromJson(JSONObject json) {
        // Tries id, then task_id, then taskId; 0 means that no usable id was found.
        long id = optLong(json, "id", "task_id", "taskId");
        String name = firstNonEmpty(json.optString("name", null), json.optString("title", null), "Без названия");
        String text = firstNonEmpty(json.optString("text", null), json.optString("description", null), "");
        // Without text_preview or preview, the preview is the text with HTML removed, so "<p>Buy
        // milk</p>" becomes "Buy milk".
        String preview = firstNonEmpty(json.optString("text_preview", null), json.optString("preview", null), stripHtml(text));
        List<GxTaskTag> tags = new ArrayList<>();
        JSONArray tagsJson = json.optJSONArray("tags");
        if (tagsJson != null) {
            for (int i = 0; i < tagsJson.length(); i++) {
                Object rawTag = tagsJson.opt(i);
                // Tags may be objects or bare values. Objects with an empty tag are skipped, and a
                // bare value such as "urgent" or 5 becomes a tag from its trimmed text, with null
                // as the second argument.
                if (rawTag instanceof JSONObject) {
                    GxTaskTag tag = GxTaskTag.fromJson((JSONObject) rawTag);
                    if (!tag.tag.isEmpty()) {
                        tags.add(tag);
                    }
                } else if (rawTag != null) {
                    String value = String.valueOf(rawTag).trim();
                    if (!value.isEmpty()) {
                        tags.add(new GxTaskTag(value, null));
                    }
                }
            }
        }
        List<GxTaskFile> files = new ArrayList<>();
        JSONArray filesJson = json.optJSONArray("files");
        if (filesJson != null) {
            for (int i = 0; i < filesJson.length(); i++) {
                JSONObject fileJson = filesJson.optJSONObject(i);
                if (fileJson != null) {
                    // Each object entry becomes a file, and entries that are not objects are
                    // skipped.
                    files.add(GxTaskFile.fromJson(fileJson));
                }
            }
        }

        // Closed reads is_closed as an int and falls back to the boolean closed, so
        // {"closed":true} gives true and {"is_closed":2} gives false. Pinned checks pinned, then
        // is_pinned, then pin. The column colour falls back to color. If files holds the array
        // read above, its text does not parse as a number, so filesGroupId is tried next.
        return new GxTaskItem(
                id,
                name,
                text,
                preview,
                optLong(json, "project_id", "project_int_id"),
                trimToNull(json.optString("project_uuid", null)),
                trimToNull(json.optString("project_name", null)),
                (int) optLong(json, "column_id"),
                trimToNull(json.optString("column_name", null)),
                trimToNull(json.optString("column_color", json.optString("color", null))),
                trimToNull(json.optString("created_at", null)),
                trimToNull(json.optString("start_date", null)),
                trimToNull(json.optString("end_date", null)),
                (int) optLong(json, "priority_id"),
                json.optInt("is_closed", json.optBoolean("closed", false) ? 1 : 0) == 1,
                json.optInt("pinned", json.optInt("is_pinned", json.optBoolean("pin", false) ? 1 : 0)) == 1,
                (int) optLong(json, "files_gid", "files", "filesGroupId"),
                tags,
                files
        );
    }

    /**
     * Returns the value of the first key holding a number or text that trims to a parsable long;
     * missing, null and non-numeric values move on to the next key, and 0 comes back when none
     * fits. Example: {"id":"abc","task_id":" 42 "} gives 42.
     */
    private static long optLong(JSONObject json, String... keys) {
        for (String key : keys) {
            if (!json.has(key) || json.isNull(key)) {
                continue;
            }
            Object value = json.opt(key);
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
            try {
                String text = String.valueOf(value).trim();
                if (!text.isEmpty()) {
                    return Long.parseLong(text);
                }
            } catch (NumberFormatException ignored) {
                // try next key
            }
        }
        return 0;
    }

    /**
     * Blank counts as absent for both candidates, and a chosen candidate comes back trimmed; the
     * fallback is returned as passed.
     */
    private static String firstNonEmpty(String first, String second, String fallback) {
        String value = first == null ? "" : first.trim();
        if (!value.isEmpty()) {
            return value;
        }
        value = second == null ? "" : second.trim();
        return value.isEmpty() ? fallback : value;
    }

    private static String stripHtml(String value) {
        String source = value == null ? "" : value;
        // Html.fromHtml runs only when both angle brackets appear, so plain text such as "a < b"
        // skips the parser and is only trimmed.
        if (source.indexOf('<') >= 0 && source.indexOf('>') >= 0) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY).toString().trim();
        }
        return source.trim();
    }

    private static String trimToNull(String value) {
        String result = value == null ? "" : value.trim();
        // The text null, in any case, counts as absent, which catches a JSON null read through
        // optString.
        return result.isEmpty() || "null".equalsIgnoreCase(result) ? null : result;
    }
}
