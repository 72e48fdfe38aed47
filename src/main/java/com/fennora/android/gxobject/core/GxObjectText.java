package com.fennora.android.gxobject.core;

import com.fennora.android.gxobject.model.GxObjectRef;

import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utilities for gxobject text/chat previews.
 *
 * <p>Works without WebView and without UI dependencies.
 */
public final class GxObjectText {
    private static final String OBJECT_LABEL = "Объект";
    private static final Pattern OBJECT_REF_PATTERN = Pattern.compile("@OBJECT:[A-Z0-9_]+:[A-Z0-9-]+(?:&[A-Za-z0-9_]+:[^\\s]+)*");

    private GxObjectText() {}

    public static boolean isObjectRef(String value) {
        return GxObjectRef.parse(value) != null;
    }

    public static String trimToNull(String value) {
        if (value == null) return null;
        String out = value.replace('\u00A0', ' ').trim();
        if (out.isEmpty() || "null".equalsIgnoreCase(out) || "undefined".equalsIgnoreCase(out)) return null;
        return out;
    }

    public static String replaceObjectRefsForPreview(String value) {
        String raw = trimToNull(value);
        if (raw == null) return "";
        if (isObjectRef(raw)) return OBJECT_LABEL;
        String out = OBJECT_REF_PATTERN.matcher(raw).replaceAll(OBJECT_LABEL);
        return compactWhitespace(out);
    }

    public static String previewFromText(String value) {
        String raw = trimToNull(value);
        if (raw == null) return null;
        String sanitized = replaceObjectRefsForPreview(raw);
        return trimToNull(sanitized);
    }

    public static String previewFromMessageJson(JSONObject item) {
        if (item == null) return null;

        String objectPreview = previewFromObjectMessage(firstObject(
                item.optJSONObject("object_message"),
                item.optJSONObject("objectMessage"),
                item.optJSONObject("object"),
                item.optJSONObject("object_ref")
        ));
        if (objectPreview != null) return objectPreview;

        JSONObject meta = item.optJSONObject("meta");
        objectPreview = previewFromObjectMessage(firstObject(
                meta != null ? meta.optJSONObject("object_message") : null,
                meta != null ? meta.optJSONObject("objectMessage") : null,
                meta != null ? meta.optJSONObject("object") : null
        ));
        if (objectPreview != null) return objectPreview;

        JSONObject payload = item.optJSONObject("payload");
        JSONObject payloadMeta = payload != null ? payload.optJSONObject("meta") : null;
        objectPreview = previewFromObjectMessage(firstObject(
                payload != null ? payload.optJSONObject("object_message") : null,
                payload != null ? payload.optJSONObject("objectMessage") : null,
                payload != null ? payload.optJSONObject("object") : null,
                payloadMeta != null ? payloadMeta.optJSONObject("object_message") : null,
                payloadMeta != null ? payloadMeta.optJSONObject("objectMessage") : null,
                payloadMeta != null ? payloadMeta.optJSONObject("object") : null
        ));
        if (objectPreview != null) return objectPreview;

        String richPreview = previewFromRich(firstObject(
                item.optJSONObject("rich"),
                meta != null ? meta.optJSONObject("rich") : null,
                payload != null ? payload.optJSONObject("rich") : null,
                payloadMeta != null ? payloadMeta.optJSONObject("rich") : null
        ));
        if (richPreview != null) return richPreview;

        boolean hasObjectRef = hasObjectRef(item) || hasObjectRef(meta) || hasObjectRef(payload) || hasObjectRef(payloadMeta);
        if (hasObjectRef) return OBJECT_LABEL;

        return previewFromText(firstNonEmpty(
                optString(item, "text"),
                optString(item, "message"),
                optString(item, "caption"),
                optString(item, "preview")
        ));
    }

