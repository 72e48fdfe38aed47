/*
 * Holds six immutable task counts for a summary view, built either all-zero through empty() or
 * from a JSON object through fromJson.
 */
package com.fennora.android.gxtask.model;

import org.json.JSONObject;

public final class GxTaskSummary {

    public final int activeTotal;
    public final int overdueTotal;
    public final int todayTotal;
    public final int weekTotal;
    public final int noDeadlineTotal;
    public final int completedTotal;

    public GxTaskSummary(int activeTotal, int overdueTotal, int todayTotal, int weekTotal,
                         int noDeadlineTotal, int completedTotal) {
        this.activeTotal = activeTotal;
        this.overdueTotal = overdueTotal;
        this.todayTotal = todayTotal;
        this.weekTotal = weekTotal;
        this.noDeadlineTotal = noDeadlineTotal;
        this.completedTotal = completedTotal;
    }

    public static GxTaskSummary empty() {
        return new GxTaskSummary(0, 0, 0, 0, 0, 0);
    }

    /**
     * Each count uses optInt with a fallback of 0, so a missing key or a value that cannot be read
     * as a number gives 0 instead of throwing; an object holding only active_total of 5 yields 5
     * followed by five zeros.
     */
    public static GxTaskSummary fromJson(JSONObject object) {
        return new GxTaskSummary(
                object.optInt("active_total", 0),
                object.optInt("overdue_total", 0),
                object.optInt("today_total", 0),
                object.optInt("week_total", 0),
                object.optInt("no_deadline_total", 0),
                object.optInt("completed_total", 0)
        );
    }
}
