/*
 * Normalizes a mini-app launch button from up to three JSON sources (button, inline keyboard,
 * enclosing source) into an immutable value. fromJson looks up each field under several key
 * spellings, in a fixed order of source objects, and drops blank or literal "null" text. It
 * returns null when neither a launch key nor a mini-app code can be found. JSON fields are held as
 * private copies and handed out as fresh copies, so no caller shares a mutable object with the
 * instance.
 */
package com.fennora.android.gxchat.model;

import android.net.Uri;

import org.json.JSONObject;

public final class GxChatMiniAppButtonInfo {
    private final String launchKey;
    private final String url;
    private final String code;
    private final String title;
    private final JSONObject raw;
    private final JSONObject webApp;

    private GxChatMiniAppButtonInfo(String launchKey, String url, String code, String title, JSONObject raw, JSONObject webApp) {
        String normalizedLaunchKey = trimToNull(launchKey);
        this.launchKey = normalizedLaunchKey == null ? null : normalizedLaunchKey;
        String normalizedUrl = trimToNull(url);
        this.url = normalizedUrl == null ? null : normalizedUrl;
        String normalizedCode = trimToNull(code);
        this.code = normalizedCode == null ? null : normalizedCode;
        // The title falls back to the code and then to "Web App", so a button with only a code
        // gets that code as its title.
        String normalizedTitle = firstNonEmpty(title, this.code, "Web App");
        this.title = normalizedTitle == null ? "Web App" : normalizedTitle;
        // copyObject turns null into an empty object, so raw is never null and actionFingerprint
        // can call raw.toString() without a check; webApp instead keeps null.
        this.raw = copyObject(raw);
        this.webApp = webApp == null ? null : copyObject(webApp);
    }

    public static GxChatMiniAppButtonInfo fromJson(String defaultTitle, JSONObject source, JSONObject button, JSONObject inlineKeyboard) {
        // The button wins over the inline keyboard; with both null there is nothing to read, so
        // null is returned.
        JSONObject safeButton = firstObject(button, inlineKeyboard);
        if (safeButton == null) {
            return null;
        }
        // The URL is searched in the button, then the inline keyboard, then the source, each under
        // five key spellings; the first non-blank value wins.
        String url = firstNonEmpty(
                optString(safeButton, "resolved_url"),
                optString(safeButton, "resolvedUrl"),
                optString(safeButton, "launch_url"),
                optString(safeButton, "launchUrl"),
                optString(safeButton, "url"),
                optString(inlineKeyboard, "resolved_url"),
                optString(inlineKeyboard, "resolvedUrl"),
                optString(inlineKeyboard, "launch_url"),
                optString(inlineKeyboard, "launchUrl"),
                optString(inlineKeyboard, "url"),
                optString(source, "resolved_url"),
                optString(source, "resolvedUrl"),
                optString(source, "launch_url"),
                optString(source, "launchUrl"),
                optString(source, "url")
        );
        String launchKey = firstNonEmpty(
                optString(safeButton, "launch_key"),
                optString(safeButton, "launchKey"),
                optString(safeButton, "gx_miniapp_launch"),
                optString(inlineKeyboard, "launch_key"),
                optString(inlineKeyboard, "launchKey"),
                optString(inlineKeyboard, "gx_miniapp_launch"),
                optString(source, "launch_key"),
                optString(source, "launchKey"),
                optString(source, "gx_miniapp_launch"),
                queryParamFromUrl(url, "gx_miniapp_launch")
        );
        // The code is read only from the chosen button object and the source, not from the inline
        // keyboard directly.
        String code = firstNonEmpty(
                optString(safeButton, "code"),
                optString(safeButton, "mini_app_code"),
                optString(safeButton, "miniAppCode"),
                optString(source, "code"),
                optString(source, "mini_app_code"),
                optString(source, "miniAppCode")
        );
        // With no real button object, a launch key is required; a code alone is not enough.
        if (launchKey == null && button == null) {
            return null;
        }
        if (launchKey == null && code == null) {
            return null;
        }
        String title = firstNonEmpty(optString(safeButton, "title"), optString(source, "title"), defaultTitle);
        // The chosen button object becomes raw and the inline keyboard becomes webApp.
        return new GxChatMiniAppButtonInfo(launchKey, url, code, title, safeButton, inlineKeyboard);
    }

    public String getLaunchKey() {
        return launchKey;
    }

    public String getUrl() {
        return url;
    }

    public String getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public JSONObject getRaw() {
        return copyObject(raw);
    }

    public JSONObject getWebApp() {
        return webApp == null ? null : copyObject(webApp);
    }

    /**
     * Joins the normalized fields and the raw JSON with "|" and hex-encodes the String hash, e.g.
     * key "k1", no code, no url, title "Web App", raw {} gives the hash of "k1|||Web App|{}".
     * Equal inputs always give an equal fingerprint.
     */
    public String actionFingerprint() {
        String rawText = nullToEmpty(launchKey) + "|" + nullToEmpty(code) + "|" + nullToEmpty(url) + "|" + title + "|" + raw.toString();
        return "mini_app:" + Integer.toHexString(rawText.hashCode());
    }

    private static String nullToEmpty(String value) {
        String trimmed = trimToNull(value);
        return trimmed == null ? "" : trimmed;
    }

    private static String queryParamFromUrl(String url, String key) {
        String normalizedUrl = trimToNull(url);
        if (normalizedUrl == null) return null;
        try {
            Uri uri = Uri.parse(normalizedUrl);
            // Android's Uri.getQueryParameter throws for opaque URIs such as "mailto:x"; the catch
            // turns that and any parse failure into null.
            return trimToNull(uri.getQueryParameter(key));
        } catch (Exception ignored) {
            return null;
        }
    }

    private static JSONObject firstObject(JSONObject... values) {
        if (values == null) return null;
        for (JSONObject value : values) {
            if (value != null) return value;
        }
        return null;
    }

    private static JSONObject copyObject(JSONObject value) {
        if (value == null) return new JSONObject();
        try {
            // A round trip through text gives a deep copy, so nested objects are not shared with
            // the caller.
            return new JSONObject(value.toString());
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    private static String optString(JSONObject object, String key) {
        if (object == null || !object.has(key) || object.isNull(key)) return null;
        Object value = object.opt(key);
        // Non-string values are converted with String.valueOf, so a numeric code 42 becomes "42";
        // JSON null was already excluded above.
        return value == null ? null : String.valueOf(value);
    }

    private static String firstNonEmpty(String... values) {
        if (values == null) return null;
        for (String value : values) {
            String normalized = trimToNull(value);
            if (normalized != null) return normalized;
        }
        return null;
    }

    private static String trimToNull(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        // Literal "null" in any case, e.g. " NULL ", counts as absent, as does blank text.
        if (trimmed.length() == 0 || "null".equalsIgnoreCase(trimmed)) return null;
        return trimmed;
    }
}
