package com.fennora.android.gxserver;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable once built: every field is final, and each change goes through a with… copy that
 * reruns the private constructor's normalisation.
 */
public final class GxServerConfig {

    /**
     * The only schema fromServerManifest accepts; it is also the default when stored JSON has no
     * schema.
     */
    public static final String SCHEMA_GX_SERVER_V1 = "gx.server.v1";
    public static final String SOURCE_FILE = "file";
    public static final String SOURCE_QR = "qr";
    public static final String SOURCE_LINK = "link";
    public static final String SOURCE_MANUAL = "manual";
    public static final String SOURCE_PUBLIC = "public";

    /**
     * These keys are shared by the server manifest and the stored record, so changing one breaks
     * both fromServerManifest and fromJson for existing data.
     */
    static final String FIELD_ID = "id";
    static final String FIELD_SCHEMA = "schema";
    static final String FIELD_TITLE = "title";
    static final String FIELD_NAME = "name";
    static final String FIELD_DESCRIPTION = "description";
    static final String FIELD_SERVER_HOST = "server_host";
    static final String FIELD_MANIFEST_URL = "manifest_url";
    static final String FIELD_ICON = "icon";
    static final String FIELD_LOCKED = "locked";
    static final String FIELD_BASE_URL = "base_url";
    static final String FIELD_RUNTIME = "runtime";
    static final String FIELD_BACKEND = "backend";
    static final String FIELD_BACKEND_HOST = "host";
    static final String FIELD_API_PREFIX = "api_prefix";
    static final String FIELD_WS = "ws";
    static final String FIELD_WS_PATH = "path";
    static final String FIELD_WS_TRANSPORT = "transport";
    static final String FIELD_WS_SESSION_MODE = "session_mode";
    static final String FIELD_ACCESS = "access";
    static final String FIELD_ACCESS_MODE = "mode";
    static final String FIELD_ACCESS_REQUIRED = "required";
    static final String FIELD_ACCESS_HEADER = "header";
    static final String FIELD_SOURCE = "source";
    static final String FIELD_CONNECTED_AT = "connected_at";
    static final String FIELD_LAST_CHECKED_AT = "last_checked_at";
    /**
     * Tokens are written under this key only by toJson(true), and fromJson reads them from here.
     */
    static final String FIELD_TOKEN = "authorization_key";
    static final String FIELD_REFRESH_TOKEN = "refresh_token";
    static final String FIELD_LEGACY_TOKEN = "token";

    /**
     * Process-wide switch read by normalizeBaseUrl and normalizeServerManifestUrl; volatile so a
     * change on one thread is seen by the others. Configs already built are not checked again when
     * it changes.
     */
    private static volatile boolean cleartextHttpAllowed = false;

    private final String id;
    private final String schema;
    private final String title;
    private final String name;
    private final String description;
    /**
     * Always equal to runtimeBackendHost, because the constructor copies one into the other;
     * sameEndpoint and the token-keeping checks compare against this value.
     */
    private final String baseUrl;
    /**
     * Normalised public host of the server; it can differ from baseUrl when the manifest names a
     * separate backend host.
     */
    private final String serverHost;
    private final String manifestUrl;
    private final Icon icon;
    private final boolean locked;
    private final String runtimeBackendHost;
    private final String runtimeApiPrefix;
    private final String runtimeWsPath;
    private final String runtimeWsTransport;
    private final String runtimeWsSessionMode;
    private final String accessMode;
    private final boolean accessRequired;
    private final String accessHeader;
    private final String source;
    /**
     * Epoch milliseconds, clamped at 0; kept across manifest refreshes, while lastCheckedAt is
     * reset on each one.
     */
    private final long connectedAt;
    private final long lastCheckedAt;
    /**
     * Null when absent; hasToken tests only this null check, so the constructor's trimming is what
     * turns blank input into "no token".
     */
    private final String token;
    private final String refreshToken;

    public GxServerConfig(String id,
                          String name,
                          String baseUrl,
                          String token) {
        // Passes a null refresh token to the full public constructor.
        this(id, name, baseUrl, token, null);
    }

    public GxServerConfig(String id,
                          String name,
                          String baseUrl,
                          String token,
                          String refreshToken) {
        // Builds a manual config from one URL: that URL becomes the server host and the backend
        // host, title and name both fall back to the host part, and both timestamps are now. An
        // empty or non-https URL throws IllegalArgumentException from normalizeBaseUrl, unless
        // http is enabled.
        this(
                id,
                SCHEMA_GX_SERVER_V1,
                defaultName(name, normalizeBaseUrl(baseUrl)),
                defaultName(name, normalizeBaseUrl(baseUrl)),
                null,
                normalizeBaseUrl(baseUrl),
                normalizeBaseUrl(baseUrl),
                null,
                null,
                false,
                normalizeBaseUrl(baseUrl),
                "/api",
                "/ws",
                "auto",
                "query",
                "open",
                false,
                "X-GX-Server-Key",
                SOURCE_MANUAL,
                System.currentTimeMillis(),
                System.currentTimeMillis(),
                token,
                refreshToken
        );
    }