    public static String previewFromObjectMessage(JSONObject objectMessage) {
        if (objectMessage == null) return null;
        String rich = previewFromRich(objectMessage.optJSONObject("rich"));
        if (rich != null) return rich;

        JSONObject fallback = objectMessage.optJSONObject("fallback");
        JSONObject snapshot = objectMessage.optJSONObject("snapshot");
        String direct = firstNonObjectRef(
                optString(snapshot, "title"),
                optString(snapshot, "name"),
                optString(fallback, "text"),
                optString(objectMessage, "fallback_text"),
                optString(objectMessage, "fallbackText"),
                optString(objectMessage, "title"),
                optString(objectMessage, "name")
        );
        if (direct != null) return direct;
        return hasObjectRef(objectMessage) || hasObjectRef(snapshot) ? OBJECT_LABEL : null;
    }

    public static String previewFromRich(JSONObject rich) {
        if (rich == null) return null;
        String direct = firstNonObjectRef(
                optString(rich.optJSONObject("fallback"), "text"),
                optString(rich, "fallback_text"),
                optString(rich, "fallbackText")
        );
        if (direct != null) return direct;

        JSONArray blocks = rich.optJSONArray("blocks");
        if (blocks != null) {
            for (int i = 0; i < blocks.length(); i++) {
                JSONObject block = blocks.optJSONObject(i);
                if (block == null || !isObjectRichBlock(block)) continue;
                JSONObject props = firstObject(block.optJSONObject("props"), block.optJSONObject("data"), block);
                String title = firstNonObjectRef(
                        optString(block, "title"),
                        optString(props, "title"),
                        optString(props, "name"),
                        optString(props, "subtitle"),
                        optString(block, "subtitle")
                );
                if (title != null) return title;
                JSONObject status = firstObject(props.optJSONObject("status"), block.optJSONObject("status"));
                String statusLabel = firstNonObjectRef(optString(status, "label"), optString(props, "status_label"), optString(props, "status"));
                if (statusLabel != null) return statusLabel;
            }
        }
        return hasObjectRef(rich.optJSONObject("meta")) || hasObjectRef(rich) ? OBJECT_LABEL : null;
    }

    public static boolean isObjectRichBlock(JSONObject block) {
        if (block == null) return false;
        JSONObject props = firstObject(block.optJSONObject("props"), block.optJSONObject("data"), block);
        String id = trimToNull(optString(block, "id"));
        String component = firstNonEmpty(optString(block, "component"), optString(props, "component"));
        String schema = firstNonEmpty(optString(props, "schema"), optString(block, "schema"));
        return hasObjectRef(props)
                || firstNonEmpty(optString(props, "object_type"), optString(props, "objectType"), optString(props, "type_code"), optString(props, "typeCode")) != null
                || (id != null && id.toLowerCase(Locale.US).startsWith("object_"))
                || "gx.object.card.v1".equals(component)
                || "gx.object_card.v1".equals(schema);
    }

    private static String firstNonObjectRef(String... values) {
        if (values == null) return null;
        for (String value : values) {
            String out = trimToNull(value);
            if (out != null && !isObjectRef(out)) return replaceObjectRefsForPreview(out);
        }
        return null;
    }

    private static boolean hasObjectRef(JSONObject obj) {
        if (obj == null) return false;
        return isObjectRef(firstNonEmpty(
                optString(obj, "object_ref"),
                optString(obj, "objectRef"),
                optString(obj, "uuid"),
                optString(obj, "ref")
        ));
    }

    private static JSONObject firstObject(JSONObject... objects) {
        if (objects == null) return null;
        for (JSONObject object : objects) if (object != null) return object;
        return null;
    }

    private static String optString(JSONObject obj, String key) {
        if (obj == null || !obj.has(key) || obj.isNull(key)) return null;
        Object value = obj.opt(key);
        return value == null ? null : String.valueOf(value);
    }

    private static String firstNonEmpty(String... values) {
        if (values == null) return null;
        for (String value : values) {
            String out = trimToNull(value);
            if (out != null) return out;
        }
        return null;
    }

    private static String compactWhitespace(String value) {
        String out = value
                .replace("\r\n", "\n")
                .replace('\r', '\n')
                .replaceAll("\\s*\\n+\\s*", " ")
                .replaceAll("[ \\t\\f\\u000B]+", " ")
                .trim();
        return out.isEmpty() ? OBJECT_LABEL : out;
    }
}
