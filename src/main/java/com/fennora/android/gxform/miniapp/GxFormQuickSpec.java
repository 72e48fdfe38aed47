/*
 * Describes a quick form and turns the values a user submitted into a submit event payload. The
 * constructor fills blank title and button texts with fixed defaults and copies the JSON objects
 * and field list it is given, and the initial-values and raw-payload getters hand out fresh
 * copies. normalizeSubmittedValues walks the declared Field list in order, coercing each value by
 * the field's type and taking hidden fields from the initial values, then may pass undeclared keys
 * through. buildSubmitEventPayload wraps that result with form identifiers, a UTC timestamp and
 * optional origin data.
 */
package com.fennora.android.gxform.miniapp;

import com.fennora.android.gxform.model.GxFormJson;
import com.fennora.android.gxform.model.GxFormOption;
import com.fennora.android.gxform.model.GxFormSchema;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GxFormQuickSpec {
    private final String title;
    private final String description;
    private final String submitText;
    private final String cancelText;
    private final boolean closeAfterSubmit;
    private final String formCode;
    private final String formId;
    private final boolean allowExtraFields;
    private final GxFormSchema schema;
    private final JSONObject initialValues;
    private final JSONObject rawPayload;
    private final List<Field> fields;

    /**
     * Text arguments go through nullToEmpty, so a blank title or button text, or one that is just
     * the word null, falls back to a fixed default. The JSON objects are deep-copied and the field
     * list is copied, so later changes to the caller's objects or list don't reach this spec.
     */
    GxFormQuickSpec(
            String title,
            String description,
            String submitText,
            String cancelText,
            boolean closeAfterSubmit,
            String formCode,
            String formId,
            boolean allowExtraFields,
            GxFormSchema schema,
            JSONObject initialValues,
            JSONObject rawPayload,
            List<Field> fields
    ) {
        this.title = GxFormJson.nullToEmpty(title).length() == 0 ? "Форма" : GxFormJson.nullToEmpty(title);
        this.description = GxFormJson.nullToEmpty(description);
        this.submitText = GxFormJson.nullToEmpty(submitText).length() == 0 ? "Отправить" : GxFormJson.nullToEmpty(submitText);
        this.cancelText = GxFormJson.nullToEmpty(cancelText).length() == 0 ? "Отмена" : GxFormJson.nullToEmpty(cancelText);
        this.closeAfterSubmit = closeAfterSubmit;
        this.formCode = GxFormJson.nullToEmpty(formCode);
        this.formId = GxFormJson.nullToEmpty(formId);
        this.allowExtraFields = allowExtraFields;
        this.schema = schema;
        this.initialValues = GxFormJson.copyObject(initialValues);
        this.rawPayload = GxFormJson.copyObject(rawPayload);
        this.fields = new ArrayList<>(fields);
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getSubmitText() {
        return submitText;
    }

    public String getCancelText() {
        return cancelText;
    }

    public boolean shouldCloseAfterSubmit() {
        return closeAfterSubmit;
    }

    public String getFormCode() {
        return formCode;
    }

    public String getFormId() {
        return formId;
    }

    public boolean allowsExtraFields() {
        return allowExtraFields;
    }

    public GxFormSchema getSchema() {
        return schema;
    }

    /**
     * Returns a fresh copy on each call, so a caller can edit it without changing the values that
     * normalizeSubmittedValues uses for hidden fields.
     */
    public JSONObject getInitialValues() {
        return GxFormJson.copyObject(initialValues);
    }

    public JSONObject getRawPayload() {
        return GxFormJson.copyObject(rawPayload);
    }

    /**
     * Builds a new object rather than editing the input. Each declared field gets exactly one key
     * in the result, in declaration order.
     */
    public JSONObject normalizeSubmittedValues(JSONObject values) {
        JSONObject raw = GxFormJson.copyObject(values);
        JSONObject normalized = new JSONObject();
        try {
            for (Field field : fields) {
                // Hidden fields ignore whatever the client sent and are filled from initialValues
                // at the field's top-level name. A missing or JSON-null initial value is stored as
                // JSON null, so the key is still present.
                if (field.isHidden()) {
                    Object hiddenValue = GxFormJson.getIn(initialValues, field.path());
                    normalized.put(field.name, hiddenValue == null ? JSONObject.NULL : hiddenValue);
                    continue;
                }

                // An absent key reads as null and a key holding JSON null yields JSONObject.NULL;
                // every branch below treats the two the same.
                Object value = raw.has(field.name) ? raw.opt(field.name) : null;
                String type = field.normalizedType();
                // Branch order matters. select_multiple and checkbox are decided from
                // normalizedType, so a field typed "integer" but flagged multiple is treated as a
                // string list.
                if ("select_multiple".equals(type)) {
                    normalized.put(field.name, normalizeStringArray(value));
                } else if ("checkbox".equals(type)) {
                    normalized.put(field.name, GxFormJson.asBoolean(value, false));
                } else if ("integer".equals(field.originalType()) || "int".equals(field.originalType())) {
                    Integer number = GxFormJson.asInteger(value);
                    normalized.put(field.name, number == null ? rawValueOrNull(value) : number);
                } else if ("number".equals(field.originalType())) {
                    Double number = GxFormJson.asDouble(value);
                    normalized.put(field.name, number == null ? rawValueOrNull(value) : number);
                } else if (value == null || value == JSONObject.NULL) {
                    normalized.put(field.name, JSONObject.NULL);
                } else if (value instanceof String) {
                    normalized.put(field.name, ((String) value).trim());
                } else {
                    normalized.put(field.name, value);
                }
            }

            // Undeclared keys pass through only when no fields are declared or extras are allowed.
            if (fields.isEmpty() || allowExtraFields) {
                JSONArray names = raw.names();
                if (names != null) {
                    for (int index = 0; index < names.length(); index++) {
                        String name = names.optString(index);
                        // Keys already written for declared fields win over raw keys of the same
                        // name, so a hidden field's value from initialValues isn't replaced by a
                        // submitted one.
                        if (!normalized.has(name)) {
                            normalized.put(name, raw.opt(name));
                        }
                    }
                }
            }
        } catch (JSONException ignored) {
        }
        return normalized;
    }

    /**
     * The payload always has the fixed renderer and event codes, the normalized values and a
     * timestamp. form_code and form_id are added only when non-empty, origin_message_id only when
     * it is positive, and button_text only when it trims to something other than empty or null.
     */
    public JSONObject buildSubmitEventPayload(JSONObject values, long originMessageId, String buttonText) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("renderer", "gxform.quick");
            payload.put("event_code", "miniapp.form.submit");
            if (formCode.length() > 0) {
                payload.put("form_code", formCode);
            }
            if (formId.length() > 0) {
                payload.put("form_id", formId);
            }
            payload.put("values", normalizeSubmittedValues(values));
            payload.put("submitted_at", utcNow());
            if (originMessageId > 0) {
                payload.put("origin_message_id", originMessageId);
            }
            String normalizedButtonText = GxFormJson.trimToNull(buttonText);
            if (normalizedButtonText != null) {
                payload.put("button_text", normalizedButtonText);
            }
        } catch (JSONException ignored) {
        }
        return payload;
    }

    /**
     * Coerces a multi-select value into a JSON array of trimmed strings. Array items are
     * stringified and kept unless they are blank or read as null, and a single scalar becomes a
     * one-item array. For example [" a ", "", null] gives ["a"], "b" gives ["b"], and a missing
     * value gives [].
     */
    private static JSONArray normalizeStringArray(Object value) {
        JSONArray result = new JSONArray();
        if (value instanceof JSONArray) {
            JSONArray source = (JSONArray) value;
            for (int index = 0; index < source.length(); index++) {
                String item = GxFormJson.trimToNull(String.valueOf(source.opt(index)));
                if (item != null) {
                    result.put(item);
                }
            }
        } else {
            String item = GxFormJson.trimToNull(value == null ? null : String.valueOf(value));
            if (item != null) {
                result.put(item);
            }
        }
        return result;
    }

    /**
     * JSONObject.put with a Java null removes the key, so null is turned into JSON null to keep
     * the key.
     */
    private static Object rawValueOrNull(Object value) {
        return value == null ? JSONObject.NULL : value;
    }

    /**
     * Formats the current instant in UTC with milliseconds and a literal Z suffix. A new formatter
     * is made on each call, so no SimpleDateFormat, which isn't thread-safe, is shared between
     * threads.
     */
    private static String utcNow() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date());
    }

    /**
     * Describes one declared field. Only name, type, hidden and multiple feed the normalization in
     * this class. Placeholder, description and pattern are trimmed to empty, options are copied
     * into a new list, and raw is deep-copied.
     */
    static final class Field {
        final String name;
        final String type;
        final String label;
        final String placeholder;
        final String description;
        final boolean required;
        final boolean disabled;
        final boolean readOnly;
        final boolean hidden;
        final boolean multiple;
        final List<GxFormOption> options;
        final Object defaultValue;
        final Double min;
        final Double max;
        final Integer minLength;
        final Integer maxLength;
        final String pattern;
        final JSONObject raw;

        Field(
                String name,
                String type,
                String label,
                String placeholder,
                String description,
                boolean required,
                boolean disabled,
                boolean readOnly,
                boolean hidden,
                boolean multiple,
                List<GxFormOption> options,
                Object defaultValue,
                Double min,
                Double max,
                Integer minLength,
                Integer maxLength,
                String pattern,
                JSONObject raw
        ) {
            this.name = name;
            this.type = type;
            this.label = label;
            this.placeholder = GxFormJson.nullToEmpty(placeholder);
            this.description = GxFormJson.nullToEmpty(description);
            this.required = required;
            this.disabled = disabled;
            this.readOnly = readOnly;
            this.hidden = hidden;
            this.multiple = multiple;
            this.options = new ArrayList<>(options);
            // A JSON-null default is stored as Java null, so readers only need to test for one
            // kind of null.
            this.defaultValue = defaultValue == JSONObject.NULL ? null : defaultValue;
            this.min = min;
            this.max = max;
            this.minLength = minLength;
            this.maxLength = maxLength;
            this.pattern = GxFormJson.nullToEmpty(pattern);
            this.raw = GxFormJson.copyObject(raw);
        }

        /**
         * Uses the same test as the first check in normalizedType, which lets
         * normalizeSubmittedValues route hidden fields before any type branch.
         */
        boolean isHidden() {
            return hidden || "hidden".equals(type);
        }

        /**
         * Maps type spellings onto a small set of kinds, with checks running top to bottom. Hidden
         * outranks everything, and radio and checkbox are matched before the multiple flag. After
         * that, multiple=true turns any remaining type into select_multiple, so "date" with
         * multiple=true gives "select_multiple". An unknown type such as "text" gives "input".
         */
        String normalizedType() {
            if (hidden || "hidden".equals(type)) return "hidden";
            if ("textarea".equals(type) || "multiline".equals(type)) return "textarea";
            if ("select".equals(type)) return multiple ? "select_multiple" : "select";
            if ("radio".equals(type)) return "radio";
            if ("checkbox".equals(type)) return "checkbox";
            if ("checkboxes".equals(type) || "multiselect".equals(type) || "multi_select".equals(type) || multiple) {
                return "select_multiple";
            }
            if ("date".equals(type)) return "date";
            if ("datetime".equals(type) || "datetime-local".equals(type) || "datetime_local".equals(type)) {
                return "datetime";
            }
            return "input";
        }

        String originalType() {
            return type;
        }

        /**
         * Builds a one-element path of just the field name, so getIn reads only a top-level key of
         * initialValues, never a nested one.
         */
        List<Object> path() {
            ArrayList<Object> result = new ArrayList<>();
            result.add(name);
            return result;
        }
    }
}
