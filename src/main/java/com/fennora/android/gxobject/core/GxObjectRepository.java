/*
 * Resolves object refs with a single JSON POST to the configured resolve path and turns the reply
 * into `GxObjectResolved` instances. It tolerates several response layouts: a list at top level, a
 * list under `data`, `data` as a bare array, or a single object in one of three places. Runs
 * synchronously and throws on I/O or JSON errors, so callers must keep it off the main thread.
 */
package com.fennora.android.gxobject.core;

import android.content.Context;

import com.fennora.android.gxobject.model.GxObjectResolved;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Низкоуровневый repository для чтения объектов через единый GxObject backend.
 */
public final class GxObjectRepository {
    private GxObjectRepository() {}

    public static List<GxObjectResolved> resolve(Context context,
                                                 List<String> uuidOrRefs,
                                                 String view,
                                                 String surface,
                                                 String writeContext) throws IOException, JSONException {
        // Trims, drops blanks and deduplicates while keeping first-seen order. For example, `[" a
        // ", "a", "", "b"]` becomes `[a, b]`.
        Set<String> refs = new LinkedHashSet<>();
        for (String raw : uuidOrRefs) {
            String ref = trimToNull(raw);
            if (ref != null) refs.add(ref);
        }
        List<GxObjectResolved> result = new ArrayList<>();
        // No request is sent when nothing usable remains.
        if (refs.isEmpty()) return result;

        // Uses the explicit view first, then the configured default, then `"compact"`. The same
        // value is handed to `fromJson` for every result.
        String dataView = firstNonEmpty(view, GxObjectEnvironment.getDefaultViewMode(), "compact");
        JSONObject body = new JSONObject();

        JSONArray uuids = new JSONArray();
        for (String ref : refs) uuids.put(ref);
        // The first ref is also sent alone under `"uuid"`, alongside the full `"uuids"` array.
        body.put("uuid", refs.iterator().next());
        body.put("uuids", uuids);
        body.put("view", dataView);
        // These fields are sent only when non-blank, but untrimmed.
        if (trimToNull(surface) != null) body.put("surface", surface);
        if (trimToNull(writeContext) != null) body.put("context", writeContext);

        JSONObject response = GxObjectEnvironment.postJson(
                context,
                GxObjectEnvironment.getResolvePath(),
                body
        );

        JSONArray objects = response.optJSONArray("objects");
        JSONObject data = response.optJSONObject("data");
        // `optJSONObject` yields null when `data` is an array, which the next block handles
        // separately.
        if (objects == null && data != null) objects = data.optJSONArray("objects");
        if (objects == null) {
            Object dataAny = response.opt("data");
            if (dataAny instanceof JSONArray) objects = (JSONArray) dataAny;
        }

        if (objects == null) {
            JSONObject object = response.optJSONObject("object");
            if (object == null && data != null) object = data.optJSONObject("object");
            // As a last resort, `data` itself counts as the single object if it carries any
            // identifying key.
            if (object == null && data != null && looksLikeResolvedObject(data)) object = data;
            if (object != null) {
                objects = new JSONArray();
                objects.put(object);
            }
        }

        if (objects != null) {
            for (int i = 0; i < objects.length(); i++) {
                JSONObject obj = objects.optJSONObject(i);
                // Non-object entries are skipped. Result order follows the response, not the
                // request.
                if (obj != null) result.add(GxObjectResolved.fromJson(obj, dataView));
            }
        }
        return result;
    }

    /**
     * True if any one of these keys is present.
     */
    private static boolean looksLikeResolvedObject(JSONObject obj) {
        return obj != null && (
                obj.has("uuid") ||
                        obj.has("object_ref") ||
                        obj.has("objectRef") ||
                        obj.has("type_code") ||
                        obj.has("typeCode") ||
                        obj.has("data")
        );
    }

    private static String trimToNull(String value) {
        if (value == null) return null;
        String out = value.trim();
        return out.isEmpty() ? null : out;
    }

    private static String firstNonEmpty(String... values) {
        // Returns an empty string when nothing is non-blank. In `resolve` this never happens,
        // because `"compact"` is the last candidate.
        if (values == null) return "";
        for (String value : values) {
            String out = trimToNull(value);
            if (out != null) return out;
        }
        return "";
    }
}
