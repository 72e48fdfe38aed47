/*
 * Decides whether a suggested chat message shows its action panel and whether it can be acted on,
 * whether a draft may be sent, and whether an error means the suggestion was already dealt with.
 * shouldRender requires a suggested message, the feature enabled and a pending status, and
 * canHandle further requires a positive suggestion id. actionSignature builds a string that
 * differs whenever any of the panel inputs differs, apart from hash collisions between texts.
 */
package com.fennora.android.gxchat.ui;

import com.fennora.android.gxchat.model.GxChatMessage;
import com.fennora.android.gxchat.model.GxChatSuggestionInfo;

/** Package-private UI rules for chat suggestions. */
final class GxChatSuggestionUiPolicy {
    private GxChatSuggestionUiPolicy() {}

    static boolean isSuggestedMessage(GxChatMessage message) {
        return message != null && message.isSuggested();
    }

    static boolean shouldRender(GxChatMessage message, boolean enabled) {
        if (!isSuggestedMessage(message)) return false;
        if (!enabled) return false;
        return message.getSuggestionInfo().isPending();
    }

    static boolean canHandle(GxChatMessage message, boolean enabled) {
        if (!shouldRender(message, enabled)) return false;
        return message.getSuggestionInfo().getSuggestionId() > 0L;
    }

    /** A draft can be sent when it has text or another payload. */
    static boolean canSendCurrentDraft(String text, boolean hasPayload) {
        // Blank text, or the literal "null" in any case, counts as empty, so a send also needs a
        // payload.
        return trimToNull(text) != null || hasPayload;
    }

    /**
     * True when the error or its cause reports that the suggestion was already
     * handled or no longer exists.
     */
    static boolean isAlreadyHandledError(Throwable error) {
        if (error == null) return false;
        // Only the error and its direct cause are checked, not deeper causes.
        return isAlreadyHandledError(error.getMessage())
                || (error.getCause() != null && isAlreadyHandledError(error.getCause().getMessage()));
    }

    static boolean isAlreadyHandledError(String message) {
        String value = trimToNull(message);
        if (value == null) return false;
        // Lower-cased so the codes match whatever their case in the message.
        String lower = value.toLowerCase();
        return lower.contains("suggestion_already_handled") || lower.contains("suggestion_not_found");
    }

    /** Signature of the action panel state; text values are reduced to hashes. */
    static String actionSignature(GxChatMessage message, boolean editing, boolean processing,
                                  String draftText, String errorText, boolean hidden) {
        // Unlike the other checks, the message is not null-checked here.
        GxChatSuggestionInfo info = message.getSuggestionInfo();
        return "suggestion=" + info.getSuggestionId()
                + ";status=" + info.getEffectiveStatus()
                + ";editing=" + (editing ? 1 : 0)
                + ";processing=" + (processing ? 1 : 0)
                + ";draft=" + safeHash(draftText)
                + ";error=" + safeHash(errorText)
                + ";hidden=" + (hidden ? 1 : 0);
    }

    /**
     * The literal "null" in any case is also mapped to null, so stringified nulls read as blank.
     */
    private static String trimToNull(String value) {
        if (value == null) return null;
        value = value.trim();
        return value.length() == 0 || "null".equalsIgnoreCase(value) ? null : value;
    }

    /**
     * A null value hashes to 0.
     */
    private static int safeHash(String value) {
        return value == null ? 0 : value.hashCode();
    }
}
