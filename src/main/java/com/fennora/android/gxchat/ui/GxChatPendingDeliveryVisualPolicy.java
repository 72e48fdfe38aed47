/*
 * Decides whether an own message shows its delivery status icon, holding the icon back for a
 * pending message until DEFAULT_DELAY_MS have passed since its parsed date.
 */
package com.fennora.android.gxchat.ui;

import com.fennora.android.gxchat.core.GxTime;
import com.fennora.android.gxchat.model.GxChatMessage;

final class GxChatPendingDeliveryVisualPolicy {
    static final long DEFAULT_DELAY_MS = 3000L;

    private GxChatPendingDeliveryVisualPolicy() {
    }

    static boolean shouldShowDeliveryStatusIcon(GxChatMessage message, long nowMs) {
        if (!message.isOwn()) return false;
        if (!message.hasDeliveryVisualStatus()) {
            // Without an explicit delivery visual state, pending messages show no icon.
            return !message.isPending();
        }
        if (!message.isPending()) return true;
        // A pending message that has a visual status gets the icon only once its wait has run out.
        return pendingRemainingMs(message, nowMs) <= 0L;
    }

    static long pendingRemainingMs(GxChatMessage message, long nowMs) {
        if (!message.isPending()) return 0L;
        long createdAt = messageDateWallTimeMs(message.getDate());
        if (createdAt <= 0L) return 0L;
        // Example: created at 10000 and now at 11200 gives 1200 elapsed and 1800 ms left. A clock
        // behind the date clamps elapsed to 0, so the full delay remains.
        long elapsed = Math.max(0L, nowMs - createdAt);
        return Math.max(0L, DEFAULT_DELAY_MS - elapsed);
    }

    static long messageDateWallTimeMs(String date) {
        long parsed = GxTime.parseInstant(date);
        // Unparseable dates map to 0, which pendingRemainingMs treats as no wait left.
        return parsed == Long.MIN_VALUE ? 0L : parsed;
    }
}