    private GxServerConfig(String id,
                           String schema,
                           String title,
                           String name,
                           String description,
                           String baseUrl,
                           String serverHost,
                           String manifestUrl,
                           Icon icon,
                           boolean locked,
                           String runtimeBackendHost,
                           String runtimeApiPrefix,
                           String runtimeWsPath,
                           String runtimeWsTransport,
                           String runtimeWsSessionMode,
                           String accessMode,
                           boolean accessRequired,
                           String accessHeader,
                           String source,
                           long connectedAt,
                           long lastCheckedAt,
                           String token,
                           String refreshToken) {
        // Fails fast on a blank id; all other text fields get a fallback or become null instead of
        // failing.
        this.id = requireValue(id, "id сервера обязателен");
        this.schema = defaultString(schema, SCHEMA_GX_SERVER_V1);
        // Only validated; the stored base URL is the runtime backend host.
        normalizeBaseUrl(baseUrl);
        // Throws when serverHost is null or blank, so every factory must resolve a host before it
        // calls this constructor.
        String normalizedServerHost = normalizeBaseUrl(serverHost);
        String normalizedBackend = normalizeBaseUrl(runtimeBackendHost);
        this.title = defaultName(title, normalizedServerHost);
        this.name = defaultName(name, normalizedServerHost);
        this.description = trimToNull(description);
        this.baseUrl = normalizedBackend;
        this.serverHost = normalizedServerHost;
        this.manifestUrl = trimToNull(manifestUrl);
        this.icon = icon;
        this.locked = locked;
        this.runtimeBackendHost = this.baseUrl;
        // Example: an "api/" prefix becomes "/api", and a blank or "/" prefix falls back to
        // "/api".
        this.runtimeApiPrefix = normalizePath(runtimeApiPrefix, "/api");
        this.runtimeWsPath = normalizePath(runtimeWsPath, "/ws");
        this.runtimeWsTransport = defaultString(runtimeWsTransport, "auto");
        this.runtimeWsSessionMode = defaultString(runtimeWsSessionMode, "query");
        // The mode fallback is read before accessRequired is stored, so a locked server with no
        // stated mode reads as "locked".
        this.accessMode = defaultString(accessMode, accessRequired || locked ? "locked" : "open");
        // A locked server always requires access, even when the source said required=false.
        this.accessRequired = accessRequired || locked;
        this.accessHeader = trimToNull(accessHeader);
        this.source = defaultString(source, SOURCE_MANUAL);
        this.connectedAt = Math.max(0L, connectedAt);
        this.lastCheckedAt = Math.max(0L, lastCheckedAt);
        this.token = trimToNull(token);
        this.refreshToken = trimToNull(refreshToken);
    }

    /**
     * Uses a null refresh token.
     */
    public static GxServerConfig create(String name, String baseUrl, String token) {
        return create(name, baseUrl, token, null);
    }

    /**
     * Each call gets a fresh random UUID, so creating twice for the same URL yields two configs
     * that sameEndpoint treats as equal.
     */
    public static GxServerConfig create(String name, String baseUrl, String token, String refreshToken) {
        String normalizedBase = normalizeBaseUrl(baseUrl);
        return new GxServerConfig(
                UUID.randomUUID().toString(),
                defaultName(name, normalizedBase),
                normalizedBase,
                token,
                refreshToken
        );
    }

