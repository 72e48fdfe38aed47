/*
 * Represents a bot slash command as a normalized "/name" plus a description, parsed from JSON
 * objects or plain strings. normalizeCommand sets the canonical form that both parsing and
 * de-duplication rely on. listFromJson collects commands, keeping the first of each normalized
 * name in input order, and toJson writes the pair back.
 */
package com.fennora.android.gxchat.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GxChatBotCommand {
    private final String command;
    private final String description;

    private GxChatBotCommand(String command, String description) {
        this.command = command;
        this.description = description;
    }

    /**
     * Returns null for a null object or when no usable command name survives normalization. The
     * description falls back to the command itself.
     */
    public static GxChatBotCommand fromJson(JSONObject object) {
        if (object == null) return null;
        String command = normalizeCommand(firstNonEmpty(
                optString(object, "command"),
                optString(object, "value"),
                optString(object, "name")
        ));
        if (command == null) return null;
        String description = firstNonEmpty(
                optString(object, "description"),
                optString(object, "title")
        );
        return new GxChatBotCommand(command, description == null ? command : description);
    }

    /**
     * Object elements go through fromJson. Other elements are treated as a bare command string
     * whose description equals the command. An object that fails to parse is skipped, not retried
     * as a string. "/Help" followed by "help" both normalize to "/help", so only the first is
     * kept.
     */
    public static List<GxChatBotCommand> listFromJson(JSONArray array) {
        if (array == null || array.length() == 0) return Collections.emptyList();
        Map<String, GxChatBotCommand> result = new LinkedHashMap<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            GxChatBotCommand command = object != null
                    ? fromJson(object)
                    : null;
            if (command == null && object == null) {
                String value = normalizeCommand(array.optString(i, null));
                if (value != null) command = new GxChatBotCommand(value, value);
            }
            if (command == null || result.containsKey(command.command)) continue;
            result.put(command.command, command);
        }
        if (result.isEmpty()) return Collections.emptyList();
        return new ArrayList<>(result.values());
    }

    /**
     * Strips leading slashes, lowercases, turns every run of other characters into one underscore,
     * and trims underscores at the ends. "/Start Now!" becomes "/start_now". Names longer than 32
     * characters are rejected, not truncated. Input made only of non-ASCII letters normalizes to
     * empty and gives null.
     */
    public static String normalizeCommand(String value) {
        String raw = trimToNull(value);
        if (raw == null) return null;
        String normalized = raw.replaceFirst("^/+", "")
                .toLowerCase(Locale.US)
                .replaceAll("[^a-z0-9_]+", "_")
                .replaceAll("_+", "_")
                .replaceAll("^_+|_+$", "");
        if (normalized.length() == 0 || normalized.length() > 32) return null;
        return "/" + normalized;
    }

    /**
     * Exceptions from put are swallowed, so a partial object may be returned.
     */
    public JSONObject toJson() {
        JSONObject out = new JSONObject();
        try {
            out.put("command", command);
            out.put("description", description);
        } catch (Exception ignored) {
        }
        return out;
    }

    public String getCommand() {
        return command;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Values are trimmed, and the text "null" becomes null.
     */
    private static String optString(JSONObject object, String key) {
        if (object == null || !object.has(key) || object.isNull(key)) return null;
        return trimToNull(object.optString(key, null));
    }

    private static String firstNonEmpty(String... values) {
        if (values == null) return null;
        for (String value : values) {
            String next = trimToNull(value);
            if (next != null) return next;
        }
        return null;
    }

    private static String trimToNull(String value) {
        if (value == null) return null;
        String next = value.trim();
        if (next.isEmpty() || "null".equalsIgnoreCase(next)) return null;
        return next;
    }
}
