/*
 * Turns a rich-action response into a notice text, an optional next state and a replace flag, and
 * merges that state into a current state. parseResult reads a non-empty "data" object if present,
 * otherwise the payload itself. It then layers state fragments in order: the next_state envelope,
 * edit_payload, then top-level state/patch/values, each deep-merged over the earlier ones. The
 * replace flag turns true if any layer that contributed state marks it. Merging works on copies
 * made by serialising and reparsing. An empty merged state is reported as null.
 */
package com.fennora.android.gxchat.core;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Чистый редьюсер состояния rich-action ответа GxChat.
 *
 * Он извлекает notice/state/флаг replace из ответа и объединяет состояние.
 */
public final class GxChatRichActionStateReducer {
    private GxChatRichActionStateReducer() {
    }

    public static RichActionResult parseResult(JSONObject payload) {
        // With {"data":{},"notice":"x"}, the empty data object is ignored and the outer object is
        // read. A null payload reads as an empty object.
        JSONObject data = payload == null ? new JSONObject() : payload.optJSONObject("data");
        JSONObject body = data == null || data.length() == 0 ? (payload == null ? new JSONObject() : payload) : data;

        // "status" is used as the notice only when both "notice" and "message" are blank, and the
        // fixed default text comes last.
        String notice = firstNonEmpty(
                optString(body, "notice"),
                optString(body, "message"),
                optString(body, "status"),
                "Готово");

        boolean replace = false;
        JSONObject nextState = null;

        JSONObject nextStateEnvelope = body.optJSONObject("next_state");
        if (nextStateEnvelope != null) {
            nextState = stateFromEnvelope(nextStateEnvelope);
            // An envelope can only request replace if it actually yielded state.
            replace = nextState != null && isReplaceEnvelope(nextStateEnvelope);
        }

        JSONObject editPayload = body.optJSONObject("edit_payload");
        if (editPayload != null) {
            // Fragments are applied in this order, so on conflicting keys the nested next_state
            // wins over values, patch and state.
            JSONObject fromEdit = mergeStateFragments(
                    editPayload.optJSONObject("state"),
                    editPayload.optJSONObject("patch"),
                    wrapValuesState(editPayload.optJSONObject("values")),
                    stateFromEnvelope(editPayload.optJSONObject("next_state"))
            );
            if (fromEdit != null) {
                nextState = mergeIncomingState(nextState, fromEdit);
                // Replace can come from flags on edit_payload itself or on its next_state
                // envelope.
                replace = replace
                        || isExplicitTrue(firstValue(editPayload, "replace", "replace_state", "full_replace"))
                        || isReplaceEnvelope(editPayload.optJSONObject("next_state"));
            }
        }

        // Top-level fragments are merged last, so their keys override those from next_state and
        // edit_payload.
        JSONObject direct = mergeStateFragments(
                body.optJSONObject("state"),
                body.optJSONObject("patch"),
                wrapValuesState(body.optJSONObject("values"))
        );
        if (direct != null) {
            nextState = mergeIncomingState(nextState, direct);
            replace = replace || isExplicitTrue(firstValue(body, "replace", "replace_state", "full_replace"));
        }

        // Callers can test for null alone to mean "no state change".
        if (nextState != null && nextState.length() == 0) {
            nextState = null;
        }

        return new RichActionResult(notice, nextState, replace);
    }

    /**
     * With replace or no current state, the result is a copy of incoming, or an empty object if
     * incoming is null. Otherwise nested objects are merged key by key and all other values,
     * arrays included, are overwritten. For example, {"values":{"a":1,"b":2}} plus
     * {"values":{"b":3}} gives {"values":{"a":1,"b":3}}, and with replace it gives
     * {"values":{"b":3}}.
     */
    public static JSONObject mergeState(JSONObject currentState, JSONObject incomingState, boolean replace) {
        if (replace || currentState == null) {
            return cloneJSONObject(incomingState);
        }
        JSONObject out = cloneJSONObject(currentState);
        mergeJSONObjectInto(out, incomingState);
        return out;
    }

    /**
     * With no parsed next state, the result is a copy of currentState, or an empty object if
     * currentState is null.
     */
    public static JSONObject mergeResultIntoState(JSONObject currentState, JSONObject actionData) {
        RichActionResult parsed = parseResult(actionData);
        if (parsed.getNextState() == null) {
            return cloneJSONObject(currentState);
        }
        return mergeState(currentState, parsed.getNextState(), parsed.isReplaceState());
    }

    /**
     * Only the state fragments are read here. Replace flags on the envelope are checked separately
     * by isReplaceEnvelope.
     */
    private static JSONObject stateFromEnvelope(JSONObject getStateResponse) {
        if (getStateResponse == null) return null;
        return mergeStateFragments(
                getStateResponse.optJSONObject("state"),
                getStateResponse.optJSONObject("patch"),
                wrapValuesState(getStateResponse.optJSONObject("values"))
        );
    }

    /**
     * Returns null when every fragment is null or empty, so callers can tell "nothing given" apart
     * from a real state.
     */
    private static JSONObject mergeStateFragments(JSONObject... fragments) {
        if (fragments == null) return null;
        JSONObject merged = new JSONObject();
        boolean used = false;
        for (int i = 0; i < fragments.length; i++) {
            JSONObject fragment = fragments[i];
            if (fragment == null || fragment.length() == 0) continue;
            mergeJSONObjectInto(merged, cloneJSONObject(fragment));
            used = true;
        }
        return used ? merged : null;
    }