    /**
     * Turns a server manifest into a config, and refreshes it when existing is given. It throws
     * IllegalArgumentException with a readable message on an error response, a missing or unknown
     * schema, a missing server object or when no usable host can be found.
     */
    public static GxServerConfig fromServerManifest(JSONObject root,
                                                   String manifestUrl,
                                                   String source,
                                                   GxServerConfig existing) {
        // A missing "success" counts as false, so a manifest without it is rejected, and the
        // server's "err" text becomes the message when present.
        if (!root.optBoolean("success", false)) {
            throw new IllegalArgumentException(defaultString(root.optString("err", null), "Сервер вернул ошибку"));
        }

        String schema = requireValue(root.optString(FIELD_SCHEMA, null),
                "Неподдерживаемая конфигурация сервера: schema отсутствует");
        if (!SCHEMA_GX_SERVER_V1.equals(schema)) {
            throw new IllegalArgumentException("Неподдерживаемая schema: " + schema);
        }

        JSONObject server = root.optJSONObject("server");
        if (server == null) {
            throw new IllegalArgumentException("Конфигурация сервера не содержит server");
        }

        JSONObject runtime = root.optJSONObject(FIELD_RUNTIME);
        JSONObject runtimeBackend = runtime == null ? null : runtime.optJSONObject(FIELD_BACKEND);
        JSONObject runtimeWs = runtime == null ? null : runtime.optJSONObject(FIELD_WS);
        JSONObject access = root.optJSONObject(FIELD_ACCESS);

        String manifestHost = hostFromManifestUrl(manifestUrl);
        // Host priority: server.host, then the manifest origin, then runtime.backend.host. The
        // backend falls back the other way, to the server host, so with no backend host both are
        // the same.
        String declaredServerHost = firstNonNull(server.optString("host", null), manifestHost);
        String declaredBackendHost = runtimeBackend == null ? null : runtimeBackend.optString(FIELD_BACKEND_HOST, null);
        // If none of the three hosts is present, normalizeBaseUrl(null) throws, and the manifest
        // is rejected.
        String serverHost = normalizeBaseUrl(
                firstNonNull(declaredServerHost, declaredBackendHost)
        );
        String runtimeHost = normalizeBaseUrl(
                firstNonNull(declaredBackendHost, serverHost)
        );
        long now = System.currentTimeMillis();
        boolean locked = server.optBoolean(FIELD_LOCKED, false);
        // With no access object, required stays false here, but the constructor still forces it on
        // for a locked server. With an access object that omits "required", the locked flag is
        // used as the default.
        boolean required = access != null && access.optBoolean(FIELD_ACCESS_REQUIRED, locked);

        // Keeps the existing id and connectedAt so a refresh updates the same entry, while
        // lastCheckedAt always becomes now.
        return new GxServerConfig(
                existing == null ? UUID.randomUUID().toString() : existing.id,
                schema,
                firstNonNull(server.optString(FIELD_TITLE, null), server.optString(FIELD_NAME, null), serverHost),
                firstNonNull(server.optString(FIELD_NAME, null), server.optString(FIELD_TITLE, null), serverHost),
                server.optString(FIELD_DESCRIPTION, null),
                runtimeHost,
                serverHost,
                manifestUrl,
                Icon.fromJson(server.optJSONObject(FIELD_ICON)),
                locked,
                runtimeHost,
                runtimeBackend == null ? "/api" : runtimeBackend.optString(FIELD_API_PREFIX, "/api"),
                runtimeWs == null ? "/ws" : runtimeWs.optString(FIELD_WS_PATH, "/ws"),
                runtimeWs == null ? "auto" : runtimeWs.optString(FIELD_WS_TRANSPORT, "auto"),
                runtimeWs == null ? "query" : runtimeWs.optString(FIELD_WS_SESSION_MODE, "query"),
                access == null ? (required || locked ? "locked" : "open") : access.optString(FIELD_ACCESS_MODE, required || locked ? "locked" : "open"),
                required,
                access == null ? "X-GX-Server-Key" : access.optString(FIELD_ACCESS_HEADER, "X-GX-Server-Key"),
                source,
                existing == null ? now : existing.connectedAt,
                now,
                existing == null || !runtimeHost.equals(existing.baseUrl) ? null : existing.token,
                existing == null || !runtimeHost.equals(existing.baseUrl) ? null : existing.refreshToken
        );
    }

    public String getId() {
        return id;
    }

