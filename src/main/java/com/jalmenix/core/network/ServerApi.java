/*
 * Sends one HTTP request per call and returns the response body parsed as a JSON object.
 * requestJson builds the connection from Options (method, bearer token, cookie, body) plus the
 * headers supplied through AuthEnvironment, writes the body if there is one, then reads the
 * success or error stream by status. URLs that are not absolute, empty bodies and non-JSON text
 * end in IOException or JSONException. The connection is disconnected on every path.
 */
package com.jalmenix.core.network;

import android.content.Context;

import com.jalmenix.features.auth.core.AuthEnvironment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** JSON requests to the server, with the bearer token, cookies and the server's extra headers. */
public final class ServerApi {
    /**
     * Used for both the connect and the read timeout: 15 seconds each.
     */
    private static final int TIMEOUT_MS = 15000;

    private ServerApi() {
    }

    /**
     * Mutable holder; a null method means GET, and contentType only matters when body is set.
     */
    public static final class Options {
        public String method = "GET";
        public String cookieHeader;
        public String token;
        public String contentType;
        public byte[] body;
    }

    /** The parsed JSON body, for error statuses too: callers read {success:false, err:...} from it. */
    public static JSONObject requestJson(Context context, String url, Options options) throws IOException, JSONException {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            throw new IOException("Сервер не выбран"); // a path without a host: no server is active
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(options.method == null ? "GET" : options.method);
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        // Blank tokens add no header; " abc " is sent as "Bearer abc".
        if (options.token != null && !options.token.trim().isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + options.token.trim());
        }
        if (options.cookieHeader != null && !options.cookieHeader.trim().isEmpty()) {
            connection.setRequestProperty("Cookie", options.cookieHeader.trim());
        }
        // Set after Accept, Authorization and Cookie, so a provider header with the same name
        // replaces those values.
        if (context != null) {
            for (Map.Entry<String, String> header : AuthEnvironment.getExtraHeaders(context).entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        try {
            if (options.body != null) {
                connection.setDoOutput(true);
                if (options.contentType != null) {
                    connection.setRequestProperty("Content-Type", options.contentType);
                }
                // The stream is closed before getResponseCode, which then sends the request.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(options.body);
                }
            }
            int code = connection.getResponseCode();
            // For 400 and above the error stream is read; it can be null when there is no body,
            // and that counts as empty.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = in == null ? "" : readUtf8(in).trim();
            // E.g. a 204 with no body gives "HTTP 204: ..." instead of a JSON parse error.
            if (text.isEmpty()) {
                throw new IOException("HTTP " + code + ": пустой ответ сервера");
            }
            // Text that is not a JSON object, such as an array or HTML, throws JSONException.
            return new JSONObject(text);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads the whole body into memory and closes the stream; bytes are decoded as UTF-8 whatever
     * charset the server declares.
     */
    private static String readUtf8(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Stops when read returns -1 at end of stream.
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
