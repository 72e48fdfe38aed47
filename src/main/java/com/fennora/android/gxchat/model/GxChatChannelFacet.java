/*
 * Describes one channel filter entry for a chat list: its key, display title, channel, optional
 * icon, and chat and unread counts. listFromJson turns a JSON array into facets, dropping entries
 * that are not objects or have a blank key. For a null or empty array it returns an immutable
 * empty list.
 */
package com.fennora.android.gxchat.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GxChatChannelFacet {
    private final String key;
    private final String title;
    private final String channel;
    private final String iconUrl;
    private final int chatsCount;
    private final int unreadMessagesCount;

    /**
     * Values are stored as given; only listFromJson trims text and clamps the counts.
     */
    public GxChatChannelFacet(String key, String title, String channel, String iconUrl, int chatsCount, int unreadMessagesCount) {
        this.key = key;
        this.title = title;
        this.channel = channel;
        this.iconUrl = iconUrl;
        this.chatsCount = chatsCount;
        this.unreadMessagesCount = unreadMessagesCount;
    }

    public static List<GxChatChannelFacet> listFromJson(JSONArray source) {
        if (source == null || source.length() == 0) return Collections.emptyList();
        List<GxChatChannelFacet> result = new ArrayList<>();
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i);
            if (item == null) continue;
            String key = trim(item.optString("key", ""));
            if (key.isEmpty()) continue;
            String channel = trim(item.optString("channel", ""));
            String title = trim(item.optString("title", ""));
            // A blank title falls back to the channel, then to the key; e.g.
            // {"key":"k","channel":"tg"} gets title "tg", and {"key":"k"} gets "k".
            if (title.isEmpty()) {
                title = channel.isEmpty() ? key : channel;
            }
            // A blank icon is stored as null, whereas a blank channel stays an empty string.
            String iconUrl = trim(item.optString("icon", ""));
            // Counts missing or not numeric read as 0 through optInt, and negative counts are
            // raised to 0.
            result.add(new GxChatChannelFacet(
                    key,
                    title,
                    channel,
                    iconUrl.isEmpty() ? null : iconUrl,
                    Math.max(0, item.optInt("chats_count", 0)),
                    Math.max(0, item.optInt("unread_messages_count", 0))
            ));
        }
        // Unlike the empty case, the list returned here is a new modifiable ArrayList.
        return result;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getChannel() {
        return channel;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getChatsCount() {
        return chatsCount;
    }

    public int getUnreadMessagesCount() {
        return unreadMessagesCount;
    }

    private static String trim(String value) {
        if (value == null) return "";
        return value.trim();
    }
}
