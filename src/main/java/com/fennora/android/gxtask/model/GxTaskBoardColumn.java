/*
 * Holds one board column read from a JSON object, together with the tasks in it. fromJson cleans
 * the column fields, builds each task through GxTaskItem.fromJson and keeps only tasks with a
 * positive id, then passes everything to the constructor, which freezes the task list.
 */
package com.fennora.android.gxtask.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GxTaskBoardColumn {
    public final int id;
    public final String projectId;
    public final String name;
    public final String displayName;
    public final String color;
    public final String boardId;
    public final String boardUuid;
    public final String boardName;
    public final List<GxTaskItem> tasks;

    public GxTaskBoardColumn(
            int id,
            String projectId,
            String name,
            String displayName,
            String color,
            String boardId,
            String boardUuid,
            String boardName,
            List<GxTaskItem> tasks
    ) {
        this.id = id;
        this.projectId = projectId;
        this.name = name;
        this.displayName = displayName;
        this.color = color;
        this.boardId = boardId;
        this.boardUuid = boardUuid;
        this.boardName = boardName;
        // The list is copied before it is wrapped, so later changes to the caller's list do not
        // show here; a null list fails in the ArrayList constructor.
        this.tasks = Collections.unmodifiableList(new ArrayList<>(tasks));
    }

    public static GxTaskBoardColumn fromJson(JSONObject json, String fallbackProjectId) {
        // Prefers project_id, then project_uuid; when both are absent or blank, the caller's
        // fallbackProjectId is used instead.
        String projectId = trimToNull(json.optString("project_id", json.optString("project_uuid", null)));
        String name = trim(json.optString("name", ""));
        String displayName = trim(json.optString("display_name", name));
        List<GxTaskItem> tasks = new ArrayList<>();
        JSONArray tasksJson = json.optJSONArray("tasks");
        if (tasksJson != null) {
            for (int i = 0; i < tasksJson.length(); i++) {
                JSONObject taskJson = tasksJson.optJSONObject(i);
                if (taskJson == null) {
                    continue;
                }
                GxTaskItem task = GxTaskItem.fromJson(taskJson);
                if (task.id > 0) {
                    tasks.add(task);
                }
            }
        }
        return new GxTaskBoardColumn(
                json.optInt("id", 0),
                projectId == null ? fallbackProjectId : projectId,
                name,
                displayName,
                trimToNull(json.optString("color", null)),
                trimToNull(json.optString("board_id", null)),
                trimToNull(json.optString("board_uuid", null)),
                trimToNull(json.optString("board_name", null)),
                tasks
        );
    }

    private static String trim(String value) {
        String result = value == null ? "" : value.trim();
        // Blank or missing text maps to a fixed placeholder name, so name and displayName are
        // never empty.
        return result.isEmpty() ? "Без названия" : result;
    }

    private static String trimToNull(String value) {
        String result = value == null ? "" : value.trim();
        return result.isEmpty() || "null".equalsIgnoreCase(result) ? null : result;
    }
}
