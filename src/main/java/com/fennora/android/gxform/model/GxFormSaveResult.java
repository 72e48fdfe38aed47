/*
 * Holds the outcome of a form save: a success carrying a JSON payload, or a failure carrying
 * validation errors, created only through the two factory methods. The payload goes through
 * GxFormJson.copyObject when it is stored and again when it is returned. The error list is wrapped
 * read-only. toJson writes "ok" and then either "payload" or "errors".
 */
package com.fennora.android.gxform.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GxFormSaveResult {
  private final boolean ok;
  private final JSONObject payload;
  private final List<GxFormValidationError> errors;

  private GxFormSaveResult(boolean ok, JSONObject payload, List<GxFormValidationError> errors) {
    this.ok = ok;
    // A null payload stays null, and failure() relies on that.
    this.payload = payload == null ? null : GxFormJson.copyObject(payload);
    // The ArrayList copy constructor throws on null, so failure() needs a non-null list, which may
    // be empty.
    this.errors = Collections.unmodifiableList(new ArrayList<>(errors));
  }

  public static GxFormSaveResult success(JSONObject payload) {
    return new GxFormSaveResult(true, payload, Collections.emptyList());
  }

  public static GxFormSaveResult failure(List<GxFormValidationError> errors) {
    return new GxFormSaveResult(false, null, errors);
  }

  public boolean isOk() {
    return ok;
  }

  public JSONObject getPayload() {
    return payload == null ? null : GxFormJson.copyObject(payload);
  }

  public List<GxFormValidationError> getErrors() {
    return errors;
  }

  public JSONObject toJson() {
    JSONObject out = new JSONObject();
    try {
      out.put("ok", ok);
      // A success with a null payload falls through to the else branch and writes an empty
      // "errors" array, because success results always hold an empty list.
      if (ok && payload != null) {
        out.put("payload", GxFormJson.copyObject(payload));
      } else {
        JSONArray array = new JSONArray();
        for (GxFormValidationError error : errors) {
          array.put(error.toJson());
        }
        out.put("errors", array);
      }
    } catch (Exception ignored) {
    }
    return out;
  }
}
