/*
 * One validation failure, tied to a node id, a path into the form data and a message. The
 * constructor normalises the node id and the message and keeps the path as a read-only copy, so
 * toJson can always write all three fields.
 */
package com.fennora.android.gxform.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GxFormValidationError {
  private final String nodeId;
  private final List<Object> path;
  private final String message;

  public GxFormValidationError(String nodeId, List<Object> path, String message) {
    this.nodeId = GxFormJson.nullToEmpty(nodeId);
    // path must be non-null, because the ArrayList copy constructor throws on null.
    this.path = Collections.unmodifiableList(new ArrayList<>(path));
    // A null or empty message is replaced with a fixed built-in default text.
    this.message =
        GxFormJson.nullToEmpty(message).length() == 0
            ? "\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u043e\u043b\u044f"
            : GxFormJson.nullToEmpty(message);
  }

  public String getNodeId() {
    return nodeId;
  }

  public List<Object> getPath() {
    return path;
  }

  public String getMessage() {
    return message;
  }

  public JSONObject toJson() {
    JSONObject out = new JSONObject();
    try {
      out.put("nodeId", nodeId);
      out.put("message", message);
      JSONArray array = new JSONArray();
      // Path items are put into the JSONArray exactly as stored, with no conversion.
      for (Object item : path) {
        array.put(item);
      }
      out.put("path", array);
    } catch (Exception ignored) {
    }
    return out;
  }
}
