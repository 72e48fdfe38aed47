/*
 * Holds one page of chat search results, a flag for whether more pages exist, and an optional
 * cursor for fetching the next page; all values are set once in the constructor.
 */
package com.fennora.android.gxchat.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;

public final class GxChatSearchPage {
    private final List<GxChatSearchResult> results;
    private final boolean hasMore;
    private final String nextCursor;

    public GxChatSearchPage(@NonNull List<GxChatSearchResult> results, boolean hasMore, @Nullable String nextCursor) {
        // The list is wrapped as a read-only view rather than copied, so later changes to the
        // caller's list still show through getResults.
        this.results = Collections.unmodifiableList(results);
        this.hasMore = hasMore;
        // May be null; nothing here checks it against hasMore.
        this.nextCursor = nextCursor;
    }

    @NonNull
    public List<GxChatSearchResult> getResults() {
        return results;
    }

    public boolean hasMore() {
        return hasMore;
    }

    @Nullable
    public String getNextCursor() {
        return nextCursor;
    }
}
