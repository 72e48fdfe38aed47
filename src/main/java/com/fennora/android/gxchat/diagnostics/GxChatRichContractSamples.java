/*
 * Builds sample rich-message JSON payloads and runs them through the chat message model, the
 * progress and steps contract helpers and the rich action state reducer, turning each outcome into
 * a GxChatDiagnosticCheck. run() calls twelve private checks in a fixed order. Each check records
 * a start time, builds fresh input from the public sample builders, calls the code under test and
 * folds every expectation into one boolean. It then returns an id, title, pass flag, detail text
 * and elapsed milliseconds. A check that throws is reported as a failed result through fail(), so
 * one broken contract does not stop the rest, and no state is shared between checks.
 */
package com.fennora.android.gxchat.diagnostics;

import com.fennora.android.gxchat.core.GxChatRichActionStateReducer;
import com.fennora.android.gxchat.core.GxChatRichProgressContract;
import com.fennora.android.gxchat.core.GxChatRichStepsContract;
import com.fennora.android.gxchat.model.GxChatMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only holder of sample payload builders and self-contained contract checks; nothing in it
 * keeps state between calls.
 */
public final class GxChatRichContractSamples {
    /**
     * Private so the class cannot be instantiated; every member is used through the class name.
     */
    private GxChatRichContractSamples() {
    }

    /**
     * Builds a new list on each call, with results in the same order as the add calls below, so
     * callers may match results by position. No check lets an exception escape, so this method
     * returns a full list of twelve results even when contracts fail.
     */
    public static List<GxChatDiagnosticCheck> run() {
        List<GxChatDiagnosticCheck> checks = new ArrayList<>();
        checks.add(checkTableFormChartCacheRoundTrip());
        checks.add(checkRichProgressContractMatrix());
        checks.add(checkRichProgressLiveTransitions());
        checks.add(checkRichStepsContractMatrix());
        checks.add(checkNoSchemaBlocksAccepted());
        checks.add(checkUnknownSchemaRejected());
        checks.add(checkRichActionPatchMerge());
        checks.add(checkRichActionEnvelopeFragmentMerge());
        checks.add(checkRichActionEditPayloadFragmentMerge());
        checks.add(checkRichActionReplaceState());
        checks.add(checkRichActionValuesEnvelope());
        checks.add(checkRichActionTopLevelValuesEnvelope());
        return checks;
    }

    /**
     * Returns eight blocks in the order table, form, chart, progress, steps, metric_grid,
     * approval_card, artifact, plus one top-level action. The cache round-trip check asserts the
     * count of 8 and the types of the first five by index, so adding, removing or reordering
     * blocks here breaks that check. Every call builds new objects, which is why the
     * unknown-schema check can overwrite the schema on its own copy without touching other checks.
     */
    public static JSONObject tableFormChartRich() throws Exception {
        return new JSONObject()
                .put("schema", "gx.rich_message.v1")
                .put("blocks", new JSONArray()
                        .put(tableBlock())
                        .put(formBlock())
                        .put(chartBlock())
                        .put(progressBlock())
                        .put(stepsBlock())
                        .put(metricGridBlock())
                        .put(cardBlock())
                        .put(artifactBlock()))
                .put("actions", new JSONArray()
                        .put(new JSONObject()
                                .put("id", "refresh")
                                .put("label", "Обновить")
                                .put("target", "gxrich.state.reduce")
                                .put("args", new JSONObject().put("op", "refresh"))));
    }

    /**
     * Three rows with page 1 and page_size 2, so the rows do not fit on one page; the single
     * action carries the next page number, 2, in its args. The no-schema check also reuses this
     * block on its own.
     */
    public static JSONObject tableBlock() throws Exception {
        return new JSONObject()
                .put("id", "table-main")
                .put("type", "table")
                .put("props", new JSONObject()
                        .put("title", "Заказы")
                        .put("page", 1)
                        .put("page_size", 2)
                        .put("columns", new JSONArray()
                                .put(new JSONObject().put("key", "id").put("label", "ID"))
                                .put(new JSONObject().put("key", "client").put("label", "Клиент"))
                                .put(new JSONObject().put("key", "amount").put("label", "Сумма")))
                        .put("rows", new JSONArray()
                                .put(new JSONObject().put("id", "A-1").put("client", "Анна").put("amount", 1200))
                                .put(new JSONObject().put("id", "B-2").put("client", "Борис").put("amount", 850))
                                .put(new JSONObject().put("id", "C-3").put("client", "Вера").put("amount", 430))))
                .put("actions", new JSONArray()
                        .put(new JSONObject()
                                .put("id", "table-next")
                                .put("label", "Дальше")
                                .put("target", "gxrich.table.page")
                                .put("args", new JSONObject().put("page", 2))));
    }

    /**
     * Each key in values matches the key of one field, and the current role value is one of the
     * select options, so a renderer can prefill every field. The submit action carries a policy
     * object with confirm set to true instead of args.
     */
    public static JSONObject formBlock() throws Exception {
        return new JSONObject()
                .put("id", "form-main")
                .put("type", "form")
                .put("props", new JSONObject()
                        .put("title", "Контакт")
                        .put("values", new JSONObject()
                                .put("name", "Тимур")
                                .put("email", "timur@example.test")
                                .put("notify", true)
                                .put("role", "admin"))
                        .put("fields", new JSONArray()
                                .put(new JSONObject().put("key", "name").put("label", "Имя").put("type", "text")
                                        .put("required", true))
                                .put(new JSONObject().put("key", "email").put("label", "Email").put("type", "email"))
                                .put(new JSONObject().put("key", "notify").put("label", "Уведомлять").put("type", "checkbox"))
                                .put(new JSONObject().put("key", "role").put("label", "Роль").put("type", "select")
                                        .put("options", new JSONArray()
                                                .put(new JSONObject().put("value", "admin").put("label", "Админ"))
                                                .put(new JSONObject().put("value", "viewer").put("label", "Наблюдатель")))))
                )
                .put("actions", new JSONArray()
                        .put(new JSONObject()
                                .put("id", "form-submit")
                                .put("label", "Сохранить")
                                .put("target", "gxrich.form.submit")
                                .put("policy", new JSONObject().put("confirm", true))));
    }

