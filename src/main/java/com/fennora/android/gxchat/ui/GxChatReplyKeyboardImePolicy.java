/*
 * Stateless boolean rules for the reply keyboard while the soft keyboard (IME) opens and closes.
 * Callers pass the server's collapsed and expanded flags, whether a reply is active, the IME state
 * and tokens, and act on the results.
 */
package com.fennora.android.gxchat.ui;

final class GxChatReplyKeyboardImePolicy {
    private GxChatReplyKeyboardImePolicy() {
    }

    /**
     * Expansion is remembered only while the server keyboard is expanded and not collapsed, a
     * reply is active, and the IME is still closed.
     */
    static boolean shouldRememberExpandedBeforeIme(
            boolean serverKeyboardCollapsed,
            boolean serverKeyboardExpanded,
            boolean replyActive,
            boolean imeOpen
    ) {
        return !serverKeyboardCollapsed
                && serverKeyboardExpanded
                && replyActive
                && !imeOpen;
    }

    /**
     * Same conditions as remembering, plus a pending restore and a positive IME token equal to the
     * pending one. A zero or negative token never restores, and a token that no longer matches the
     * pending one blocks the restore.
     */
    static boolean shouldRestoreAfterIme(
            boolean pendingRestore,
            boolean serverKeyboardCollapsed,
            boolean serverKeyboardExpanded,
            long imeToken,
            long pendingImeToken,
            boolean replyActive,
            boolean imeOpen
    ) {
        return pendingRestore
                && !serverKeyboardCollapsed
                && serverKeyboardExpanded
                && replyActive
                && !imeOpen
                && imeToken > 0L
                && imeToken == pendingImeToken;
    }

    /**
     * An open IME during an active reply hides the reply keyboard.
     */
    static boolean shouldSuppressReplyKeyboard(boolean imeOpen, boolean replyActive) {
        return imeOpen && replyActive;
    }

    /**
     * Collapsed when the server says so or while the IME suppresses the keyboard.
     */
    static boolean effectiveCollapsed(boolean serverKeyboardCollapsed, boolean imeOpen, boolean replyActive) {
        return serverKeyboardCollapsed || shouldSuppressReplyKeyboard(imeOpen, replyActive);
    }

    static boolean effectiveExpanded(boolean serverKeyboardExpanded, boolean serverKeyboardCollapsed, boolean imeOpen) {
        return serverKeyboardExpanded && !effectiveCollapsed(serverKeyboardCollapsed, imeOpen, serverKeyboardExpanded);
    }

    /**
     * The toggle needs both an active reply and a ready session.
     */
    static boolean toggleEnabled(boolean replyActive, boolean sessionReady) {
        return replyActive && sessionReady;
    }
}
