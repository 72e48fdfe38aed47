/*
 * Wraps the task-board HTTP endpoints. Each public method builds a JSON request body and sends it
 * through post, which rejects a null reply. checked then turns an unsuccessful reply into an
 * IOException carrying the server's error text or a per-call fallback message. The payload is
 * unwrapped from its "data" member and handed to a model fromJson. Update and status calls keep
 * only the success check from their reply and re-fetch the task with loadTask, so each makes two
 * requests. No state is held between calls, and TaskDraft carries form values that it serializes
 * differently for create and update.
 */
package com.fennora.android.gxtask.core;

import android.content.Context;

import com.fennora.android.gxchat.core.GxChatEnvironment;
import com.fennora.android.gxtask.model.GxTaskBoardColumn;
import com.fennora.android.gxtask.model.GxTaskItem;
import com.fennora.android.gxtask.model.GxTaskListResult;
import com.fennora.android.gxtask.model.GxTaskQuickInit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GxTaskRepository {
    /**
     * Only page 1 of this size is requested by loadMyTasks, so any tasks beyond it are not fetched
     * here.
     */
    private static final int DEFAULT_PAGE_SIZE = 50;

    /**
     * Sends an empty object as the body and parses the payload as the quick-create setup data.
     */
    public GxTaskQuickInit loadQuickInit(Context context) throws IOException, JSONException {
        JSONObject data = post(
                context,
                "/api/TaskBoardQuickTask/init",
                new JSONObject()
        );
        return GxTaskQuickInit.fromJson(dataObject(checked(data, "Не удалось загрузить проекты задач")));
    }

    /**
     * includeClosed travels as 1 or 0, archived tasks are always excluded, and results are sorted
     * by deadline ascending.
     */
    public GxTaskListResult loadMyTasks(Context context, String filter, boolean includeClosed) throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("include_closed", includeClosed ? 1 : 0);
        body.put("include_archived", 0);
        body.put("page", 1);
        body.put("per_page", DEFAULT_PAGE_SIZE);
        body.put("sort", "deadline_asc");
        // A blank or "null" filter sends no summary_focus key at all, rather than an empty value.
        String normalizedFilter = trimToNull(filter);
        if (normalizedFilter != null) {
            body.put("summary_focus", normalizedFilter);
        }
        JSONObject data = post(context, "/api/TaskBoard/myTasksList", body);
        return GxTaskListResult.fromJson(dataObject(checked(data, "Не удалось загрузить список задач")));
    }

    /**
     * board_id and search are added only when non-blank, and a single page of up to 100 tasks is
     * asked for.
     */
    public List<GxTaskBoardColumn> loadProjectBoard(
            Context context,
            String projectUuid,
            String boardId,
            String search
    ) throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("project_id", projectUuid);
        String normalizedBoardId = trimToNull(boardId);
        if (normalizedBoardId != null) {
            body.put("board_id", normalizedBoardId);
        }
        body.put("tasks_limit", 100);
        body.put("tasks_page", 1);
        String normalizedSearch = trimToNull(search);
        if (normalizedSearch != null) {
            body.put("search", normalizedSearch);
        }

        JSONObject data = post(context, "/api/TaskBoard/projectColumns", body);
        JSONArray rows = dataArray(checked(data, "Не удалось загрузить доску задач"));
        List<GxTaskBoardColumn> result = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            // Entries in the data array that are not JSON objects are skipped rather than failing
            // the whole load.
            JSONObject json = rows.optJSONObject(i);
            if (json == null) {
                continue;
            }
            GxTaskBoardColumn column = GxTaskBoardColumn.fromJson(json, projectUuid);
            // Columns whose parsed id is zero or negative are dropped, so the list can be shorter
            // than the array.
            if (column.id > 0) {
                result.add(column);
            }
        }
        return result;
    }

    public GxTaskItem loadTask(Context context, long taskId) throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("id", taskId);
        JSONObject data = post(context, "/api/TaskBoard/getTask", body);
        return GxTaskItem.fromJson(dataObject(checked(data, "Не удалось загрузить задачу")));
    }

    public GxTaskItem createTask(Context context, TaskDraft draft) throws IOException, JSONException {
        JSONObject data = post(context, "/api/TaskBoardQuickTask/create", draft.toCreateJson());
        return GxTaskItem.fromJson(dataObject(checked(data, "Не удалось создать задачу")));
    }

    /**
     * The save reply is used only for its success flag, and the returned task comes from a second
     * getTask request. If that second request fails, the method throws even though the save went
     * through.
     */
    public GxTaskItem updateTask(Context context, long taskId, TaskDraft draft) throws IOException, JSONException {
        JSONObject body = draft.toUpdateJson();
        body.put("task_id", taskId);
        checked(post(context, "/api/TaskBoardQuickTask/save", body), "Не удалось сохранить задачу");
        return loadTask(context, taskId);
    }

    /**
     * A status of 1 closes the task and 0 reopens it, and the fallback error text follows the same
     * direction.
     */
    public GxTaskItem setTaskClosed(Context context, long taskId, boolean closed) throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("id", taskId);
        body.put("status", closed ? 1 : 0);
        JSONObject data = post(context, "/api/TaskBoard/taskStatus", body);
        checked(data, closed ? "Не удалось закрыть задачу" : "Не удалось открыть задачу");
        return loadTask(context, taskId);
    }

    /**
     * Passes the application context rather than the caller's context, and treats a null reply as
     * an I/O failure.
     */
    private JSONObject post(Context context, String url, JSONObject body) throws IOException, JSONException {
        JSONObject data = GxChatEnvironment.postJson(context.getApplicationContext(), url, body);
        if (data == null) {
            throw new IOException("Пустой ответ сервера");
        }
        return data;
    }

    /**
     * Returns its argument unchanged so that the calls can be nested as dataObject(checked(...)).
     */
    private static JSONObject checked(JSONObject data, String fallbackError) throws IOException {
        if (!isSuccess(data)) {
            throw new IOException(errorText(data, fallbackError));
        }
        return data;
    }

    /**
     * If "data" is missing or is not an object, the whole response is parsed instead; for example,
     * {"success":1,"id":5} is returned as is.
     */
    private static JSONObject dataObject(JSONObject data) {
        JSONObject nested = data.optJSONObject("data");
        return nested == null ? data : nested;
    }

    /**
     * A missing or non-array "data" gives an empty array, so a board without rows loads as an
     * empty list instead of an error.
     */
    private static JSONArray dataArray(JSONObject data) {
        JSONArray nested = data.optJSONArray("data");
        return nested == null ? new JSONArray() : nested;
    }

    /**
     * Booleans count as they are, and numbers count only when intValue is 1, so 0 and 2 fail.
     * Strings pass for "true" or "ok" in any case, or for exactly "1". If success is absent, the
     * reply passes only when neither error nor err is present.
     */
    private static boolean isSuccess(JSONObject data) {
        if (data == null) {
            return false;
        }
        Object value = data.opt("success");
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() == 1;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            return "true".equalsIgnoreCase(text) || "ok".equalsIgnoreCase(text) || "1".equals(text);
        }
        return !data.has("success") && !data.has("error") && !data.has("err");
    }

    /**
     * Looks at error, err and message at the top level first, then at the same keys inside a
     * nested data object, and skips blank or "null" values.
     */
    private static String errorText(JSONObject data, String fallback) {
        if (data != null) {
            String error = firstNonEmpty(
                    data.optString("error", null),
                    data.optString("err", null),
                    data.optString("message", null)
            );
            if (error != null) {
                return error;
            }
            JSONObject nested = data.optJSONObject("data");
            if (nested != null) {
                error = firstNonEmpty(
                        nested.optString("error", null),
                        nested.optString("err", null),
                        nested.optString("message", null)
                );
                if (error != null) {
                    return error;
                }
            }
        }
        return fallback;
    }

    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            String normalized = trimToNull(value);
            if (normalized != null) {
                return normalized;
            }
        }
        return null;
    }

    /**
     * Compares "null" case-insensitively, so "NULL" is also treated as absent.
     */
    private static String trimToNull(String value) {
        String normalized = value == null ? "" : value.trim();
        if (normalized.isEmpty() || "null".equalsIgnoreCase(normalized)) {
            return null;
        }
        return normalized;
    }

    /**
     * Immutable form snapshot. The constructor copies tags into a new list, so later edits to the
     * caller's list don't reach the draft, and a null tags list throws.
     */
    public static final class TaskDraft {
        public final String name;
        public final String text;
        public final String endDate;
        public final int columnId;
        public final int priorityId;
        public final List<String> tags;

        public TaskDraft(String name, String text, String endDate, int columnId, int priorityId, List<String> tags) {
            this.name = name;
            this.text = text;
            this.endDate = endDate;
            this.columnId = columnId;
            this.priorityId = priorityId;
            this.tags = new ArrayList<>(tags);
        }

        /**
         * When endDate is null the key is left out entirely, and baseJson(false) also leaves out
         * an unset priority and an empty tag list.
         */
        JSONObject toCreateJson() throws JSONException {
            JSONObject body = baseJson(false);
            if (endDate != null) {
                body.put("end_date", endDate);
            }
            return body;
        }

        /**
         * end_date is always present and sent as JSON null when unset.
         */
        JSONObject toUpdateJson() throws JSONException {
            JSONObject body = baseJson(true);
            body.put("end_date", endDate == null ? JSONObject.NULL : endDate);
            return body;
        }

        /**
         * For updates, an unset priority (for example priorityId 0) is sent as "priority_id": null
         * and an empty tag list as [], so the request states them explicitly instead of omitting
         * them.
         */
        private JSONObject baseJson(boolean updateExisting) throws JSONException {
            JSONObject body = new JSONObject();
            body.put("name", name);
            body.put("text", text);
            body.put("column_id", columnId);
            if (priorityId > 0) {
                body.put("priority_id", priorityId);
            } else if (updateExisting) {
                body.put("priority_id", JSONObject.NULL);
            }
            // The check uses the raw list size, so a create draft whose tags are all blank still
            // sends an empty array. Each kept tag is wrapped as {"tag": text}.
            if (!tags.isEmpty() || updateExisting) {
                JSONArray tagsJson = new JSONArray();
                for (String tag : tags) {
                    String normalized = trimToNull(tag);
                    if (normalized == null) {
                        continue;
                    }
                    JSONObject tagJson = new JSONObject();
                    tagJson.put("tag", normalized);
                    tagsJson.put(tagJson);
                }
                body.put("tags", tagsJson);
            }
            return body;
        }
    }
}
