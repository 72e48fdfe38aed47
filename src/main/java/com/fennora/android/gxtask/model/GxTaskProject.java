/*
 * Builds an immutable project snapshot from a JSON object. fromJson reads the id (taken from "id",
 * else from "project_uuid"), the name and the description, then parses the columns, tags and
 * priorities arrays and drops entries it cannot use. It hands the lists to the constructor, which
 * copies each one into an unmodifiable list. Each column is built with the resolved project id so
 * it knows which project owns it.
 */
package com.fennora.android.gxtask.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GxTaskProject {

    /**
     * Never blank after fromJson: a missing or whitespace-only id becomes the untitled
     * placeholder, the same way name does.
     */
    public final String id;
    public final String name;
    public final String description;
    public final List<GxTaskColumn> columns;
    public final List<GxTaskTag> tags;
    public final List<GxTaskPriority> priorities;

    public GxTaskProject(String id, String name, String description,
                         List<GxTaskColumn> columns, List<GxTaskTag> tags,
                         List<GxTaskPriority> priorities) {
        this.id = id;
        this.name = name;
        this.description = description;
        // Copying before wrapping means later changes to the caller's list do not show through
        // these fields; a null list argument throws here.
        this.columns = Collections.unmodifiableList(new ArrayList<>(columns));
        this.tags = Collections.unmodifiableList(new ArrayList<>(tags));
        this.priorities = Collections.unmodifiableList(new ArrayList<>(priorities));
    }

    public static GxTaskProject fromJson(JSONObject object) {
        String projectId = trim(object.optString("id", object.optString("project_uuid", "")));
        String projectName = trim(object.optString("name", ""));

        List<GxTaskColumn> columns = new ArrayList<>();
        JSONArray columnArray = object.optJSONArray("columns");
        if (columnArray != null) {
            for (int index = 0; index < columnArray.length(); index++) {
                JSONObject columnObject = columnArray.optJSONObject(index);
                if (columnObject == null) {
                    continue;
                }
                // The project id is resolved before this loop so every column gets it; columns
                // whose id is zero or negative are discarded.
                GxTaskColumn column = GxTaskColumn.fromJson(columnObject, projectId);
                if (column.id > 0) {
                    columns.add(column);
                }
            }
        }

        List<GxTaskTag> tags = new ArrayList<>();
        JSONArray tagArray = object.optJSONArray("tags");
        if (tagArray != null) {
            for (int index = 0; index < tagArray.length(); index++) {
                // Tags may arrive either as objects or as bare values; a bare value such as 42 or
                // "urgent" is turned into text, trimmed and kept with a null second argument,
                // while blank ones are skipped.
                Object item = tagArray.opt(index);
                if (item instanceof JSONObject) {
                    GxTaskTag tag = GxTaskTag.fromJson((JSONObject) item);
                    if (!tag.tag.isEmpty()) {
                        tags.add(tag);
                    }
                } else if (item != null) {
                    String tagValue = String.valueOf(item).trim();
                    if (!tagValue.isEmpty()) {
                        tags.add(new GxTaskTag(tagValue, null));
                    }
                }
            }
        }

        List<GxTaskPriority> priorities = new ArrayList<>();
        JSONArray priorityArray = object.optJSONArray("priorities");
        if (priorityArray != null) {
            for (int index = 0; index < priorityArray.length(); index++) {
                JSONObject priorityObject = priorityArray.optJSONObject(index);
                if (priorityObject == null) {
                    continue;
                }
                GxTaskPriority priority = GxTaskPriority.fromJson(priorityObject);
                // Only priorities with a positive id are kept, which matches the id rule in
                // GxTaskQuickInit.findPriority.
                if (priority.id > 0) {
                    priorities.add(priority);
                }
            }
        }

        return new GxTaskProject(
                projectId,
                projectName,
                trimToNull(object.optString("description", null)),
                columns,
                tags,
                priorities
        );
    }

    // Blank values are replaced with the "untitled" placeholder.
    private static String trim(String value) {
        String normalized = value == null ? "" : value.trim();
        return normalized.isEmpty() ? "Без названия" : normalized;
    }

    private static String trimToNull(String value) {
        // Returns null for null, blank or the literal text "null", and otherwise the trimmed
        // value; for example "  notes " gives "notes".
        String normalized = value == null ? "" : value.trim();
        return normalized.isEmpty() || "null".equals(normalized) ? null : normalized;
    }
}
