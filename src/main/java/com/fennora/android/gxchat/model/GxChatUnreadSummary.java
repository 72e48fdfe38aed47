package com.fennora.android.gxchat.model;

import org.json.JSONObject;

/** Unread chats and messages across the chat list. */
public final class GxChatUnreadSummary {
    private static final int CAP = 99;
    private static final GxChatUnreadSummary EMPTY = new GxChatUnreadSummary(0, 0, null);

    private final int chatsCount;
    private final int messagesCount;
    private final String messagesCountCapped;

    private GxChatUnreadSummary(int chatsCount, int messagesCount, String messagesCountCapped) {
        this.chatsCount = Math.max(0, chatsCount);
        this.messagesCount = Math.max(0, messagesCount);
        String capped = messagesCountCapped == null ? "" : messagesCountCapped.trim();
        if (capped.isEmpty() && this.messagesCount > 0) {
            capped = this.messagesCount > CAP ? CAP + "+" : String.valueOf(this.messagesCount);
        }
        this.messagesCountCapped = capped.isEmpty() ? null : capped;
    }

    public static GxChatUnreadSummary empty() {
        return EMPTY;
    }

    public static GxChatUnreadSummary fromJson(JSONObject json) {
        if (json == null) {
            return EMPTY;
        }
        return new GxChatUnreadSummary(
                json.optInt("chats_count", json.optInt("chatsCount", 0)),
                json.optInt("messages_count", json.optInt("messagesCount", 0)),
                json.optString("messages_count_capped", json.optString("messagesCountCapped", ""))
        );
    }

    public int getChatsCount() {
        return chatsCount;
    }

    public int getMessagesCount() {
        return messagesCount;
    }

    /** The message count as a badge shows it ("99+" past the cap), or null with nothing unread. */
    public String getMessagesCountCapped() {
        return messagesCountCapped;
    }

    public boolean hasUnread() {
        return chatsCount > 0 || messagesCount > 0;
    }
}
