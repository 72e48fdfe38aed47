/*
 * Parses and formats object references of the form "@OBJECT:TYPE:TOKEN&key:value&...". A
 * successful parse exposes the type, token and parameters as an immutable value. parse returns
 * null for malformed input instead of throwing, and format builds the string form from its parts.
 */
package com.fennora.android.gxobject.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public final class GxObjectRef {
    public static final String PREFIX = "@OBJECT:";

    /**
     * The type must be uppercase letters, digits or underscores after it is uppercased; the token
     * is not case-converted, so it must already be uppercase letters, digits or hyphens.
     */
    private static final Pattern TYPE_PATTERN = Pattern.compile("^[A-Z0-9_]+$");
    private static final Pattern TOKEN_PATTERN = Pattern.compile("^[A-Z0-9-]+$");
    private static final Pattern PARAM_KEY_PATTERN = Pattern.compile("^[A-Za-z0-9_]+$");

    private final String raw;
    private final String typeCode;
    private final String token;
    private final Map<String, String> params;

    private GxObjectRef(String raw, String typeCode, String token, Map<String, String> params) {
        this.raw = raw;
        this.typeCode = typeCode;
        this.token = token;
        this.params = Collections.unmodifiableMap(new LinkedHashMap<>(params));
    }

    public static GxObjectRef parse(String input) {
        String value = trimToNull(input);
        if (value == null || !value.startsWith(PREFIX)) return null;

        String body = value.substring(PREFIX.length());
        int colon = body.indexOf(':');
        // Rejects an empty type (the colon comes first) and an empty tail (the colon comes last),
        // as in "@OBJECT:PERSON:".
        if (colon <= 0 || colon >= body.length() - 1) return null;

        String type = body.substring(0, colon).trim().toUpperCase(Locale.US);
        if (type.isEmpty() || !TYPE_PATTERN.matcher(type).matches()) return null;

        String tail = body.substring(colon + 1);
        String[] parts = tail.split("&");
        // A tail made only of '&' characters splits into zero parts.
        if (parts.length == 0) return null;

        String token = parts[0].trim();
        if (token.isEmpty() || !TOKEN_PATTERN.matcher(token).matches()) return null;

        Map<String, String> params = new LinkedHashMap<>();
        // Malformed params (no colon, or an empty or invalid key) are skipped rather than failing
        // the parse. The value is everything after the first colon and may be empty. A repeated
        // key keeps its first position but takes the last value.
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i] == null ? "" : parts[i].trim();
            if (part.isEmpty()) continue;
            int pos = part.indexOf(':');
            if (pos <= 0) continue;
            String key = part.substring(0, pos).trim();
            String paramValue = part.substring(pos + 1).trim();
            if (key.isEmpty() || !PARAM_KEY_PATTERN.matcher(key).matches()) continue;
            params.put(key, paramValue);
        }

        return new GxObjectRef(value, type, token, params);
    }

    /**
     * type and token must be non-null. Params with a blank key or value are left out, and the rest
     * are written in the map's iteration order.
     */
    public static String format(String type, String token, Map<String, String> params) {
        String safeType = type.trim().toUpperCase(Locale.US);
        String safeToken = token.trim();
        StringBuilder out = new StringBuilder(PREFIX).append(safeType).append(':').append(safeToken);
        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                String key = trimToNull(entry.getKey());
                String value = trimToNull(entry.getValue());
                if (key == null || value == null) continue;
                out.append('&').append(key).append(':').append(value);
            }
        }
        return out.toString();
    }

    /**
     * Checks only the prefix, so a true result does not mean parse will succeed.
     */
    public static boolean looksLikeObjectRef(String value) {
        String trimmed = trimToNull(value);
        return trimmed != null && trimmed.startsWith(PREFIX);
    }

    public String raw() {
        return raw;
    }

    public String typeCode() {
        return typeCode;
    }

    public String token() {
        return token;
    }

    public Map<String, String> params() {
        return params;
    }

    public String param(String key) {
        return params.get(key);
    }

    private static String trimToNull(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
