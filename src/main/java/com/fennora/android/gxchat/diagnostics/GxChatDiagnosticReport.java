/*
 * Collects check results into one run report with an overall pass flag and elapsed time. It
 * renders the report as JSON or as multi-line text by delegating each entry to the check's own
 * renderer. The report passes only if every check passed, so an empty list counts as success.
 */
package com.fennora.android.gxchat.diagnostics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Итог прогона GX Chat smoke-диагностики.
 */
public final class GxChatDiagnosticReport {
    private final List<GxChatDiagnosticCheck> checks;
    private final long startedAtMs;
    private final long finishedAtMs;

    public GxChatDiagnosticReport(List<GxChatDiagnosticCheck> checks, long startedAtMs, long finishedAtMs) {
        // The list is copied, so later changes to the caller's list do not alter the report; a
        // null list throws here.
        this.checks = Collections.unmodifiableList(new ArrayList<>(checks));
        this.startedAtMs = Math.max(0L, startedAtMs);
        // Finish is clamped to start, so a start of 1000 and a finish of 900 give a duration of 0.
        this.finishedAtMs = Math.max(this.startedAtMs, finishedAtMs);
    }

    public List<GxChatDiagnosticCheck> getChecks() {
        return checks;
    }

    public boolean isSuccess() {
        for (GxChatDiagnosticCheck check : checks) {
            if (!check.isSuccess()) {
                return false;
            }
        }
        return true;
    }

    public long getDurationMs() {
        return Math.max(0L, finishedAtMs - startedAtMs);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JSONArray arr = new JSONArray();
        for (GxChatDiagnosticCheck check : checks) {
            arr.put(check.toJson());
        }
        try {
            // Uses the same 1/0 encoding as each check's own success field.
            json.put("success", isSuccess() ? 1 : 0);
            json.put("duration_ms", getDurationMs());
            json.put("checks", arr);
        } catch (Exception ignored) {
        }
        return json;
    }

    public String toHumanText() {
        StringBuilder sb = new StringBuilder();
        // The summary line comes first, followed by one line per check in list order.
        sb.append(isSuccess() ? "gxchat smoke: OK" : "gxchat smoke: есть ошибки");
        sb.append(" · ").append(getDurationMs()).append(" мс");
        for (GxChatDiagnosticCheck check : checks) {
            sb.append('\n').append(check.toHumanLine());
        }
        return sb.toString();
    }
}