    /**
     * Both series hold three values, one for each of the three labels, so the series lengths and
     * the label count stay equal.
     */
    public static JSONObject chartBlock() throws Exception {
        return new JSONObject()
                .put("id", "chart-main")
                .put("type", "chart")
                .put("props", new JSONObject()
                        .put("title", "Динамика")
                        .put("chart_type", "line")
                        .put("labels", new JSONArray().put("Пн").put("Вт").put("Ср"))
                        .put("series", new JSONArray()
                                .put(new JSONObject().put("name", "Продажи")
                                        .put("values", new JSONArray().put(10).put(18).put(14)))
                                .put(new JSONObject().put("name", "Заявки")
                                        .put("values", new JSONArray().put(4).put(7).put(5)))));
    }

    /**
     * Progress given as current 3 of total 5, with a status object (label and tone), an ETA in
     * seconds and an update time string; no percent key is present here.
     */
    public static JSONObject progressBlock() throws Exception {
        return new JSONObject()
                .put("id", "progress-main")
                .put("type", "progress")
                .put("props", new JSONObject()
                        .put("title", "Подготовка отчёта")
                        .put("subtitle", "Собираем данные и строим файл")
                        .put("current", 3)
                        .put("total", 5)
                        .put("status", new JSONObject()
                                .put("label", "В работе")
                                .put("tone", "info"))
                        .put("eta_seconds", 120)
                        .put("updated_at", "10:42"));
    }

    /**
     * Six progress blocks, each using a different way to express progress, read by index 0 to 5 in
     * the matrix check, so order matters. The expected percents are: 42 stays 42.0; fraction 0.375
     * becomes 37.5; current 3 of total 5 becomes 60.0; nested job.progress_percent 87.4 stays
     * 87.4; 135 is clamped to 100.0; the last block has no number and is flagged indeterminate, so
     * it yields null.
     */
    public static JSONObject progressVariantsRich() throws Exception {
        return new JSONObject()
                .put("schema", "gx.rich_message.v1")
                .put("blocks", new JSONArray()
                        .put(new JSONObject()
                                .put("id", "progress-percent")
                                .put("type", "progress")
                                .put("props", new JSONObject()
                                        .put("title", "Percent")
                                        .put("percent", 42)
                                        .put("status", new JSONObject().put("label", "completed"))
                                        .put("eta_seconds", 45)))
                        .put(new JSONObject()
                                .put("id", "progress-fraction")
                                .put("type", "progress")
                                .put("props", new JSONObject()
                                        .put("title", "Fraction")
                                        .put("progress", 0.375)
                                        .put("status", new JSONObject().put("label", "queued"))))
                        .put(new JSONObject()
                                .put("id", "progress-current-total")
                                .put("type", "progress")
                                .put("props", new JSONObject()
                                        .put("title", "Current total")
                                        .put("current", 3)
                                        .put("total", 5)
                                        .put("status", new JSONObject()
                                                .put("label", "running")
                                                .put("tone", "info"))))
                        .put(new JSONObject()
                                .put("id", "progress-job")
                                .put("type", "progress")
                                .put("props", new JSONObject()
                                        .put("title", "Nested job")
                                        .put("job", new JSONObject().put("progress_percent", 87.4))
                                        .put("status", new JSONObject().put("label", "done"))))
                        .put(new JSONObject()
                                .put("id", "progress-clamped")
                                .put("type", "progress")
                                .put("props", new JSONObject()
                                        .put("title", "Clamped")
                                        .put("percent", 135)
                                        .put("status", new JSONObject().put("label", "warn"))))
                        .put(new JSONObject()
                                .put("id", "progress-indeterminate")
                                .put("type", "progress")
                                .put("props", new JSONObject()
                                        .put("title", "Indeterminate")
                                        .put("message", "Нет числового прогресса")
                                        .put("indeterminate", true)
                                        .put("status", new JSONObject().put("label", "failed")))));
    }

    /**
     * Wraps the caller's props in a single progress block whose id is always "progress-live", so
     * the live-transition check can confirm that running, completed and failed payloads keep one
     * block identity while their contents change.
     */
    public static JSONObject progressLiveRich(JSONObject props) throws Exception {
        return new JSONObject()
                .put("schema", "gx.rich_message.v1")
                .put("blocks", new JSONArray()
                        .put(new JSONObject()
                                .put("id", "progress-live")
                                .put("type", "progress")
                                .put("props", props)));
    }

    /**
     * Three steps that mix field names: the first two give "status" and a percent, the third gives
     * only "state". current_step uses the snake_case key and points at the id of the middle step.
     */
    public static JSONObject stepsBlock() throws Exception {
        return new JSONObject()
                .put("id", "steps-main")
                .put("type", "steps")
                .put("props", new JSONObject()
                        .put("title", "Этапы выполнения")
                        .put("subtitle", "Pipeline статусов задачи")
                        .put("current_step", "build")
                        .put("items", new JSONArray()
                                .put(new JSONObject()
                                        .put("id", "collect")
                                        .put("label", "Сбор данных")
                                        .put("status", "completed")
                                        .put("percent", 100))
                                .put(new JSONObject()
                                        .put("id", "build")
                                        .put("label", "Сборка результата")
                                        .put("description", "Генерируем итоговый файл")
                                        .put("status", "running")
                                        .put("percent", 62))
                                .put(new JSONObject()
                                        .put("id", "publish")
                                        .put("label", "Публикация")
                                        .put("state", "pending"))));
    }

