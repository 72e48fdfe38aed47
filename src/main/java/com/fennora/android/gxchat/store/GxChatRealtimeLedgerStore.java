/*
 * Decides whether each incoming realtime chat event should be processed or dropped as a duplicate,
 * and records the highest realtime event id seen per chat session. shouldAccept lets the identity
 * registry learn the event's session aliases, resolves one session key, then takes one of three
 * paths: stream deltas pass straight through, events with a positive realtime id are checked
 * against a bounded set of session-scoped id keys, and the rest are checked against
 * content-derived keys that expire after a fixed time. Cursors are written under every alias of a
 * session, so cursorForSession can read them back through any alias. Public methods synchronize on
 * the instance, which guards all three shared collections.
 */
package com.fennora.android.gxchat.store;

import com.fennora.android.gxchat.realtime.GxChatRealtimeEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class GxChatRealtimeLedgerStore {
    /**
     * How long a content-derived key blocks a repeat, in milliseconds.
     */
    private static final long STABLE_KEY_TTL_MS = 60_000L;
    /**
     * Upper bounds on the two dedup memories; past them the oldest entries are evicted, so a very
     * old duplicate can be accepted again.
     */
    private static final int MAX_STABLE_KEYS = 512;
    private static final int MAX_SEEN_EVENT_IDS = 1_024;

    private final GxChatSessionIdentityRegistry identityRegistry;
    /**
     * Highest realtime event id per alias string, so one session can have several entries holding
     * the same value.
     */
    private final Map<String, Long> cursorBySession = new LinkedHashMap<>();
    /**
     * Insertion order matters here: eviction removes from the head, which holds the oldest key.
     */
    private final LinkedHashSet<String> seenRealtimeEventKeys = new LinkedHashSet<>();
    /**
     * Content-derived key mapped to the wall-clock time in milliseconds at which it stops blocking
     * duplicates.
     */
    private final Map<String, Long> stableKeyExpiresAtMs = new LinkedHashMap<>();

    public GxChatRealtimeLedgerStore(GxChatSessionIdentityRegistry identityRegistry) {
        this.identityRegistry = identityRegistry;
    }

    public synchronized boolean shouldAccept(GxChatRealtimeEvent event) {
        // Registering the raw payload first means the session lookup below already sees any
        // aliases this event introduces.
        identityRegistry.remember(event.getRaw());
        String sessionKey = resolveSessionKey(event);
        long realtimeEventId = event.getRealtimeEventId();
        // Stream deltas are never deduplicated; they only advance the cursor.
        if ("chat_stream_delta".equals(event.getType())) {
            rememberCursor(sessionKey, realtimeEventId);
            return true;
        }
        if (realtimeEventId > 0L) {
            // Keys are scoped per session, so the same realtime id in two sessions does not
            // collide; with session "chat-7" and id 42 the key is "chat-7:42", and with no session
            // it is "global:42".
            String eventKey = (sessionKey == null ? "global" : sessionKey) + ":" + realtimeEventId;
            if (seenRealtimeEventKeys.contains(eventKey)) {
                // A duplicate is rejected without touching the cursor or its place in the eviction
                // order.
                return false;
            }
            rememberRealtimeEventKey(eventKey);
            rememberCursor(sessionKey, realtimeEventId);
            return true;
        }
        // Events without a realtime id fall back to a content-derived key with a time-limited memory.
        String stableKey = stableDedupKey(event, sessionKey);
        // Types with no dedup rule, or lacking the fields their rule needs, are accepted every
        // time.
        if (stableKey == null) {
            return true;
        }
        long now = System.currentTimeMillis();
        // Expired entries are dropped before the lookup, so a key found in the map is still live.
        pruneStableKeys(now);
        Long expiresAt = stableKeyExpiresAtMs.get(stableKey);
        // A rejected repeat does not extend the expiry, so the block lasts 60 seconds from the
        // first accepted copy.
        if (expiresAt != null && expiresAt > now) {
            return false;
        }
        // With now = 1000 the key expires at 61000; a repeat at 60999 is rejected, one at 61000 is
        // accepted because expiry is compared with a strict greater-than.
        stableKeyExpiresAtMs.put(stableKey, now + STABLE_KEY_TTL_MS);
        trimStableKeys();
        return true;
    }

    /**
     * Checks every alias of the session and each alias's canonical key, returning the largest
     * stored id, or 0 when nothing has been recorded for any of them.
     */
    public synchronized long cursorForSession(String sessionKey) {
        long maxCursor = 0L;
        for (String alias : identityRegistry.aliasesFor(sessionKey)) {
            Long cursor = cursorBySession.get(alias);
            if (cursor != null && cursor > maxCursor) {
                maxCursor = cursor;
            }
            String canonical = identityRegistry.resolveAlias(alias);
            if (canonical != null) {
                Long canonicalCursor = cursorBySession.get(canonical);
                if (canonicalCursor != null && canonicalCursor > maxCursor) {
                    maxCursor = canonicalCursor;
                }
            }
        }
        return maxCursor;
    }

    public synchronized void clear() {
        cursorBySession.clear();
        seenRealtimeEventKeys.clear();
        stableKeyExpiresAtMs.clear();
    }

    /**
     * Prefers the identity fields in the message and raw payload; only when they yield nothing
     * does it fall back to the event's session id, which resolveAlias returns unchanged when it is
     * unknown and null when blank.
     */
    private String resolveSessionKey(GxChatRealtimeEvent event) {
        String resolved = identityRegistry.resolveSessionKey(event.getMessage(), event.getRaw());
        return resolved == null ? identityRegistry.resolveAlias(event.getSessionId()) : resolved;
    }

    private void rememberCursor(String sessionKey, long realtimeEventId) {
        // No cursor is stored without a session or for a non-positive id, so 0 stays the "nothing
        // seen" value.
        if (sessionKey == null || realtimeEventId <= 0L) {
            return;
        }
        Set<String> aliases = identityRegistry.aliasesFor(sessionKey);
        // The registry returns a fresh set, so adding to it here is local; this keeps the key
        // itself recorded when no aliases come back.
        if (aliases.isEmpty()) {
            aliases.add(sessionKey);
        }
        for (String alias : aliases) {
            Long current = cursorBySession.get(alias);
            // Each entry only moves forward: an older id arriving late never lowers a cursor.
            if (current == null || realtimeEventId > current) {
                cursorBySession.put(alias, realtimeEventId);
            }
        }
        // The canonical key is written too, since it may not be among the aliases returned above.
        String canonical = identityRegistry.resolveAlias(sessionKey);
        if (canonical != null) {
            Long current = cursorBySession.get(canonical);
            if (current == null || realtimeEventId > current) {
                cursorBySession.put(canonical, realtimeEventId);
            }
        }
    }

    private void rememberRealtimeEventKey(String eventKey) {
        // Remove-then-add places the key at the tail of the insertion order, so the head always
        // holds the oldest.
        seenRealtimeEventKeys.remove(eventKey);
        seenRealtimeEventKeys.add(eventKey);
        // Evicts from the head until at most 1024 keys remain.
        while (seenRealtimeEventKeys.size() > MAX_SEEN_EVENT_IDS) {
            Iterator<String> iterator = seenRealtimeEventKeys.iterator();
            if (!iterator.hasNext()) {
                break;
            }
            iterator.next();
            iterator.remove();
        }
    }

    /**
     * Builds the TTL key for events lacking a realtime id, or returns null when the type has no
     * rule or the identifying fields are missing.
     */
    private String stableDedupKey(GxChatRealtimeEvent event, String sessionKey) {
        String type = event.getType();
        String scope = sessionKey == null ? "global" : sessionKey;
        long messageId = event.getMessageId();
        if (messageId <= 0L && event.getMessage() != null) {
            // Fallback order: the first present of id, message_id, messageId; if that is not a
            // positive number, chat_message_id or chatMessageId. For
            // {"id":"abc","chat_message_id":17} the first gives 0, so 17 is used.
            messageId = firstPositiveLong(
                    toLong(firstValue(event.getMessage(), "id", "message_id", "messageId")),
                    toLong(firstValue(event.getMessage(), "chat_message_id", "chatMessageId")));
        }
        if (("chat_new_message".equals(type)
                || "chat_new_media_group".equals(type)
                || "chat_delete_message".equals(type)
                || "chat_inline_message_delete".equals(type)) && messageId > 0L) {
            // For example "chat_new_message:chat-7:17"; the type is part of the key, so a create
            // and a delete of the same message do not block each other.
            return type + ":" + scope + ":" + messageId;
        }
        if ("chat_read_state_update".equals(type)) {
            JSONObject readState = event.getRaw().optJSONObject("read_state");
            if (readState == null) {
                readState = event.getRaw().optJSONObject("readState");
            }
            // Uses the last read message id, else the unread count, else the whole raw JSON text,
            // so two read updates count as the same only when the chosen value matches.
            return "read:" + scope + ":" + firstNonEmpty(
                    optString(readState, "last_read_message_id"),
                    optString(readState, "lastReadMessageId"),
                    optString(readState, "unread_count"),
                    optString(readState, "unreadCount"),
                    event.getRaw().toString());
        }
        if ("chat_message_draft".equals(type)) {
            JSONObject payload = event.getDraftPayload();
            String draftId = firstNonEmpty(optString(payload, "draft_id"), optString(payload, "draftId"));
            String version = firstNonEmpty(
                    optString(payload, "version"),
                    optString(payload, "seq"),
                    optString(payload, "updated_at_ms"),
                    optString(payload, "updatedAtMs"));
            String eventName = firstNonEmpty(
                    optString(payload, "state"),
                    optString(payload, "event"),
                    optString(payload, "event_name"),
                    optString(payload, "eventName"),
                    "active");
            // Both a draft id and a version are required; the state name defaults to "active" and
            // is lower-cased with a fixed locale so case differences map to one key.
            if (draftId != null && version != null) {
                return "draft:" + scope + ":" + draftId + ":" + eventName.toLowerCase(Locale.US) + ":" + version;
            }
        }
        if (("chat_new_stream_message".equals(type)
                || "chat_stream_start".equals(type)) && messageId > 0L) {
            // Prefixed with "stream:" and the type, so a stream start never matches a plain
            // new-message key for the same id.
            return "stream:" + type + ":" + scope + ":" + messageId;
        }
        return null;
    }

    private void pruneStableKeys(long now) {
        Iterator<Map.Entry<String, Long>> iterator = stableKeyExpiresAtMs.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Long> entry = iterator.next();
            // Entries at or past their expiry are removed, matching the strict comparison in
            // shouldAccept.
            if (entry.getValue() == null || entry.getValue() <= now) {
                iterator.remove();
            }
        }
    }

    private void trimStableKeys() {
        while (stableKeyExpiresAtMs.size() > MAX_STABLE_KEYS) {
            // Copies the key set and removes the first key in insertion order, one per pass, until
            // the map holds at most 512 entries.
            Iterator<String> iterator = new ArrayList<>(stableKeyExpiresAtMs.keySet()).iterator();
            if (!iterator.hasNext()) {
                break;
            }
            stableKeyExpiresAtMs.remove(iterator.next());
        }
    }

    /**
     * Returns the first key that is present and not JSON null, even if its value later converts to
     * 0.
     */
    private static Object firstValue(JSONObject input, String... keys) {
        if (input == null || keys == null) {
            return null;
        }
        for (String key : keys) {
            if (input.has(key) && !input.isNull(key)) {
                return input.opt(key);
            }
        }
        return null;
    }

    private static String optString(JSONObject input, String key) {
        if (input == null || !input.has(key) || input.isNull(key)) {
            return null;
        }
        Object value = input.opt(key);
        // Numbers are rendered as text, so 17 becomes "17".
        return value == null ? null : String.valueOf(value);
    }

    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            // Blank values and the literal text "null" are skipped.
            String normalized = trimToNull(value);
            if (normalized != null) {
                return normalized;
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
     * Numbers are truncated (17.9 gives 17), numeric text is parsed as a long, then as a double
     * and rounded ("17.6" gives 18); anything else gives 0.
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
            try {
                return Math.round(Double.parseDouble(String.valueOf(value).trim()));
            } catch (Exception ignored2) {
                return 0L;
            }
        }
    }

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String normalized = value.trim();
        // Treats the text "null" in any case as absent, since JSON values can arrive as that
        // string.
        return normalized.isEmpty() || "null".equalsIgnoreCase(normalized) ? null : normalized;
    }
}
