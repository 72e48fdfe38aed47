/*
 * Holds one resolved object, with its data, view configuration, type info, error and parameters,
 * built from a JSON payload or as a not-found placeholder. JSON parts are deep-copied through a
 * string round trip when stored and again on every getter call, so changes to a returned object do
 * not reach the instance. Both factories supply defaults, so data and view are never null and the
 * uuid falls back to a formatted reference.
 */
package com.fennora.android.gxobject.model;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public final class GxObjectResolved {
    private final String uuid;
    private final String typeCode;
    private final String token;
    private final JSONObject data;
    private final JSONObject view;
    private final JSONObject type;
    private final JSONObject error;
    private final String viewMode;
    private final Map<String, String> params;

    private GxObjectResolved(String uuid,
                             String typeCode,
                             String token,
                             JSONObject data,
                             JSONObject view,
                             JSONObject type,
                             JSONObject error,
                             String viewMode,
                             Map<String, String> params) {
        this.uuid = uuid;
        this.typeCode = typeCode;
        this.token = token;
        this.data = cloneJson(data);
        this.view = cloneJson(view);
        this.type = cloneJsonNullable(type);
        this.error = cloneJsonNullable(error);
        this.viewMode = viewMode;
        this.params = new LinkedHashMap<>(params);
    }

    /**
     * Keys are tried in snake_case, then camelCase order; a missing type code becomes "UNKNOWN"
     * and a missing token becomes "".
     */
    public static GxObjectResolved fromJson(JSONObject json, String fallbackViewMode) {
        String typeCode = firstNonEmpty(json.optString("type_code", null), json.optString("typeCode", null), "UNKNOWN");
        String token = firstNonEmpty(json.optString("token", null), "");
        JSONObject rawParams = json.optJSONObject("params");
        Map<String, String> params = new LinkedHashMap<>();
        if (rawParams != null) {
            Iterator<String> keys = rawParams.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Each parameter value is stringified, so a JSON null becomes the text "null" and
                // a nested object becomes its JSON text.
                params.put(key, String.valueOf(rawParams.opt(key)));
            }
        }

        // Falls back to a reference rebuilt from the parts; with no type, token or params this is
        // "@OBJECT:UNKNOWN:". format runs even when a uuid is present.
        String uuid = firstNonEmpty(
                json.optString("uuid", null),
                json.optString("object_ref", null),
                json.optString("objectRef", null),
                GxObjectRef.format(typeCode, token, params)
        );

        JSONObject data = json.optJSONObject("data");
        if (data == null) data = new JSONObject();

        JSONObject view = json.optJSONObject("view");
        if (view == null) {
            view = new JSONObject();
            // put declares a checked exception, which is why the catch is empty; a missing view
            // becomes {"type":"card"}.
            try { view.put("type", "card"); } catch (Exception ignored) {}
        }

        JSONObject error = json.optJSONObject("error");
        // The payload's own mode wins over the caller's fallback, and "compact" is the last
        // resort.
        String viewMode = firstNonEmpty(
                json.optString("view_mode", null),
                json.optString("viewMode", null),
                fallbackViewMode,
                "compact"
        );

        return new GxObjectResolved(uuid, typeCode, token, data, view, json.optJSONObject("type"), error, viewMode, params);
    }

    /**
     * Sets both "err" and "err_code", so hasError reports true for the result. Type, token and
     * params come from the reference when it parses, and otherwise default to "UNKNOWN", "" and
     * none. The objectRef string is kept unchanged as the uuid.
     */
    public static GxObjectResolved error(String objectRef, String message, String viewMode) {
        GxObjectRef parsed = GxObjectRef.parse(objectRef);
        JSONObject error = new JSONObject();
        try {
            error.put("err", firstNonEmpty(message, "Object not found"));
            error.put("err_code", "GX_OBJECT_NOT_FOUND");
        } catch (Exception ignored) {}
        return new GxObjectResolved(
                objectRef,
                parsed == null ? "UNKNOWN" : parsed.typeCode(),
                parsed == null ? "" : parsed.token(),
                new JSONObject(),
                new JSONObject(),
                null,
                error,
                firstNonEmpty(viewMode, "compact"),
                parsed == null ? new LinkedHashMap<String, String>() : parsed.params()
        );
    }

    public String getUuid() {
        return uuid;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public String getToken() {
        return token;
    }

    public JSONObject getData() {
        return cloneJson(data);
    }

    public JSONObject getView() {
        return cloneJson(view);
    }

    public JSONObject getType() {
        return cloneJsonNullable(type);
    }

    public JSONObject getError() {
        return cloneJsonNullable(error);
    }

    /**
     * An empty error object counts as no error.
     */
    public boolean hasError() {
        return error != null && error.length() > 0;
    }

    public String getViewMode() {
        return viewMode;
    }

    public Map<String, String> getParams() {
        return new LinkedHashMap<>(params);
    }

    /**
     * Makes a deep copy by round-tripping through JSON text; if that throws, the same instance is
     * returned without a copy.
     */
    static JSONObject cloneJson(JSONObject value) {
        try {
            return new JSONObject(value.toString());
        } catch (Exception e) {
            return value;
        }
    }

    static JSONObject cloneJsonNullable(JSONObject value) {
        return value == null ? null : cloneJson(value);
    }

    /**
     * Follows the card model helper's contract of returning "" when nothing qualifies, but trims
     * with String.trim directly.
     */
    static String firstNonEmpty(String... values) {
        if (values != null) {
            for (String value : values) {
                if (value == null) continue;
                String trimmed = value.trim();
                if (!trimmed.isEmpty()) return trimmed;
            }
        }
        return "";
    }
}