    /**
     * Two blocks checked by index. The steps block uses the camelCase currentStep key and names
     * each item through a different field (label, title or name). It mixes status and state, and
     * includes a percent of 135 that is expected to clamp. The timeline block keeps its entries
     * under a "timeline" key with "key" in place of "id". Item 1 ("run") and item 3 ("deploy") are
     * the ones the steps check inspects.
     */
    public static JSONObject stepsVariantsRich() throws Exception {
        return new JSONObject()
                .put("schema", "gx.rich_message.v1")
                .put("blocks", new JSONArray()
                        .put(new JSONObject()
                                .put("id", "steps-main")
                                .put("type", "steps")
                                .put("props", new JSONObject()
                                        .put("currentStep", "run")
                                        .put("items", new JSONArray()
                                                .put(new JSONObject()
                                                        .put("id", "prepare")
                                                        .put("label", "Prepare")
                                                        .put("status", "done")
                                                        .put("percent", 100))
                                                .put(new JSONObject()
                                                        .put("id", "run")
                                                        .put("title", "Run")
                                                        .put("status", "in_progress")
                                                        .put("percent", 61.6))
                                                .put(new JSONObject()
                                                        .put("id", "review")
                                                        .put("name", "Review")
                                                        .put("state", "queued"))
                                                .put(new JSONObject()
                                                        .put("id", "deploy")
                                                        .put("label", "Deploy")
                                                        .put("status", "failed")
                                                        .put("percent", 135))
                                                .put(new JSONObject()
                                                        .put("id", "notify")
                                                        .put("label", "Notify")
                                                        .put("status", "skipped")))))
                        .put(new JSONObject()
                                .put("id", "timeline-main")
                                .put("type", "timeline")
                                .put("props", new JSONObject()
                                        .put("timeline", new JSONArray()
                                                .put(new JSONObject()
                                                        .put("key", "queued")
                                                        .put("label", "Queued")
                                                        .put("state", "pending"))
                                                .put(new JSONObject()
                                                        .put("key", "expired")
                                                        .put("label", "Expired")
                                                        .put("state", "expired"))))));
    }

    /**
     * The first metric gives a numeric "value"; the second gives a preformatted string under
     * "amount" instead, so both spellings reach the model.
     */
    public static JSONObject metricGridBlock() throws Exception {
        return new JSONObject()
                .put("id", "metrics-main")
                .put("type", "metric_grid")
                .put("props", new JSONObject()
                        .put("title", "Метрики")
                        .put("items", new JSONArray()
                                .put(new JSONObject().put("key", "orders").put("label", "Заказы").put("value", 12))
                                .put(new JSONObject().put("key", "sum").put("label", "Сумма").put("amount", "2 480"))));
    }

    /**
     * Approval card whose fields mix "value" and "amount". Its two actions use targets under
     * different prefixes, so a consumer that filters actions by target sees one of each kind.
     */
    public static JSONObject cardBlock() throws Exception {
        return new JSONObject()
                .put("id", "card-main")
                .put("type", "approval_card")
                .put("props", new JSONObject()
                        .put("title", "Согласование")
                        .put("subtitle", "Проверить заявку")
                        .put("status", new JSONObject().put("label", "Ожидает"))
                        .put("fields", new JSONArray()
                                .put(new JSONObject().put("label", "Автор").put("value", "Bot"))
                                .put(new JSONObject().put("label", "Сумма").put("amount", "850"))))
                .put("actions", new JSONArray()
                        .put(new JSONObject()
                                .put("id", "approve")
                                .put("label", "Одобрить")
                                .put("target", "gxtools.approval.approve"))
                        .put(new JSONObject()
                                .put("id", "unsafe")
                                .put("label", "External")
                                .put("target", "external.open")));
    }

    /**
     * Artifact carrying both an internal storage_ref and a public_url for the same report.
     */
    public static JSONObject artifactBlock() throws Exception {
        return new JSONObject()
                .put("id", "file-main")
                .put("type", "artifact")
                .put("props", new JSONObject()
                        .put("title", "Отчёт")
                        .put("storage_ref", "gx://artifact/report-1")
                        .put("public_url", "https://example.test/report.pdf"));
    }

    /**
     * Passes only if the rich payload survives parse, cache serialization and a second parse. The
     * assertions read the restored message, not the first parse, so data lost by toCacheJson is
     * caught here.
     */
    private static GxChatDiagnosticCheck checkTableFormChartCacheRoundTrip() {
        long started = System.currentTimeMillis();
        try {
            // messageWithRich nests the payload under payload.meta.rich, which is where fromJson
            // is expected to look for it.
            GxChatMessage parsed = GxChatMessage.fromJson(messageWithRich(tableFormChartRich()), 7L);
            // Re-parsing the cache JSON with the same second argument simulates loading the
            // message back from the cache.
            GxChatMessage restored = GxChatMessage.fromJson(parsed.toCacheJson(), 7L);
            JSONObject rich = restored.getRich();
            // getRich may return null, so the blocks lookup is guarded; blockType also accepts a
            // null array.
            JSONArray blocks = rich == null ? null : rich.optJSONArray("blocks");
            // Only the first five block types are checked by position; the last three are covered
            // only by the total of 8, and the top-level actions array only has to exist.
            boolean ok = restored.hasRich()
                    && blocks != null
                    && blocks.length() == 8
                    && "table".equals(blockType(blocks, 0))
                    && "form".equals(blockType(blocks, 1))
                    && "chart".equals(blockType(blocks, 2))
                    && "progress".equals(blockType(blocks, 3))
                    && "steps".equals(blockType(blocks, 4))
                    && rich.optJSONArray("actions") != null;
            // On failure the detail is the restored rich JSON, or the text "null" when nothing was
            // restored, which shows what the cache kept.
            return new GxChatDiagnosticCheck(
                    "contract_rich_cache_roundtrip",
                    "Rich table/form/chart/progress/steps cache round-trip",
                    ok,
                    ok ? "8 blocks preserved" : String.valueOf(rich),
                    System.currentTimeMillis() - started
            );
        } catch (Exception e) {
            return fail("contract_rich_cache_roundtrip", "Rich table/form/chart/progress/steps cache round-trip", e, started);
        }
    }

