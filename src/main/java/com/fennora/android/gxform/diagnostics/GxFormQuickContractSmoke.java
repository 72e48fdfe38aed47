/*
 * Runs a self-check of the quick form contract. It builds a fixed payload, parses it, submits
 * sample values and checks the resulting event and normalized values. Each failed expectation
 * throws an IllegalStateException with a short message, and any JSONException is wrapped in one.
 * Callers therefore get either a report with "ok", the check labels and the submit event, or an
 * exception.
 */
package com.fennora.android.gxform.diagnostics;

import com.fennora.android.gxform.miniapp.GxFormQuickPayloadParser;
import com.fennora.android.gxform.miniapp.GxFormQuickSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GxFormQuickContractSmoke {
    private GxFormQuickContractSmoke() {
    }

    public static JSONObject run() {
        JSONObject report = new JSONObject();
        try {
            // The renderer and title arguments match the renderer and title in samplePayload.
            GxFormQuickSpec spec = GxFormQuickPayloadParser.parse(samplePayload(), "gxform.quick", "Анкета");
            require(spec != null, "parser returned null");

            // The name is padded with spaces and must come back trimmed, and age is a string
            // expected to read as 42. Tags holds two values for the multi-select. Token is left
            // out, so it must come from the hidden field's default.
            JSONObject values = new JSONObject();
            values.put("name", "  Tomas  ");
            values.put("age", "42");
            values.put("notify", true);
            values.put("tags", new JSONArray().put("android").put("gxform"));

            JSONObject event = spec.buildSubmitEventPayload(values, 987L, "Анкета");
            JSONObject submitValues = event.optJSONObject("values");
            require(submitValues != null, "submit.values missing");
            require("gxform.quick".equals(event.optString("renderer")), "renderer mismatch");
            require("miniapp.form.submit".equals(event.optString("event_code")), "event_code mismatch");
            require("Tomas".equals(submitValues.optString("name")), "string trim mismatch");
            require(submitValues.optInt("age") == 42, "integer coercion mismatch");
            require(submitValues.optBoolean("notify"), "checkbox coercion mismatch");
            require("server-token".equals(submitValues.optString("token")), "hidden default missing");
            require(submitValues.optJSONArray("tags") != null && submitValues.optJSONArray("tags").length() == 2,
                    "multi-select mismatch");

            // Normalizing an empty object must still fill in the hidden token from its default.
            JSONObject normalizedWithHidden = spec.normalizeSubmittedValues(new JSONObject());
            require("server-token".equals(normalizedWithHidden.optString("token")),
                    "hidden normalize recursion/default mismatch");

            report.put("ok", true);
            // Fixed labels for the checks passed above; they are written only after every require
            // call has succeeded.
            report.put("checks", new JSONArray()
                    .put("parser")
                    .put("submit_event_shape")
                    .put("hidden_defaults")
                    .put("hidden_type_no_recursion")
                    .put("integer_coercion")
                    .put("multi_select"));
            report.put("submit", event);
            return report;
        } catch (JSONException e) {
            throw new IllegalStateException("gxform.quick smoke JSON failed", e);
        }
    }

    /**
     * Throws on the first failing check, so later checks are skipped and no report is returned.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * Five fields, one per type. Name is required text, age an integer bounded to 0..120, and
     * notify a checkbox defaulting to false. Tags is a multiple select with two options, and token
     * is hidden with the default that the checks in run expect.
     */
    private static JSONObject samplePayload() throws JSONException {
        JSONArray fields = new JSONArray();
        fields.put(new JSONObject()
                .put("name", "name")
                .put("type", "text")
                .put("label", "Имя")
                .put("required", true));
        fields.put(new JSONObject()
                .put("name", "age")
                .put("type", "integer")
                .put("label", "Возраст")
                .put("min", 0)
                .put("max", 120));
        fields.put(new JSONObject()
                .put("name", "notify")
                .put("type", "checkbox")
                .put("label", "Уведомлять")
                .put("default", false));
        fields.put(new JSONObject()
                .put("name", "tags")
                .put("type", "select")
                .put("multiple", true)
                .put("options", new JSONArray()
                        .put(new JSONObject().put("label", "Android").put("value", "android"))
                        .put(new JSONObject().put("label", "GxForm").put("value", "gxform"))));
        fields.put(new JSONObject()
                .put("name", "token")
                .put("type", "hidden")
                .put("default", "server-token"));

        // form_code only labels the sample; fields carries the five definitions built above.
        return new JSONObject()
                .put("renderer", "gxform.quick")
                .put("form_code", "contract_smoke")
                .put("title", "Анкета")
                .put("fields", fields);
    }
}
