/*
 * Holds a node of a form schema tree, with an id, a type string, a props object and child nodes,
 * plus helpers that classify the node. fromJson builds the tree recursively from JSON and toJson
 * writes it back. The is* methods compare the trimmed, lower-cased type against fixed sets to tell
 * containers, repeaters and fields apart. The prop readers fall back across alternate keys, such
 * as title then label.
 */
package com.fennora.android.gxform.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GxFormNode {
    private final String id;
    private final String type;
    private final JSONObject props;
    private final List<GxFormNode> children;

    /**
     * A blank id or type, or one that is just null, falls back to "node" or "input". Props is
     * deep-copied and children are copied into an unmodifiable list, so later changes to the
     * caller's list don't reach the node.
     */
    public GxFormNode(String id, String type, JSONObject props, List<GxFormNode> children) {
        this.id = GxFormJson.nullToEmpty(id).length() == 0 ? "node" : GxFormJson.nullToEmpty(id);
        this.type = GxFormJson.nullToEmpty(type).length() == 0 ? "input" : GxFormJson.nullToEmpty(type);
        this.props = GxFormJson.copyObject(props);
        this.children = children == null
                ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(children));
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getNormalizedType() {
        return type.trim().toLowerCase(Locale.US);
    }

    /**
     * Returns the node's own props object, not a copy, so edits made through it change this node
     * and what toJson writes.
     */
    public JSONObject getProps() {
        return props;
    }

    public List<GxFormNode> getChildren() {
        return children;
    }

    public String getName() {
        return GxFormJson.trimToNull(GxFormJson.optString(props, "name"));
    }

    public String getTitle() {
        return GxFormJson.firstNonEmpty(
                GxFormJson.optString(props, "title"),
                GxFormJson.optString(props, "label")
        );
    }

    public String getDescription() {
        return GxFormJson.firstNonEmpty(
                GxFormJson.optString(props, "description"),
                GxFormJson.optString(props, "hint")
        );
    }

    /**
     * A missing or JSON-null active prop counts as active, and so does any value asBoolean can't
     * read, because its fallback is true. Only false-like values such as false, 0, "no" or "off"
     * deactivate the node.
     */
    public boolean isActive() {
        return !props.has("active") || props.isNull("active")
                || GxFormJson.asBoolean(props.opt("active"), true);
    }

    public boolean isContainer() {
        String normalized = getNormalizedType();
        return "root".equals(normalized)
                || "panel".equals(normalized)
                || "tabs".equals(normalized)
                || "tab".equals(normalized)
                || "tabslist".equals(normalized)
                || "tabspanel".equals(normalized)
                || "aside".equals(normalized);
    }

    public boolean isRepeater() {
        String normalized = getNormalizedType();
        return "repeater".equals(normalized) || "dynamicform".equals(normalized);
    }

    /**
     * A node is hidden either by its type or by a truthy hidden prop, so a "select" with
     * hidden=true counts as a hidden field.
     */
    public boolean isHiddenField() {
        return "hidden".equals(getNormalizedType())
                || GxFormJson.asBoolean(props.opt("hidden"), false);
    }

    /**
     * Hidden nodes count as fields whatever their type. Types such as "TextArea" match in any
     * letter case because the type is lower-cased first.
     */
    public boolean isField() {
        String normalized = getNormalizedType();
        return "input".equals(normalized)
                || "textarea".equals(normalized)
                || "select".equals(normalized)
                || "radio".equals(normalized)
                || "checkbox".equals(normalized)
                || "date".equals(normalized)
                || "datetime".equals(normalized)
                || "color".equals(normalized)
                || "files".equals(normalized)
                || "editorjs".equals(normalized)
                || isHiddenField();
    }

    /**
     * The children key is left out when there are none, and fromJson reads a missing children
     * array as an empty list.
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("id", id);
            result.put("type", type);
            result.put("props", GxFormJson.copyObject(props));
            if (!children.isEmpty()) {
                JSONArray nested = new JSONArray();
                for (GxFormNode child : children) {
                    nested.put(child.toJson());
                }
                result.put("children", nested);
            }
        } catch (JSONException ignored) {
        }
        return result;
    }

    /**
     * Returns null for null input, and child entries that aren't JSON objects are skipped. A
     * missing id or type gets the same defaults as in the constructor, and a missing props object
     * becomes empty through the constructor's copy.
     */
    public static GxFormNode fromJson(JSONObject json) {
        if (json == null) return null;
        String id = GxFormJson.firstNonEmpty(GxFormJson.optString(json, "id"), "node");
        String type = GxFormJson.firstNonEmpty(GxFormJson.optString(json, "type"), "input");
        JSONObject props = json.optJSONObject("props");
        JSONArray childArray = json.optJSONArray("children");
        ArrayList<GxFormNode> children = new ArrayList<>();
        if (childArray != null) {
            for (int index = 0; index < childArray.length(); index++) {
                GxFormNode child = fromJson(childArray.optJSONObject(index));
                if (child != null) children.add(child);
            }
        }
        return new GxFormNode(id, type, props, children);
    }
}
