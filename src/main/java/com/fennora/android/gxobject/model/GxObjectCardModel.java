/*
 * Builds an immutable, display-ready object card from either of two sources: a resolved object,
 * whose data and view configuration are searched through ordered fallback chains, or a raw
 * rich-content JSON block. Both paths fill a Builder and end in build(), whose constructor turns
 * every text field into a non-null string ("" when GxObjectText.trimToNull yields null). The
 * constructor also replaces a title that is blank or an object reference with a placeholder. Field
 * lists are capped according to the view mode, and isObjectRichBlock reports whether a block
 * carries any object-card signal.
 */
package com.fennora.android.gxobject.model;

import com.fennora.android.gxobject.core.GxObjectText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GxObjectCardModel {
    /**
     * Field caps: the compact mode shows at most 3 fields, and every other mode in fromResolved
     * shows at most 10; fromRichBlock always uses the cap of 10.
     */
    public static final int MAX_FIELDS_COMPACT = 3;
    public static final int MAX_FIELDS_MEDIUM = 10;

    public final String objectRef;
    public final String typeCode;
    public final String typeTitle;
    public final String title;
    public final String subtitle;
    public final String imageUrl;
    public final String url;
    public final String color;
    public final String price;
    public final String statusLabel;
    /**
     * Unmodifiable copy of the builder's list; entries added through Builder.addField have a label
     * and value that trimToNull kept non-null.
     */
    public final List<Field> fields;
    public final boolean showAvatar;
    public final boolean error;
    /**
     * Unlike the text fields above, this is kept exactly as passed to Builder.error and may be
     * null or empty.
     */
    public final String errorMessage;

    private GxObjectCardModel(Builder b) {
        this.objectRef = safe(b.objectRef);
        this.typeCode = safe(b.typeCode);
        this.typeTitle = safe(b.typeTitle);
        // Falls back to the object reference and then to the placeholder whenever a candidate is
        // blank or GxObjectText.isObjectRef accepts it, so a value isObjectRef accepts is never
        // used as the title.
        this.title = firstNonObjectRef(b.title, this.objectRef, "Объект");
        this.subtitle = safe(b.subtitle);
        this.imageUrl = safe(b.imageUrl);
        this.url = safe(b.url);
        this.color = safe(b.color);
        this.price = safe(b.price);
        this.statusLabel = safe(b.statusLabel);
        // Copied so that later changes to the builder cannot alter a built model.
        this.fields = Collections.unmodifiableList(new ArrayList<>(b.fields));
        this.showAvatar = b.showAvatar;
        this.error = b.error;
        this.errorMessage = b.errorMessage;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * A non-null viewMode overrides the resolved object's own mode, and the mode only chooses the
     * field cap. An error result short-circuits to a placeholder card whose subtitle is the
     * reference. Its message comes from the error's "err" key, then its "message" key; it is ""
     * when both are blank and null when the error object is null.
     */
    public static GxObjectCardModel fromResolved(GxObjectResolved resolved, String viewMode) {
        Builder b = builder()
                .objectRef(resolved.getUuid())
                .typeCode(resolved.getTypeCode())
                .typeTitle(typeTitle(resolved))
                .showAvatar(true);

        if (resolved.hasError()) {
            JSONObject err = resolved.getError();
            String message = err == null ? null : firstNonEmpty(err.optString("err", null), err.optString("message", null));
            return b.title("Объект недоступен")
                    .subtitle(resolved.getUuid())
                    .error(message)
                    .build();
        }

        JSONObject data = resolved.getData();
        JSONObject view = resolved.getView();
        // A missing "_primary" becomes an empty object so the chains below can read from it
        // without null checks.
        JSONObject primary = data.optJSONObject("_primary");
        if (primary == null) primary = new JSONObject();
        // An explicit null image in "_primary" means the card is shown without an avatar.
        boolean primaryImageNullExplicitly = data.has("_primary")
                && primary.has("image")
                && primary.isNull("image");

        // Each chain takes the first candidate that trimToNull keeps, in trimmed form, or "" when
        // there is none. Example: data {"name":" Lamp ","id":7} with no _primary gives "Lamp";
        // {"id":7} gives "7"; empty data gives the uuid.
        String title = firstNonEmpty(
                primary.optString("title", null),
                data.optString("name", null),
                data.optString("title", null),
                stringValue(data.opt("id")),
                resolved.getUuid()
        );
        // The view's "subtitle" entry names a data key, so that key's value is tried first; a
        // missing key yields "" and the chain moves on.
        String subtitle = firstNonEmpty(
                valueByKey(data, view.optString("subtitle", null)),
                primary.optString("text", null),
                data.optString("text", null),
                data.optString("description", null),
                data.optString("comment", null)
        );
        // When "_primary" has an explicit null image, the image stays "" and showAvatar becomes
        // false, even if data holds "image" or "avatar" values.
        String image = primaryImageNullExplicitly ? "" : firstNonEmpty(
                imageUrl(primary.opt("image")),
                imageUrl(data.opt("image")),
                imageUrl(data.opt("avatar")),
                data.optString("avatar_url", null),
                data.optString("profile_photo_path", null),
                valueByKey(data, view.optString("image", null))
        );
        String url = firstNonEmpty(
                primary.optString("url", null),
                data.optString("url", null),
                valueByKey(data, view.optString("url", null))
        );
        String color = firstNonEmpty(
                primary.optString("color", null),
                data.optString("color", null),
                valueByKey(data, view.optString("color", null))
        );
        String price = firstNonEmpty(
                stringValue(primary.opt("price")),
                stringValue(data.opt("price")),
                valueByKey(data, view.optString("price", null))
        );

        b.title(title)
                .subtitle(subtitle)
                .imageUrl(image)
                .url(url)
                .color(color)
                .price(price)
                .showAvatar(!primaryImageNullExplicitly);

        // Example: a null viewMode with resolved mode "card" normalizes to "medium", giving a cap
        // of 10; an unknown mode normalizes to "compact", giving 3.
        int maxFields = "compact".equals(normalizeViewMode(viewMode == null ? resolved.getViewMode() : viewMode))
                ? MAX_FIELDS_COMPACT
                : MAX_FIELDS_MEDIUM;
        // The view lists data keys in display order. Keys the card already shows (name, title,
        // text, id, price and so on) and keys with blank values are skipped without using up the
        // cap, and the loop stops once the cap is reached.
        JSONArray fields = view.optJSONArray("fields");
        if (fields != null) {
            for (int i = 0; i < fields.length() && b.fields.size() < maxFields; i++) {
                String key = trimToNull(fields.optString(i, null));
                if (key == null || shouldSkipField(key)) continue;
                String value = valueByKey(data, key);
                if (trimToNull(value) == null) continue;
                b.addField(key, value);
            }
        }
        return b.build();
    }

    /**
     * Props are read from "props", else "data", else the block itself; status and image default to
     * empty objects, so missing sections read as empty. Lookups try snake_case keys before
     * camelCase ones. A top-level block "title" is preferred over props.title, and the type title
     * falls back to the type code and then to the placeholder.
     */
    public static GxObjectCardModel fromRichBlock(JSONObject block) {
        JSONObject props = firstObject(block.optJSONObject("props"), block.optJSONObject("data"), block);
        JSONObject status = firstObject(props.optJSONObject("status"), block.optJSONObject("status"));
        JSONObject image = firstObject(props.optJSONObject("image"), block.optJSONObject("image"));
        String objectRef = firstNonEmpty(
                props.optString("object_ref", null),
                props.optString("objectRef", null),
                props.optString("uuid", null),
                block.optString("object_ref", null)
        );
        String typeCode = firstNonEmpty(
                props.optString("object_type", null),
                props.optString("objectType", null),
                props.optString("type_code", null),
                props.optString("typeCode", null)
        );

        Builder b = builder()
                .objectRef(objectRef)
                .typeCode(typeCode)
                .typeTitle(firstNonEmpty(props.optString("type_title", null), props.optString("typeTitle", null), typeCode, "Объект"))
                .title(firstNonObjectRef(block.optString("title", null), props.optString("title", null), objectRef, "Объект"))
                .subtitle(firstNonEmpty(props.optString("subtitle", null), block.optString("subtitle", null)))
                .statusLabel(firstNonEmpty(status.optString("label", null), props.optString("status_label", null), props.optString("status", null)))
                .imageUrl(firstNonEmpty(image.optString("url", null), image.optString("src", null), props.optString("image_url", null), props.optString("imageUrl", null)))
                .url(firstNonEmpty(props.optString("url", null), props.optString("href", null)))
                .color(props.optString("color", null))
                .price(stringValue(props.opt("price")));

        // Entries that are not JSON objects are skipped. The value comes from "value" whenever
        // that key exists, even if it is null, and from "text" only when "value" is absent.
        // addField drops entries with a blank label or value.
        JSONArray fields = props.optJSONArray("fields");
        if (fields != null) {
            for (int i = 0; i < fields.length() && b.fields.size() < MAX_FIELDS_MEDIUM; i++) {
                Object raw = fields.opt(i);
                if (!(raw instanceof JSONObject)) continue;
                JSONObject item = (JSONObject) raw;
                b.addField(
                        firstNonEmpty(item.optString("label", null), item.optString("key", null), item.optString("name", null)),
                        stringValue(firstValue(item, "value", "text"))
                );
            }
        }

        // When no subtitle was found, the first field whose label looks like a role or status
        // supplies it.
        if (trimToNull(b.subtitle) == null) {
            b.subtitle(preferredSubtitleField(b.fields));
        }

        return b.build();
    }

    /**
     * Returns true when any single signal is present: a non-blank object reference or type code,
     * an id starting with "object_" in any letter case, or the known component or schema name.
     * Example: {"id":"Object_Card"} with no props qualifies, while {"id":"card_1"} alone does not.
     * A null block returns false.
     */
    public static boolean isObjectRichBlock(JSONObject block) {
        if (block == null) return false;
        JSONObject props = block.optJSONObject("props");
        if (props == null) props = block;
        String objectRef = firstNonEmpty(props.optString("object_ref", null), props.optString("objectRef", null), props.optString("uuid", null));
        String typeCode = firstNonEmpty(props.optString("object_type", null), props.optString("objectType", null), props.optString("type_code", null));
        String id = block.optString("id", "");
        String component = firstNonEmpty(block.optString("component", null), props.optString("component", null));
        String schema = firstNonEmpty(props.optString("schema", null), block.optString("schema", null));
        return trimToNull(objectRef) != null
                || trimToNull(typeCode) != null
                || id.toLowerCase(Locale.US).startsWith("object_")
                || "gx.object.card.v1".equals(component)
                || "gx.object_card.v1".equals(schema);
    }

    /**
     * Scans fields in order and returns the first value whose lowercased label contains one of the
     * English or Russian role, position or status fragments; returns null when none match.
     */
    private static String preferredSubtitleField(List<Field> fields) {
        for (Field field : fields) {
            String label = trimToNull(field.label);
            String value = trimToNull(field.value);
            if (label == null || value == null) continue;
            String lower = label.toLowerCase(Locale.US);
            if (lower.contains("role")
                    || lower.contains("position")
                    || lower.contains("post")
                    || lower.contains("долж")
                    || lower.contains("роль")
                    || lower.contains("статус")) {
                return value;
            }
        }
        return null;
    }

    /**
     * Every input maps to one of three modes: "medium"/"card" become "medium", "full"/"large"
     * become "full", and anything else, including null or blank, becomes "compact". Input is
     * trimmed and lowercased first, so " CARD " gives "medium".
     */
    public static String normalizeViewMode(String viewMode) {
        String safe = viewMode == null ? "" : viewMode.trim().toLowerCase(Locale.US);
        switch (safe) {
            case "medium":
            case "card":
                return "medium";
            case "full":
            case "large":
                return "full";
            case "compact":
            default:
                return "compact";
        }
    }

    /**
     * Prefers the type object's "title", then its "code", then the resolved type code; returns ""
     * when all are blank.
     */
    private static String typeTitle(GxObjectResolved resolved) {
        JSONObject type = resolved.getType();
        return firstNonEmpty(
                type == null ? null : type.optString("title", null),
                type == null ? null : type.optString("code", null),
                resolved.getTypeCode()
        );
    }

    /**
     * Returns null only for a blank key; a missing or null data value gives "" through
     * stringValue.
     */
    private static String valueByKey(JSONObject data, String key) {
        String normalized = trimToNull(key);
        if (normalized == null) return null;
        return stringValue(data.opt(normalized));
    }

    /**
     * Strings are trimmed, arrays use only their first element (recursively), and objects are
     * probed in a fixed order starting with "small". Example: {"url":"a.png","small":"s.png"}
     * gives "s.png". Any other type gives null.
     */
    private static String imageUrl(Object raw) {
        if (raw == null || raw == JSONObject.NULL) return null;
        if (raw instanceof String) return trimToNull((String) raw);
        if (raw instanceof JSONArray) {
            JSONArray items = (JSONArray) raw;
            if (items.length() == 0) return null;
            return imageUrl(items.opt(0));
        }
        if (raw instanceof JSONObject) {
            JSONObject image = (JSONObject) raw;
            String[] keys = {"small", "compact", "medium", "tiny", "url", "src", "large", "path", "name"};
            for (String key : keys) {
                String value = trimToNull(image.optString(key, null));
                if (value != null) return value;
            }
        }
        return null;
    }

    /**
     * A case-insensitive exact match against keys whose values the title, subtitle or price
     * already cover.
     */
    private static boolean shouldSkipField(String key) {
        String normalized = key.toLowerCase(Locale.US);
        return "name".equals(normalized)
                || "title".equals(normalized)
                || "description".equals(normalized)
                || "text".equals(normalized)
                || "id".equals(normalized)
                || "price".equals(normalized)
                || "_primary".equals(normalized);
    }

    /**
     * Never returns null: when every argument is null it returns a fresh empty object.
     */
    private static JSONObject firstObject(JSONObject... values) {
        if (values != null) {
            for (JSONObject value : values) {
                if (value != null) return value;
            }
        }
        return new JSONObject();
    }

    /**
     * Uses has(), so a key that is present with a JSON null still wins over the keys after it.
     */
    private static Object firstValue(JSONObject source, String... keys) {
        for (String key : keys) {
            if (source.has(key)) return source.opt(key);
        }
        return null;
    }

    /**
     * Null and JSON null become "", numbers and booleans become their String.valueOf text, and
     * anything else uses toString (a JSON object or array gives its JSON text).
     */
    private static String stringValue(Object raw) {
        if (raw == null || raw == JSONObject.NULL) return "";
        if (raw instanceof String) return (String) raw;
        if (raw instanceof Number || raw instanceof Boolean) return String.valueOf(raw);
        return raw.toString();
    }

    private static String safe(String value) {
        String trimmed = trimToNull(value);
        return trimmed == null ? "" : trimmed;
    }

    private static String trimToNull(String value) {
        return GxObjectText.trimToNull(value);
    }

    /**
     * Returns "" rather than null when no value qualifies, so callers can pass the result straight
     * into the builder.
     */
    private static String firstNonEmpty(String... values) {
        if (values != null) {
            for (String value : values) {
                String trimmed = trimToNull(value);
                if (trimmed != null) return trimmed;
            }
        }
        return "";
    }

    /**
     * Callers pass their own placeholder as the last candidate, and the method also ends on the
     * same placeholder when nothing qualifies.
     */
    private static String firstNonObjectRef(String... values) {
        if (values != null) {
            for (String value : values) {
                String trimmed = trimToNull(value);
                if (trimmed != null && !GxObjectText.isObjectRef(trimmed)) return trimmed;
            }
        }
        return "Объект";
    }

    public static final class Field {
        public final String label;
        public final String value;

        public Field(String label, String value) {
            this.label = label;
            this.value = value;
        }
    }

    /**
     * A mutable builder whose fields are package-visible, so the factory methods can read subtitle
     * and fields while building; showAvatar starts as true.
     */
    public static final class Builder {
        String objectRef;
        String typeCode;
        String typeTitle;
        String title;
        String subtitle;
        String imageUrl;
        String url;
        String color;
        String price;
        String statusLabel;
        final List<Field> fields = new ArrayList<>();
        boolean showAvatar = true;
        boolean error;
        String errorMessage;

        public Builder objectRef(String value) { this.objectRef = value; return this; }
        public Builder typeCode(String value) { this.typeCode = value; return this; }
        public Builder typeTitle(String value) { this.typeTitle = value; return this; }
        public Builder title(String value) { this.title = value; return this; }
        public Builder subtitle(String value) { this.subtitle = value; return this; }
        public Builder imageUrl(String value) { this.imageUrl = value; return this; }
        public Builder url(String value) { this.url = value; return this; }
        public Builder color(String value) { this.color = value; return this; }
        public Builder price(String value) { this.price = value; return this; }
        public Builder statusLabel(String value) { this.statusLabel = value; return this; }
        public Builder showAvatar(boolean value) { this.showAvatar = value; return this; }
        /**
         * Sets the error flag even when the message is null.
         */
        public Builder error(String message) { this.error = true; this.errorMessage = message; return this; }
        /**
         * Drops the pair without complaint when either side is blank, so callers need not filter
         * beforehand.
         */
        public Builder addField(String label, String value) {
            String cleanLabel = trimToNull(label);
            String cleanValue = trimToNull(value);
            if (cleanLabel != null && cleanValue != null) fields.add(new Field(cleanLabel, cleanValue));
            return this;
        }
        public GxObjectCardModel build() { return new GxObjectCardModel(this); }
    }
}
