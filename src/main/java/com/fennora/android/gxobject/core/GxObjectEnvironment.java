/*
 * Process-wide settings and an HTTP helper for JSON POST calls. configure copies providers from a
 * Config into static fields and leaves the current provider in place for any that is not set. The
 * initial providers return null for everything, so no base URL is known until configure supplies
 * one. postJson reads the current token and hands the call to the installed JsonTransport. The
 * default transport adds a gx_session body field and sends the request through executePost, which
 * resolves relative paths against the base URL and API prefix. All of this state lives in static
 * fields shared by every caller.
 */
package com.fennora.android.gxobject.core;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class GxObjectEnvironment {
  /**
   * The initial providers return null, which the getters pass on as null, or as "" for the prefix.
   */
  private static TokenProvider tokenProvider = new TokenProvider() {
    @Override
    public String getToken(Context context) {
      return null;
    }
  };
  private static BaseUrlProvider baseUrlProvider = new BaseUrlProvider() {
    @Override
    public String getBaseUrl(Context context) {
      return null;
    }
  };
  private static ApiPrefixProvider apiPrefixProvider = new ApiPrefixProvider() {
    @Override
    public String getApiPrefix(Context context) {
      return null;
    }
  };
  private static ServerAccessProvider serverAccessProvider = new ServerAccessProvider() {
    @Override
    public String getHeaderName(Context context) {
      return null;
    }

    @Override
    public String getAccessKey(Context context) {
      return null;
    }
  };
  /**
   * Default transport. It reparses the payload from its string form, so adding gx_session never
   * changes the caller's object.
   */
  private static JsonTransport jsonTransport = new JsonTransport() {
    @Override
    public JSONObject postJson(Context context, String url, JSONObject payload, String token)
        throws IOException, JSONException {
      JSONObject body = new JSONObject(payload.toString());
      String normalizedToken = trimToNull(token);
      // A gx_session already in the payload is kept over the token, and with no token nothing is
      // added.
      if (!body.has("gx_session") && normalizedToken != null) {
        body.put("gx_session", normalizedToken);
      }
      return executePost(context, url, body.toString().getBytes(StandardCharsets.UTF_8), normalizedToken);
    }
  };
  /**
   * Initial values of the two plain settings. configure always overwrites them, and Config
   * supplies these same values when they are left unset.
   */
  private static String resolvePath = "/api/GxObject/public/resolve";
  private static String defaultViewMode = "compact";

  private GxObjectEnvironment() {}

  /**
   * A provider left null in the Config keeps its current value, so a second configure call
   * replaces only what it sets. resolvePath and defaultViewMode are replaced on every call.
   */
  public static void configure(Config config) {
    if (config.tokenProvider != null) {
      tokenProvider = config.tokenProvider;
    }
    if (config.baseUrlProvider != null) {
      baseUrlProvider = config.baseUrlProvider;
    }
    if (config.apiPrefixProvider != null) {
      apiPrefixProvider = config.apiPrefixProvider;
    }
    if (config.serverAccessProvider != null) {
      serverAccessProvider = config.serverAccessProvider;
    }
    if (config.jsonTransport != null) {
      jsonTransport = config.jsonTransport;
    }
    resolvePath = config.resolvePath;
    defaultViewMode = config.defaultViewMode;
  }

  public static String getToken(Context context) {
    // Providers receive the application context rather than the caller's, and blank results become
    // null.
    return trimToNull(tokenProvider.getToken(context.getApplicationContext()));
  }

  public static String getBaseUrl(Context context) {
    return trimToNull(baseUrlProvider.getBaseUrl(context.getApplicationContext()));
  }

  public static String getApiPrefix(Context context) {
    // The prefix always starts with "/" and has no trailing slashes, or is "" when unset; for
    // example, "api/v2/" becomes "/api/v2".
    return normalizeRuntimePath(apiPrefixProvider.getApiPrefix(context.getApplicationContext()), "");
  }

  public static String getServerAccessHeaderName(Context context) {
    return trimToNull(serverAccessProvider.getHeaderName(context.getApplicationContext()));
  }

  public static String getServerAccessKey(Context context) {
    return trimToNull(serverAccessProvider.getAccessKey(context.getApplicationContext()));
  }

  public static String getResolvePath() {
    return resolvePath;
  }

  public static String getDefaultViewMode() {
    return defaultViewMode;
  }

  /**
   * The token is fetched on each call, so a provider can return a fresh value for every request.
   */
  public static JSONObject postJson(Context context, String url, JSONObject payload)
      throws IOException, JSONException {
    return jsonTransport.postJson(
        context.getApplicationContext(),
        url,
        payload,
        getToken(context));
  }

  /**
   * Absolute http and https URLs pass through unchanged. With no base URL the input is returned as
   * it is, and executePost then rejects it. Otherwise the path is appended to the base URL, with
   * the prefix inserted at most once.
   */
  public static String resolveUrl(Context context, String urlOrPath) {
    String value = trimToNull(urlOrPath);
    if (value == null) {
      return null;
    }
    if (value.startsWith("http://") || value.startsWith("https://")) {
      return value;
    }

    String baseUrl = getBaseUrl(context);
    if (baseUrl == null) {
      return value;
    }

    String base = baseUrl.replaceFirst("/+$", "");
    String apiPrefix = getApiPrefix(context);
    String path = value;
    // A relative path gets one leading slash; for example, "items" becomes "/items".
    if (!path.startsWith("/")) {
      path = "/" + path.replaceFirst("^/+", "");
    }

    if (apiPrefix.isEmpty()) {
      return base + path;
    }
    // Paths already under the prefix are not prefixed twice. With prefix "/gw", the path
    // "/gw/items" is kept as it is, while "/gwx" goes on to the last branch.
    if (path.equals(apiPrefix) || path.startsWith(apiPrefix + "/")) {
      return base + path;
    }
    // A leading "/api" segment is replaced by the configured prefix.
    if (path.equals("/api") || path.startsWith("/api/")) {
      return base + apiPrefix + path.substring("/api".length());
    }
    return base + apiPrefix + path;
  }

  private static JSONObject executePost(Context context, String url, byte[] body, String token)
      throws IOException, JSONException {
    // A URL that is still relative or blank after resolving is rejected before any connection
    // opens.
    String resolved = resolveUrl(context, url);
    if (trimToNull(resolved) == null
        || (!resolved.startsWith("http://") && !resolved.startsWith("https://"))) {
      throw new IOException("GxObjectEnvironment baseUrl is not configured");
    }

    HttpURLConnection connection = (HttpURLConnection) new URL(resolved).openConnection();
    connection.setRequestMethod("POST");
    // Waits at most 20 s to connect and 60 s for each read.
    connection.setConnectTimeout(20000);
    connection.setReadTimeout(60000);
    connection.setDoOutput(true);
    connection.setUseCaches(false);
    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
    connection.setRequestProperty("Accept", "application/json, text/plain, */*");
    connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
    // With the default transport the token is sent both as this Bearer header and as the
    // gx_session body field.
    String normalizedToken = trimToNull(token);
    if (normalizedToken != null) {
      connection.setRequestProperty("Authorization", "Bearer " + normalizedToken);
    }
    String accessHeaderName = getServerAccessHeaderName(context);
    String accessKey = getServerAccessKey(context);
    // The access header is sent only when both its name and its key are non-blank.
    if (accessHeaderName != null && accessKey != null) {
      connection.setRequestProperty(accessHeaderName, accessKey);
    }

    try {
      // try-with-resources closes the request stream before the response code is read.
      try (OutputStream output = connection.getOutputStream()) {
        output.write(body);
      }
      int status = connection.getResponseCode();
      // Non-2xx responses are read from the error stream, which can be null; readUtf8 turns that
      // into null.
      InputStream input = status >= 200 && status < 300
          ? connection.getInputStream()
          : connection.getErrorStream();
      String text = readUtf8(input);
      // An empty 2xx body becomes {"success": true}, while an empty error body becomes an
      // IOException carrying only the status.
      if (text == null || text.trim().isEmpty()) {
        if (status < 200 || status >= 300) {
          throw new IOException("HTTP " + status + " without response body");
        }
        return new JSONObject().put("success", true);
      }
      // A body that is not JSON throws JSONException here, for success and error statuses alike.
      JSONObject json = new JSONObject(text);
      if (status < 200 || status >= 300) {
        // The message prefers the body's "message" field and falls back to the raw text; for
        // example, a 404 with {"message":"nope"} gives "HTTP 404: nope".
        throw new IOException("HTTP " + status + ": " + json.optString("message", text));
      }
      return json;
    } finally {
      // Runs on every path, including when an exception is thrown.
      connection.disconnect();
    }
  }

  /**
   * Reads to the end of the stream in 8 KB chunks and decodes the bytes as UTF-8.
   */
  private static String readUtf8(InputStream input) throws IOException {
    if (input == null) {
      return null;
    }
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int length;
    while ((length = input.read(buffer)) >= 0) {
      output.write(buffer, 0, length);
    }
    return output.toString(StandardCharsets.UTF_8.name());
  }

  /**
   * A blank value falls back to fallback. The result starts with "/" and has no trailing slashes;
   * for example, "/" alone becomes "", as do two blank inputs.
   */
  private static String normalizeRuntimePath(String value, String fallback) {
    String base = trimToNull(value);
    String path = base != null ? base : fallback;
    if (path == null || path.trim().isEmpty()) {
      return "";
    }
    path = path.trim();
    if (!path.startsWith("/")) {
      path = "/" + path;
    }
    return path.replaceFirst("/+$", "");
  }

  /**
   * Trims the value and turns null or blank into null.
   */
  private static String trimToNull(String value) {
    if (value == null) {
      return null;
    }
    String out = value.trim();
    return out.isEmpty() ? null : out;
  }

  /**
   * Returns the first non-blank value, trimmed, or "" when there is none. Config passes a default
   * as the last argument, so its results are never blank.
   */
  private static String firstNonEmpty(String... values) {
    if (values != null) {
      for (String value : values) {
        String out = trimToNull(value);
        if (out != null) {
          return out;
        }
      }
    }
    return "";
  }

  public interface TokenProvider {
    String getToken(Context context);
  }

  public interface BaseUrlProvider {
    String getBaseUrl(Context context);
  }

  public interface ApiPrefixProvider {
    String getApiPrefix(Context context);
  }

  public interface ServerAccessProvider {
    String getHeaderName(Context context);

    String getAccessKey(Context context);
  }

  public interface JsonTransport {
    JSONObject postJson(Context context, String url, JSONObject payload, String token)
        throws IOException, JSONException;
  }

  /**
   * Snapshot built from a Builder. Providers left unset stay null here, which tells configure to
   * keep the current ones.
   */
  public static final class Config {
    private final TokenProvider tokenProvider;
    private final BaseUrlProvider baseUrlProvider;
    private final ApiPrefixProvider apiPrefixProvider;
    private final ServerAccessProvider serverAccessProvider;
    private final JsonTransport jsonTransport;
    private final String resolvePath;
    private final String defaultViewMode;

    private Config(Builder builder) {
      tokenProvider = builder.tokenProvider;
      baseUrlProvider = builder.baseUrlProvider;
      apiPrefixProvider = builder.apiPrefixProvider;
      serverAccessProvider = builder.serverAccessProvider;
      jsonTransport = builder.jsonTransport;
      // Blank or null builder values fall back to the same defaults the environment starts with.
      resolvePath = firstNonEmpty(builder.resolvePath, "/api/GxObject/public/resolve");
      defaultViewMode = firstNonEmpty(builder.defaultViewMode, "compact");
    }

    public static final class Builder {
      private TokenProvider tokenProvider;
      private BaseUrlProvider baseUrlProvider;
      private ApiPrefixProvider apiPrefixProvider;
      private ServerAccessProvider serverAccessProvider;
      private JsonTransport jsonTransport;
      private String resolvePath;
      private String defaultViewMode;

      public Builder tokenProvider(TokenProvider provider) {
        tokenProvider = provider;
        return this;
      }

      /**
       * Wraps a fixed value in a provider. This method and baseUrlProvider write the same field,
       * so the later call wins.
       */
      public Builder baseUrl(String baseUrl) {
        baseUrlProvider = new BaseUrlProvider() {
          @Override
          public String getBaseUrl(Context context) {
            return baseUrl;
          }
        };
        return this;
      }

      public Builder baseUrlProvider(BaseUrlProvider provider) {
        baseUrlProvider = provider;
        return this;
      }

      public Builder apiPrefix(String apiPrefix) {
        apiPrefixProvider = new ApiPrefixProvider() {
          @Override
          public String getApiPrefix(Context context) {
            return apiPrefix;
          }
        };
        return this;
      }

      public Builder apiPrefixProvider(ApiPrefixProvider provider) {
        apiPrefixProvider = provider;
        return this;
      }

      /**
       * Both values are fixed. If either one is blank, executePost sends no access header.
       */
      public Builder serverAccess(String headerName, String accessKey) {
        serverAccessProvider = new ServerAccessProvider() {
          @Override
          public String getHeaderName(Context context) {
            return headerName;
          }

          @Override
          public String getAccessKey(Context context) {
            return accessKey;
          }
        };
        return this;
      }

      public Builder serverAccessProvider(ServerAccessProvider provider) {
        serverAccessProvider = provider;
        return this;
      }

      public Builder jsonTransport(JsonTransport transport) {
        jsonTransport = transport;
        return this;
      }

      public Builder resolvePath(String value) {
        resolvePath = value;
        return this;
      }

      public Builder defaultViewMode(String value) {
        defaultViewMode = value;
        return this;
      }

      public Config build() {
        return new Config(this);
      }
    }
  }
}