    /**
     * Checks how GxChatRichProgressContract reads each progress shape, how it maps status labels
     * to tones and formats ETAs, and that all six blocks survive a cache round trip.
     */
    private static GxChatDiagnosticCheck checkRichProgressContractMatrix() {
        long started = System.currentTimeMillis();
        try {
            JSONObject payload = progressVariantsRich();
            JSONArray blocks = payload.optJSONArray("blocks");
            // Early exit with a clear reason; without it, a missing block would turn optJSONObject
            // into null and the chained props lookup would throw, giving a less useful failure
            // detail.
            if (blocks == null || blocks.length() != 6) {
                return new GxChatDiagnosticCheck(
                        "contract_rich_progress_matrix",
                        "Rich progress payload matrix",
                        false,
                        "expected 6 blocks",
                        System.currentTimeMillis() - started
                );
            }
            // The percent calls read the raw sample props directly, so they test the contract
            // helper separately from message parsing.
            Double percent = GxChatRichProgressContract.percent(blocks.optJSONObject(0).optJSONObject("props"));
            Double fraction = GxChatRichProgressContract.percent(blocks.optJSONObject(1).optJSONObject("props"));
            Double currentTotal = GxChatRichProgressContract.percent(blocks.optJSONObject(2).optJSONObject("props"));
            Double job = GxChatRichProgressContract.percent(blocks.optJSONObject(3).optJSONObject("props"));
            Double clamped = GxChatRichProgressContract.percent(blocks.optJSONObject(4).optJSONObject("props"));
            JSONObject indeterminateProps = blocks.optJSONObject(5).optJSONObject("props");
            // Kept apart from the indeterminate props because isIndeterminate takes both the props
            // and the percent already computed from them.
            Double indeterminate = GxChatRichProgressContract.percent(indeterminateProps);
            // The same payload then goes through a parse and cache round trip, so the result also
            // covers persistence of all six variants.
            GxChatMessage parsed = GxChatMessage.fromJson(messageWithRich(payload), 7L);
            GxChatMessage restored = GxChatMessage.fromJson(parsed.toCacheJson(), 7L);
            JSONArray restoredBlocks = restored.getRich() == null ? null : restored.getRich().optJSONArray("blocks");
            // tone is called with null as its first argument, so each tone must come from the
            // status label alone: completed to success, queued to warning, failed to danger,
            // running to info. etaLabel must give "~45 сек" for 45 seconds and "~2 мин" for 120
            // seconds. Only the type of the last restored block is checked.
            boolean ok = nearly(percent, 42.0)
                    && nearly(fraction, 37.5)
                    && nearly(currentTotal, 60.0)
                    && nearly(job, 87.4)
                    && nearly(clamped, 100.0)
                    && indeterminate == null
                    && GxChatRichProgressContract.isIndeterminate(indeterminateProps, indeterminate)
                    && "success".equals(GxChatRichProgressContract.tone(null, "completed"))
                    && "warning".equals(GxChatRichProgressContract.tone(null, "queued"))
                    && "danger".equals(GxChatRichProgressContract.tone(null, "failed"))
                    && "info".equals(GxChatRichProgressContract.tone(null, "running"))
                    && "~45 сек".equals(GxChatRichProgressContract.etaLabel(45))
                    && "~2 мин".equals(GxChatRichProgressContract.etaLabel(120))
                    && restored.hasRich()
                    && restoredBlocks != null
                    && restoredBlocks.length() == 6
                    && "progress".equals(blockType(restoredBlocks, 5));
            // The failure detail shows the restored rich JSON rather than the computed percents,
            // so a failing percent has to be traced by rerunning the helpers.
            return new GxChatDiagnosticCheck(
                    "contract_rich_progress_matrix",
                    "Rich progress payload matrix",
                    ok,
                    ok ? "percent/fraction/current-total/job/clamp/indeterminate preserved" : String.valueOf(restored.getRich()),
                    System.currentTimeMillis() - started
            );
        } catch (Exception e) {
            return fail("contract_rich_progress_matrix", "Rich progress payload matrix", e, started);
        }
    }

