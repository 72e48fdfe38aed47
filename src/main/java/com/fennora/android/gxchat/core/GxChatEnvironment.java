/*
 * Keeps the chat module's single Config in a volatile static field and derives every server
 * address and header from it. resolveUrl maps relative API paths onto the base URL and API prefix.
 * postJson uses it, adds the bearer token from the TokenProvider and the access header, and
 * returns the parsed JSON reply. getWebSocketUrl chooses between the realtime URL and null, which
 * means polling. Methods that read several fields copy config into a local first, so a concurrent
 * configure cannot mix two configs within them.
 */
package com.fennora.android.gxchat.core;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** The chat module's server: base URL and API prefix, the WebSocket runtime, the token and the access header. */
public final class GxChatEnvironment {

    public interface TokenProvider {
        String getToken(Context context);
    }

    /**
     * Starts with every field null and an empty prefix, so postJson throws "not configured" until
     * configure is called.
     */
    private static volatile Config config = new Config(null, null, null, null, null, null, null, null);

    private GxChatEnvironment() {
    }

    /** Points the module at a server; a null base URL leaves it unconfigured. */
    public static void configure(Config newConfig) {
        config = newConfig;
    }

    public static String getToken(Context context) {
        TokenProvider provider = config.tokenProvider;
        // The provider gets the application context. A blank token is turned into null, so no
        // Authorization header is sent.
        return provider == null ? null : trimToNull(provider.getToken(context.getApplicationContext()));
    }

    public static String getBaseUrl(Context context) {
        // The context is unused; returns the trimmed base URL or null.
        return config.baseUrl;
    }

    /** The WebSocket URL, with the token as the session mode asks; null means the client polls. */
    public static String getWebSocketUrl(Context context) {
        Config current = config;
        // An unset transport counts as "auto"; "poll", "polling" and "none" (in any case) switch
        // the socket off.
        String transport = current.webSocketTransport == null ? "auto" : current.webSocketTransport.toLowerCase();
        if (current.webSocketUrl == null || transport.equals("poll") || transport.equals("polling") || transport.equals("none")) {
            return null;
        }
        String token = getToken(context);
        // The token goes into the URL only when the session mode is "query", in any case, and a
        // token exists; otherwise the configured URL is returned unchanged.
        if (!"query".equalsIgnoreCase(current.webSocketSessionMode) || token == null) {
            return current.webSocketUrl;
        }
        try {
            return current.webSocketUrl + (current.webSocketUrl.contains("?") ? "&" : "?")
                    + "gx_session=" + URLEncoder.encode(token, StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            return current.webSocketUrl;
        }
    }

    /** http(s) URLs stay; a path goes against the base URL, a leading "/api" replaced by the API prefix. */
    public static String resolveUrl(Context context, String urlOrPath) {
        String value = trimToNull(urlOrPath);
        Config current = config;
        // Absolute URLs pass through unchanged. Without a base URL, a relative path is returned as
        // is, and postJson then rejects it.
        if (value == null || value.startsWith("http://") || value.startsWith("https://") || current.baseUrl == null) {
            return value;
        }
        // Trailing slashes are stripped so joining with a leading-slash path never doubles the
        // slash.
        String base = current.baseUrl.replaceFirst("/+$", "");
        String prefix = current.apiPrefix == null ? "" : current.apiPrefix;
        String path = value.startsWith("/") ? value : "/" + value;
        // With prefix "/gx", the path "/gx/Chat" is kept as it is. An empty prefix simply joins
        // base and path.
        if (prefix.isEmpty() || path.equals(prefix) || path.startsWith(prefix + "/")) {
            return base + path;
        }
        if (path.equals("/api") || path.startsWith("/api/")) {
            // Swaps "/api" for the prefix, e.g. prefix "/gx" turns "/api/Chat/list" into base +
            // "/gx/Chat/list".
            return base + prefix + path.substring("/api".length());
        }
        // Any other path gets the prefix in front, e.g. "/files/x" becomes base + "/gx/files/x".
        return base + prefix + path;
    }

    /** POSTs JSON with the bearer token and the access header; returns the envelope {success, data, ...}. */
    public static JSONObject postJson(Context context, String url, JSONObject payload) throws IOException, JSONException {
        String resolved = resolveUrl(context, url);
        // Only an absolute http(s) result can be requested; a null or relative result means the
        // base URL is unset.
        if (resolved == null || !(resolved.startsWith("http://") || resolved.startsWith("https://"))) {
            throw new IOException("GxChatEnvironment baseUrl is not configured");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(resolved).openConnection();
        connection.setRequestMethod("POST");
        // 20 s to connect and 60 s to read a reply.
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(60000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("Accept", "application/json");
        String token = getToken(context);
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        setAccessHeader(connection);
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write((payload == null ? new JSONObject() : payload).toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // A non-2xx reply that carries a JSON object is returned like a success, and the
            // caller reads its envelope; a body that is not an object throws with the status and
            // text.
            InputStream input = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
            String text = input == null ? "" : readUtf8(input).trim();
            if (!text.startsWith("{")) {
                throw new IOException("HTTP " + status + (text.isEmpty() ? " without response body" : ": " + text));
            }
            return new JSONObject(text);
        } finally {
            connection.disconnect();
        }
    }

    /** Sets the access header that every call to the server carries, when a key is configured. */
    public static void setAccessHeader(HttpURLConnection connection) {
        Config current = config;
        if (current.accessHeaderName != null && current.accessKey != null) {
            connection.setRequestProperty(current.accessHeaderName, current.accessKey);
        }
    }

    /**
     * Closes the stream it reads.
     */
    private static String readUtf8(InputStream input) throws IOException {
        try (InputStream in = input) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads until end of stream (-1).
            for (int length; (length = in.read(buffer)) >= 0; ) {
                output.write(buffer, 0, length);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String out = value.trim();
        return out.isEmpty() ? null : out;
    }

    /**
     * Immutable. Its fields are package-private and read directly by GxChatEnvironment. Every
     * string is trimmed to null in the constructor.
     */
    public static final class Config {
        final String baseUrl;
        final String apiPrefix;
        final String webSocketUrl;
        final String webSocketTransport;
        final String webSocketSessionMode;
        final String accessHeaderName;
        final String accessKey;
        final TokenProvider tokenProvider;

        /**
         * @param webSocketUrl the ws:// or wss:// URL of the realtime socket, without the token
         * @param webSocketSessionMode "query" puts the token into the URL as gx_session
         */
        public Config(String baseUrl, String apiPrefix, String webSocketUrl, String webSocketTransport,
                      String webSocketSessionMode, String accessHeaderName, String accessKey, TokenProvider tokenProvider) {
            this.baseUrl = trimToNull(baseUrl);
            String prefix = trimToNull(apiPrefix);
            // The prefix is normalized to one leading slash and no trailing slash, e.g. "api/v2/"
            // becomes "/api/v2"; a blank prefix becomes "".
            this.apiPrefix = prefix == null ? "" : (prefix.startsWith("/") ? prefix : "/" + prefix).replaceFirst("/+$", "");
            this.webSocketUrl = trimToNull(webSocketUrl);
            this.webSocketTransport = trimToNull(webSocketTransport);
            this.webSocketSessionMode = trimToNull(webSocketSessionMode);
            this.accessHeaderName = trimToNull(accessHeaderName);
            this.accessKey = trimToNull(accessKey);
            this.tokenProvider = tokenProvider;
        }
    }
}
