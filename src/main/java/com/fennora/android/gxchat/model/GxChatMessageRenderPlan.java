/*
 * Picks a bounded, copied slice of a chat message list for rendering and records how many messages
 * fall outside it. build returns the whole list when it fits the limit. Otherwise it places the
 * window around a message found by anchor key, falling back to the deep-link id, or takes the tail
 * of the list. Keys are compared through messageKey.
 */
package com.fennora.android.gxchat.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * План отрисовки: ограниченное окно сообщений вокруг якоря или в конце списка.
 */
public final class GxChatMessageRenderPlan {
    private final List<GxChatMessage> visibleMessages;
    private final int startIndex;
    private final int hiddenBeforeCount;
    private final int hiddenAfterCount;
    private final int totalCount;

    private GxChatMessageRenderPlan(List<GxChatMessage> visibleMessages,
                                    int startIndex,
                                    int hiddenBeforeCount,
                                    int hiddenAfterCount,
                                    int totalCount) {
        this.visibleMessages = visibleMessages;
        this.startIndex = startIndex;
        this.hiddenBeforeCount = hiddenBeforeCount;
        this.hiddenAfterCount = hiddenAfterCount;
        this.totalCount = totalCount;
    }

    public static GxChatMessageRenderPlan all(List<GxChatMessage> source) {
        List<GxChatMessage> safe = source == null ? Collections.<GxChatMessage>emptyList() : source;
        return new GxChatMessageRenderPlan(new ArrayList<GxChatMessage>(safe), 0, 0, 0, safe.size());
    }

    public static GxChatMessageRenderPlan build(List<GxChatMessage> source,
                                                int maxRenderMessages,
                                                long anchorKey,
                                                long deepLinkChatMessageId) {
        List<GxChatMessage> safe = source == null ? Collections.<GxChatMessage>emptyList() : source;
        int total = safe.size();
        // A zero or negative limit is raised to 1, so at least one message is still rendered.
        int limit = Math.max(1, maxRenderMessages);
        if (total <= limit) return all(safe);

        int anchor = indexOfKey(safe, anchorKey);
        if (anchor < 0) anchor = indexOfKey(safe, deepLinkChatMessageId);
        int start;
        if (anchor >= 0) {
            // At least 24 messages are kept before the anchor, or half the limit if larger.
            // Example with total 130 and limit 100: before is 50, so anchor 120 gives start 70,
            // which is clamped to 30 and yields the window 30 to 129.
            int before = Math.max(24, limit / 2);
            start = anchor - before;
            if (start < 0) start = 0;
            if (start + limit > total) start = Math.max(0, total - limit);
        } else {
            start = Math.max(0, total - limit);
        }
        int end = Math.min(total, start + limit);
        // startIndex and hiddenBeforeCount get the same value, because everything before the
        // window is hidden.
        return new GxChatMessageRenderPlan(new ArrayList<GxChatMessage>(safe.subList(start, end)),
                start, start, total - end, total);
    }

    private static int indexOfKey(List<GxChatMessage> list, long key) {
        // Keys of zero or below never match, so messages whose key falls back to 0 cannot serve as
        // anchors.
        if (key <= 0L) return -1;
        for (int i = 0; i < list.size(); i++) {
            if (messageKey(list.get(i)) == key) return i;
        }
        return -1;
    }

    /**
     * The chat message id wins when positive; otherwise the local id is used, clamped to 0.
     */
    public static long messageKey(GxChatMessage message) {
        return message.getChatMessageId() > 0L ? message.getChatMessageId()
                : Math.max(0L, message.getId());
    }

    public List<GxChatMessage> getVisibleMessages() { return visibleMessages; }
    public int getStartIndex() { return startIndex; }
    public int getHiddenBeforeCount() { return hiddenBeforeCount; }
    public int getHiddenAfterCount() { return hiddenAfterCount; }
    public int getTotalCount() { return totalCount; }
    /**
     * Plans from all always report false here.
     */
    public boolean isLimited() { return hiddenBeforeCount > 0 || hiddenAfterCount > 0; }
}
