/*
 * Runs a fixed sequence of diagnostic checks for the chat integration and gathers each outcome,
 * with its own duration, into a report stamped with start and end times. Local checks for the
 * token, WebSocket URL, open-target parsing, runtime telemetry, form contract and contract samples
 * come first, followed by three REST calls through the repository. Every REST check goes through
 * run(), which turns any exception into a failed check instead of aborting the whole report. The
 * list call parks its result in a one-element array so that the session-details check can reuse
 * the first session.
 */
package com.fennora.android.gxchat.diagnostics;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.fennora.android.gxchat.api.GxChatRepository;
import com.fennora.android.gxchat.core.GxChatEnvironment;
import com.fennora.android.gxchat.core.GxChatOpenTarget;
import com.fennora.android.gxchat.model.GxChatListResult;
import com.fennora.android.gxchat.model.GxChatSession;
import com.fennora.android.gxform.diagnostics.GxFormQuickContractSmoke;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Read-only smoke-проверка подключения к GX Chat.
 */
public final class GxChatSmokeRunner {
    private GxChatSmokeRunner() {
    }

    public static GxChatDiagnosticReport runReadOnly(Context context) {
        // The anonymous check bodies below capture this final reference.
        final Context appContext = context.getApplicationContext();
        long startedAt = System.currentTimeMillis();
        List<GxChatDiagnosticCheck> checks = new ArrayList<>();

        checks.add(checkToken(appContext));
        checks.add(checkWebSocketUrl(appContext));
        checks.add(checkOpenTargetParsing());
        checks.add(checkRuntimeTelemetry(appContext));
        checks.add(checkGxFormQuickContract());
        // Sample checks are appended as a group, in the order run() returns them.
        checks.addAll(GxChatContractSamples.run());
        checks.add(run("rest_init", "REST /api/Chat/init", new CheckBody() {
            @Override
            public String run() throws Exception {
                JSONObject init = GxChatRepository.init(appContext);
                // A non-success reply is thrown as an exception so that run() records a failed
                // check whose detail is the raw JSON text.
                if (!isSuccessResponse(init)) {
                    throw new Exception(init.toString());
                }
                return "success";
            }
        }));

        // Captured locals must be effectively final, so this array carries the list result out of
        // the anonymous class. It stays null if loadChatList throws.
        final GxChatListResult[] listHolder = new GxChatListResult[1];
        checks.add(run("rest_list", "REST /api/Chat/list", new CheckBody() {
            @Override
            public String run() throws Exception {
                GxChatListResult result = GxChatRepository.loadChatList(appContext, null);
                listHolder[0] = result;
                return result.getSessions().size() + " чатов";
            }
        }));

        final GxChatListResult listResult = listHolder[0];
        // Both a failed list call (holder still null) and an empty list produce a check marked
        // successful with a skip note and zero duration.
        if (listResult == null || listResult.getSessions().isEmpty()) {
            checks.add(new GxChatDiagnosticCheck(
                    "rest_session",
                    "REST /api/Chat/data + messages/list",
                    true,
                    "пропущено: список пуст",
                    0L
            ));
        } else {
            // Only the first session is probed, and the caller's person id comes from the same
            // list result.
            final GxChatSession first = listResult.getSessions().get(0);
            final long mePersonId = listResult.getMePersonId();
            checks.add(run("rest_session", "REST /api/Chat/data + messages/list", new CheckBody() {
                @Override
                public String run() throws Exception {
                    return GxChatRepository.loadSessionDetails(
                            appContext,
                            first.getSessionId(),
                            mePersonId
                    ).getMessages().size() + " сообщений";
                }
            }));
        }

        return new GxChatDiagnosticReport(checks, startedAt, System.currentTimeMillis());
    }

    /**
     * A missing or JSON-null "success" field counts as success. For example, {} gives true,
     * {"success":0} gives false, {"success":" OK "} gives true after trimming, and
     * {"success":"yes"} gives false.
     */
    private static boolean isSuccessResponse(JSONObject json) {
        if (!json.has("success") || json.isNull("success")) {
            return true;
        }
        Object raw = json.opt("success");
        if (raw instanceof Boolean) {
            return (Boolean) raw;
        }
        if (raw instanceof Number) {
            // intValue truncates, so a value of 0.5 becomes 0 and reads as false.
            return ((Number) raw).intValue() != 0;
        }
        String value = String.valueOf(raw).trim();
        return "1".equals(value) || "true".equalsIgnoreCase(value) || "ok".equalsIgnoreCase(value);
    }

    private static GxChatDiagnosticCheck checkToken(Context context) {
        long start = System.currentTimeMillis();
        String token = GxChatEnvironment.getToken(context);
        // trimToNull also rejects the literal text "null", so a token stored as "null" is reported
        // as not found.
        boolean success = trimToNull(token) != null;
        return new GxChatDiagnosticCheck(
                "auth_token",
                "Токен авторизации",
                success,
                success ? "есть" : "не найден",
                System.currentTimeMillis() - start
        );
    }

    private static GxChatDiagnosticCheck checkWebSocketUrl(Context context) {
        long start = System.currentTimeMillis();
        String url = trimToNull(GxChatEnvironment.getWebSocketUrl(context));
        boolean success = url != null && (url.startsWith("ws://") || url.startsWith("wss://"));
        return new GxChatDiagnosticCheck(
                "ws_url",
                "WebSocket URL",
                success,
                success ? redactUrl(url) : "не собран",
                System.currentTimeMillis() - start
        );
    }

