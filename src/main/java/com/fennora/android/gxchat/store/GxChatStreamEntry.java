/*
 * Holds an immutable snapshot of one chat message being tracked during streaming, together with
 * its chat id, a set of tag ids, whether streaming is still in progress and when the snapshot was
 * made. Updates produce a new entry through withMessage rather than changing this one, keeping the
 * chat id and tags and stamping the current time.
 */
package com.fennora.android.gxchat.store;

import com.fennora.android.gxchat.model.GxChatMessage;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class GxChatStreamEntry {
    private final String chatId;
    private final GxChatMessage message;
    private final Set<Long> tagIds;
    private final boolean streaming;
    private final long updatedAtMs;

    public GxChatStreamEntry(String chatId, GxChatMessage message, Set<Long> tagIds, boolean streaming, long updatedAtMs) {
        this.chatId = chatId;
        this.message = message;
        // The tag set is copied and wrapped as unmodifiable, keeping its order, so later changes
        // to the caller's set do not reach this entry; null becomes an empty set.
        this.tagIds = tagIds == null ? Collections.emptySet() : Collections.unmodifiableSet(new LinkedHashSet<>(tagIds));
        this.streaming = streaming;
        this.updatedAtMs = updatedAtMs;
    }

    public String getChatId() {
        return chatId;
    }

    public GxChatMessage getMessage() {
        return message;
    }

    public Set<Long> getTagIds() {
        return tagIds;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public long getUpdatedAtMs() {
        return updatedAtMs;
    }

    /**
     * Package-private, so only code in this package can derive updated entries; the timestamp is
     * the current wall-clock time, not a value passed in.
     */
    GxChatStreamEntry withMessage(GxChatMessage nextMessage, boolean nextStreaming) {
        return new GxChatStreamEntry(chatId, nextMessage, tagIds, nextStreaming, System.currentTimeMillis());
    }
}
