/*
 * Normalises session strings such as bot codes, person object codes and conversation kinds,
 * treating quoted and placeholder values as absent. trimToNull strips up to three layers of
 * matching quotes and then rejects pseudo-null words via isPseudoNull, and each normaliser starts
 * from its result; the kind predicates all pass through normalizeConversationKind, so case and
 * hyphens do not matter. Everything is static and stateless.
 */
package com.fennora.android.gxchat.core;

import java.util.Locale;

/**
 * Pure Java session / pseudo-null helpers for Android — no android.* imports.
 */
public final class GxChatSessionContract {
    private GxChatSessionContract() {}

    public static String trimToNull(String value) {
        String current = value == null ? null : value.trim();
        if (current == null || current.length() == 0) return null;
        // Each pass removes one pair of outer quotes of the same kind, so a single-quoted value
        // holding a double-quoted x unwraps to x in two passes; mismatched ends or fewer than two
        // characters stop the loop.
        for (int i = 0; i < 3; i++) {
            if (current.length() < 2) break;
            char first = current.charAt(0);
            char last = current.charAt(current.length() - 1);
            if (first != '"' || last != '"') {
                if (first != '\'' || last != '\'') break;
            }
            current = current.substring(1, current.length() - 1).trim();
        }
        if (current.length() == 0 || isPseudoNull(current)) return null;
        return current;
    }

    public static boolean isPseudoNull(String value) {
        if (value == null) return true;
        String normalized = value.trim();
        for (int i = 0; i < 3; i++) {
            if (normalized.length() < 2) break;
            char first = normalized.charAt(0);
            char last = normalized.charAt(normalized.length() - 1);
            if (first != '"' || last != '"') {
                if (first != '\'' || last != '\'') break;
            }
            normalized = normalized.substring(1, normalized.length() - 1).trim();
        }
        if (normalized.length() == 0) return true;
        String canonical = normalized.toUpperCase(Locale.US);
        if (canonical.startsWith("@")) canonical = canonical.substring(1);
        return "NULL".equals(canonical) || "NONE".equals(canonical) ||
                "UNDEFINED".equals(canonical) || "NIL".equals(canonical) || "0".equals(canonical);
    }

    public static String normalizeBotCode(String value) {
        String bot = trimToNull(value);
        if (bot == null) return null;
        // Removes every leading @ along with spaces after it, then checks again, so @@bot gives
        // bot and a value made only of @ signs becomes null.
        while (bot.startsWith("@")) {
            bot = bot.substring(1).trim();
        }
        return trimToNull(bot);
    }

    public static String normalizePersonObjectCode(String value) {
        String code = trimToNull(value);
        if (code == null) return null;
        // Prefixes are removed case-insensitively, an optional @ with object:person: first and
        // then a bare person:, so both can stack; an all-digit remainder is rejected, so
        // OBJECT:PERSON:42 gives null while @object:person:ann gives ann.
        code = code.replaceFirst("(?i)^@?OBJECT:PERSON:", "");
        code = code.replaceFirst("(?i)^PERSON:", "").trim();
        if (code.length() == 0 || code.matches("^\\d+$") || isPseudoNull(code)) return null;
        return code;
    }

    public static String normalizeConversationKind(String value) {
        String text = trimToNull(value);
        if (text == null) return null;
        // Hyphens become underscores after lower-casing, so Private-Bot matches private_bot in the
        // predicates below.
        return text.trim().toLowerCase(Locale.US).replace('-', '_');
    }

    public static boolean isBotConversationKind(String value) {
        String kind = normalizeConversationKind(value);
        return "private_bot".equals(kind) || "private_support".equals(kind);
    }

    public static boolean isFavoritesConversationKind(String value) {
        String kind = normalizeConversationKind(value);
        return "favorites".equals(kind) || "self".equals(kind) || "self_chat".equals(kind);
    }

    public static boolean isExplicitHumanPrivateKind(String value) {
        String kind = normalizeConversationKind(value);
        // The already normalised kind is passed on, and normalising it again leaves it unchanged.
        return isFavoritesConversationKind(kind) || "private_user".equals(kind);
    }
}