    /**
     * Simulates one live progress block moving through running, completed and failed states, and
     * checks that each state parses with the same block id, reads the expected percent and
     * produces different cache JSON.
     */
    private static GxChatDiagnosticCheck checkRichProgressLiveTransitions() {
        long started = System.currentTimeMillis();
        try {
            // Running state: percent 25 with an explicit status tone.
            JSONObject running = progressLiveRich(new JSONObject()
                    .put("title", "Live")
                    .put("percent", 25)
                    .put("status", new JSONObject().put("label", "running").put("tone", "info"))
                    .put("updated_at", "10:41"));
            // Completed state: percent 100, plus a top-level label beside the status object.
            JSONObject completed = progressLiveRich(new JSONObject()
                    .put("title", "Live")
                    .put("percent", 100)
                    .put("label", "Готово")
                    .put("status", new JSONObject().put("label", "completed"))
                    .put("updated_at", "10:42"));
            // Failed state: no numeric progress, only a message and the indeterminate flag, so
            // percent is expected to be null.
            JSONObject failed = progressLiveRich(new JSONObject()
                    .put("title", "Live")
                    .put("message", "Ошибка сборки")
                    .put("indeterminate", true)
                    .put("status", new JSONObject().put("label", "failed"))
                    .put("updated_at", "10:43"));
            // These are parsed once without a cache round trip; this check is about distinct
            // states, not persistence.
            GxChatMessage runningMessage = GxChatMessage.fromJson(messageWithRich(running), 7L);
            GxChatMessage completedMessage = GxChatMessage.fromJson(messageWithRich(completed), 7L);
            GxChatMessage failedMessage = GxChatMessage.fromJson(messageWithRich(failed), 7L);
            // firstBlockProps never returns null, so the percent calls below always receive an
            // object even when parsing dropped the rich payload.
            JSONObject runningProps = firstBlockProps(runningMessage);
            JSONObject completedProps = firstBlockProps(completedMessage);
            JSONObject failedProps = firstBlockProps(failedMessage);
            Double runningPercent = GxChatRichProgressContract.percent(runningProps);
            Double completedPercent = GxChatRichProgressContract.percent(completedProps);
            Double failedPercent = GxChatRichProgressContract.percent(failedProps);
            // Serialized cache JSON acts as a signature of each state; a cache keyed on it would
            // only notice the transition if the strings differ.
            String runningJson = runningMessage.toCacheJson().toString();
            String completedJson = completedMessage.toCacheJson().toString();
            String failedJson = failedMessage.toCacheJson().toString();
            // Only neighbouring states are compared (running against completed, completed against
            // failed); running against failed is not part of the condition.
            boolean ok = "progress-live".equals(firstBlockId(runningMessage))
                    && "progress-live".equals(firstBlockId(completedMessage))
                    && "progress-live".equals(firstBlockId(failedMessage))
                    && nearly(runningPercent, 25.0)
                    && nearly(completedPercent, 100.0)
                    && failedPercent == null
                    && GxChatRichProgressContract.isIndeterminate(failedProps, failedPercent)
                    && "info".equals(GxChatRichProgressContract.tone(null, "running"))
                    && "success".equals(GxChatRichProgressContract.tone(null, "completed"))
                    && "danger".equals(GxChatRichProgressContract.tone(null, "failed"))
                    && !runningJson.equals(completedJson)
                    && !completedJson.equals(failedJson);
            // On failure all three cache strings are joined with arrows in state order, so the
            // transition that failed to change content can be found by eye.
            return new GxChatDiagnosticCheck(
                    "contract_rich_progress_live_transitions",
                    "Rich progress live-transition payloads",
                    ok,
                    ok ? "running/completed/failed rich payloads mutate cache signatures"
                            : runningJson + " -> " + completedJson + " -> " + failedJson,
                    System.currentTimeMillis() - started
            );
        } catch (Exception e) {
            return fail("contract_rich_progress_live_transitions", "Rich progress live-transition payloads", e, started);
        }
    }

    /**
     * Checks that GxChatRichStepsContract finds the step array under both the "items" and
     * "timeline" keys, resolves id, label, active state, status kind, status label and percent
     * from the alias fields, and that both blocks survive a cache round trip.
     */
    private static GxChatDiagnosticCheck checkRichStepsContractMatrix() {
        long started = System.currentTimeMillis();
        try {
            JSONObject payload = stepsVariantsRich();
            JSONArray blocks = payload.optJSONArray("blocks");
            // Guards the index reads below; without it a missing block would throw through the
            // chained optJSONObject calls instead of giving this message.
            if (blocks == null || blocks.length() != 2) {
                return new GxChatDiagnosticCheck(
                        "contract_rich_steps_matrix",
                        "Rich steps/timeline payload matrix",
                        false,
                        "expected 2 blocks",
                        System.currentTimeMillis() - started
                );
            }
            JSONObject stepsProps = blocks.optJSONObject(0).optJSONObject("props");
            // stepsArray must find the list under "items" here; the timeline block below stores
            // its list under "timeline", so one call covers both aliases.
            JSONArray steps = GxChatRichStepsContract.stepsArray(stepsProps);
            // Index 1 is the item labelled through "title" with status in_progress; index 3 is the
            // failed item whose percent of 135 should clamp.
            JSONObject run = steps == null ? null : steps.optJSONObject(1);
            JSONObject deploy = steps == null ? null : steps.optJSONObject(3);
            JSONArray timeline = GxChatRichStepsContract.stepsArray(blocks.optJSONObject(1).optJSONObject("props"));
            // Round trip on the whole payload, as in the other matrix checks, so the timeline
            // block type is also confirmed after caching.
            GxChatMessage parsed = GxChatMessage.fromJson(messageWithRich(payload), 7L);
            GxChatMessage restored = GxChatMessage.fromJson(parsed.toCacheJson(), 7L);
            JSONArray restoredBlocks = restored.getRich() == null ? null : restored.getRich().optJSONArray("blocks");
            // Expectations traced from the sample: stepLabel must fall back to "title" to get
            // "Run"; isActive gets the raw camelCase currentStep value "run" and must match item
            // 1; in_progress must map to kind running and label "в работе"; 61.6 must pass
            // through; failed must map to danger; 135 must clamp to 100.0; "skipped" keeps its own
            // kind and "expired" gets the label "истекло".
            boolean ok = steps != null
                    && steps.length() == 5
                    && run != null
                    && deploy != null
                    && "run".equals(GxChatRichStepsContract.stepId(run, 1))
                    && "Run".equals(GxChatRichStepsContract.stepLabel(run, 1))
                    && GxChatRichStepsContract.isActive(run, 1, stepsProps.opt("currentStep"))
                    && "running".equals(GxChatRichStepsContract.statusKind(GxChatRichStepsContract.rawStatus(run)))
                    && "в работе".equals(GxChatRichStepsContract.statusLabel(GxChatRichStepsContract.rawStatus(run)))
                    && nearly(GxChatRichStepsContract.stepPercent(run), 61.6)
                    && "danger".equals(GxChatRichStepsContract.statusKind(GxChatRichStepsContract.rawStatus(deploy)))
                    && nearly(GxChatRichStepsContract.stepPercent(deploy), 100.0)
                    && "skipped".equals(GxChatRichStepsContract.statusKind("skipped"))
                    && "истекло".equals(GxChatRichStepsContract.statusLabel("expired"))
                    && timeline != null
                    && timeline.length() == 2
                    && restored.hasRich()
                    && restoredBlocks != null
                    && restoredBlocks.length() == 2
                    && "timeline".equals(blockType(restoredBlocks, 1));
            // The success detail names the alias groups covered; on failure only the restored rich
            // JSON is reported.
            return new GxChatDiagnosticCheck(
                    "contract_rich_steps_matrix",
                    "Rich steps/timeline payload matrix",
                    ok,
                    ok ? "items/steps/timeline aliases and statuses preserved" : String.valueOf(restored.getRich()),
                    System.currentTimeMillis() - started
            );
        } catch (Exception e) {
            return fail("contract_rich_steps_matrix", "Rich steps/timeline payload matrix", e, started);
        }
    }

