/*
 * Models a chat tag with an optional id, a display name, an optional hex color and a usage count,
 * and turns JSON tag arrays into deduplicated lists. Every tag gets a key built from its id, or
 * from its lowercased name when it has no id, and listFromJson uses that key to merge duplicates.
 * Blank names fall back to a fixed default name, invalid colors become null and negative counts
 * become 0.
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

public final class GxChatTag {
    private final String key;

    private final String id;
    private final String name;
    private final String color;
    private final int count;

    public GxChatTag(String rawId, String rawName, String rawColor, int rawCount) {
        id = trimToNull(rawId);
        name = firstNonEmpty(rawName, "Тег");
        color = normalizeColor(rawColor);
        count = Math.max(0, rawCount);
        key = buildKey(id, name);
    }

    /**
     * object must be non-null because firstValue reads it directly. If no id key has text,
     * firstNonEmpty returns "", which the constructor turns back into a null id.
     */
    public static GxChatTag fromJson(JSONObject object) {
        return new GxChatTag(
                firstNonEmpty(optString(object, "id"), optString(object, "tag_id"), optString(object, "tagId"), optString(object, "key"), optString(object, "slug")),
                firstNonEmpty(optString(object, "name"), optString(object, "title"), optString(object, "label"), optString(object, "text"), "Тег"),
                firstNonEmpty(optString(object, "color"), optString(object, "hex"), optString(object, "background"), optString(object, "background_color"), optString(object, "backgroundColor")),
                toInt(firstValue(object, "count", "sessions_count", "sessionsCount", "chat_count", "chatCount"))
        );
    }

    /**
     * Entries may be objects or bare values. A bare 5 becomes a tag named "5", while blank or
     * "null" text is skipped. Duplicates by key keep the first position but the last value, so
     * [{id 1, A}, "b", {id 1, C}] gives C then b.
     */
    public static List<GxChatTag> listFromJson(JSONArray array) {
        if (array == null || array.length() == 0) {
            return Collections.emptyList();
        }
        Map<String, GxChatTag> map = new LinkedHashMap<>();
        for (int index = 0; index < array.length(); index++) {
            Object raw = array.opt(index);
            GxChatTag tag = null;
            if (raw instanceof JSONObject) {
                tag = fromJson((JSONObject) raw);
            } else if (raw != null && raw != JSONObject.NULL) {
                String name = trimToNull(String.valueOf(raw));
                if (name != null) {
                    tag = new GxChatTag(null, name, null, 0);
                }
            }
            if (tag == null || trimToNull(tag.getName()) == null) {
                continue;
            }
            map.put(tag.getKey(), tag);
        }
        return Collections.unmodifiableList(new ArrayList<>(map.values()));
    }

    /**
     * An id of " 12 " gives "id:12". With no id, the name "Work" gives "name:work", and a blank
     * name falls back to "name:tag".
     */
    public static String buildKey(String rawId, String rawName) {
        final String cleanId = trimToNull(rawId);
        if (cleanId != null) {
            return "id:" + cleanId;
        }
        final String cleanName = firstNonEmpty(rawName, "tag");
        return "name:" + cleanName.toLowerCase(Locale.getDefault());
    }

    public String getKey() {
        return key;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }

    public int getCount() {
        return count;
    }

    /**
     * The key is rebuilt from the same id and name, so it matches the original; a negative value
     * still ends up as 0.
     */
    public GxChatTag withCount(int value) {
        return new GxChatTag(id, name, color, value);
    }

    private static Object firstValue(JSONObject object, String... keys) {
        for (String key : keys) {
            if (object.has(key) && !object.isNull(key)) {
                return object.opt(key);
            }
        }
        return null;
    }

    private static String optString(JSONObject object, String key) {
        if (object == null || !object.has(key) || object.isNull(key)) {
            return null;
        }
        Object value = object.opt(key);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Returns "" rather than null when every value is blank, so callers always get a String.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            String clean = trimToNull(value);
            if (clean != null) {
                return clean;
            }
        }
        return "";
    }

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String clean = value.trim();
        // The literal text "null", in any letter case, counts as absent along with blank text.
        if (clean.isEmpty() || "null".equalsIgnoreCase(clean)) {
            return null;
        }
        return clean;
    }

    private static String normalizeColor(String value) {
        String color = trimToNull(value);
        if (color == null) {
            return null;
        }
        // Only a leading # and a total length of 4, 7 or 9 are checked, as in #fff, #ffffff or
        // #80ffffff; the characters after the # are not validated.
        if (!color.startsWith("#")) {
            return null;
        }
        int length = color.length();
        if (length == 4 || length == 7 || length == 9) {
            return color;
        }
        return null;
    }

    /**
     * A Number is truncated by intValue, and integer text is parsed, but decimal text such as
     * "3.5" fails parsing and gives 0.
     */
    private static int toInt(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (Exception ignored) {
            return 0;
        }
    }
}
