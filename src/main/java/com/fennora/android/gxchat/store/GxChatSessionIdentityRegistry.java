/*
 * Keeps a registry of the many strings that name the same chat session and maps each to one
 * canonical key, plus the largest numeric session primary key seen for that canonical. remember
 * pulls candidate identifiers out of known JSON fields at several nesting levels and hands them to
 * rememberAliases, which merges them with any group they already belong to and re-points the whole
 * group at one chosen canonical. Lookups then resolve any alias to that canonical, list every
 * alias in a group, compare two identifiers, or return the known primary key. All shared state
 * lives in two insertion-ordered maps guarded by the instance lock; the methods that synchronize
 * on it internally call each other, relying on the lock being reentrant.
 */
package com.fennora.android.gxchat.store;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class GxChatSessionIdentityRegistry {
    /**
     * Alias to canonical key; every canonical also maps to itself, and values may need several
     * hops to reach the end, which resolveAliasInternal follows.
     */
    private final Map<String, String> aliasToCanonical = new LinkedHashMap<>();
    /**
     * Largest positive numeric primary key known for each canonical key.
     */
    private final Map<String, Long> chatSessionPkByCanonical = new LinkedHashMap<>();

    /**
     * Trims and deduplicates the inputs, pulls in their existing canonicals and every stored
     * mapping that touches them, chooses one canonical, computes the largest primary key among the
     * group, then maps the whole expanded set to the canonical.
     */
    public synchronized void rememberAliases(String keyOrId, String... aliases) {
        LinkedHashSet<String> incoming = new LinkedHashSet<>();
        add(incoming, keyOrId);
        if (aliases != null) {
            for (String alias : aliases) {
                add(incoming, alias);
            }
        }
        // Nothing to record when every input is blank or the text "null".
        if (incoming.isEmpty()) {
            return;
        }

        LinkedHashSet<String> expanded = new LinkedHashSet<>(incoming);
        List<String> canonicalCandidates = new ArrayList<>();
        for (String alias : incoming) {
            String resolved = resolveAliasInternal(alias);
            if (resolved != null) {
                add(expanded, resolved);
                add(canonicalCandidates, resolved);
            }
        }
        for (Map.Entry<String, String> mapping : new ArrayList<>(aliasToCanonical.entrySet())) {
            // Brings along aliases already grouped with any incoming value, so a whole existing
            // group moves to the new canonical rather than being split.
            if (incoming.contains(mapping.getKey()) || incoming.contains(mapping.getValue()) || canonicalCandidates.contains(mapping.getValue())) {
                add(expanded, mapping.getKey());
                add(expanded, mapping.getValue());
            }
        }

        List<String> canonicalChoiceInput = new ArrayList<>();
        // keyOrId goes first so it is the fallback when no candidate has a preferred prefix; with
        // "42", "abc" and "session-9" the result is "session-9", while "42" and "abc" alone give
        // "abc".
        add(canonicalChoiceInput, keyOrId);
        canonicalChoiceInput.addAll(expanded);
        String canonical = chooseCanonical(canonicalChoiceInput);
        if (canonical == null) {
            return;
        }

        long sessionPk = 0L;
        // The key is the largest of any all-digit alias and any key already stored for an alias's
        // canonical; with aliases "42" and "session-9", where "session-9" already had 40, the
        // result is 42.
        for (String alias : expanded) {
            Long numericAlias = numericAlias(alias);
            if (numericAlias != null && numericAlias > 0L) {
                sessionPk = Math.max(sessionPk, numericAlias);
            }
            String resolved = resolveAliasInternal(alias);
            Long known = resolved == null ? null : chatSessionPkByCanonical.get(resolved);
            if (known != null && known > 0L) {
                sessionPk = Math.max(sessionPk, known);
            }
        }

        for (String alias : expanded) {
            // Earlier canonicals are in the expanded set too, so they now point to the new
            // canonical and their old groups resolve through it.
            aliasToCanonical.put(alias, canonical);
        }
        aliasToCanonical.put(canonical, canonical);
        // A zero result stores nothing, leaving any earlier entry under this canonical in place.
        if (sessionPk > 0L) {
            chatSessionPkByCanonical.put(canonical, sessionPk);
        }
    }

    public synchronized void remember(JSONObject payload) {
        if (payload == null) {
            return;
        }
        List<String> aliases = collectAliases(payload);
        if (aliases.isEmpty()) {
            return;
        }
        // The chosen canonical is passed as keyOrId, so it also leads the choice inside
        // rememberAliases.
        String canonical = chooseCanonical(aliases);
        rememberAliases(canonical, aliases.toArray(new String[0]));
    }

    public String resolveSessionKey(JSONObject message, JSONObject root) {
        synchronized (this) {
            remember(message);
            // The root is skipped when it is the same object as the message, avoiding a second
            // identical pass.
            if (root != message) {
                remember(root);
            }
            List<String> aliases = new ArrayList<>();
            aliases.addAll(collectAliases(message));
            aliases.addAll(collectAliases(root));
            if (aliases.isEmpty()) {
                return null;
            }
            // Message aliases are listed before root aliases, so on a tie in chooseCanonical the
            // message wins; the result is then mapped through the registry, or used as is when it
            // has no entry.
            String canonical = chooseCanonical(aliases);
            String mapped = resolveAliasInternal(canonical);
            return mapped == null ? canonical : mapped;
        }
    }

    public String resolveAlias(String keyOrId) {
        synchronized (this) {
            // Returns null only for blank input; an unknown but non-blank value is returned
            // trimmed and unchanged.
            String normalized = trimToNull(keyOrId);
            if (normalized == null) {
                return null;
            }
            String resolved = resolveAliasInternal(normalized);
            return resolved == null ? normalized : resolved;
        }
    }

    public synchronized boolean matches(String left, String right) {
        String a = trimToNull(left);
        String b = trimToNull(right);
        if (a == null || b == null) {
            return b == null;
        }
        if (a.equals(b)) {
            return true;
        }
        // Two identifiers match when their alias groups share any member, even if they currently
        // resolve through different chains.
        Set<String> aAliases = aliasesFor(a);
        Set<String> bAliases = aliasesFor(b);
        for (String alias : aAliases) {
            if (bAliases.contains(alias)) {
                return true;
            }
        }
        // Last check: both resolve to the same canonical; unknown keys resolve to null and do not
        // match this way.
        String collapsedA = resolveAliasInternal(a);
        String collapsedB = resolveAliasInternal(b);
        return collapsedA != null && collapsedA.equals(collapsedB);
    }

    public synchronized Long getKnownChatSessionPk(String keyOrId) {
        String canonical = resolveAlias(keyOrId);
        if (canonical == null) {
            return null;
        }
        // A stored key wins; otherwise an all-digit canonical counts as its own key, so an unknown
        // "42" gives 42 and an unknown "abc" gives null.
        Long stored = chatSessionPkByCanonical.get(canonical);
        if (stored != null) {
            return stored;
        }
        Long numeric = numericAlias(canonical);
        return numeric != null && numeric > 0L ? numeric : null;
    }

    public synchronized Set<String> aliasesFor(String keyOrId) {
        String normalized = trimToNull(keyOrId);
        // The returned set is freshly built and mutable, and callers such as the ledger store add
        // to it; it is empty only for blank input.
        LinkedHashSet<String> output = new LinkedHashSet<>();
        if (normalized == null) {
            return output;
        }
        String canonical = resolveAlias(normalized);
        add(output, normalized);
        add(output, canonical);
        // The primary key is included as text, so a session reached by its primary key shares
        // aliases with its string keys.
        Long sessionPk = getKnownChatSessionPk(canonical);
        if (sessionPk != null && sessionPk > 0L) {
            add(output, String.valueOf(sessionPk));
        }
        // Only keys mapped directly to the canonical are collected, not keys further up a chain.
        for (Map.Entry<String, String> entry : aliasToCanonical.entrySet()) {
            if (canonical != null && canonical.equals(entry.getValue())) {
                add(output, entry.getKey());
            }
        }
        return output;
    }

    public synchronized Set<String> aliasesFor(JSONObject message, JSONObject root) {
        String canonical = resolveSessionKey(message, root);
        Set<String> output = aliasesFor(canonical);
        // The raw values from both payloads and their resolved forms are added too, in case the
        // resolved session key does not reach all of them.
        for (String alias : collectAliases(message)) {
            add(output, alias);
            add(output, resolveAlias(alias));
        }
        for (String alias : collectAliases(root)) {
            add(output, alias);
            add(output, resolveAlias(alias));
        }
        return output;
    }

    // Follows the alias chain for a bounded number of hops; null when the key is unknown.
    private String resolveAliasInternal(String keyOrId) {
        String start = trimToNull(keyOrId);
        if (start == null) {
            return null;
        }
        String current = start;
        // For "a"->"b" and "b"->"b", starting at "a" gives "b" after one hop; an unmapped start
        // gives null; a cycle without a self-entry stops after 12 hops at whatever key it reached.
        for (int i = 0; i < 12; i++) {
            String next = aliasToCanonical.get(current);
            if (next == null) {
                // A key with no entry ends the chain when reached mid-way, but an unmapped start
                // returns null so callers can tell "unknown" from "resolved".
                return current.equals(start) ? null : current;
            }
            if (next.equals(current)) {
                return next;
            }
            current = next;
        }
        return current;
    }

    /**
     * The order of collection sets the order chooseCanonical sees: top-level fields first, then
     * data, message, payload, meta and their message/payload children, then session-like objects
     * within each; duplicates keep their first position.
     */
    private static List<String> collectAliases(JSONObject payload) {
        List<String> aliases = new ArrayList<>();
        if (payload == null) {
            return aliases;
        }
        collectDirectAliases(aliases, payload, false);
        JSONObject data = payload.optJSONObject("data");
        JSONObject message = payload.optJSONObject("message");
        JSONObject nested = payload.optJSONObject("payload");
        JSONObject meta = payload.optJSONObject("meta");
        JSONObject messageData = message == null ? null : message.optJSONObject("message");
        JSONObject messageNested = message == null ? null : message.optJSONObject("payload");
        JSONObject nestedMessage = nested == null ? null : nested.optJSONObject("message");
        JSONObject dataMessage = data == null ? null : data.optJSONObject("message");
        JSONObject dataNested = data == null ? null : data.optJSONObject("payload");

        collectDirectAliases(aliases, data, false);
        collectDirectAliases(aliases, message, false);
        collectDirectAliases(aliases, messageData, false);
        collectDirectAliases(aliases, messageNested, false);
        collectDirectAliases(aliases, nested, false);
        collectDirectAliases(aliases, nestedMessage, false);
        collectDirectAliases(aliases, dataMessage, false);
        collectDirectAliases(aliases, dataNested, false);
        collectDirectAliases(aliases, meta, false);

        collectNestedIdentityObjects(aliases, payload);
        collectNestedIdentityObjects(aliases, data);
        collectNestedIdentityObjects(aliases, message);
        collectNestedIdentityObjects(aliases, messageData);
        collectNestedIdentityObjects(aliases, messageNested);
        collectNestedIdentityObjects(aliases, nested);
        collectNestedIdentityObjects(aliases, nestedMessage);
        collectNestedIdentityObjects(aliases, dataMessage);
        collectNestedIdentityObjects(aliases, dataNested);
        collectNestedIdentityObjects(aliases, meta);
        return aliases;
    }

    private static void collectNestedIdentityObjects(List<String> aliases, JSONObject source) {
        if (source == null) {
            return;
        }
        // Generic key and id fields are read only inside session, chat, conversation and dialog
        // objects; elsewhere, such as on a message, "id" is the message's own id, which the ledger
        // store reads for dedup.
        collectDirectAliases(aliases, source.optJSONObject("session"), true);
        collectDirectAliases(aliases, source.optJSONObject("chat"), true);
        collectDirectAliases(aliases, source.optJSONObject("conversation"), true);
        collectDirectAliases(aliases, source.optJSONObject("dialog"), true);
        collectDirectAliases(aliases, source.optJSONObject("chat_session"), true);
        collectDirectAliases(aliases, source.optJSONObject("chatSession"), true);
        collectDirectAliases(aliases, source.optJSONObject("message_draft"), false);
        collectDirectAliases(aliases, source.optJSONObject("messageDraft"), false);
        collectDirectAliases(aliases, source.optJSONObject("draft"), false);
    }

    private static void collectDirectAliases(List<String> output, JSONObject source, boolean includeGenericKeys) {
        if (source == null) {
            return;
        }
        // Values pass through String.valueOf, so numeric ids become digit strings and can later be
        // read back as primary keys.
        add(output, optString(source, "session_id"));
        add(output, optString(source, "sessionId"));
        add(output, optString(source, "session"));
        add(output, optString(source, "session_key"));
        add(output, optString(source, "sessionKey"));
        add(output, optString(source, "chat_session_key"));
        add(output, optString(source, "chatSessionKey"));
        add(output, optString(source, "conversation_session_key"));
        add(output, optString(source, "conversationSessionKey"));
        add(output, optString(source, "chat_id"));
        add(output, optString(source, "chatId"));
        add(output, optString(source, "chat_session_id"));
        add(output, optString(source, "chatSessionId"));
        add(output, optString(source, "session_pk"));
        add(output, optString(source, "sessionPk"));
        add(output, optString(source, "chat_session_pk"));
        add(output, optString(source, "chatSessionPk"));
        add(output, optString(source, "chat_pk"));
        add(output, optString(source, "chatPk"));
        if (includeGenericKeys) {
            add(output, optString(source, "key"));
            add(output, optString(source, "id"));
        }
    }

    // Prefers a prefixed session/chat key, then the first non-numeric value, then the first value.
    private static String chooseCanonical(List<String> aliases) {
        // Examples: "42", "abc", "chat-7" gives "chat-7"; "42", "abc" gives "abc"; "42", "17"
        // gives "42"; an empty or all-blank list gives null. The prefix check ignores case.
        String fallback = null;
        String numericFallback = null;
        for (String value : aliases) {
            String normalized = trimToNull(value);
            if (normalized == null) {
                continue;
            }
            if (fallback == null) {
                fallback = normalized;
            }
            String lower = normalized.toLowerCase(Locale.US);
            if (lower.startsWith("session-")) {
                return normalized;
            }
            if (lower.startsWith("chat-")) {
                return normalized;
            }
            if (numericFallback == null && !isNumeric(normalized)) {
                numericFallback = normalized;
            }
        }
        return numericFallback != null ? numericFallback : fallback;
    }

    private static void add(List<String> output, String value) {
        String normalized = trimToNull(value);
        // Keeps the first occurrence and its position, which the canonical choice depends on.
        if (normalized != null && !output.contains(normalized)) {
            output.add(normalized);
        }
    }

    private static void add(Set<String> output, String value) {
        String normalized = trimToNull(value);
        if (normalized != null) {
            output.add(normalized);
        }
    }

    private static String optString(JSONObject source, String key) {
        if (source == null || !source.has(key) || source.isNull(key)) {
            return null;
        }
        Object value = source.opt(key);
        return value == null ? null : String.valueOf(value);
    }

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String normalized = value.trim();
        return normalized.isEmpty() || "null".equalsIgnoreCase(normalized) ? null : normalized;
    }

    private static Long numericAlias(String value) {
        String normalized = trimToNull(value);
        // Only plain digit strings qualify; a value too large for a long fails to parse and yields
        // null.
        if (normalized == null || !isNumeric(normalized)) {
            return null;
        }
        try {
            return Long.parseLong(normalized);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static boolean isNumeric(String value) {
        String normalized = trimToNull(value);
        if (normalized == null) {
            return false;
        }
        for (int i = 0; i < normalized.length(); i++) {
            // Signs and decimal points are rejected, so "-5" and "4.2" are not numeric.
            if (!Character.isDigit(normalized.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