    /**
     * Like mergeState without a replace option; an empty current state counts as absent.
     */
    private static JSONObject mergeIncomingState(JSONObject currentState, JSONObject incomingState) {
        if (currentState == null || currentState.length() == 0) {
            return cloneJSONObject(incomingState);
        }
        JSONObject merged = cloneJSONObject(currentState);
        mergeJSONObjectInto(merged, incomingState);
        return merged;
    }

    /**
     * Replace is requested by a true flag or by a "mode" or "op" of "replace" in any case.
     */
    private static boolean isReplaceEnvelope(JSONObject envelope) {
        if (envelope == null) return false;
        if (isExplicitTrue(firstValue(envelope, "replace", "replace_state", "full_replace"))) return true;
        String mode = firstNonEmpty(optString(envelope, "mode"), optString(envelope, "op"));
        return "replace".equalsIgnoreCase(mode);
    }

    /**
     * Nests the map under "values" so it deep-merges into the state's "values" object; for example
     * {"x":1} becomes {"values":{"x":1}}. If copying fails, the original object is stored instead.
     */
    private static JSONObject wrapValuesState(JSONObject valuesState) {
        if (valuesState == null || valuesState.length() == 0) return null;
        JSONObject out = new JSONObject();
        try {
            out.put("values", new JSONObject(valuesState.toString()));
            return out;
        } catch (Exception ignored) {
        }
        try {
            out.put("values", valuesState);
            return out;
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Both null and a failed reparse give an empty object, never null.
     */
    private static JSONObject cloneJSONObject(JSONObject source) {
        if (source == null) return new JSONObject();
        try {
            return new JSONObject(source.toString());
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * patch must not be null. Nested objects are merged into a copy of the existing one, so the
     * target's old sub-object is left untouched.
     */
    private static void mergeJSONObjectInto(JSONObject target, JSONObject patch) {
        JSONArray names = patch.names();
        if (names == null) return;
        for (int i = 0; i < names.length(); i++) {
            String key = names.optString(i, null);
            if (key == null) continue;
            Object patchValue = patch.opt(key);
            try {
                Object currentValue = target.opt(key);
                if (patchValue instanceof JSONObject && currentValue instanceof JSONObject) {
                    JSONObject merged = cloneJSONObject((JSONObject) currentValue);
                    mergeJSONObjectInto(merged, (JSONObject) patchValue);
                    target.put(key, merged);
                } else {
                    // A null value is stored as JSONObject.NULL because putting a plain null would
                    // remove the key.
                    target.put(key, patchValue == null ? JSONObject.NULL : patchValue);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Absent keys and JSON null are skipped, so a later alias can supply the value.
     */
    private static Object firstValue(JSONObject source, String... keys) {
        if (source == null || keys == null) return null;
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            if (key == null || !source.has(key) || source.isNull(key)) continue;
            return source.opt(key);
        }
        return null;
    }

    private static String firstNonEmpty(String... values) {
        if (values == null) return null;
        for (int i = 0; i < values.length; i++) {
            String value = trimToNull(values[i]);
            if (value != null) return value;
        }
        return null;
    }

    private static String optString(JSONObject source, String key) {
        if (source == null || !source.has(key) || source.isNull(key)) return null;
        Object value = source.opt(key);
        if (value == null || value == JSONObject.NULL) return null;
        return String.valueOf(value);
    }

    /**
     * Unlike the open-target parser, the text "null" is kept as a value here.
     */
    private static String trimToNull(String value) {
        if (value == null) return null;
        String out = value.trim();
        return out.isEmpty() ? null : out;
    }

    private static boolean isExplicitTrue(Object value) {
        if (value instanceof Boolean) return ((Boolean) value).booleanValue();
        // Numbers are truncated first, so 0.5 counts as false. Strings accept "true", "1" or
        // "yes", but not "open".
        if (value instanceof Number) return ((Number) value).intValue() != 0;
        String normalized = trimToNull(value == null ? null : String.valueOf(value));
        return normalized != null
                && ("true".equalsIgnoreCase(normalized) || "1".equals(normalized) || "yes".equalsIgnoreCase(normalized));
    }

    /**
     * Stores its own copy of the state and hands out a fresh copy on each getNextState call, so
     * caller changes never reach the stored result.
     */
    public static final class RichActionResult {
        private final String notice;
        private final JSONObject nextState;
        private final boolean replaceState;

        private RichActionResult(String notice, JSONObject nextState, boolean replaceState) {
            // A blank notice is replaced with the default text.
            this.notice = firstNonEmpty(notice, "Готово");
            this.nextState = cloneJSONObjectOrNull(nextState);
            this.replaceState = replaceState;
        }

        public String getNotice() {
            return notice;
        }

        public JSONObject getNextState() {
            return cloneJSONObjectOrNull(nextState);
        }

        public boolean isReplaceState() {
            return replaceState;
        }

        /**
         * If reparsing fails, the original object is returned instead of a copy.
         */
        private static JSONObject cloneJSONObjectOrNull(JSONObject source) {
            if (source == null) return null;
            try {
                return new JSONObject(source.toString());
            } catch (Exception ignored) {
                return source;
            }
        }
    }
}