    public String getSchema() {
        return schema;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

    /**
     * The constructor never leaves title null, so this falls back to name only when a title holds
     * blank text.
     */
    public String getDisplayTitle() {
        String value = trimToNull(title);
        return value == null ? name : value;
    }

    public String getDescription() {
        return description;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getServerHost() {
        return serverHost;
    }

    public String getManifestUrl() {
        return manifestUrl;
    }

    public Icon getIcon() {
        return icon;
    }

    /**
     * Null when there is no icon; otherwise the largest stored variant, as picked by Icon.bestUrl.
     */
    public String getBestIconUrl() {
        return icon == null ? null : icon.bestUrl();
    }

    /**
     * Null when there is no icon, or when the icon has only medium or large variants.
     */
    public String getCompactIconUrl() {
        return icon == null ? null : icon.compactUrl();
    }

    public boolean isLocked() {
        return locked;
    }

    public String getRuntimeBackendHost() {
        return runtimeBackendHost;
    }

    public String getRuntimeApiPrefix() {
        return runtimeApiPrefix;
    }

    public String getApiBaseUrl() {
        return runtimeBackendHost.replaceFirst("/+$", "") + runtimeApiPrefix;
    }

    /**
     * Delegates to resolveRuntimeUrl, which normalises the host again and so can throw if
     * cleartext HTTP was switched off after this config was built.
     */
    public String resolveApiUrl(String endpoint) {
        return resolveRuntimeUrl(runtimeBackendHost, runtimeApiPrefix, endpoint);
    }

    public String getWebSocketBaseUrl() {
        String base = runtimeBackendHost.replaceFirst("/+$", "");
        if (base.startsWith("https://")) {
            base = "wss://" + base.substring("https://".length());
        } else if (base.startsWith("http://")) {
            base = "ws://" + base.substring("http://".length());
        } else {
            base = "wss://" + base;
        }
        return base + runtimeWsPath;
    }

    public String getRuntimeWsPath() {
        return runtimeWsPath;
    }

    public String getRuntimeWsTransport() {
        return runtimeWsTransport;
    }

    public String getRuntimeWsSessionMode() {
        return runtimeWsSessionMode;
    }

    public String getAccessMode() {
        return accessMode;
    }

    public boolean isAccessRequired() {
        return accessRequired;
    }

    public String getAccessHeader() {
        return accessHeader;
    }

    public String getSource() {
        return source;
    }

    public long getConnectedAt() {
        return connectedAt;
    }

    public long getLastCheckedAt() {
        return lastCheckedAt;
    }

    public String getToken() {
        return token;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * Changes name and URL together; title and name are reset to the new name (or host), and the
     * URL replaces the server host, base URL and backend host. Tokens survive only when the
     * normalised URL equals the current baseUrl, so pointing at a new host logs out.
     */
    public GxServerConfig withValues(String name, String baseUrl) {
        String normalizedBase = normalizeBaseUrl(baseUrl);
        String nextToken = normalizedBase.equals(this.baseUrl) ? this.token : null;
        String nextRefreshToken = normalizedBase.equals(this.baseUrl) ? this.refreshToken : null;
        return new GxServerConfig(
                id,
                schema,
                defaultName(name, normalizedBase),
                defaultName(name, normalizedBase),
                description,
                normalizedBase,
                normalizedBase,
                manifestUrl,
                icon,
                locked,
                normalizedBase,
                runtimeApiPrefix,
                runtimeWsPath,
                runtimeWsTransport,
                runtimeWsSessionMode,
                accessMode,
                accessRequired,
                accessHeader,
                source,
                connectedAt,
                lastCheckedAt,
                nextToken,
                nextRefreshToken
        );
    }

    /**
     * Sets the access token as given, and keeps the old refresh token only when the URL is
     * unchanged.
     */
    public GxServerConfig withValues(String name, String baseUrl, String token) {
        String normalizedBase = normalizeBaseUrl(baseUrl);
        return withValues(name, normalizedBase, token, normalizedBase.equals(this.baseUrl) ? this.refreshToken : null);
    }

    /**
     * Takes both tokens as given, with no host comparison; otherwise it rebuilds the same way as
     * the two-argument form.
     */
    public GxServerConfig withValues(String name, String baseUrl, String token, String refreshToken) {
        String normalizedBase = normalizeBaseUrl(baseUrl);
        return new GxServerConfig(
                id,
                schema,
                defaultName(name, normalizedBase),
                defaultName(name, normalizedBase),
                description,
                normalizedBase,
                normalizedBase,
                manifestUrl,
                icon,
                locked,
                normalizedBase,
                runtimeApiPrefix,
                runtimeWsPath,
                runtimeWsTransport,
                runtimeWsSessionMode,
                accessMode,
                accessRequired,
                accessHeader,
                source,
                connectedAt,
                lastCheckedAt,
                token,
                refreshToken
        );
    }

    /**
     * Keeps the current refresh token; passing null clears only the access token.
     */
    public GxServerConfig withToken(String newToken) {
        return withTokens(newToken, refreshToken);
    }

    public GxServerConfig withRefreshToken(String newRefreshToken) {
        return withTokens(token, newRefreshToken);
    }

    /**
     * Copies every other field unchanged; a null or blank argument clears that token after the
     * constructor trims it.
     */
    public GxServerConfig withTokens(String newToken, String newRefreshToken) {
        return new GxServerConfig(
                id,
                schema,
                title,
                name,
                description,
                baseUrl,
                serverHost,
                manifestUrl,
                icon,
                locked,
                runtimeBackendHost,
                runtimeApiPrefix,
                runtimeWsPath,
                runtimeWsTransport,
                runtimeWsSessionMode,
                accessMode,
                accessRequired,
                accessHeader,
                source,
                connectedAt,
                lastCheckedAt,
                newToken,
                newRefreshToken
        );
    }

    /**
     * Sets connectedAt and lastCheckedAt to the same instant.
     */
    public GxServerConfig withConnectedNow() {
        long now = System.currentTimeMillis();
        return new GxServerConfig(
                id,
                schema,
                title,
                name,
                description,
                baseUrl,
                serverHost,
                manifestUrl,
                icon,
                locked,
                runtimeBackendHost,
                runtimeApiPrefix,
                runtimeWsPath,
                runtimeWsTransport,
                runtimeWsSessionMode,
                accessMode,
                accessRequired,
                accessHeader,
                source,
                now,
                now,
                token,
                refreshToken
        );
    }

    public boolean hasToken() {
        return token != null;
    }

    public boolean hasRefreshToken() {
        return refreshToken != null;
    }

    /**
     * Two configs count as the same endpoint when either the server host or the backend URL
     * matches as exact, case-sensitive text after normalisation.
     */
    public boolean sameEndpoint(GxServerConfig other) {
        if (other == null) {
            return false;
        }
        return serverHost.equals(other.serverHost)
                || baseUrl.equals(other.baseUrl);
    }

    /**
     * Tokens are left out by default, so this form can be shown or exported without them.
     */
    JSONObject toJson() throws JSONException {
        return toJson(false);
    }

    /**
     * Writes the layout fromJson reads: base_url and runtime.backend.host hold the same value, and
     * null optional fields are omitted rather than written as null.
     */
    JSONObject toJson(boolean includeSecrets) throws JSONException {
        JSONObject root = new JSONObject();
        root.put(FIELD_ID, id);
        root.put(FIELD_SCHEMA, schema);
        root.put(FIELD_TITLE, title);
        root.put(FIELD_NAME, name);
        root.put(FIELD_BASE_URL, baseUrl);
        root.put(FIELD_SERVER_HOST, serverHost);
        if (description != null) {
            root.put(FIELD_DESCRIPTION, description);
        }
        if (manifestUrl != null) {
            root.put(FIELD_MANIFEST_URL, manifestUrl);
        }
        if (icon != null) {
            root.put(FIELD_ICON, icon.toJson());
        }
        root.put(FIELD_LOCKED, locked);

        JSONObject backend = new JSONObject();
        backend.put(FIELD_BACKEND_HOST, runtimeBackendHost);
        backend.put(FIELD_API_PREFIX, runtimeApiPrefix);

        JSONObject ws = new JSONObject();
        ws.put(FIELD_WS_PATH, runtimeWsPath);
        ws.put(FIELD_WS_TRANSPORT, runtimeWsTransport);
        ws.put(FIELD_WS_SESSION_MODE, runtimeWsSessionMode);

        JSONObject runtime = new JSONObject();
        runtime.put(FIELD_BACKEND, backend);
        runtime.put(FIELD_WS, ws);
        root.put(FIELD_RUNTIME, runtime);

        JSONObject access = new JSONObject();
        access.put(FIELD_ACCESS_MODE, accessMode);
        access.put(FIELD_ACCESS_REQUIRED, accessRequired);
        if (accessHeader != null) {
            access.put(FIELD_ACCESS_HEADER, accessHeader);
        }
        root.put(FIELD_ACCESS, access);

        root.put(FIELD_SOURCE, source);
        root.put(FIELD_CONNECTED_AT, connectedAt);
        root.put(FIELD_LAST_CHECKED_AT, lastCheckedAt);
        // Tokens appear only when includeSecrets is true and the token is present.
        if (includeSecrets && token != null) {
            root.put(FIELD_TOKEN, token);
        }
        if (includeSecrets && refreshToken != null) {
            root.put(FIELD_REFRESH_TOKEN, refreshToken);
        }
        return root;
    }

    static GxServerConfig fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        String id = trimToNull(json.optString(FIELD_ID, null));
        String baseUrl = trimToNull(json.optString(FIELD_BASE_URL, null));
        if (id == null || baseUrl == null) {
            return null;
        }
        try {
            String normalizedBase = normalizeBaseUrl(baseUrl);
            JSONObject runtime = json.optJSONObject(FIELD_RUNTIME);
            JSONObject runtimeBackend = runtime == null ? null : runtime.optJSONObject(FIELD_BACKEND);
            JSONObject runtimeWs = runtime == null ? null : runtime.optJSONObject(FIELD_WS);
            JSONObject access = json.optJSONObject(FIELD_ACCESS);
            // A stored server_host is used as is and normalised later by the constructor, and a
            // record without one falls back to base_url.
            String serverHost = firstNonNull(json.optString(FIELD_SERVER_HOST, null), normalizedBase);
            String runtimeBackendHost = runtimeBackend == null
                    ? normalizedBase
                    : runtimeBackend.optString(FIELD_BACKEND_HOST, normalizedBase);
            boolean locked = json.optBoolean(FIELD_LOCKED, false);
            // Same rule as the manifest: required defaults to locked only when an access object
            // exists, and the constructor then forces it on for locked records.
            boolean accessRequired = access != null
                    && access.optBoolean(FIELD_ACCESS_REQUIRED, locked);

            return new GxServerConfig(
                    id,
                    json.optString(FIELD_SCHEMA, SCHEMA_GX_SERVER_V1),
                    json.optString(FIELD_TITLE, json.optString(FIELD_NAME, null)),
                    json.optString(FIELD_NAME, json.optString(FIELD_TITLE, null)),
                    json.optString(FIELD_DESCRIPTION, null),
                    normalizedBase,
                    serverHost,
                    json.optString(FIELD_MANIFEST_URL, null),
                    Icon.fromJson(json.optJSONObject(FIELD_ICON)),
                    locked,
                    runtimeBackendHost,
                    runtimeBackend == null ? "/api" : runtimeBackend.optString(FIELD_API_PREFIX, "/api"),
                    runtimeWs == null ? "/ws" : runtimeWs.optString(FIELD_WS_PATH, "/ws"),
                    runtimeWs == null ? "auto" : runtimeWs.optString(FIELD_WS_TRANSPORT, "auto"),
                    runtimeWs == null ? "query" : runtimeWs.optString(FIELD_WS_SESSION_MODE, "query"),
                    access == null ? (accessRequired || locked ? "locked" : "open") : access.optString(FIELD_ACCESS_MODE, accessRequired || locked ? "locked" : "open"),
                    accessRequired,
                    access == null ? "X-GX-Server-Key" : access.optString(FIELD_ACCESS_HEADER, "X-GX-Server-Key"),
                    json.optString(FIELD_SOURCE, SOURCE_MANUAL),
                    json.optLong(FIELD_CONNECTED_AT, 0L),
                    json.optLong(FIELD_LAST_CHECKED_AT, 0L),
                    json.optString(FIELD_TOKEN, null),
                    json.optString(FIELD_REFRESH_TOKEN, null)
            );
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Affects only URLs normalised after the call, including those in later fromJson loads.
     */
    public static void setCleartextHttpAllowed(boolean allowed) {
        cleartextHttpAllowed = allowed;
    }

    public static boolean isCleartextHttpAllowed() {
        return cleartextHttpAllowed;
    }

    public static String normalizeBaseUrl(String baseUrl) {
        String value = trimToNull(baseUrl);
        if (value == null) {
            throw new IllegalArgumentException("URL сервера обязателен");
        }
        value = value.replaceAll("/+$", "");
        if (value.startsWith("https://")) {
            return value;
        }
        if (value.startsWith("http://")) {
            if (!cleartextHttpAllowed) {
                throw new IllegalArgumentException(
                        "В production разрешён только HTTPS. HTTP можно включить явно только для debug-сборки."
                );
            }
            return value;
        }
        throw new IllegalArgumentException(
                "URL должен начинаться с https://" + (cleartextHttpAllowed ? " или http://" : "")
        );
    }

    public static String normalizeServerManifestUrl(String value) {
        String result = trimToNull(value);
        if (result == null) {
            throw new IllegalArgumentException("Ссылка на сервер обязательна");
        }
        if (result.startsWith("{")) {
            throw new IllegalArgumentException(
                    "JSON-конфигурацию нужно загрузить как файл. Вручную укажите ссылку на сервер."
            );
        }

        if (!result.startsWith("https://") && !result.startsWith("http://")) {
            result = "https://" + result;
        }

        if (result.startsWith("http://") && !cleartextHttpAllowed) {
            throw new IllegalArgumentException(
                    "В production разрешён только HTTPS. HTTP можно включить явно только для debug-сборки."
            );
        }

        try {
            URL url = new URL(result);
            String path = url.getPath() == null ? "" : url.getPath().replaceAll("/+$", "");
            if (path.toLowerCase(Locale.US).endsWith("/gx/server")) {
                return result.replaceAll("/(?=\\?|#|$)", "");
            }
        } catch (MalformedURLException ignored) {
            // Дополним ссылку на следующем шаге.
        }

        // The query and fragment are dropped before the suffix is added, or the suffix would land
        // inside them.
        String manifestUrl = stripQueryAndFragment(result).replaceAll("/+$", "") + "/gx/server";
        try {
            URL parsedManifestUrl = new URL(manifestUrl);
            if (trimToNull(parsedManifestUrl.getProtocol()) == null || trimToNull(parsedManifestUrl.getHost()) == null) {
                throw new MalformedURLException("host отсутствует");
            }
            return manifestUrl;
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Ссылка на сервер не распознана");
        }
    }

    /**
     * Cuts at whichever of "?" or "#" comes first. Example: "u#f?q" is cut at "#" and gives "u";
     * with neither character the value is returned whole.
     */
    private static String stripQueryAndFragment(String value) {
        int end = value.indexOf('?');
        int hash = value.indexOf('#');
        if (end < 0 || hash >= 0 && hash < end) {
            end = hash;
        }
        return end >= 0 ? value.substring(0, end) : value;
    }

    public static String defaultName(String name, String baseUrl) {
        String clean = trimToNull(name);
        if (clean != null) {
            return clean;
        }
        String host = baseUrl.replaceFirst("^https?://", "");
        int slash = host.indexOf('/');
        if (slash >= 0) {
            host = host.substring(0, slash);
        }
        return host.isEmpty() ? "GX server" : host;
    }

    /**
     * Also treats the literal text "null" in any case as absent, so a JSON null read as text does
     * not become a name or a token.
     */
    public static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() || "null".equalsIgnoreCase(trimmed) ? null : trimmed;
    }

    private static String requireValue(String value, String message) {
        String cleanValue = trimToNull(value);
        if (cleanValue == null) {
            throw new IllegalArgumentException(message);
        }
        return cleanValue;
    }

    private static String defaultString(String value, String fallback) {
        String cleanValue = trimToNull(value);
        return cleanValue == null ? fallback : cleanValue;
    }

    private static String firstNonNull(String first, String second) {
        String cleanFirst = trimToNull(first);
        if (cleanFirst != null) {
            return cleanFirst;
        }
        return trimToNull(second);
    }

    /**
     * Unlike the two-argument form, the third value is returned without trimming.
     */
    private static String firstNonNull(String first, String second, String third) {
        String result = firstNonNull(first, second);
        return result == null ? third : result;
    }

    /**
     * Trims, drops trailing slashes and adds a leading slash, e.g. "v2/" gives "/v2". Blank text
     * or "/" alone gives the fallback.
     */
    private static String normalizePath(String value, String fallback) {
        String clean = trimToNull(value);
        if (clean == null) {
            return fallback;
        }
        clean = clean.replaceAll("/+$", "");
        if (clean.isEmpty()) {
            return fallback;
        }
        return clean.startsWith("/") ? clean : "/" + clean;
    }

    static String resolveRuntimeUrl(String backendHost, String runtimeApiPrefix, String url) {
        String host = normalizeBaseUrl(backendHost).replaceFirst("/+$", "");
        // An empty fallback here, unlike the constructor's "/api", means a missing prefix adds
        // nothing.
        String prefix = normalizePath(runtimeApiPrefix, "");
        String raw = trimToNull(url);
        if (raw == null) {
            return prefix.isEmpty() ? host : host + prefix;
        }
        if (raw.startsWith("http://") || raw.startsWith("https://")) {
            return raw;
        }
        if (!raw.startsWith("/")) {
            raw = "/" + raw.replaceFirst("^/+", "");
        }
        if (prefix.isEmpty()) {
            return host + raw;
        }
        // A path that already carries the prefix is not given it twice.
        if (raw.equals(prefix) || raw.startsWith(prefix + "/")) {
            return host + raw;
        }
        // Paths written against the default "/api" prefix are moved onto the configured prefix, so
        // callers can keep "/api/…" endpoints.
        if (raw.equals("/api") || raw.startsWith("/api/")) {
            return host + prefix + raw.substring("/api".length());
        }
        return host + prefix + raw;
    }

    private static String hostFromManifestUrl(String manifestUrl) {
        String manifestValue = trimToNull(manifestUrl);
        if (manifestValue == null) {
            return null;
        }
        try {
            URL url = new URL(manifestValue);
            String protocol = url.getProtocol();
            String host = url.getHost();
            if (trimToNull(protocol) == null || trimToNull(host) == null) {
                return null;
            }
            int port = url.getPort();
            return protocol + "://" + host + (port > 0 ? ":" + port : "");
        } catch (MalformedURLException ignored) {
            return null;
        }
    }

    /**
     * Icon variants taken from a manifest or stored record, with all text trimmed to null and
     * sizes clamped at 0.
     */
    public static final class Icon {
        static final String FIELD_ICON_NAME = "name";
        static final String FIELD_ICON_URL = "url";
        static final String FIELD_ICON_TINY = "tiny";
        static final String FIELD_ICON_SMALL = "small";
        static final String FIELD_ICON_COMPACT = "compact";
        static final String FIELD_ICON_MEDIUM = "medium";
        static final String FIELD_ICON_LARGE = "large";
        static final String FIELD_ICON_WIDTH = "width";
        static final String FIELD_ICON_HEIGHT = "height";
        static final String FIELD_ICON_ALT_TEXT = "alt_text";
        static final String FIELD_ICON_TYPE = "type";
        static final String FIELD_ICON_DATE = "date";

        private final String name;
        private final String url;
        private final String tiny;
        private final String small;
        private final String compact;
        private final String medium;
        private final String large;
        private final int width;
        private final int height;
        private final String altText;
        private final String type;
        private final String date;

        private Icon(String name,
                     String url,
                     String tiny,
                     String small,
                     String compact,
                     String medium,
                     String large,
                     int width,
                     int height,
                     String altText,
                     String type,
                     String date) {
            this.name = trimToNull(name);
            this.url = trimToNull(url);
            this.tiny = trimToNull(tiny);
            this.small = trimToNull(small);
            this.compact = trimToNull(compact);
            this.medium = trimToNull(medium);
            this.large = trimToNull(large);
            this.width = Math.max(0, width);
            this.height = Math.max(0, height);
            this.altText = trimToNull(altText);
            this.type = trimToNull(type);
            this.date = trimToNull(date);
        }

        /**
         * Returns null when none of the six URL fields is set, so a config never holds an icon
         * that cannot be shown.
         */
        static Icon fromJson(JSONObject json) {
            if (json == null) {
                return null;
            }
            Icon icon = new Icon(
                    json.optString(FIELD_ICON_NAME, null),
                    json.optString(FIELD_ICON_URL, null),
                    json.optString(FIELD_ICON_TINY, null),
                    json.optString(FIELD_ICON_SMALL, null),
                    json.optString(FIELD_ICON_COMPACT, null),
                    json.optString(FIELD_ICON_MEDIUM, null),
                    json.optString(FIELD_ICON_LARGE, null),
                    json.optInt(FIELD_ICON_WIDTH, 0),
                    json.optInt(FIELD_ICON_HEIGHT, 0),
                    json.optString(FIELD_ICON_ALT_TEXT, null),
                    json.optString(FIELD_ICON_TYPE, null),
                    json.optString(FIELD_ICON_DATE, null)
            );
            return icon.bestUrl() == null ? null : icon;
        }

        /**
         * Writes only fields that are set, and sizes only when above 0, so fromJson reads back the
         * same values.
         */
        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            if (name != null) {
                json.put(FIELD_ICON_NAME, name);
            }
            if (url != null) {
                json.put(FIELD_ICON_URL, url);
            }
            if (tiny != null) {
                json.put(FIELD_ICON_TINY, tiny);
            }
            if (small != null) {
                json.put(FIELD_ICON_SMALL, small);
            }
            if (compact != null) {
                json.put(FIELD_ICON_COMPACT, compact);
            }
            if (medium != null) {
                json.put(FIELD_ICON_MEDIUM, medium);
            }
            if (large != null) {
                json.put(FIELD_ICON_LARGE, large);
            }
            if (width > 0) {
                json.put(FIELD_ICON_WIDTH, width);
            }
            if (height > 0) {
                json.put(FIELD_ICON_HEIGHT, height);
            }
            if (altText != null) {
                json.put(FIELD_ICON_ALT_TEXT, altText);
            }
            if (type != null) {
                json.put(FIELD_ICON_TYPE, type);
            }
            if (date != null) {
                json.put(FIELD_ICON_DATE, date);
            }
            return json;
        }

        /**
         * Prefers medium, then large, compact, small, tiny and finally the plain url.
         */
        public String bestUrl() {
            if (medium != null) {
                return medium;
            }
            if (large != null) {
                return large;
            }
            if (compact != null) {
                return compact;
            }
            if (small != null) {
                return small;
            }
            if (tiny != null) {
                return tiny;
            }
            return url;
        }

        /**
         * Prefers the smallest variant: tiny, small, compact, then url. It never returns medium or
         * large, so an icon holding only those gives null here while bestUrl does not.
         */
        public String compactUrl() {
            if (tiny != null) {
                return tiny;
            }
            if (small != null) {
                return small;
            }
            if (compact != null) {
                return compact;
            }
            return url;
        }
    }
}
