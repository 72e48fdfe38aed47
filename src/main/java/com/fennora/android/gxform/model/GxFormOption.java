/*
 * Holds one choice of a field, with a value, a display label and a disabled flag. fromUnknown
 * accepts options in loose JSON shapes, either an array or an object keyed by value.
 * fromUnknownOption turns each entry into an option and skips entries that yield no value.
 */
package com.fennora.android.gxform.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GxFormOption {
    private final String value;
    private final String label;
    private final boolean disabled;

    public GxFormOption(String value, String label, boolean disabled) {
        this.value = value;
        this.label = label;
        this.disabled = disabled;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("value", value);
            result.put("label", label);
            if (disabled) result.put("disabled", true);
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Arrays are read in order. For an object, each non-blank key is offered as the fallback value
     * of its entry, so {"a": {"label": "Apple"}} yields value "a" with label "Apple". Any other
     * input yields an empty list.
     */
    public static List<GxFormOption> fromUnknown(Object raw) {
        ArrayList<GxFormOption> result = new ArrayList<>();
        if (raw instanceof JSONArray) {
            JSONArray array = (JSONArray) raw;
            for (int index = 0; index < array.length(); index++) {
                GxFormOption option = fromUnknownOption(array.opt(index), null);
                if (option != null) result.add(option);
            }
        } else if (raw instanceof JSONObject) {
            JSONObject object = (JSONObject) raw;
            JSONArray keys = object.names();
            if (keys != null) {
                for (int index = 0; index < keys.length(); index++) {
                    String key = GxFormJson.nullToEmpty(keys.optString(index));
                    if (key.length() == 0) continue;
                    GxFormOption option = fromUnknownOption(object.opt(key), key);
                    if (option != null) result.add(option);
                }
            }
        }
        return result;
    }

    /**
     * The value is the first non-blank of value, id, key, code, name, then the fallback, and the
     * label is the first of label, title, text, name, then the value itself. For example {"id":
     * "7", "title": "Seven"} gives value "7" and label "Seven". An object with none of these keys
     * and no fallback is dropped.
     */
    public static GxFormOption fromUnknownOption(Object raw, String fallbackValue) {
        if (raw == null || raw == JSONObject.NULL) return null;
        if (raw instanceof JSONObject) {
            JSONObject object = (JSONObject) raw;
            String value = GxFormJson.firstNonEmpty(
                    GxFormJson.optString(object, "value"),
                    GxFormJson.optString(object, "id"),
                    GxFormJson.optString(object, "key"),
                    GxFormJson.optString(object, "code"),
                    GxFormJson.optString(object, "name"),
                    fallbackValue
            );
            if (value == null) return null;
            String label = GxFormJson.firstNonEmpty(
                    GxFormJson.optString(object, "label"),
                    GxFormJson.optString(object, "title"),
                    GxFormJson.optString(object, "text"),
                    GxFormJson.optString(object, "name"),
                    value
            );
            boolean disabled = GxFormJson.optBoolean(object, "disabled", false);
            return new GxFormOption(value, label == null ? value : label, disabled);
        }
        // A scalar entry uses its trimmed text as both value and label and ignores fallbackValue,
        // so {"a": "Apple"} yields value "Apple". Blank text, or text that is just null, yields no
        // option.
        String text = GxFormJson.trimToNull(String.valueOf(raw));
        return text == null ? null : new GxFormOption(text, text, false);
    }
}
