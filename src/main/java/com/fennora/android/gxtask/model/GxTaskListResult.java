/*
 * Holds one page of tasks read from a list response, with its paging numbers and a summary.
 * fromJson keeps only items whose parsed id is positive, and empty() gives a page with no items,
 * page 1 and 50 per page.
 */
package com.fennora.android.gxtask.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GxTaskListResult {
    public final List<GxTaskItem> items;
    public final int total;
    public final int page;
    public final int perPage;
    public final GxTaskSummary summary;

    public GxTaskListResult(
            List<GxTaskItem> items,
            int total,
            int page,
            int perPage,
            GxTaskSummary summary
    ) {
        // The item list is copied and made unmodifiable, so the caller can change its own list
        // without affecting this result.
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
        this.total = total;
        this.page = page;
        this.perPage = perPage;
        this.summary = summary;
    }

    public static GxTaskListResult empty() {
        return new GxTaskListResult(Collections.<GxTaskItem>emptyList(), 0, 1, 50, GxTaskSummary.empty());
    }

    public static GxTaskListResult fromJson(JSONObject json) {
        List<GxTaskItem> items = new ArrayList<>();
        JSONArray itemsJson = json.optJSONArray("items");
        if (itemsJson != null) {
            for (int i = 0; i < itemsJson.length(); i++) {
                JSONObject itemJson = itemsJson.optJSONObject(i);
                if (itemJson == null) {
                    continue;
                }
                GxTaskItem item = GxTaskItem.fromJson(itemJson);
                if (item.id > 0) {
                    items.add(item);
                }
            }
        }
        JSONObject summaryJson = json.optJSONObject("summary");
        // Total and per_page default to the number of kept items, not the raw array length: three
        // entries where one has id 0 give 2 for each when those keys are absent. A missing summary
        // becomes the empty summary.
        return new GxTaskListResult(
                items,
                json.optInt("total", items.size()),
                json.optInt("page", 1),
                json.optInt("per_page", items.size()),
                summaryJson == null ? GxTaskSummary.empty() : GxTaskSummary.fromJson(summaryJson)
        );
    }
}
