/*
 * Holds at most one streamed chat message per resolved chat key, plus text deltas buffered per key
 * until they are flushed into that message. A new stream message replaces whatever is stored under
 * the event's aliases, a stream start blanks an existing entry's text, a flush appends the
 * buffered deltas, and a final event removes the entry when its message id matches. Lookups and
 * removals span the alias set the identity registry reports, so an entry stored under one key is
 * found and cleared through another. Every public method is synchronized, so both maps change only
 * under the store's lock.
 */
package com.fennora.android.gxchat.store;

import com.fennora.android.gxchat.model.GxChatMessage;
import com.fennora.android.gxchat.realtime.GxChatRealtimeEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GxChatStreamMessageStore {
    private final GxChatSessionIdentityRegistry identityRegistry;

    /**
     * Keyed by resolved chat key; writers remove every alias of the chat before putting, so a chat
     * keeps a single entry under its current key.
     */
    private final Map<String, GxChatStreamEntry> byChatId = new LinkedHashMap<>();
    /**
     * Deltas in arrival order under the key bufferDelta returned; drained by a flush and discarded
     * by a new message, stream start, final event or clear.
     */
    private final Map<String, List<String>> deltaBuffers = new LinkedHashMap<>();

    public GxChatStreamMessageStore(GxChatSessionIdentityRegistry identityRegistry) {
        this.identityRegistry = identityRegistry;
    }

    /**
     * Returns false when no key resolves or the payload does not parse; otherwise stores the
     * parsed message with its tag ids and the streaming flag off, after dropping old entries and
     * pending deltas under every alias.
     */
    public synchronized boolean applyNewStreamMessage(GxChatRealtimeEvent event, long fallbackTimestamp) {
        String key = resolveChatId(event);
        JSONObject messageJson = event.getMessage();
        if (key == null || messageJson == null) {
            return false;
        }

        GxChatMessage message = GxChatMessage.fromJson(messageJson, fallbackTimestamp);
        if (message == null) {
            return false;
        }

        Set<String> aliases = aliasesForEvent(event, key);
        // Without this, an older entry kept under a different alias would linger beside the new
        // one and could still be returned by alias lookups.
        removeEntriesForAliases(aliases);
        clearBuffersForAliases(aliases);
        byChatId.put(key, new GxChatStreamEntry(key, message, extractTagIds(messageJson), false, System.currentTimeMillis()));
        return true;
    }

    /**
     * Needs an entry already stored; keeps its tags, empties its text and marks it streaming so
     * later flushes build the text from scratch.
     */
    public synchronized boolean applyStreamStart(GxChatRealtimeEvent event) {
        String key = resolveChatId(event);
        if (key == null) {
            return false;
        }

        Set<String> aliases = aliasesForEvent(event, key);
        // Runs before the existence check, so deltas that arrived ahead of the start are dropped
        // even when the method returns false.
        clearBuffersForAliases(aliases);

        GxChatStreamEntry existing = findEntry(key, aliases);
        if (existing == null || existing.getMessage() == null) {
            return false;
        }

        removeEntriesForAliases(aliases);
        byChatId.put(key, new GxChatStreamEntry(
                key,
                existing.getMessage().withText(""),
                existing.getTagIds(),
                true,
                System.currentTimeMillis()
        ));
        return true;
    }

    /**
     * Only records the text; nothing shows until flushBufferedDelta. Returns the key used, or null
     * for an unresolved key or an empty delta. Deltas buffer even when no entry exists yet.
     */
    public synchronized String bufferDelta(GxChatRealtimeEvent event) {
        String key = resolveChatId(event);
        String delta = event.getStreamDelta();
        if (key == null || delta == null || delta.length() == 0) {
            return null;
        }

        List<String> deltas = deltaBuffers.get(key);
        if (deltas == null) {
            deltas = new ArrayList<>();
            deltaBuffers.put(key, deltas);
        }
        deltas.add(delta);
        return key;
    }

    /**
     * Looks under the session id as given, its resolved alias and the registry's aliases for it.
     */
    public synchronized boolean hasBufferedDelta(String sessionId) {
        for (String alias : aliasesForSession(sessionId)) {
            List<String> buffered = deltaBuffers.get(alias);
            if (buffered != null && !buffered.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drains buffers under the aliases of both the resolved key and the raw session id. Example:
     * buffers "Hel" and "lo" with entry text "Say " give "Say Hello".
     */
    public synchronized boolean flushBufferedDelta(String sessionId) {
        String key = identityRegistry.resolveAlias(sessionId);
        if (key == null) {
            return false;
        }

        Set<String> aliases = aliasesForSession(key);
        aliases.addAll(aliasesForSession(sessionId));
        // Draining happens before the entry lookup, so when no entry exists the drained text is
        // discarded and false is returned.
        String appendText = drainBufferedDeltaForAliases(aliases);
        if (appendText.length() == 0) {
            return false;
        }

        GxChatStreamEntry existing = findEntry(key, aliases);
        if (existing == null || existing.getMessage() == null) {
            return false;
        }

        GxChatMessage currentMessage = existing.getMessage();
        removeEntriesForAliases(aliases);
        byChatId.put(key, new GxChatStreamEntry(
                key,
                currentMessage.withText(currentMessage.getText() + appendText),
                existing.getTagIds(),
                true,
                System.currentTimeMillis()
        ));
        return true;
    }

    /**
     * Once a key resolves, pending deltas are cleared whatever the outcome; the entry goes only
     * when the final id equals its id or chat message id.
     */
    public synchronized boolean removeIfFinalMessageMatches(GxChatRealtimeEvent event) {
        String key = resolveChatId(event);
        if (key == null) {
            return false;
        }

        Set<String> aliases = aliasesForEvent(event, key);
        clearBuffersForAliases(aliases);

        long messageId = terminalMessageId(event);
        // Without a positive id from the event or its payload, nothing can be matched and the
        // entry stays.
        if (messageId <= 0L) {
            return false;
        }

        GxChatStreamEntry existing = findEntry(key, aliases);
        GxChatMessage existingMessage = existing == null ? null : existing.getMessage();
        if (existingMessage == null) {
            return false;
        }

        if (messageIdMatches(existingMessage, messageId)) {
            removeEntriesForAliases(aliases);
            return true;
        }
        return false;
    }

    public synchronized GxChatStreamEntry getVisibleStream(String sessionId, boolean hideMessageIds) {
        return getVisibleStream(sessionId, hideMessageIds, Collections.<Long>emptySet(), false);
    }

    /**
     * hideMessageIds always yields null. The resolved key is tried first, then the session's
     * registry aliases in order; the first entry that has a message and passes the tag filter
     * wins.
     */
    public synchronized GxChatStreamEntry getVisibleStream(String sessionId, boolean hideMessageIds, Set<Long> tagFilterIds, boolean matchAllTags) {
        if (hideMessageIds) {
            return null;
        }

        String key = identityRegistry.resolveAlias(sessionId);
        if (key == null) {
            return null;
        }

        GxChatStreamEntry entry = visibleEntryByKey(key, tagFilterIds, matchAllTags);
        if (entry != null) {
            return entry;
        }

        for (String alias : identityRegistry.aliasesFor(sessionId)) {
            entry = visibleEntryByKey(alias, tagFilterIds, matchAllTags);
            if (entry != null) {
                return entry;
            }
        }
        return null;
    }

    private GxChatStreamEntry visibleEntryByKey(String key, Set<Long> tagFilterIds, boolean matchAllTags) {
        if (key == null) {
            return null;
        }
        GxChatStreamEntry entry = byChatId.get(key);
        if (entry != null && entry.getMessage() != null && matchesTagFilter(entry, tagFilterIds, matchAllTags)) {
            return entry;
        }
        return null;
    }

    /**
     * An empty or null filter passes everything, and an entry without tags fails any non-empty
     * filter. Null and non-positive filter ids are skipped. Example: filter {3, 5} and tags {5}
     * pass with any-match but fail with match-all. A filter holding only 0 fails any-match yet
     * passes match-all.
     */
    private static boolean matchesTagFilter(GxChatStreamEntry entry, Set<Long> tagFilterIds, boolean matchAllTags) {
        if (tagFilterIds == null || tagFilterIds.isEmpty()) {
            return true;
        }

        Set<Long> messageTagIds = entry.getTagIds();
        if (messageTagIds == null || messageTagIds.isEmpty()) {
            return false;
        }

        boolean anyMatch = false;
        for (Long tagId : tagFilterIds) {
            if (tagId == null || tagId.longValue() <= 0L) {
                continue;
            }
            boolean matched = messageTagIds.contains(tagId);
            if (matchAllTags && !matched) {
                return false;
            }
            anyMatch = anyMatch || matched;
        }

        return matchAllTags || anyMatch;
    }

    /**
     * Returns true only when an entry was removed; dropping buffered deltas alone does not count
     * as a change.
     */
    public synchronized boolean clearForChat(String sessionId) {
        Set<String> aliases = aliasesForSession(sessionId);
        boolean changed = removeEntriesForAliases(aliases);
        clearBuffersForAliases(aliases);
        return changed;
    }

    public synchronized boolean clearAll() {
        boolean changed = !byChatId.isEmpty() || !deltaBuffers.isEmpty();
        byChatId.clear();
        deltaBuffers.clear();
        return changed;
    }

    /**
     * A key derived from the message payload or raw event takes precedence; the session id's alias
     * is the fallback.
     */
    private String resolveChatId(GxChatRealtimeEvent event) {
        String key = identityRegistry.resolveSessionKey(event.getMessage(), event.getRaw());
        if (key == null) {
            key = identityRegistry.resolveAlias(event.getSessionId());
        }
        return key;
    }

    /**
     * Primary key first, then payload, session and resolved-key aliases; the linked set drops
     * duplicates and keeps this order, which decides findEntry's and draining's order. Only the
     * primary and resolved keys pass through addAlias's blank check.
     */
    private Set<String> aliasesForEvent(GxChatRealtimeEvent event, String primaryKey) {
        Set<String> aliases = new LinkedHashSet<>();
        addAlias(aliases, primaryKey);
        aliases.addAll(identityRegistry.aliasesFor(event.getMessage(), event.getRaw()));
        aliases.addAll(identityRegistry.aliasesFor(event.getSessionId()));
        addAlias(aliases, identityRegistry.resolveAlias(primaryKey));
        return aliases;
    }

    private Set<String> aliasesForSession(String sessionId) {
        Set<String> aliases = new LinkedHashSet<>();
        addAlias(aliases, sessionId);
        addAlias(aliases, identityRegistry.resolveAlias(sessionId));
        aliases.addAll(identityRegistry.aliasesFor(sessionId));
        return aliases;
    }

    /**
     * The primary key wins over any alias, even if an alias also holds an entry.
     */
    private GxChatStreamEntry findEntry(String primaryKey, Set<String> aliases) {
        if (primaryKey != null) {
            GxChatStreamEntry entry = byChatId.get(primaryKey);
            if (entry != null) {
                return entry;
            }
        }

        for (String alias : aliases) {
            GxChatStreamEntry entry = byChatId.get(alias);
            if (entry != null) {
                return entry;
            }
        }
        return null;
    }

    private boolean removeEntriesForAliases(Set<String> aliases) {
        boolean changed = false;
        for (String alias : aliases) {
            // The remove call sits left of the "or" so it still runs for every alias after changed
            // turns true.
            changed = byChatId.remove(alias) != null || changed;
        }
        return changed;
    }

    private void clearBuffersForAliases(Set<String> aliases) {
        for (String alias : aliases) {
            deltaBuffers.remove(alias);
        }
    }

    private String drainBufferedDeltaForAliases(Set<String> aliases) {
        StringBuilder builder = new StringBuilder();
        for (String alias : aliases) {
            List<String> buffered = deltaBuffers.remove(alias);
            if (buffered == null || buffered.isEmpty()) {
                continue;
            }
            for (String delta : buffered) {
                builder.append(delta);
            }
        }
        return builder.toString();
    }

    /**
     * Uses the event's own id when positive, else the first positive of id, message_id/messageId
     * and chat_message_id/chatMessageId in the payload. Example: id 0 and message_id "42" give 42.
     */
    private static long terminalMessageId(GxChatRealtimeEvent event) {
        long messageId = event.getMessageId();
        if (messageId <= 0L && event.getMessage() != null) {
            messageId = firstPositiveLong(
                    toLong(firstValue(event.getMessage(), "id")),
                    toLong(firstValue(event.getMessage(), "message_id", "messageId")),
                    toLong(firstValue(event.getMessage(), "chat_message_id", "chatMessageId"))
            );
        }
        return messageId;
    }

    private static boolean messageIdMatches(GxChatMessage message, long messageId) {
        // Either id field may match, but only when that field is positive.
        return message.getId() > 0L && message.getId() == messageId
                || message.getChatMessageId() > 0L && message.getChatMessageId() == messageId;
    }

    private static void addAlias(Set<String> aliases, String value) {
        String trimmed = trimToNull(value);
        if (trimmed != null) {
            aliases.add(trimmed);
        }
    }

    /**
     * Tag ids come from nine places: the tags, message_tags and messageTags arrays at top level,
     * under meta and under payload. The linked set merges duplicates across them; a null payload
     * yields an empty set.
     */
    private static Set<Long> extractTagIds(JSONObject messageJson) {
        Set<Long> ids = new LinkedHashSet<>();
        collectTagIds(ids, messageJson == null ? null : messageJson.optJSONArray("tags"));
        collectTagIds(ids, messageJson == null ? null : messageJson.optJSONArray("message_tags"));
        collectTagIds(ids, messageJson == null ? null : messageJson.optJSONArray("messageTags"));
        JSONObject meta = messageJson == null ? null : messageJson.optJSONObject("meta");
        JSONObject payload = messageJson == null ? null : messageJson.optJSONObject("payload");
        collectTagIds(ids, meta == null ? null : meta.optJSONArray("tags"));
        collectTagIds(ids, meta == null ? null : meta.optJSONArray("message_tags"));
        collectTagIds(ids, meta == null ? null : meta.optJSONArray("messageTags"));
        collectTagIds(ids, payload == null ? null : payload.optJSONArray("tags"));
        collectTagIds(ids, payload == null ? null : payload.optJSONArray("message_tags"));
        collectTagIds(ids, payload == null ? null : payload.optJSONArray("messageTags"));
        return ids;
    }

    private static void collectTagIds(Set<Long> ids, JSONArray array) {
        if (array == null) {
            return;
        }
        // Elements may be objects, whose id keys are tried before the pk keys, or plain numbers
        // and numeric strings; non-positive results are dropped.
        for (int i = 0; i < array.length(); i++) {
            Object raw = array.opt(i);
            long tagId = 0L;
            if (raw instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) raw;
                tagId = firstPositiveLong(
                        toLong(firstValue(jsonObject, "id", "tag_id", "tagId")),
                        toLong(firstValue(jsonObject, "pk", "tag_pk", "tagPk"))
                );
            } else {
                tagId = toLong(raw);
            }
            if (tagId > 0L) {
                ids.add(Long.valueOf(tagId));
            }
        }
    }

    /**
     * A key holding JSON null counts as absent, so the next key is tried.
     */
    private static Object firstValue(JSONObject obj, String... keys) {
        if (obj == null || keys == null) {
            return null;
        }
        for (String key : keys) {
            if (obj.has(key) && !obj.isNull(key)) {
                return obj.opt(key);
            }
        }
        return null;
    }

    private static long firstPositiveLong(long... values) {
        if (values == null) {
            return 0L;
        }
        for (long value : values) {
            if (value > 0L) {
                return value;
            }
        }
        return 0L;
    }

    /**
     * Numbers truncate through longValue while strings round through the double parse: the number
     * 3.9 gives 3 but the string "3.9" gives 4. Null, JSON null and unparsable text give 0.
     */
    private static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null || JSONObject.NULL.equals(value)) {
            return 0L;
        }
        try {
            return Long.parseLong(String.valueOf(value).trim());
        } catch (Exception ignored) {
        }
        try {
            return Math.round(Double.parseDouble(String.valueOf(value).trim()));
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Whitespace-only values become null, which is how addAlias skips blank aliases.
     */
    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.length() == 0 ? null : trimmed;
    }
}
