/*
 * Holds the projects and all their columns for a quick-setup step, plus a default project id and
 * column id, all parsed from one JSON object. fromJson parses each project through
 * GxTaskProject.fromJson and flattens their columns into one list in project order, so findColumn
 * searches across every project. findPriority instead walks each project's own priorities. Each
 * find method returns the first match or null.
 */
package com.fennora.android.gxtask.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GxTaskQuickInit {

    public final List<GxTaskProject> projects;
    public final List<GxTaskColumn> columns;
    public final String defaultProjectId;
    public final int defaultColumnId;

    public GxTaskQuickInit(List<GxTaskProject> projects,
                           List<GxTaskColumn> columns,
                           String defaultProjectId,
                           int defaultColumnId) {
        this.projects = Collections.unmodifiableList(new ArrayList<>(projects));
        this.columns = Collections.unmodifiableList(new ArrayList<>(columns));
        this.defaultProjectId = defaultProjectId;
        this.defaultColumnId = defaultColumnId;
    }

    /**
     * A null default project id and a zero default column id mean "no default"; findProject and
     * findColumn both return null for them.
     */
    public static GxTaskQuickInit empty() {
        return new GxTaskQuickInit(
                Collections.emptyList(),
                Collections.emptyList(),
                null,
                0
        );
    }

    public static GxTaskQuickInit fromJson(JSONObject object) {
        List<GxTaskProject> projects = new ArrayList<>();
        List<GxTaskColumn> columns = new ArrayList<>();
        JSONArray projectArray = object.optJSONArray("projects");
        if (projectArray != null) {
            for (int index = 0; index < projectArray.length(); index++) {
                JSONObject projectObject = projectArray.optJSONObject(index);
                if (projectObject == null) {
                    continue;
                }
                GxTaskProject project = GxTaskProject.fromJson(projectObject);
                projects.add(project);
                // Columns are gathered in project order, so if two projects share a column id,
                // findColumn returns the one from the earlier project.
                columns.addAll(project.columns);
            }
        }

        JSONObject defaults = object.optJSONObject("defaults");
        String defaultProjectId = defaults == null
                ? null
                : trimToNull(defaults.optString("project_id", defaults.optString("project_uuid", null)));
        // A missing defaults object or a missing column_id gives 0, which findColumn treats as no
        // column.
        int defaultColumnId = defaults == null ? 0 : defaults.optInt("column_id", 0);
        return new GxTaskQuickInit(projects, columns, defaultProjectId, defaultColumnId);
    }

    public GxTaskProject findProject(String projectId) {
        if (projectId == null) {
            return null;
        }
        for (GxTaskProject project : projects) {
            // The comparison is exact, and parsed ids are trimmed, so a projectId with surrounding
            // spaces will not match.
            if (project.id.equals(projectId)) {
                return project;
            }
        }
        return null;
    }

    public GxTaskColumn findColumn(int columnId) {
        if (columnId <= 0) {
            return null;
        }
        for (GxTaskColumn column : columns) {
            if (column.id == columnId) {
                return column;
            }
        }
        return null;
    }

    public GxTaskPriority findPriority(int priorityId) {
        if (priorityId <= 0) {
            return null;
        }
        for (GxTaskProject project : projects) {
            for (GxTaskPriority priority : project.priorities) {
                if (priority.id == priorityId) {
                    return priority;
                }
            }
        }
        return null;
    }

    private static String trimToNull(String value) {
        String normalized = value == null ? "" : value.trim();
        return normalized.isEmpty() || "null".equals(normalized) ? null : normalized;
    }
}
