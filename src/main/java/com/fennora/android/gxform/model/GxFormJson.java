/*
 * Static helpers for reading and building org.json values loosely. The text helpers treat blank
 * strings and the word null as absent. The coercion helpers turn strings, numbers and JSON null
 * into booleans, doubles or integers, giving a fallback or null when they can't. Copies are made
 * by serializing and reparsing. The path helpers read, write and remove values through nested
 * objects and arrays, using string keys for objects and Number keys for array indices.
 */
package com.fennora.android.gxform.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GxFormJson {
    private GxFormJson() {
    }

    public static JSONObject asObject(Object value) {
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    public static JSONArray asArray(Object value) {
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    public static String optString(JSONObject object, String key) {
        if (object == null || !object.has(key) || object.isNull(key)) return null;
        Object value = object.opt(key);
        return value == null || value == JSONObject.NULL ? null : String.valueOf(value);
    }

    /**
     * Returns the trimmed text, or null when it is blank or spells null in any letter case, so "
     * NULL " and "" both read as absent.
     */
    public static String trimToNull(String value) {
        if (value == null) return null;
        String result = value.trim();
        return result.length() == 0 || "null".equalsIgnoreCase(result) ? null : result;
    }

    public static String nullToEmpty(String value) {
        String result = trimToNull(value);
        return result == null ? "" : result;
    }

    /**
     * Returns the first argument that survives trimToNull, already trimmed. Callers put a literal
     * default last to get a fallback: (" ", "null", "x") gives "x".
     */
    public static String firstNonEmpty(String... values) {
        if (values == null) return null;
        for (String value : values) {
            String result = trimToNull(value);
            if (result != null) return result;
        }
        return null;
    }

    public static boolean optBoolean(JSONObject object, String key, boolean fallback) {
        if (object == null || !object.has(key) || object.isNull(key)) return fallback;
        return asBoolean(object.opt(key), fallback);
    }

    /**
     * Numbers are true when non-zero, so 0.0 is false and 0.5 is true. Strings are trimmed,
     * lower-cased and matched against the yes/no word sets. Anything else, such as "maybe", yields
     * the fallback.
     */
    public static boolean asBoolean(Object value, boolean fallback) {
        if (value == null || value == JSONObject.NULL) return fallback;
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).doubleValue() != 0;
        String text = String.valueOf(value).trim().toLowerCase(Locale.US);
        if ("1".equals(text) || "true".equals(text) || "yes".equals(text) || "on".equals(text) || "y".equals(text)) {
            return true;
        }
        if ("0".equals(text) || "false".equals(text) || "no".equals(text) || "off".equals(text) || "n".equals(text)) {
            return false;
        }
        return fallback;
    }

    /**
     * Accepts a comma as the decimal separator, so "3,5" parses as 3.5. Blank or unparseable text
     * gives null.
     */
    public static Double asDouble(Object value) {
        if (value == null || value == JSONObject.NULL) return null;
        if (value instanceof Number) return ((Number) value).doubleValue();
        String text = trimToNull(String.valueOf(value));
        if (text == null) return null;
        try {
            return Double.parseDouble(text.replace(',', '.'));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Number values are truncated by intValue, so 3.9 gives 3. The string "3.9" fails
     * Integer.parseInt and gives null, and so does a string outside the int range.
     */
    public static Integer asInteger(Object value) {
        if (value == null || value == JSONObject.NULL) return null;
        if (value instanceof Number) return ((Number) value).intValue();
        String text = trimToNull(String.valueOf(value));
        if (text == null) return null;
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Makes a deep copy by serializing and reparsing, so nested objects aren't shared. A null
     * input, or a failed reparse, gives an empty object rather than null.
     */
    public static JSONObject copyObject(JSONObject object) {
        if (object == null) return new JSONObject();
        try {
            return new JSONObject(object.toString());
        } catch (JSONException ignored) {
            return new JSONObject();
        }
    }

    public static JSONArray copyArray(JSONArray array) {
        if (array == null) return new JSONArray();
        try {
            return new JSONArray(array.toString());
        } catch (JSONException ignored) {
            return new JSONArray();
        }
    }

    /**
     * Objects and arrays are deep-copied, JSON null becomes Java null, and other values are
     * returned as they are.
     */
    public static Object copyValue(Object value) {
        if (value instanceof JSONObject) return copyObject((JSONObject) value);
        if (value instanceof JSONArray) return copyArray((JSONArray) value);
        if (value == JSONObject.NULL) return null;
        return value;
    }

    /**
     * Walks the path from root, using the string form of each key for objects and Number keys for
     * arrays. A missing key, an out-of-range index, JSON null along the way or a type mismatch
     * (such as a string key on an array) ends the walk with null. A JSON-null leaf is also
     * reported as null, and an empty path returns root itself.
     */
    public static Object getIn(Object root, List<Object> path) {
        Object current = root;
        for (Object key : path) {
            if (current == null || current == JSONObject.NULL) return null;
            if (current instanceof JSONObject) {
                JSONObject object = (JSONObject) current;
                String name = String.valueOf(key);
                if (!object.has(name) || object.isNull(name)) return null;
                current = object.opt(name);
            } else if (current instanceof JSONArray && key instanceof Number) {
                JSONArray array = (JSONArray) current;
                int index = ((Number) key).intValue();
                if (index < 0 || index >= array.length()) return null;
                current = array.opt(index);
            } else {
                return null;
            }
        }
        return current == JSONObject.NULL ? null : current;
    }

    /**
     * Writes value at path, creating missing containers on the way: the next key decides the
     * container, an array for a Number and an object otherwise. For example, on {} with ["items",
     * 2, "name"] and "x" the result is {"items":[{},{},{"name":"x"}]}. A null value is stored as
     * JSON null. An empty path, a non-Number key on an array or a JSONException stops the write.
     */
    public static void setIn(JSONObject root, List<Object> path, Object value) {
        if (path.isEmpty()) return;
        Object current = root;
        for (int index = 0; index < path.size(); index++) {
            Object key = path.get(index);
            boolean last = index == path.size() - 1;
            Object nextKey = last ? null : path.get(index + 1);
            try {
                if (current instanceof JSONObject) {
                    JSONObject object = (JSONObject) current;
                    String name = String.valueOf(key);
                    if (last) {
                        object.put(name, value == null ? JSONObject.NULL : value);
                        return;
                    }
                    Object existing = object.opt(name);
                    // An existing scalar or JSON null in the way is replaced by a new container,
                    // and its old value is lost.
                    if (!(existing instanceof JSONObject) && !(existing instanceof JSONArray)) {
                        existing = nextKey instanceof Number ? new JSONArray() : new JSONObject();
                        object.put(name, existing);
                    }
                    current = existing;
                } else if (current instanceof JSONArray && key instanceof Number) {
                    JSONArray array = (JSONArray) current;
                    int itemIndex = ((Number) key).intValue();
                    while (array.length() <= itemIndex) array.put(new JSONObject());
                    if (last) {
                        array.put(itemIndex, value == null ? JSONObject.NULL : value);
                        return;
                    }
                    Object existing = array.opt(itemIndex);
                    if (!(existing instanceof JSONObject) && !(existing instanceof JSONArray)) {
                        existing = nextKey instanceof Number ? new JSONArray() : new JSONObject();
                        array.put(itemIndex, existing);
                    }
                    current = existing;
                } else {
                    return;
                }
            } catch (JSONException ignored) {
                return;
            }
        }
    }

    /**
     * Removes the key only when the parent is an object. If the parent is an array, is missing or
     * isn't a container, nothing changes.
     */
    public static void removeIn(JSONObject root, List<Object> path) {
        if (path.isEmpty()) return;
        Object parent = getIn(root, path.subList(0, path.size() - 1));
        Object key = path.get(path.size() - 1);
        if (parent instanceof JSONObject) ((JSONObject) parent).remove(String.valueOf(key));
    }

    public static List<Object> append(List<Object> path, Object part) {
        ArrayList<Object> result = new ArrayList<>(path);
        result.add(part);
        return result;
    }

    /**
     * Joins the parts with dots into a flat key, so ["items", 2, "name"] gives "items.2.name".
     */
    public static String pathKey(List<Object> path) {
        StringBuilder builder = new StringBuilder();
        for (Object part : path) {
            if (builder.length() > 0) builder.append('.');
            builder.append(String.valueOf(part));
        }
        return builder.toString();
    }

    /**
     * Stores a null value as JSON null, so the one key is kept in the object.
     */
    public static JSONObject objectOf(String key, Object value) {
        JSONObject result = new JSONObject();
        try {
            result.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException ignored) {
        }
        return result;
    }
}
