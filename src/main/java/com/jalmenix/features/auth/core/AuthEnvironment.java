/*
 * Holds the auth module's settings for the whole process in static volatile fields: host override,
 * API prefix, extra-header provider and token store. apiUrl joins host, prefix and a request path;
 * ServerApi asks getExtraHeaders on each request; getTokenStore falls back to a
 * SharedPreferences-backed store while none is set. Getters read each field once into a local, so
 * a concurrent setter cannot change a value halfway through a call. trimToNull turns blank strings
 * and the literal "null" into null.
 */
package com.jalmenix.features.auth.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.Map;

/** The auth module's server: host, API prefix, extra headers and the token store. */
public final class AuthEnvironment {

    /**
     * Queried on every ServerApi request made with a context; a null return means no extra
     * headers.
     */
    public interface ExtraHeadersProvider {
        Map<String, String> getHeaders(Context context);
    }

    /**
     * Null means no server; volatile so a host set on one thread is seen by request threads.
     */
    private static volatile String hostOverride;
    private static volatile String apiPrefix = "/api";
    private static volatile ExtraHeadersProvider extraHeadersProvider;
    private static volatile GxAuthTokenStore tokenStore;

    private AuthEnvironment() {
    }

    /** The configured host, without a trailing slash; "" while no server is configured. */
    public static String getHost(Context context) {
        // The context is not used; all trailing slashes go, so a host ending in "//" loses both.
        String host = trimToNull(hostOverride);
        return host == null ? "" : host.replaceFirst("/+$", "");
    }

    public static void setHost(String host) {
        // A blank or "null" value clears the override, just like clearHostOverride.
        hostOverride = trimToNull(host);
    }

    public static void clearHostOverride() {
        hostOverride = null;
    }

    public static void setApiPrefix(String prefix) {
        // Null or blank restores "/api"; "v2/" becomes "/v2"; "/" strips down to "", which means
        // no prefix.
        String value = trimToNull(prefix);
        if (value == null) {
            apiPrefix = "/api";
            return;
        }
        value = value.replaceAll("/+$", "");
        apiPrefix = value.isEmpty() || value.startsWith("/") ? value : "/" + value;
    }

    /** Host + API prefix + path; a leading "/api" segment is replaced by the configured prefix. */
    public static String apiUrl(Context context, String path) {
        // A null or blank path becomes "/".
        String value = trimToNull(path);
        if (value == null) {
            value = "/";
        }
        // Absolute URLs pass through unchanged, with neither host nor prefix added.
        if (value.startsWith("http://") || value.startsWith("https://")) {
            return value;
        }
        // With no host this is "", so the result is a bare path, which ServerApi rejects.
        String base = getHost(context);
        String prefix = apiPrefix;
        if (!value.startsWith("/")) {
            value = "/" + value;
        }
        // With prefix "/v2", "/v2/users" is kept as is; an empty prefix keeps every path.
        if (prefix.isEmpty() || value.equals(prefix) || value.startsWith(prefix + "/")) {
            return base + value;
        }
        // With prefix "/v2", "/api/users" becomes host + "/v2/users"; "/apix" does not match and
        // is handled below.
        if (value.equals("/api") || value.startsWith("/api/")) {
            return base + prefix + value.substring("/api".length());
        }
        // With prefix "/v2", "/users" becomes host + "/v2/users".
        return base + prefix + value;
    }

    public static void setExtraHeadersProvider(ExtraHeadersProvider provider) {
        extraHeadersProvider = provider;
    }

    public static Map<String, String> getExtraHeaders(Context context) {
        ExtraHeadersProvider provider = extraHeadersProvider;
        Map<String, String> headers = provider == null ? null : provider.getHeaders(context);
        // The provider's map is returned as is; only a null becomes an empty map.
        return headers == null ? Collections.<String, String>emptyMap() : headers;
    }

    public static void setTokenStore(GxAuthTokenStore store) {
        tokenStore = store;
    }

    /** The store set by the host app, or one in the auth module's own preferences. */
    public static GxAuthTokenStore getTokenStore() {
        GxAuthTokenStore store = tokenStore;
        return store != null ? store : DefaultTokenStore.INSTANCE;
    }

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        // Matches "null" in any case, e.g. "NULL".
        return trimmed.isEmpty() || "null".equalsIgnoreCase(trimmed) ? null : trimmed;
    }

    /**
     * One value per key: the login argument is ignored, so a save for another login overwrites the
     * previous token. None of its methods throw IOException.
     */
    private static final class DefaultTokenStore implements GxAuthTokenStore {
        static final DefaultTokenStore INSTANCE = new DefaultTokenStore();
        private static final String KEY_TOKEN = "authorization_token";
        private static final String KEY_REFRESH = "refresh_token";

        private static SharedPreferences prefs(Context context) {
            // The application context makes every caller's context reach the same "gx_auth_tokens"
            // file.
            return context.getApplicationContext().getSharedPreferences("gx_auth_tokens", Context.MODE_PRIVATE);
        }

        @Override
        public String readAuthorizationToken(Context context) {
            return prefs(context).getString(KEY_TOKEN, null);
        }

        @Override
        public String readRefreshToken(Context context) {
            return prefs(context).getString(KEY_REFRESH, null);
        }

        @Override
        public void saveAuthorizationToken(Context context, String login, String token) {
            // apply writes to disk in the background, but the new value is readable at once.
            prefs(context).edit().putString(KEY_TOKEN, token).apply();
        }

        @Override
        public void saveRefreshToken(Context context, String login, String token) {
            prefs(context).edit().putString(KEY_REFRESH, token).apply();
        }

        @Override
        public void clearAuthorizationToken(Context context) {
            prefs(context).edit().remove(KEY_TOKEN).apply();
        }

        @Override
        public void clearRefreshToken(Context context) {
            prefs(context).edit().remove(KEY_REFRESH).apply();
        }
    }
}
