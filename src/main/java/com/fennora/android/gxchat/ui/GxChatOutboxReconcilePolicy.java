/*
 * Decides whether an outbox message has already reached the server by scanning the current
 * messages for a confirmed one with the same user-visible payload. That match only counts if its
 * date is not more than RECONCILE_SKEW_MS before the outbox message's date.
 */
package com.fennora.android.gxchat.ui;

import com.fennora.android.gxchat.core.GxChatMessagePayloadMatcher;
import com.fennora.android.gxchat.core.GxTime;
import com.fennora.android.gxchat.model.GxChatMessage;
import com.fennora.android.gxchat.model.GxChatMessageWindow;

import java.util.List;

final class GxChatOutboxReconcilePolicy {
    // Server messages older than the outbox message by more than this are not treated as its delivery.
    static final long RECONCILE_SKEW_MS = 2 * 60 * 1000L;

    private GxChatOutboxReconcilePolicy() {
    }

    static boolean serverAlreadyDelivered(List<GxChatMessage> currentMessages, GxChatMessage outboxMessage) {
        long outboxTime = GxTime.parseInstant(outboxMessage.getDate());
        for (GxChatMessage current : currentMessages) {
            // Only a non-null, non-pending, non-failed message with a positive key and a matching
            // visible payload can count as the delivered copy.
            if (current == null || current.isPending() || current.isFailed()
                    || GxChatMessageWindow.positiveKey(current) <= 0
                    || !GxChatMessagePayloadMatcher.hasSameUserVisiblePayload(current, outboxMessage)) {
                continue;
            }
            long currentTime = GxTime.parseInstant(current.getDate());
            // An unparseable date on either side (Long.MIN_VALUE) counts as a match. Otherwise,
            // with the outbox at 600000 ms, a server copy dated 480000 ms or later matches and one
            // at 479999 does not.
            if (outboxTime == Long.MIN_VALUE
                    || currentTime == Long.MIN_VALUE
                    || currentTime >= outboxTime - RECONCILE_SKEW_MS) {
                return true;
            }
        }
        return false;
    }
}