    /**
     * A rich object with blocks but no schema key must still be accepted, so payloads without a
     * schema stay renderable.
     */
    private static GxChatDiagnosticCheck checkNoSchemaBlocksAccepted() {
        long started = System.currentTimeMillis();
        try {
            // Only the bare table block, with no schema and no top-level actions, which is the
            // minimum this check expects to be accepted.
            JSONObject rich = new JSONObject().put("blocks", new JSONArray().put(tableBlock()));
            GxChatMessage parsed = GxChatMessage.fromJson(messageWithRich(rich), 7L);
            // Requires a blocks array to exist after parsing but does not inspect its contents.
            boolean ok = parsed.hasRich()
                    && parsed.getRich() != null
                    && parsed.getRich().optJSONArray("blocks") != null;
            return new GxChatDiagnosticCheck(
                    "contract_rich_no_schema_blocks",
                    "Rich no-schema blocks accepted",
                    ok,
                    ok ? "blocks accepted" : String.valueOf(parsed.toCacheJson()),
                    System.currentTimeMillis() - started
            );
        } catch (Exception e) {
            return fail("contract_rich_no_schema_blocks", "Rich no-schema blocks accepted", e, started);
        }
    }

    /**
     * A rich object whose schema is set to an unrecognised value must be dropped entirely, both
     * from the parsed message and from its cache JSON.
     */
    private static GxChatDiagnosticCheck checkUnknownSchemaRejected() {
        long started = System.currentTimeMillis();
        try {
            // tableFormChartRich returns a fresh object, so overwriting its schema here affects
            // only this check's input.
            JSONObject rich = tableFormChartRich().put("schema", "gx.rich_message.v2");
            GxChatMessage parsed = GxChatMessage.fromJson(messageWithRich(rich), 7L);
            // Both conditions are needed: hasRich covers the in-memory message, and the cache
            // lookup ensures the rejected payload is not written back and revived on the next
            // load.
            boolean ok = !parsed.hasRich() && parsed.toCacheJson().optJSONObject("rich") == null;
            return new GxChatDiagnosticCheck(
                    "contract_rich_unknown_schema_rejected",
                    "Rich unknown schema rejected",
                    ok,
                    ok ? "schema gx.rich_message.v2 rejected" : parsed.toCacheJson().toString(),
                    System.currentTimeMillis() - started
            );
        } catch (Exception e) {
            return fail("contract_rich_unknown_schema_rejected", "Rich unknown schema rejected", e, started);
        }
    }

    /**
     * Checks that a patch found under data.next_state is deep-merged into the current state
     * instead of replacing it. Fields absent from the patch survive, nested values merge key by
     * key, and an explicit JSON null is kept as a null entry.
     */
    private static GxChatDiagnosticCheck checkRichActionPatchMerge() {
        long started = System.currentTimeMillis();
        try {
            // Current state: page 2, two form values and one validation error on email.
            JSONObject current = new JSONObject()
                    .put("page", 2)
                    .put("values", new JSONObject()
                            .put("name", "Тимур")
                            .put("email", "old@example.test"))
                    .put("errors", new JSONObject()
                            .put("email", "Некорректный email"));
            // The patch changes page to 1, replaces only the email value and sets the email error
            // to JSONObject.NULL, which the check later expects to see as a key holding null
            // rather than a removed key.
            JSONObject response = new JSONObject()
                    .put("data", new JSONObject()
                            .put("notice", "Обновлено")
                            .put("next_state", new JSONObject()
                                    .put("patch", new JSONObject()
                                            .put("page", 1)
                                            .put("values", new JSONObject().put("email", "new@example.test"))
                                            .put("errors", new JSONObject().put("email", JSONObject.NULL)))));
            // parseResult must find the notice and the patch inside the "data" wrapper.
            GxChatRichActionStateReducer.RichActionResult result =
                    GxChatRichActionStateReducer.parseResult(response);
            // requireState converts a null next state into an exception, so a parse that finds
            // nothing fails here with a clear message instead of a null pointer inside mergeState.
            JSONObject next = GxChatRichActionStateReducer.mergeState(
                    current,
                    requireState(result.getNextState()),
                    result.isReplaceState()
            );
            // Worked result: page 2 becomes 1, values keep the untouched name and take the new
            // email, and errors still has an email key whose value is JSON null.
            boolean ok = !result.isReplaceState()
                    && "Обновлено".equals(result.getNotice())
                    && next.optInt("page") == 1
                    && "Тимур".equals(next.optJSONObject("values").optString("name"))
                    && "new@example.test".equals(next.optJSONObject("values").optString("email"))
                    && next.optJSONObject("errors").has("email")
                    && next.optJSONObject("errors").isNull("email");
            return new GxChatDiagnosticCheck(
                    "contract_rich_action_patch_merge",
                    "Rich action response patch merge",
                    ok,
                    ok ? "deep merge keeps drafts and applies patch" : next.toString(),
                    System.currentTimeMillis() - started
            );
        } catch (Exception e) {
            return fail("contract_rich_action_patch_merge", "Rich action response patch merge", e, started);
        }
    }

