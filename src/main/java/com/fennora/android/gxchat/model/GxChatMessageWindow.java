/*
 * Cleans a server message list for display: drops nulls and messages whose id or chatMessageId is
 * in the deleted set, removes duplicates by stable key keeping the first copy, and sorts oldest
 * first. The ordering and matching helpers are public and static, and the class holds no state.
 */
package com.fennora.android.gxchat.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Нормализатор серверного списка сообщений: фильтр удаленных, дедупликация и сортировка.
 */
public final class GxChatMessageWindow {
    private static final String[] DATE_PATTERNS = new String[]{
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"
    };

    private GxChatMessageWindow() {
    }

    /**
     * Returns a new list and only reads the input. A null or empty input gives an empty list.
     */
    public static List<GxChatMessage> normalizeServerMessages(List<GxChatMessage> remoteRows,
                                                              Set<Long> deletedKeys) {
        List<GxChatMessage> out = new ArrayList<GxChatMessage>();
        if (remoteRows == null || remoteRows.isEmpty()) return out;
        Set<String> seen = new HashSet<String>();
        for (GxChatMessage message : remoteRows) {
            if (message == null || isDeleted(message, deletedKeys)) continue;
            String key = stableKey(message);
            if (seen.contains(key)) continue;
            seen.add(key);
            out.add(message);
        }
        sortChronologically(out);
        return out;
    }

    /**
     * Sorts in place and needs a non-null list of non-null messages. Dated messages come first,
     * older before newer, and ties and undated messages are ordered by ascending positiveKey.
     */
    public static void sortChronologically(List<GxChatMessage> messages) {
        Collections.sort(messages, new Comparator<GxChatMessage>() {
            @Override
            public int compare(GxChatMessage left, GxChatMessage right) {
                long lt = safeTime(left.getDate());
                long rt = safeTime(right.getDate());
                if ((lt > 0L) != (rt > 0L)) return lt > 0L ? -1 : 1;
                if (lt > 0L && lt != rt) return lt < rt ? -1 : 1;
                long lk = positiveKey(left);
                long rk = positiveKey(right);
                if (lk != rk) return lk < rk ? -1 : 1;
                return 0;
            }
        });
    }

    /**
     * When both ids are positive, the ids alone decide. Otherwise both chatMessageIds must be
     * positive and equal and the own flag must match.
     */
    public static boolean sameMessage(GxChatMessage left, GxChatMessage right) {
        if (left.getId() > 0L && right.getId() > 0L) {
            return left.getId() == right.getId();
        }
        return left.getChatMessageId() > 0L
                && right.getChatMessageId() > 0L
                && left.getChatMessageId() == right.getChatMessageId()
                && left.isOwn() == right.isOwn();
    }

    public static long positiveKey(GxChatMessage message) {
        // Negative ids become 0, so such messages sort before any positive key.
        return message.getChatMessageId() > 0L ? message.getChatMessageId() : Math.max(0L, message.getId());
    }

    private static boolean isDeleted(GxChatMessage message, Set<Long> deletedKeys) {
        if (deletedKeys == null || deletedKeys.isEmpty()) return false;
        return (message.getId() > 0L && deletedKeys.contains(message.getId()))
                || (message.getChatMessageId() > 0L && deletedKeys.contains(message.getChatMessageId()));
    }

    /**
     * Keys go from strongest to weakest: server id, then chatMessageId plus direction so an
     * incoming and an own message sharing it stay apart, then the trimmed outbox key, and last a
     * composite of id, direction, date and text.
     */
    private static String stableKey(GxChatMessage message) {
        if (message.getId() > 0L) return "m:" + message.getId();
        if (message.getChatMessageId() > 0L) {
            return "c:" + message.getChatMessageId() + ":" + (message.isOwn() ? "own" : "in");
        }
        String localKey = message.getLocalOutboxKey();
        if (localKey != null && localKey.trim().length() > 0) return "o:" + localKey.trim();
        return "l:" + message.getId() + ":" + (message.isOwn() ? "own" : "in") + ":"
                + message.getDate() + ":" + message.getText();
    }

    /**
     * Returns epoch milliseconds, with integers below 100000000000 multiplied by 1000. Blank or
     * unparseable text gives 0, which the comparator places last.
     */
    private static long safeTime(String raw) {
        if (raw == null) return 0L;
        String clean = raw.trim();
        if (clean.length() == 0) return 0L;
        try {
            long numeric = Long.parseLong(clean);
            return numeric < 100000000000L ? numeric * 1000L : numeric;
        } catch (NumberFormatException ignored) {}
        for (String pattern : DATE_PATTERNS) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(clean).getTime();
            } catch (Exception ignored) {}
        }
        return 0L;
    }
}
