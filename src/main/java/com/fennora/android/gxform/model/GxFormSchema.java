/*
 * Form schema model that holds a version, an id, a root GxFormNode and optional extra data, and
 * converts to and from JSON. fromJson rejects input with no usable root and fills in defaults. The
 * constructor applies those defaults again, so every instance has a version of at least 1 and a
 * non-empty id.
 */
package com.fennora.android.gxform.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class GxFormSchema {
  private final int version;
  private final String id;
  private final GxFormNode root;
  private final JSONObject data;

  public GxFormSchema(int version, String id, GxFormNode root, JSONObject data) {
    // Zero or negative versions become 1; for example, -3 is stored as 1.
    this.version = version > 0 ? version : 1;
    // An id that GxFormJson.nullToEmpty reports as having length 0 is replaced by "gxform".
    this.id = GxFormJson.nullToEmpty(id).length() == 0 ? "gxform" : GxFormJson.nullToEmpty(id);
    this.root = root;
    this.data = data == null ? null : GxFormJson.copyObject(data);
  }

  public int getVersion() {
    return version;
  }

  public String getId() {
    return id;
  }

  public GxFormNode getRoot() {
    return root;
  }

  public JSONObject getData() {
    return data == null ? null : GxFormJson.copyObject(data);
  }

  public JSONObject toJson() {
    JSONObject out = new JSONObject();
    try {
      out.put("version", version);
      out.put("id", id);
      out.put("root", root.toJson());
      if (data != null) {
        out.put("data", GxFormJson.copyObject(data));
      }
    } catch (JSONException ignored) {
    }
    return out;
  }

  public static GxFormSchema fromJson(JSONObject json) {
    if (json == null) {
      return null;
    }
    // If GxFormNode.fromJson yields null for the "root" entry, the whole schema is rejected with
    // null.
    GxFormNode root = GxFormNode.fromJson(json.optJSONObject("root"));
    if (root == null) {
      return null;
    }
    // optInt gives 1 when "version" is absent, and the constructor clamps values of zero or less.
    int version = json.optInt("version", 1);
    // The id falls back from the "id" field to the root node's id and then to "gxform". The null
    // check below covers firstNonEmpty returning null.
    String id = GxFormJson.firstNonEmpty(GxFormJson.optString(json, "id"), root.getId(), "gxform");
    return new GxFormSchema(version, id != null ? id : "gxform", root, json.optJSONObject("data"));
  }
}
