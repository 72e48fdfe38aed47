package com.fennora.android.gxchat.ui;

import com.fennora.android.gxchat.core.GxChatMessagePayloadMatcher;
import com.fennora.android.gxchat.model.GxChatMessage;
import com.fennora.android.gxchat.model.GxChatMessageWindow;

/** Conservative rules for replacing visual optimism with server-owned messages. */
final class GxChatTimelineIdentityPolicy {
    private GxChatTimelineIdentityPolicy() {
    }

    static boolean isLocalOptimisticMessage(GxChatMessage message) {
        return message.isOwn()
                && !message.isFailed()
                && GxChatMessageWindow.positiveKey(message) <= 0L;
    }

    static boolean isDurableServerMessage(GxChatMessage message) {
        return !message.isPending()
                && !message.isFailed()
                && GxChatMessageWindow.positiveKey(message) > 0L;
    }

    /**
     * True when a local optimistic message is replaced by a durable server message
     * with the same user-visible payload.
     */
    static boolean shouldAdoptLocalOptimisticStableId(GxChatMessage oldItem, GxChatMessage newItem) {
        return isLocalOptimisticMessage(oldItem)
                && isDurableServerMessage(newItem)
                && GxChatMessagePayloadMatcher.hasSameUserVisiblePayload(oldItem, newItem);
    }

    /**
     * True when a durable server message is the same message as a transient stream
     * message, or has the same user-visible payload.
     */
    static boolean shouldAdoptTransientStreamStableId(GxChatMessage transientMessage, GxChatMessage durableMessage) {
        return isDurableServerMessage(durableMessage)
                && (GxChatMessageWindow.sameMessage(transientMessage, durableMessage)
                        || GxChatMessagePayloadMatcher.hasSameUserVisiblePayload(transientMessage, durableMessage));
    }
}
