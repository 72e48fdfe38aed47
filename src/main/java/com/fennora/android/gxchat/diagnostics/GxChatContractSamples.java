/*
 * Runs offline contract checks and returns them as one list: the rich-message checks first, then a
 * push payload round trip, then the object card smoke run. Each check records an id, a title, a
 * pass flag, a detail text and its elapsed milliseconds.
 */
package com.fennora.android.gxchat.diagnostics;

import com.fennora.android.gxchat.core.GxChatOpenTarget;
import com.fennora.android.gxchat.push.GxChatPushMessage;
import com.fennora.android.gxchat.push.GxChatPushPayload;
import com.fennora.android.gxobject.diagnostics.GxObjectContractSmoke;

import java.util.ArrayList;
import java.util.List;

/** The offline contract checks of the smoke run: rich messages, push payloads, object cards. */
public final class GxChatContractSamples {
    private GxChatContractSamples() {
    }

    public static List<GxChatDiagnosticCheck> run() {
        List<GxChatDiagnosticCheck> checks = new ArrayList<>(GxChatRichContractSamples.run());
        checks.add(checkPushPayloadRoundTrip());
        checks.add(checkObjectContract());
        return checks;
    }

    private static GxChatDiagnosticCheck checkPushPayloadRoundTrip() {
        long started = System.currentTimeMillis();
        String title = "Push payload → open target";
        try {
            // Builds a payload with createBackendPayload, turns it into text and parses it back
            // with toMessage, so both sides are exercised together.
            GxChatPushMessage message = GxChatPushPayload.toMessage(
                    GxChatPushPayload.createBackendPayload("SESSION-PUSH", 77L, "Новое сообщение", "Привет").toString());
            GxChatOpenTarget target = message.getOpenTarget();
            // Passes only when the target asks to open the chat and the session id, message id 77
            // and title all survive the round trip.
            boolean ok = target.shouldOpen()
                    && "SESSION-PUSH".equals(target.getSessionId())
                    && target.getChatMessageId() == 77L
                    && "Новое сообщение".equals(message.getTitle());
            return new GxChatDiagnosticCheck("contract_push_open_target", title, ok,
                    target.toDebugJson().toString(), System.currentTimeMillis() - started);
        } catch (Exception e) {
            // Any exception fails the check with its message as the detail; String.valueOf turns a
            // null message into the text null.
            return new GxChatDiagnosticCheck("contract_push_open_target", title, false,
                    String.valueOf(e.getMessage()), System.currentTimeMillis() - started);
        }
    }

    private static GxChatDiagnosticCheck checkObjectContract() {
        long started = System.currentTimeMillis();
        String result = GxObjectContractSmoke.run();
        // Passes only when the smoke run returns exactly ok; whatever it returns is shown as the
        // detail.
        return new GxChatDiagnosticCheck("contract_gxobject", "GxObject ref and card contract", "ok".equals(result),
                result, System.currentTimeMillis() - started);
    }
}
