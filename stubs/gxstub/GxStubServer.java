/*
 * GxStubServer stands in for the GX backend, which can't be had here. It is not the real server:
 * a small working replacement that keeps its state in memory and computes its answers from what it
 * is sent. Tests and the start command run it on 127.0.0.1 with a free port; by hand:
 *     mvn -B -q test-compile exec:java -Dexec.mainClass=gxstub.GxStubServer -Dexec.classpathScope=test
 */
package gxstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class GxStubServer {

    /** Stub-only: the schema its manifest names; a test may set another to see it refused. */
    public volatile String manifestSchema = "gx.server.v1";

    private final HttpServer http;

    private GxStubServer(HttpServer http) {
        this.http = http;
    }

    public static GxStubServer start() throws IOException {
        return start(0);
    }

    public static GxStubServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        GxStubServer server = new GxStubServer(http);
        http.createContext("/", server::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        GxStubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("GX stub server at " + server.baseUrl() + " (manifest " + server.baseUrl() + "/gx/server)");
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** One request: its method, path, query, headers and body. */
    static final class Request {
        final String method;
        final String path;
        final Map<String, String> query = new LinkedHashMap<>();
        final HttpExchange exchange;
        final byte[] body;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
                }
            }
            this.body = readAll(exchange.getRequestBody());
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        JSONObject json() {
            try {
                String text = new String(body, StandardCharsets.UTF_8).trim();
                return text.isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException e) {
                return new JSONObject();
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Request request = new Request(exchange);
            JSONObject answer = route(request);
            if (answer == null) {
                send(exchange, 404, error("not found: " + request.path));
            } else {
                send(exchange, answer.optInt("__status", 200), answer);
            }
        } catch (Exception e) {
            send(exchange, 500, error(String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private JSONObject route(Request request) throws JSONException {
        if (request.path.equals("/gx/server")) {
            return manifest();
        }
        return null;
    }

    private JSONObject manifest() throws JSONException {
        String base = baseUrl();
        return new JSONObject()
                .put("success", true)
                .put("schema", manifestSchema)
                .put("server", new JSONObject()
                        .put("host", base)
                        .put("title", "GX Stub")
                        .put("name", "gx-stub")
                        .put("description", "Stand-in GX backend on " + base)
                        .put("icon", new JSONObject()))
                .put("runtime", new JSONObject()
                        .put("backend", new JSONObject().put("host", base).put("api_prefix", "/api"))
                        .put("ws", new JSONObject().put("path", "/ws").put("transport", "websocket").put("session_mode", "query")))
                .put("access", new JSONObject().put("mode", "open").put("required", false).put("header", "X-GX-Server-Key"));
    }

    static JSONObject error(String message) {
        try {
            return new JSONObject().put("success", false).put("err", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        body.remove("__status");
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
