/*
 * Turns a loosely shaped mini-app JSON payload into a GxFormQuickSpec for a quick form, or returns
 * null when the payload is not marked as a quick form or has neither a usable schema nor any
 * fields. parse checks the code and renderer markers. It then takes a ready schema object that has
 * a "root", or builds one from the field list through quickFormToSchema and nodeForField.
 * fieldsFromPayload collects fields from the first location that yields any valid entry, and
 * normalizeField gives each a sanitized name and a canonical type. Titles, button texts and ids
 * are resolved by firstNonEmptyValue across key aliases, ending in fixed Russian labels; every
 * method is static and no state is shared.
 */
package com.fennora.android.gxform.miniapp;

import com.fennora.android.gxform.model.GxFormJson;
import com.fennora.android.gxform.model.GxFormNode;
import com.fennora.android.gxform.model.GxFormOption;
import com.fennora.android.gxform.model.GxFormSchema;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GxFormQuickPayloadParser {
    /**
     * Private constructor: the class is used only through its static parse method.
     */
    private GxFormQuickPayloadParser() {
    }

    /**
     * explicitCode outranks the payload's code keys, and defaultTitle is used only when neither
     * the payload nor its form object yields a non-empty title. The fixed label "Форма" comes
     * after it.
     */
    public static GxFormQuickSpec parse(JSONObject payload, String explicitCode, String defaultTitle) {
        JSONObject source = GxFormJson.copyObject(payload);
        String code = GxFormJson.firstNonEmpty(explicitCode, GxFormJson.optString(source, "code"),
                GxFormJson.optString(source, "mini_app_code"), GxFormJson.optString(source, "miniAppCode"));
        JSONObject form = source.optJSONObject("form");
        JSONObject schemaPayload = source.optJSONObject("schema");
        String formType = GxFormJson.firstNonEmpty(
                GxFormJson.optString(source, "renderer"),
                GxFormJson.optString(source, "type"),
                GxFormJson.optString(form, "renderer"),
                GxFormJson.optString(schemaPayload, "renderer")
        );
        String normalizedCode = normalizeToken(code);
        String normalizedType = normalizeToken(formType);
        // Both tokens are trimmed and lowercased first. For example, a renderer of " Quick_Form "
        // becomes "quick_form" and passes. The code key accepts only "gxform.quick", while
        // renderer/type accepts three spellings.
        boolean quick = "gxform.quick".equals(normalizedCode)
                || "gxform.quick".equals(normalizedType)
                || "gxform_quick".equals(normalizedType)
                || "quick_form".equals(normalizedType);
        if (!quick) {
            return null;
        }

        // A ready schema (an object with a "root" object) takes precedence over the field list
        // when building the schema. The fields are still parsed, because initial values and the
        // spec itself use them.
        JSONObject directSchema = firstDirectSchema(source);
        GxFormSchema explicitSchema = directSchema == null ? null : GxFormSchema.fromJson(directSchema);
        List<GxFormQuickSpec.Field> fields = fieldsFromPayload(source);
        // Returning null here means the payload carries nothing renderable, even though it was
        // marked as a quick form.
        if (explicitSchema == null && fields.isEmpty()) {
            return null;
        }
        GxFormSchema schema = explicitSchema != null ? explicitSchema : quickFormToSchema(source, fields);
        JSONObject submit = source.optJSONObject("submit");
        JSONObject cancel = source.optJSONObject("cancel");
        // Keys are looked up in this order: submit.close_after and submit.closeAfter, then
        // top-level close_after_submit and closeAfterSubmit. A key holding JSON null counts as
        // absent, and the default is true.
        boolean closeAfterSubmit = GxFormJson.asBoolean(firstValue(submit, "close_after", "closeAfter", source,
                "close_after_submit", "closeAfterSubmit"), true);

        // Example for the title when "form" is missing: the null form and its "title" key are
        // skipped together, so defaultTitle is used if it is non-empty, otherwise "Форма".
        return new GxFormQuickSpec(
                firstNonEmptyValue(source, "title", form, "title", defaultTitle, "Форма"),
                firstNonEmptyValue(source, "description", form, "description"),
                firstNonEmptyValue(submit, "text", submit, "label", source, "submit_text", "Отправить"),
                firstNonEmptyValue(cancel, "text", cancel, "label", source, "cancel_text", "Отмена"),
                closeAfterSubmit,
                firstNonEmptyValue(source, "form_code", source, "formCode", form, "code", schemaPayload, "code"),
                firstNonEmptyValue(source, "form_id", source, "formId", form, "id", schemaPayload, "id"),
                GxFormJson.asBoolean(firstValue(source, "allow_extra_fields", "allowExtraFields"), false),
                schema,
                initialValues(source, fields),
                source,
                fields
        );
    }

    /**
     * Keys are checked in the listed order. A candidate qualifies only if it is an object
     * containing a "root" object, so a "schema" object that only lists "fields" is passed over
     * here; fieldsFromPayload may still read it.
     */
    private static JSONObject firstDirectSchema(JSONObject payload) {
        Object[] candidates = new Object[] {
                payload.opt("gxform_schema"),
                payload.opt("gxFormSchema"),
                payload.opt("form_schema"),
                payload.opt("formSchema"),
                payload.opt("schema")
        };
        for (Object candidate : candidates) {
            if (!(candidate instanceof JSONObject)) {
                continue;
            }
            JSONObject object = (JSONObject) candidate;
            if (object.optJSONObject("root") != null) {
                return object;
            }
        }
        return null;
    }

    /**
     * Builds the schema JSON by hand: a "root" node (gap 12, both asides off) whose children are
     * the field nodes in list order, data mode "none", and version 1. nodeForField returns null
     * for hidden fields, and those are dropped.
     */
    private static GxFormSchema quickFormToSchema(JSONObject source, List<GxFormQuickSpec.Field> fields) {
        JSONArray children = new JSONArray();
        for (int i = 0; i < fields.size(); i++) {
            JSONObject node = nodeForField(fields.get(i), i);
            if (node != null) {
                children.put(node);
            }
        }
        JSONObject root = new JSONObject();
        JSONObject rootProps = new JSONObject();
        JSONObject data = new JSONObject();
        JSONObject schema = new JSONObject();
        // Every value put here is a non-null literal or object. The handler exists only to satisfy
        // the checked JSONException.
        try {
            rootProps.put("gap", 12);
            rootProps.put("asideLeftEnabled", false);
            rootProps.put("asideRightEnabled", false);
            root.put("id", "root");
            root.put("type", "root");
            root.put("props", rootProps);
            root.put("children", children);
            data.put("mode", "none");
            schema.put("version", 1);
            // The schema id comes from form_id, formId or form_code, in that order, and is then
            // sanitized. For example, "Order Form #2" becomes "Order_Form_2".
            schema.put("id", safeNodeId(firstNonEmptyValue(source, "form_id", source, "formId", source, "form_code", "gxform_quick_miniapp"), "gxform_quick_miniapp"));
            schema.put("data", data);
            schema.put("root", root);
        } catch (JSONException ignored) {
        }
        // If GxFormSchema.fromJson rejects the built JSON, a schema is constructed directly
        // instead. It uses the constant id and a root with no children, but keeps rootProps and
        // data.
        GxFormSchema parsed = GxFormSchema.fromJson(schema);
        if (parsed != null) {
            return parsed;
        }
        return new GxFormSchema(1, "gxform_quick_miniapp", new GxFormNode("root", "root", rootProps, new ArrayList<>()), data);
    }

    /**
     * Maps the field's normalized type to a node type and its props. It returns null for hidden
     * fields or when a JSONException is thrown, and the caller skips both.
     */
    private static JSONObject nodeForField(GxFormQuickSpec.Field field, int index) {
        String type = field.normalizedType();
        if ("hidden".equals(type)) {
            return null;
        }
        JSONObject node = new JSONObject();
        JSONObject props = new JSONObject();
        try {
            // The field name already allows only letters, digits, "_", "." and "-", so sanitizing
            // mostly turns dots into underscores. For example, "user.email" becomes
            // "miniapp_user_email".
            String id = safeNodeId("miniapp_" + field.name, "miniapp_field_" + (index + 1));
            props.put("name", field.name);
            // An empty label falls back to the field name, and the same text goes into both label
            // and title.
            props.put("label", field.label.length() == 0 ? field.name : field.label);
            props.put("title", field.label.length() == 0 ? field.name : field.label);
            putString(props, "placeholder", field.placeholder);
            putString(props, "description", field.description);
            // The description is exposed under both "description" and "hint" props.
            putString(props, "hint", field.description);
            props.put("required", field.required);
            // A read-only field is also marked disabled, while readOnly stays set on its own.
            props.put("disabled", field.disabled || field.readOnly);
            props.put("readOnly", field.readOnly);
            if (field.min != null) {
                props.put("min", field.min);
            }
            if (field.max != null) {
                props.put("max", field.max);
            }
            if (field.minLength != null) {
                props.put("minLength", field.minLength);
            }
            if (field.maxLength != null) {
                props.put("maxLength", field.maxLength);
            }
            putString(props, "pattern", field.pattern);
            if (field.defaultValue != null) {
                props.put("defaultValue", field.defaultValue);
            }
            node.put("id", id);
            node.put("props", props);
            // Rows are applied only when "rows" is a JSON number. intValue truncates it, so 4.7
            // gives 4.
            if ("textarea".equals(type)) {
                node.put("type", "textarea");
                Object rows = field.raw.opt("rows");
                if (rows instanceof Number) {
                    props.put("rows", ((Number) rows).intValue());
                }
            } else if ("select".equals(type) || "select_multiple".equals(type)) {
                node.put("type", "select");
                JSONArray options = new JSONArray();
                for (GxFormOption option : field.options) {
                    options.put(option.toJson());
                }
                props.put("options", options);
                props.put("multiple", "select_multiple".equals(type));
                props.put("emptyText", "Нет вариантов");
            } else if ("radio".equals(type)) {
                node.put("type", "radio");
                JSONArray options = new JSONArray();
                for (GxFormOption option : field.options) {
                    options.put(option.toJson());
                }
                props.put("options", options);
                props.put("direction", "vertical");
            } else if ("checkbox".equals(type)) {
                // The label prop is overwritten with the caption shown beside the box, taken from
                // placeholder, description, label, then "Да".
                node.put("type", "checkbox");
                props.put("label", GxFormJson.firstNonEmpty(field.placeholder, field.description, field.label, "Да"));
            } else if ("date".equals(type)) {
                node.put("type", "date");
            } else if ("datetime".equals(type)) {
                node.put("type", "datetime");
            } else {
                node.put("type", "input");
                String inputType = normalizeInputType(field.type);
                props.put("inputType", inputType);
                props.put("type", inputType);
                // This compares the raw field.type rather than the normalized type. fieldType has
                // already lowercased it, so "integer" and "int" match here.
                if ("integer".equals(field.type) || "int".equals(field.type)) {
                    props.put("inputMode", "numeric");
                    props.put("step", 1);
                } else if ("number".equals(field.type)) {
                    props.put("inputMode", "decimal");
                }
            }
            return node;
        } catch (JSONException ignored) {
            return null;
        }
    }

    /**
     * Values come from a "defaults" object, or else a "values" object, and cover every field,
     * hidden ones included.
     */
    private static JSONObject initialValues(JSONObject source, List<GxFormQuickSpec.Field> fields) {
        JSONObject defaults = firstJSONObject(source.opt("defaults"), source.opt("values"));
        JSONObject values = new JSONObject();
        try {
            for (GxFormQuickSpec.Field field : fields) {
                // A key present in defaults wins even when it holds JSON null. That null is then
                // skipped below, so {"age": null} leaves age out even if the field has a default
                // of 18.
                Object value = defaults != null && defaults.has(field.name) ? defaults.opt(field.name) : field.defaultValue;
                String type = field.normalizedType();
                // Multiple selects always receive an array, empty when the value is not an array.
                // Checkboxes always receive a boolean, false by default. Other fields are set only
                // when they have a non-null value.
                if ("select_multiple".equals(type)) {
                    values.put(field.name, value instanceof JSONArray ? GxFormJson.copyArray((JSONArray) value) : new JSONArray());
                } else if ("checkbox".equals(type)) {
                    values.put(field.name, GxFormJson.asBoolean(value, false));
                } else if (value != null && value != JSONObject.NULL) {
                    values.put(field.name, value);
                }
            }
        } catch (JSONException ignored) {
        }
        return values;
    }

    /**
     * Returns the first argument that is a JSONObject, passing over arrays, strings and nulls, or
     * null if there is none.
     */
    private static JSONObject firstJSONObject(Object... values) {
        if (values == null) {
            return null;
        }
        for (Object value : values) {
            if (value instanceof JSONObject) {
                return (JSONObject) value;
            }
        }
        return null;
    }

    /**
     * Sources are tried in this order: fields, form.fields, schema.fields, config.fields, items.
     * The first source that produces at least one valid field is used alone, with no merging. An
     * empty list means none qualified.
     */
    private static List<GxFormQuickSpec.Field> fieldsFromPayload(JSONObject source) {
        List<GxFormQuickSpec.Field> result = new ArrayList<GxFormQuickSpec.Field>();
        Object[] candidates = new Object[] {
                source.opt("fields"),
                source.optJSONObject("form") == null ? null : source.optJSONObject("form").opt("fields"),
                source.optJSONObject("schema") == null ? null : source.optJSONObject("schema").opt("fields"),
                source.optJSONObject("config") == null ? null : source.optJSONObject("config").opt("fields"),
                source.opt("items")
        };
        for (Object candidate : candidates) {
            List<Object> rawFields = fieldItems(candidate);
            List<GxFormQuickSpec.Field> normalized = new ArrayList<GxFormQuickSpec.Field>();
            for (Object raw : rawFields) {
                GxFormQuickSpec.Field field = normalizeField(raw);
                if (field != null) {
                    normalized.add(field);
                }
            }
            if (!normalized.isEmpty()) {
                result.addAll(normalized);
                return result;
            }
        }
        return result;
    }

    /**
     * Flattens a field container into raw items: array elements in index order, or an object's
     * values. Other value types give an empty list.
     */
    private static List<Object> fieldItems(Object value) {
        List<Object> result = new ArrayList<Object>();
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                result.add(array.opt(i));
            }
        } else if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            JSONArray names = object.names();
            if (names != null) {
                for (int i = 0; i < names.length(); i++) {
                    String key = names.optString(i);
                    Object item = object.opt(key);
                    if (item instanceof JSONObject) {
                        JSONObject copy = GxFormJson.copyObject((JSONObject) item);
                        // An object entry that lacks name, key, code and id takes its map key as
                        // its name. For example, {"email": {"type": "email"}} yields an item with
                        // name "email".
                        if (GxFormJson.firstNonEmpty(GxFormJson.optString(copy, "name"), GxFormJson.optString(copy, "key"), GxFormJson.optString(copy, "code"), GxFormJson.optString(copy, "id")) == null) {
                            try {
                                copy.put("name", key);
                            } catch (JSONException ignored) {
                            }
                        }
                        result.add(copy);
                    } else {
                        // Non-object entries are passed through, and normalizeField later rejects
                        // them.
                        result.add(item);
                    }
                }
            }
        }
        return result;
    }

    private static GxFormQuickSpec.Field normalizeField(Object raw) {
        if (!(raw instanceof JSONObject)) {
            return null;
        }
        JSONObject item = (JSONObject) raw;
        // The name is taken from name, key, code or id, in that order, then sanitized. A result of
        // "" drops the field.
        String name = safeFieldName(GxFormJson.firstNonEmpty(GxFormJson.optString(item, "name"), GxFormJson.optString(item, "key"), GxFormJson.optString(item, "code"), GxFormJson.optString(item, "id")));
        if (name.length() == 0) {
            return null;
        }
        String type = fieldType(GxFormJson.firstNonEmpty(GxFormJson.optString(item, "type"), GxFormJson.optString(item, "kind"), GxFormJson.optString(item, "widget")));
        // Negative lengths are raised to 0. For example, a min_length of -3 becomes 0.
        Integer minLength = positiveInt(firstValue(item, "min_length", "minLength"));
        Integer maxLength = positiveInt(firstValue(item, "max_length", "maxLength", "max_chars", "maxChars"));
        // Options come from the first of options, items, values or choices that is present and not
        // JSON null.
        List<GxFormOption> options = GxFormOption.fromUnknown(firstExisting(item, "options", "items", "values", "choices"));
        // A field is multi-valued either by its own "multiple" flag or by a multi-select type
        // name.
        boolean multiple = GxFormJson.asBoolean(item.opt("multiple"), false) || "checkboxes".equals(type) || "multiselect".equals(type) || "multi_select".equals(type);
        boolean hidden = GxFormJson.asBoolean(item.opt("hidden"), false) || "hidden".equals(type);
        return new GxFormQuickSpec.Field(
                name,
                type,
                GxFormJson.firstNonEmpty(GxFormJson.optString(item, "label"), GxFormJson.optString(item, "title"), GxFormJson.optString(item, "text"), name),
                GxFormJson.firstNonEmpty(GxFormJson.optString(item, "placeholder"), GxFormJson.optString(item, "hint")),
                GxFormJson.firstNonEmpty(GxFormJson.optString(item, "description"), GxFormJson.optString(item, "help"), GxFormJson.optString(item, "caption")),
                GxFormJson.asBoolean(item.opt("required"), false),
                GxFormJson.asBoolean(item.opt("disabled"), false),
                GxFormJson.asBoolean(firstValue(item, "readonly", "readOnly"), false),
                hidden,
                multiple,
                options,
                firstExisting(item, "default", "default_value", "defaultValue", "value"),
                GxFormJson.asDouble(item.opt("min")),
                GxFormJson.asDouble(item.opt("max")),
                minLength,
                maxLength,
                GxFormJson.firstNonEmpty(GxFormJson.optString(item, "pattern"), GxFormJson.optString(item, "regex")),
                item
        );
    }

    /**
     * Each run of disallowed characters becomes one "_", then the result is cut to 96 characters.
     * For example, "first name!" becomes "first_name_". Null or empty input returns "".
     */
    private static String safeFieldName(String raw) {
        String name = GxFormJson.nullToEmpty(raw).replaceAll("[^A-Za-z0-9_.-]+", "_");
        if (name.length() > 96) {
            name = name.substring(0, 96);
        }
        if (name.matches("[A-Za-z0-9_.-]{1,96}")) {
            return name;
        }
        return "";
    }

    /**
     * Lowercases the type and turns each run of characters outside [a-z0-9_-] into "_", then folds
     * aliases. For example, "Datetime-Local" becomes "datetime". An unknown value such as
     * "date_time" passes through unchanged, and an empty value becomes "text".
     */
    private static String fieldType(String raw) {
        String value = GxFormJson.nullToEmpty(raw).toLowerCase(Locale.US).replaceAll("[^a-z0-9_-]+", "_");
        if (value.length() == 0) {
            return "text";
        }
        if ("string".equals(value) || "input".equals(value)) {
            return "text";
        }
        if ("multiline".equals(value)) {
            return "textarea";
        }
        if ("tel".equals(value)) {
            return "phone";
        }
        if ("bool".equals(value) || "boolean".equals(value) || "switch".equals(value)) {
            return "checkbox";
        }
        if ("multiselect".equals(value) || "multi_select".equals(value)) {
            return "checkboxes";
        }
        if ("datetime_local".equals(value) || "datetime-local".equals(value)) {
            return "datetime";
        }
        return value;
    }

    /**
     * Maps a field type to an input type from a fixed allowed set, returning "text" for anything
     * else. For example, "phone" gives "tel" and "checkboxes" gives "text".
     */
    private static String normalizeInputType(String type) {
        String value = type.toLowerCase(Locale.US);
        if ("phone".equals(value) || "tel".equals(value)) {
            return "tel";
        }
        if ("integer".equals(value) || "int".equals(value)) {
            return "integer";
        }
        if ("number".equals(value)) {
            return "number";
        }
        if ("datetime-local".equals(value)) {
            return "datetime-local";
        }
        if ("email".equals(value) || "url".equals(value)
                || "date".equals(value) || "time".equals(value)
                || "password".equals(value) || "text".equals(value)) {
            return value;
        }
        return "text";
    }

    /**
     * Gives null when trimToNull does. Otherwise it returns the trimmed, lowercased token so
     * marker comparisons ignore case and surrounding spaces.
     */
    private static String normalizeToken(String value) {
        String token = GxFormJson.trimToNull(value);
        return token == null ? null : token.toLowerCase(Locale.US);
    }

    /**
     * Returns the value of the first key that is present and not JSON null. A null object returns
     * null.
     */
    private static Object firstValue(JSONObject object, String... keys) {
        if (object == null) {
            return null;
        }
        for (String key : keys) {
            if (object.has(key) && !object.isNull(key)) {
                return object.opt(key);
            }
        }
        return null;
    }

    /**
     * Tries two keys on primary, then two keys on fallback. The varargs overload cannot accept the
     * JSONObject argument, so calls with this shape resolve here.
     */
    private static Object firstValue(JSONObject primary, String key1, String key2, JSONObject fallback, String fallbackKey1, String fallbackKey2) {
        Object value = firstValue(primary, key1, key2);
        if (value != null) {
            return value;
        }
        return firstValue(fallback, fallbackKey1, fallbackKey2);
    }

    /**
     * Same lookup as firstValue: a key holding JSON null is treated as missing.
     */
    private static Object firstExisting(JSONObject object, String... keys) {
        return firstValue(object, keys);
    }

    /**
     * A null input stays null, and negatives are clamped to 0.
     */
    private static Integer positiveInt(Object value) {
        Integer integer = GxFormJson.asInteger(value);
        return integer == null ? null : Math.max(0, integer);
    }

    /**
     * Writes the key only for a non-blank value after trimming, so optional props stay absent
     * rather than empty.
     */
    private static void putString(JSONObject object, String key, String value) throws JSONException {
        String safe = GxFormJson.trimToNull(value);
        if (safe != null) {
            object.put(key, safe);
        }
    }

    /**
     * Each run of disallowed characters becomes "_", leading and trailing underscores are removed,
     * and the result is cut to 72 characters. The fallback is used only when nothing remains.
     */
    private static String safeNodeId(String raw, String fallback) {
        String id = GxFormJson.nullToEmpty(raw).replaceAll("[^A-Za-z0-9_-]+", "_").replaceAll("^_+|_+$", "");
        if (id.length() > 72) {
            id = id.substring(0, 72);
        }
        return id.length() == 0 ? fallback : id;
    }

    // Arguments are (JSONObject, key) pairs or plain fallback values; a null object skips its key.
    private static String firstNonEmptyValue(Object... values) {
        if (values == null) {
            return null;
        }
        ArrayList<String> result = new ArrayList<String>();
        for (int i = 0; i < values.length; i++) {
            Object value = values[i];
            Object nextKey = i + 1 < values.length ? values[i + 1] : null;
            // A following string counts as a key only if it looks like an ASCII identifier, so a
            // Cyrillic fallback such as "Форма" is treated as a value, not a key.
            boolean isKeyPair = nextKey instanceof String && String.valueOf(nextKey).matches("[A-Za-z_][A-Za-z0-9_]*");
            if (value instanceof JSONObject && isKeyPair) {
                result.add(GxFormJson.optString((JSONObject) value, (String) nextKey));
                i += 1;
            } else if (value != null || !isKeyPair) {
                if (value != null) {
                    result.add(String.valueOf(value));
                }
            } else {
                // A null object before a key also skips that key. For example, (null, "title",
                // "Custom", "Форма") collects "Custom" and "Форма", so "Custom" is chosen.
                i += 1;
            }
        }
        // Selection happens only after every candidate is collected, so the first non-empty string
        // wins in argument order.
        return GxFormJson.firstNonEmpty(result.toArray(new String[0]));
    }

}