    private static GxChatDiagnosticCheck checkGxFormQuickContract() {
        long start = System.currentTimeMillis();
        try {
            JSONObject report = GxFormQuickContractSmoke.run();
            JSONArray checks = report.optJSONArray("checks");
            // The check is always marked successful when run() returns. The detail prefers the
            // "checks" array and falls back to the whole report.
            String detail = checks == null ? report.toString() : checks.toString();
            return new GxChatDiagnosticCheck(
                    "gxform_quick_contract",
                    "gxform.quick native contract",
                    true,
                    detail,
                    System.currentTimeMillis() - start
            );
        } catch (Exception e) {
            return new GxChatDiagnosticCheck(
                    "gxform_quick_contract",
                    "gxform.quick native contract",
                    false,
                    safeMessage(e),
                    System.currentTimeMillis() - start
            );
        }
    }

    private static GxChatDiagnosticCheck checkRuntimeTelemetry(Context context) {
        long start = System.currentTimeMillis();
        Runtime runtime = Runtime.getRuntime();
        // Used heap is kept in bytes and clamped at zero. Max heap is converted to MB and clamped
        // to at least 1.
        long heapUsed = Math.max(0L, runtime.totalMemory() - runtime.freeMemory());
        long heapMax = Math.max(1L, runtime.maxMemory() / (1024L * 1024L));
        File offlineDb = context.getDatabasePath("gxchat_offline_cache.db");
        File uploadDb = context.getDatabasePath("gxchat_upload_jobs.db");
        Configuration config = context.getResources().getConfiguration();
        // This produces a detail such as "heap 42/256 MB, offline_db 12 KB, upload_db 0 KB, screen
        // 411x891 dp".
        String detail = "heap " + heapUsed / (1024L * 1024L) + "/" + heapMax + " MB, "
                + "offline_db " + fileSizeKb(offlineDb) + " KB, "
                + "upload_db " + fileSizeKb(uploadDb) + " KB, "
                + "screen " + config.screenWidthDp + "x" + config.screenHeightDp + " dp";
        return new GxChatDiagnosticCheck(
                "runtime_telemetry",
                "Runtime/storage telemetry",
                true,
                detail,
                System.currentTimeMillis() - start
        );
    }

    private static long fileSizeKb(File file) {
        // A missing database file reports 0 KB.
        if (!file.exists()) {
            return 0L;
        }
        // Sizes round up to whole KB with a floor of 1. For example, 0 bytes gives 1, 1024 gives
        // 1, and 1025 gives 2.
        return Math.max(1L, (file.length() + 1023L) / 1024L);
    }

    private static GxChatDiagnosticCheck checkOpenTargetParsing() {
        long start = System.currentTimeMillis();
        Intent intent = new Intent();
        // The fixed payload lets the parser be checked without a real push. Success needs
        // shouldOpen, the exact session id and message id 123.
        intent.putExtra("payload", "{\"gxchat\":{\"session_id\":\"SESSION-SMOKE\",\"chat_message_id\":123}}");
        GxChatOpenTarget target = GxChatOpenTarget.fromIntent(intent);
        boolean success = target.shouldOpen()
                && "SESSION-SMOKE".equals(target.getSessionId())
                && target.getChatMessageId() == 123L;
        return new GxChatDiagnosticCheck(
                "open_target",
                "Push/deep-link parser",
                success,
                target.toDebugJson().toString(),
                System.currentTimeMillis() - start
        );
    }

    private static GxChatDiagnosticCheck run(String code, String title, CheckBody body) {
        long start = System.currentTimeMillis();
        try {
            String detail = body.run();
            return new GxChatDiagnosticCheck(code, title, true, detail, System.currentTimeMillis() - start);
        } catch (Exception e) {
            // Exceptions thrown by the body are caught here, so one failing check never stops the
            // remaining ones.
            return new GxChatDiagnosticCheck(code, title, false, safeMessage(e), System.currentTimeMillis() - start);
        }
    }

    private static String redactUrl(String url) {
        // "sessid=" is masked first, then "gx_session=". Only the first occurrence of each is
        // masked.
        return redactUrlParam(redactUrlParam(url, "sessid="), "gx_session=");
    }

    // Replaces the parameter value up to the next '&' or '#' with "***".
    private static String redactUrlParam(String url, String param) {
        // This is a plain substring search, so a name such as "xsessid=" also matches.
        int index = url.indexOf(param);
        if (index < 0) {
            return url;
        }
        int start = index + param.length();
        int amp = url.indexOf('&', start);
        int hash = url.indexOf('#', start);
        int end = amp >= 0 && hash >= 0 ? Math.min(amp, hash) : Math.max(amp, hash);
        if (end < 0) {
            // With no delimiter, everything after the parameter name is masked.
            return url.substring(0, start) + "***";
        }
        return url.substring(0, start) + "***" + url.substring(end);
    }

    private static String safeMessage(Exception e) {
        String message = e.getMessage();
        // A blank or "null" message falls back to the exception's simple class name, for example
        // "SocketTimeoutException".
        return trimToNull(message) == null ? e.getClass().getSimpleName() : trimToNull(message);
    }

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        // The comparison ignores case, so "NULL" and " null " both map to null as well.
        return trimmed.isEmpty() || "null".equalsIgnoreCase(trimmed) ? null : trimmed;
    }

    /**
     * A check body returns its detail text on success, and any exception it throws marks the check
     * as failed.
     */
    private interface CheckBody {
        String run() throws Exception;
    }
}
