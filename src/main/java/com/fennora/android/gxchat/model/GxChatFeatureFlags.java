/*
 * Holds server-supplied boolean feature switches keyed by a normalized name, so "pin_messages",
 * "pin-messages" and "pinMessages" all address the same flag. fromJson keeps only entries it can
 * read as a boolean, and the accessors fall back to a default when a flag is absent. Most named
 * accessors default to enabled, while pin messages must be explicitly turned on.
 */
package com.fennora.android.gxchat.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class GxChatFeatureFlags {
    /**
     * Keys are already normalized. If two JSON keys normalize to the same name, whichever the
     * iterator yields later overwrites the earlier one.
     */
    private final Map<String, Boolean> values;

    private GxChatFeatureFlags(Map<String, Boolean> values) {
        this.values = values;
    }

    public static GxChatFeatureFlags empty() {
        return new GxChatFeatureFlags(new HashMap<String, Boolean>());
    }

    public static GxChatFeatureFlags fromJson(JSONObject json) {
        if (json == null) {
            return empty();
        }
        Map<String, Boolean> parsed = new HashMap<String, Boolean>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Boolean value = parseBoolean(json.opt(key));
            if (value != null) {
                // Entries with null, empty or "null" values are left out, so those flags use the
                // caller's default instead of false.
                parsed.put(normalizeKey(key), value);
            }
        }
        return new GxChatFeatureFlags(parsed);
    }

    /**
     * An absent flag returns defaultValue, while a present flag returns its parsed value.
     */
    public boolean isEnabled(String key, boolean defaultValue) {
        Boolean value = values.get(normalizeKey(key));
        return value == null ? defaultValue : value.booleanValue();
    }

    /**
     * Absent flags count as off, unlike isEnabled with a true default.
     */
    public boolean isExplicitlyEnabled(String key) {
        Boolean value = values.get(normalizeKey(key));
        return value != null && value.booleanValue();
    }

    public boolean pinMessagesEnabledExplicitly() {
        return isExplicitlyEnabled("pinMessages");
    }

    public boolean replyEnabled() {
        return isEnabled("reply", true);
    }

    public boolean editMessagesEnabled() {
        return isEnabled("editMessages", true);
    }

    public boolean deleteMessagesEnabled() {
        return isEnabled("deleteMessages", true);
    }

    public boolean attachmentsEnabled() {
        return isEnabled("attachments", true);
    }

    public boolean inlineKeyboardEnabled() {
        return isEnabled("inlineKeyboard", true);
    }

    public boolean commentsEnabled() {
        return isEnabled("comments", true);
    }

    public boolean searchEnabled() {
        return isEnabled("search", true);
    }

    /**
     * Example: " Inline_Keyboard " becomes "inlinekeyboard". Null maps to "", which matches no
     * parsed flag unless a JSON key is blank after normalization.
     */
    private static String normalizeKey(String key) {
        if (key == null) {
            return "";
        }
        return key.trim().replace("_", "").replace("-", "").toLowerCase(Locale.US);
    }

    private static Boolean parseBoolean(Object value) {
        if (value == null || JSONObject.NULL.equals(value)) {
            return null;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        if (value instanceof Number) {
            // Numbers are truncated to int first, so 0.5 reads as false and 2 as true.
            return ((Number) value).intValue() != 0;
        }
        String text = String.valueOf(value).trim().toLowerCase(Locale.US);
        if (text.length() == 0 || "null".equals(text)) {
            return null;
        }
        // Any other non-empty text, such as "no" or "enabled", is read as false rather than
        // skipped.
        return "1".equals(text) || "true".equals(text) || "yes".equals(text) || "y".equals(text) || "on".equals(text);
    }
}
