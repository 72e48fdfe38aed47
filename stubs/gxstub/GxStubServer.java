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
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public final class GxStubServer {

    /** Stub-only: the schema its manifest names; a test may set another to see it refused. */
    public volatile String manifestSchema = "gx.server.v1";

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();

    /** An account: password, profile, and the fields it registered with. */
    public static final class Account {
        public final long id;
        public final String login;
        public final String email;
        public final String name;
        volatile String password;

        Account(long id, String login, String email, String name, String password) {
            this.id = id;
            this.login = login;
            this.email = email;
            this.name = name;
            this.password = password;
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("id", id).put("login", login).put("email", email).put("name", name);
        }
    }

    /** An issued authorization: access token, optional refresh token, the device it was issued to. */
    static final class Session {
        final long id;
        final Account account;
        final String token;
        final String refreshToken;
        final String deviceName;
        final boolean remember;
        volatile boolean active = true;

        Session(long id, Account account, String token, String refreshToken, String deviceName, boolean remember) {
            this.id = id;
            this.account = account;
            this.token = token;
            this.refreshToken = refreshToken;
            this.deviceName = deviceName;
            this.remember = remember;
        }
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Session> sessionsByToken = new HashMap<>();
    private final Map<String, Session> sessionsByRefresh = new HashMap<>();
    private final Map<String, String> sentCodes = new HashMap<>();
    private final Set<String> verified = new HashSet<>();
    private final Map<String, String[]> recoveries = new HashMap<>();
    private final Map<String, String[]> socialTickets = new HashMap<>();
    /** Stub-only: every code the stub "sent", newest last; tests and runs read it at /stub/outbox. */
    private final List<JSONObject> outbox = new ArrayList<>();
    private long nextId = 1;

    private GxStubServer(HttpServer http) {
        this.http = http;
        addAccount("alice", "alice@example.test", "Алиса", "alice-pass");
        addAccount("bob", "bob@example.test", "Борис", "bob-pass");
    }

    public synchronized Account addAccount(String login, String email, String name, String password) {
        Account account = new Account(nextId++, login, email, name, password);
        accounts.put(login.toLowerCase(), account);
        accounts.put(email.toLowerCase(), account);
        return account;
    }

    public synchronized Account account(String loginOrEmail) {
        return loginOrEmail == null ? null : accounts.get(loginOrEmail.trim().toLowerCase());
    }

    /** Stub-only: the last code sent to an address. */
    public synchronized String lastCode(String to) {
        for (int i = outbox.size() - 1; i >= 0; i--) {
            if (outbox.get(i).optString("to").equalsIgnoreCase(to)) {
                return outbox.get(i).optString("code");
            }
        }
        return null;
    }

    /** Stub-only: signs an account in as another device would, returning its access token. */
    public synchronized String issueToken(String login) {
        return newSession(account(login), "stub", true).token;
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

        /** The form fields of an urlencoded body, or the members of a JSON body. */
        Map<String, String> form() {
            Map<String, String> fields = new LinkedHashMap<>();
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) {
                JSONObject json = json();
                for (java.util.Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String key = it.next();
                    fields.put(key, json.optString(key));
                }
                return fields;
            }
            for (String pair : text.isEmpty() ? new String[0] : text.split("&")) {
                int eq = pair.indexOf('=');
                fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            return fields;
        }

        String bearer() {
            String value = header("Authorization");
            return value != null && value.startsWith("Bearer ") ? value.substring(7).trim() : null;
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
            } else if (answer.has("__redirect")) {
                exchange.getResponseHeaders().set("Location", answer.getString("__redirect"));
                exchange.sendResponseHeaders(302, -1);
            } else {
                send(exchange, answer.optInt("__status", 200), answer);
            }
        } catch (Exception e) {
            send(exchange, 500, error(String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private synchronized JSONObject route(Request request) throws JSONException {
        String path = request.path.toLowerCase();
        if (path.equals("/gx/server")) {
            return manifest();
        }
        if (path.equals("/stub/outbox")) {
            return new JSONObject().put("success", true).put("codes", new org.json.JSONArray(outbox));
        }
        if (path.startsWith("/stub/social/")) {
            return socialProviderPage(request, path.substring("/stub/social/".length()));
        }
        if (path.startsWith("/api/user/")) {
            return auth(request, path.substring("/api/user/".length()));
        }
        return null;
    }

    // ---- accounts and sign-in ----

    private JSONObject auth(Request request, String action) throws JSONException {
        Map<String, String> form = request.form();
        Session current = sessionsByToken.get(String.valueOf(request.bearer()));
        if (current != null && !current.active) {
            current = null;
        }
        switch (action) {
            case "authinfo":
            case "auth/info":
                return new JSONObject().put("success", true).put("settings", authSettings())
                        .put("registered", current != null)
                        .put("user", current == null ? JSONObject.NULL : current.account.toJson());
            case "auth": {
                Account account = account(form.get("login"));
                if (account == null || !account.password.equals(form.get("pass"))) {
                    return error("Неверный логин или пароль");
                }
                return tokens(newSession(account, form.get("device_name"), "1".equals(form.get("remember_device"))));
            }
            case "register":
                return register(form);
            case "email/sendverificationcode":
                return sendCode(form.get("email"), "email");
            case "phone/sendverificationcode":
                return sendCode(form.get("phone"), "phone");
            case "email/confirmverificationcode":
                return confirmCode(form.get("email"), form.get("code"));
            case "phone/confirmverificationcode":
                return confirmCode(form.get("phone"), form.get("code"));
            case "passwordrecovery/sendcode": {
                if (account(form.get("email")) == null) {
                    return error("Аккаунт с таким e-mail не найден");
                }
                String session = newToken();
                recoveries.put(session, new String[]{form.get("email"), null});
                JSONObject answer = sendCode(form.get("email"), "recovery");
                return answer.put("session", session);
            }
            case "passwordrecovery/confirmcode": {
                String[] recovery = recoveries.get(String.valueOf(form.get("session")));
                String code = sentCodes.get(String.valueOf(form.get("email")).toLowerCase());
                if (recovery == null || code == null || !code.equals(form.get("code"))) {
                    return error("Неверный код");
                }
                recovery[1] = "confirmed";
                return ok("Код подтверждён");
            }
            case "passwordrecovery/setnewpassword": {
                String[] recovery = recoveries.get(String.valueOf(form.get("session")));
                String password = String.valueOf(form.get("password"));
                if (recovery == null || recovery[1] == null || !recovery[0].equalsIgnoreCase(form.get("email"))) {
                    return error("Сессия восстановления не подтверждена");
                }
                if (password.length() < 6 || !password.equals(form.get("confirm_password"))) {
                    return error("Пароли не совпадают или короче 6 символов");
                }
                account(recovery[0]).password = password;
                recoveries.remove(form.get("session"));
                return ok("Пароль изменён");
            }
            case "auth/handoff": {
                String[] ticket = socialTickets.remove(String.valueOf(form.get("ticket")));
                if (ticket == null || !ticket[1].equals(form.get("state"))) {
                    return error("Билет входа недействителен");
                }
                Account account = account(ticket[0] + "-user");
                if (account == null) {
                    account = addAccount(ticket[0] + "-user", ticket[0] + "-user@example.test", "Пользователь " + ticket[0], newToken());
                }
                JSONObject answer = tokens(newSession(account, form.get("device_name"), "1".equals(form.get("remember_device"))));
                answer.getJSONObject("data").put("user", account.toJson());
                return answer;
            }
            case "auth/refresh": {
                Session old = sessionsByRefresh.remove(String.valueOf(form.get("refresh_token")));
                if (old == null || !old.active) {
                    return error("Refresh-токен недействителен");
                }
                old.active = false;
                return tokens(newSession(old.account, old.deviceName, true));
            }
            case "auth/tokens": {
                if (current == null) {
                    return unauthorized();
                }
                org.json.JSONArray list = new org.json.JSONArray();
                for (Session session : new HashSet<>(sessionsByToken.values())) {
                    if (session.account == current.account) {
                        list.put(new JSONObject().put("id", session.id).put("current", session == current)
                                .put("active", session.active).put("device_name", session.deviceName)
                                .put("remember_device", session.remember));
                    }
                }
                return new JSONObject().put("success", true).put("tokens", list);
            }
            case "auth/token/revoke": {
                if (current == null) {
                    return unauthorized();
                }
                for (Session session : sessionsByToken.values()) {
                    if (session.account == current.account && String.valueOf(session.id).equals(form.get("token_id"))) {
                        session.active = false;
                        return ok("Устройство отозвано");
                    }
                }
                return error("Сессия не найдена");
            }
            case "logout":
                if (current == null) {
                    return unauthorized();
                }
                current.active = false;
                return new JSONObject().put("success", true);
            default:
                if (action.startsWith("social/") && action.endsWith("/start")) {
                    String provider = action.substring("social/".length(), action.length() - "/start".length());
                    if (authSettings().getJSONObject("providers").optJSONObject(provider) == null) {
                        return error("Провайдер не поддерживается: " + provider);
                    }
                    String state = newToken();
                    socialTickets.put("state:" + state, new String[]{provider, state});
                    return new JSONObject().put("success", true).put("state", state)
                            .put("redirect", baseUrl() + "/stub/social/" + provider + "?state=" + state);
                }
                return null;
        }
    }

    /** Stand-in for a social provider's sign-in page: it answers at once with the app's callback. */
    private JSONObject socialProviderPage(Request request, String provider) throws JSONException {
        String state = request.query.get("state");
        String[] started = socialTickets.remove("state:" + state);
        if (started == null || !started[0].equals(provider)) {
            return new JSONObject().put("__redirect", "gxauth://callback?error=invalid_state");
        }
        String ticket = newToken();
        socialTickets.put(ticket, started);
        return new JSONObject().put("__redirect",
                "gxauth://callback?ticket=" + ticket + "&state=" + state + "&provider=" + provider);
    }

    private JSONObject register(Map<String, String> form) throws JSONException {
        String email = String.valueOf(form.get("email")).trim();
        String password = String.valueOf(form.get("password"));
        if (form.getOrDefault("company", "").trim().isEmpty()) {
            return error("Заполните поле: Компания");
        }
        if (!verified.contains(email.toLowerCase())) {
            return error("E-mail не подтверждён");
        }
        if (password.length() < 6) {
            return error("Пароль короче 6 символов");
        }
        if (!"1".equals(form.get("__agree_terms"))) {
            return error("Примите условия");
        }
        if (account(email) != null) {
            return error("Аккаунт с таким e-mail уже есть");
        }
        Account account = addAccount(email, email, email.substring(0, Math.max(1, email.indexOf('@'))), password);
        return tokens(newSession(account, form.get("device_name"), "1".equals(form.get("remember_device"))));
    }

    private JSONObject sendCode(String to, String kind) throws JSONException {
        if (to == null || to.trim().isEmpty()) {
            return error("Адрес не указан");
        }
        String code = String.valueOf(100000 + random.nextInt(900000));
        sentCodes.put(to.trim().toLowerCase(), code);
        outbox.add(new JSONObject().put("to", to.trim()).put("kind", kind).put("code", code));
        return new JSONObject().put("success", true).put("timeoutPeriod", 30)
                .put("data", new JSONObject().put("message", "Код отправлен на " + to.trim()));
    }

    private JSONObject confirmCode(String to, String code) throws JSONException {
        String key = String.valueOf(to).trim().toLowerCase();
        if (code == null || !code.equals(sentCodes.get(key))) {
            return error("Неверный код");
        }
        verified.add(key);
        return ok("Подтверждено");
    }

    private Session newSession(Account account, String deviceName, boolean remember) {
        Session session = new Session(nextId++, account, newToken(), remember ? newToken() : null,
                deviceName == null ? "device" : deviceName, remember);
        sessionsByToken.put(session.token, session);
        if (session.refreshToken != null) {
            sessionsByRefresh.put(session.refreshToken, session);
        }
        return session;
    }

    private JSONObject tokens(Session session) throws JSONException {
        JSONObject data = new JSONObject().put("authorization_key", session.token)
                .put("remember_device", session.remember).put("user", session.account.toJson());
        if (session.refreshToken != null) {
            data.put("refresh_token", session.refreshToken);
        }
        return new JSONObject().put("success", true).put("data", data);
    }

    /** The signed-in account of a request, or null. */
    synchronized Account accountOf(Request request) {
        Session session = sessionsByToken.get(String.valueOf(request.bearer()));
        return session != null && session.active ? session.account : null;
    }

    private JSONObject authSettings() throws JSONException {
        return new JSONObject()
                .put("ui", new JSONObject().put("titleSignIn", "Вход в GX Stub").put("titleSignUp", "Регистрация в GX Stub"))
                .put("signin", new JSONObject().put("allowIdentifiers", new org.json.JSONArray().put("login").put("email")))
                .put("signup", new JSONObject()
                        .put("fields", new org.json.JSONArray().put(new JSONObject()
                                .put("id", "company").put("label", "Компания").put("type", "input").put("required", true)))
                        .put("email", new JSONObject().put("enabled", true).put("confirmation", true))
                        .put("phone", new JSONObject().put("enabled", false))
                        .put("passwordPolicy", new JSONObject().put("minLength", 6))
                        .put("agreements", new org.json.JSONArray().put(new JSONObject()
                                .put("id", "terms").put("label", "Условия использования").put("required", true))))
                .put("recovery", new JSONObject().put("code", new JSONObject().put("enabled", true)))
                .put("providers", new JSONObject()
                        .put("vk", new JSONObject().put("enabled", true))
                        .put("yandex", new JSONObject().put("enabled", true))
                        .put("ok", new JSONObject().put("enabled", true))
                        .put("mailru", new JSONObject().put("enabled", true))
                        .put("max", new JSONObject().put("enabled", true)));
    }

    private String newToken() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    static JSONObject ok(String message) throws JSONException {
        return new JSONObject().put("success", true).put("data", new JSONObject().put("message", message));
    }

    static JSONObject unauthorized() throws JSONException {
        return error("Требуется авторизация").put("__status", 401);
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