    /**
     * One next_state carries three fragments at once (a full state, a patch and a bare values
     * object), and parseResult alone is expected to combine them into a single state without a
     * mergeState call.
     */
    private static GxChatDiagnosticCheck checkRichActionEnvelopeFragmentMerge() {
        long started = System.currentTimeMillis();
        try {
            // The state fragment sets page 3 and a name; the patch sets page 1 and an email; the
            // values fragment sets notify. The fragments overlap only on page.
            JSONObject response = new JSONObject()
                    .put("data", new JSONObject()
                            .put("next_state", new JSONObject()
                                    .put("state", new JSONObject()
                                            .put("page", 3)
                                            .put("values", new JSONObject().put("name", "Тимур")))
                                    .put("patch", new JSONObject()
                                            .put("page", 1)
                                            .put("values", new JSONObject().put("email", "new@example.test")))
                                    .put("values", new JSONObject().put("notify", true))));
            GxChatRichActionStateReducer.RichActionResult result =
                    GxChatRichActionStateReducer.parseResult(response);
            // No current state is involved, so this reads only how parseResult combines the
            // fragments.
            JSONObject next = requireState(result.getNextState());
            JSONObject values = next.optJSONObject("values");
            // Page must end at 1, so the patch wins over the state fragment's 3, while values must
            // hold all three keys, one from each fragment.
            boolean ok = next.optInt("page") == 1
                    && values != null
                    && "Тимур".equals(values.optString("name"))
                    && "new@example.test".equals(values.optString("email"))
                    && values.optBoolean("notify", false);
            return new GxChatDiagnosticCheck(
                    "contract_rich_action_envelope_fragment_merge",
                    "Rich action envelope fragment merge",
                    ok,
                    ok ? "state/patch/values merged" : next.toString(),
                    System.currentTimeMillis() - started
            );
        } catch (Exception e) {
            return fail("contract_rich_action_envelope_fragment_merge", "Rich action envelope fragment merge", e, started);
        }
    }

    /**
     * Fragments arrive both in a top-level next_state and inside edit_payload, which itself holds
     * a patch and a nested next_state; every fragment is expected to reach one merged state.
     */
    private static GxChatDiagnosticCheck checkRichActionEditPayloadFragmentMerge() {
        long started = System.currentTimeMillis();
        try {
            // The top-level patch gives page 2 and a name; edit_payload adds an email through its
            // patch and a role through its nested next_state.
            JSONObject response = new JSONObject()
                    .put("next_state", new JSONObject()
                            .put("patch", new JSONObject()
                                    .put("page", 2)
                                    .put("values", new JSONObject().put("name", "initial"))))
                    .put("edit_payload", new JSONObject()
                            .put("patch", new JSONObject()
                                    .put("values", new JSONObject().put("email", "merged@example.test")))
                            .put("next_state", new JSONObject()
                                    .put("values", new JSONObject().put("role", "owner"))));
            GxChatRichActionStateReducer.RichActionResult result =
                    GxChatRichActionStateReducer.parseResult(response);
            JSONObject next = requireState(result.getNextState());
            JSONObject values = next.optJSONObject("values");
            // Passing needs a contribution from each of the three fragments; none of them set
            // conflicting keys, so this checks collection, not precedence.
            boolean ok = next.optInt("page") == 2
                    && values != null
                    && "initial".equals(values.optString("name"))
                    && "merged@example.test".equals(values.optString("email"))
                    && "owner".equals(values.optString("role"));
            return new GxChatDiagnosticCheck(
                    "contract_rich_action_edit_payload_fragment_merge",
                    "Rich action edit_payload fragment merge",
                    ok,
                    ok ? "next_state and edit_payload merged" : next.toString(),
                    System.currentTimeMillis() - started
            );
        } catch (Exception e) {
            return fail("contract_rich_action_edit_payload_fragment_merge", "Rich action edit_payload fragment merge", e, started);
        }
    }

    /**
     * Checks the one-step mergeResultIntoState path when next_state has mode "replace": the
     * incoming state must stand in for the current one instead of being merged into it.
     */
    private static GxChatDiagnosticCheck checkRichActionReplaceState() {
        long started = System.currentTimeMillis();
        try {
            // The current state has page 5 and a name of "old"; the check requires neither value
            // to survive.
            JSONObject current = new JSONObject()
                    .put("page", 5)
                    .put("values", new JSONObject().put("name", "old"));
            JSONObject response = new JSONObject()
                    .put("next_state", new JSONObject()
                            .put("mode", "replace")
                            .put("state", new JSONObject()
                                    .put("page", 1)
                                    .put("values", new JSONObject().put("name", "new"))));
            // Unlike the earlier checks, this call parses the response and applies it to the
            // current state in one step.
            JSONObject next = GxChatRichActionStateReducer.mergeResultIntoState(current, response);
            // next.length() must be exactly 2, page and values, so any extra top-level key in the
            // result fails the check.
            boolean ok = next.optInt("page") == 1
                    && "new".equals(next.optJSONObject("values").optString("name"))
                    && next.length() == 2;
            return new GxChatDiagnosticCheck(
                    "contract_rich_action_replace_state",
                    "Rich action replace-state mode",
                    ok,
                    ok ? "replace mode drops old fields" : next.toString(),
                    System.currentTimeMillis() - started
            );
        } catch (Exception e) {
            return fail("contract_rich_action_replace_state", "Rich action replace-state mode", e, started);
        }
    }

