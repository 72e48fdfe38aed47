package com.fennora.android.gxchat.model;

import java.util.Collections;
import java.util.List;

public final class GxChatListResult {
    private final List<GxChatChannelFacet> channelFacets;
    private final List<GxChatSession> sessions;
    private final long mePersonId;
    private final String nextCursor;
    private final boolean hasMore;
    private final GxChatUnreadSummary unreadSummary;

    public GxChatListResult(List<GxChatSession> sessions, long mePersonId) {
        this(sessions, mePersonId, null, false, GxChatUnreadSummary.empty());
    }

    public GxChatListResult(List<GxChatSession> sessions, long mePersonId, String nextCursor, boolean hasMore) {
        this(sessions, mePersonId, nextCursor, hasMore, GxChatUnreadSummary.empty());
    }

    public GxChatListResult(List<GxChatSession> sessions, long mePersonId, String nextCursor, boolean hasMore, GxChatUnreadSummary unreadSummary) {
        this(sessions, mePersonId, nextCursor, hasMore, unreadSummary, null);
    }

    public GxChatListResult(List<GxChatSession> sessions, long mePersonId, String nextCursor, boolean hasMore, GxChatUnreadSummary unreadSummary, List<GxChatChannelFacet> channelFacets) {
        this.channelFacets = channelFacets == null ? Collections.emptyList() : Collections.unmodifiableList(channelFacets);
        this.sessions = Collections.unmodifiableList(sessions);
        this.mePersonId = mePersonId;
        this.nextCursor = trimToNull(nextCursor);
        this.hasMore = hasMore || this.nextCursor != null;
        this.unreadSummary = unreadSummary == null ? GxChatUnreadSummary.empty() : unreadSummary;
    }

    public List<GxChatSession> getSessions() {
        return sessions;
    }

    public List<GxChatChannelFacet> getChannelFacets() {
        return channelFacets;
    }

    public long getMePersonId() {
        return mePersonId;
    }

    public String getNextCursor() {
        return nextCursor;
    }

    public boolean hasMore() {
        return hasMore;
    }

    public GxChatUnreadSummary getUnreadSummary() {
        return unreadSummary;
    }

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return (trimmed.isEmpty() || "null".equalsIgnoreCase(trimmed)) ? null : trimmed;
    }
}