    /**
     * A response whose only state-like content is edit_payload.values must still produce a next
     * state, with those values nested under a "values" key and in merge mode.
     */
    private static GxChatDiagnosticCheck checkRichActionValuesEnvelope() {
        long started = System.currentTimeMillis();
        try {
            JSONObject response = new JSONObject()
                    .put("edit_payload", new JSONObject()
                            .put("values", new JSONObject()
                                    .put("role", "viewer")
                                    .put("notify", false)));
            GxChatRichActionStateReducer.RichActionResult result =
                    GxChatRichActionStateReducer.parseResult(response);
            JSONObject next = requireState(result.getNextState());
            JSONObject values = next.optJSONObject("values");
            // notify is read with a default of true, so the condition holds only when the key is
            // present and false; a missing key would fail.
            boolean ok = values != null
                    && "viewer".equals(values.optString("role"))
                    && !values.optBoolean("notify", true)
                    && !result.isReplaceState();
            return new GxChatDiagnosticCheck(
                    "contract_rich_action_values_envelope",
                    "Rich action values envelope",
                    ok,
                    ok ? "values wrapped into state" : String.valueOf(result.getNextState()),
                    System.currentTimeMillis() - started
            );
        } catch (Exception e) {
            return fail("contract_rich_action_values_envelope", "Rich action values envelope", e, started);
        }
    }

    /**
     * A bare top-level "values" object, with no next_state or edit_payload, must also produce a
     * next state with those values nested under "values" and in merge mode.
     */
    private static GxChatDiagnosticCheck checkRichActionTopLevelValuesEnvelope() {
        long started = System.currentTimeMillis();
        try {
            JSONObject response = new JSONObject()
                    .put("values", new JSONObject()
                            .put("page_size", 25)
                            .put("query", "paid"));
            GxChatRichActionStateReducer.RichActionResult result =
                    GxChatRichActionStateReducer.parseResult(response);
            JSONObject next = requireState(result.getNextState());
            JSONObject values = next.optJSONObject("values");
            // page_size is read with optInt, which yields 0 when the key is missing, so only a
            // stored 25 passes.
            boolean ok = values != null
                    && values.optInt("page_size") == 25
                    && "paid".equals(values.optString("query"))
                    && !result.isReplaceState();
            return new GxChatDiagnosticCheck(
                    "contract_rich_action_top_level_values",
                    "Rich action top-level values envelope",
                    ok,
                    ok ? "top-level values wrapped into state" : String.valueOf(result.getNextState()),
                    System.currentTimeMillis() - started
            );
        } catch (Exception e) {
            return fail("contract_rich_action_top_level_values", "Rich action top-level values envelope", e, started);
        }
    }

    /**
     * Wraps a rich payload in a minimal chat message with fixed ids, an empty text and a sender
     * object, nesting it at payload.meta.rich. The payload is rebuilt from its serialized text, so
     * later changes to the caller's object cannot affect the message, and vice versa.
     */
    private static JSONObject messageWithRich(JSONObject rich) throws Exception {
        return new JSONObject()
                .put("id", 950)
                .put("chat_message_id", 950)
                .put("session_id", "SESSION-RICH")
                .put("text", "")
                .put("from", new JSONObject().put("person_id", 8).put("name", "Bot"))
                .put("payload", new JSONObject()
                        .put("meta", new JSONObject().put("rich", new JSONObject(rich.toString()))));
    }

    /**
     * Turns a missing next state into an exception, so the calling check's catch block reports it
     * through fail() with the message "next_state is null".
     */
    private static JSONObject requireState(JSONObject value) throws Exception {
        if (value == null) {
            throw new Exception("next_state is null");
        }
        return value;
    }

    /**
     * Returns an empty string for a null array, a missing index or a block without a type, so
     * callers can compare with equals without null checks; an empty string never matches an
     * expected type.
     */
    private static String blockType(JSONArray blocks, int index) {
        JSONObject block = blocks == null ? null : blocks.optJSONObject(index);
        return block == null ? "" : block.optString("type", "");
    }

    /**
     * False for null, so a helper that returns no value fails the expectation instead of throwing
     * on unboxing. The 0.0001 tolerance lets floating-point results such as 3 of 5 as 60.0 compare
     * equal.
     */
    private static boolean nearly(Double value, double expected) {
        return value != null && Math.abs(value - expected) < 0.0001;
    }

    /**
     * Never returns null. With no block it returns an empty object, and with a block lacking props
     * it returns the block itself, so fields placed directly on the block are still read as props.
     */
    private static JSONObject firstBlockProps(GxChatMessage message) {
        JSONObject rich = message.getRich();
        JSONArray blocks = rich == null ? null : rich.optJSONArray("blocks");
        JSONObject block = blocks == null ? null : blocks.optJSONObject(0);
        if (block == null) {
            return new JSONObject();
        }
        JSONObject props = block.optJSONObject("props");
        return props == null ? block : props;
    }

    /**
     * Returns null when there is no rich payload, no first block or no id; the null default passed
     * to optString keeps a missing id from looking like an empty one.
     */
    private static String firstBlockId(GxChatMessage message) {
        JSONObject rich = message.getRich();
        JSONArray blocks = rich == null ? null : rich.optJSONArray("blocks");
        JSONObject block = blocks == null ? null : blocks.optJSONObject(0);
        return block == null ? null : block.optString("id", null);
    }

    /**
     * Builds a failed result from an exception. The detail is the exception message, or the simple
     * class name when the message is null, so the detail is never null. The elapsed time runs up
     * to the moment of failure.
     */
    private static GxChatDiagnosticCheck fail(String name, String title, Exception e, long started) {
        String message = e.getMessage();
        String detail = message == null ? e.getClass().getSimpleName() : message;
        return new GxChatDiagnosticCheck(name, title, false, detail, System.currentTimeMillis() - started);
    }
}
