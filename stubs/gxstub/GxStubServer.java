/*
 * GxStubServer stands in for the GX backend, which can't be had here. It is not the real server:
 * a small working replacement that keeps its state in memory and computes its answers from what it
 * is sent. It serves HTTP and, on the same port, the realtime WebSocket (/ws): a small front
 * passes each connection to the JDK's HTTP server or to a Java-WebSocket server by its first
 * request. Tests and the start command run it on 127.0.0.1 with a free port; by hand:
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

    /** Stub-only: while set, an upload waits until the test opens the gate, as a slow network would. */
    public volatile java.util.concurrent.CountDownLatch uploadGate;

    /** Stub-only: while set, a message sent waits until the test opens the gate, as a slow server would. */
    public volatile java.util.concurrent.CountDownLatch sendGate;

    /** Stub-only: while set, a chat list waits until the test opens the gate, as a slow network would. */
    public volatile java.util.concurrent.CountDownLatch listGate;

    /** Stub-only: while set, the stub refuses every message sent, as a server that rejects it would. */
    public volatile boolean refuseSends;

    /** Stub-only: the schema its manifest names; a test may set another to see it refused. */
    public volatile String manifestSchema = "gx.server.v1";

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private Sockets sockets;
    private final java.net.ServerSocket front;
    private long eventSeq;
    private JSONObject lastEvent;

    /** Stub-only: while set, the socket refuses every connection, as an unreachable one would. */
    public volatile boolean refuseSockets;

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

    /** A chat: its members and messages, and how far each member has read. */
    static final class Chat {
        final String id;
        final boolean group;
        final String title;
        final List<Account> members = new ArrayList<>();
        final List<JSONObject> messages = new ArrayList<>();
        final Map<Long, Long> lastRead = new HashMap<>();
        final Set<Long> muted = new HashSet<>();
        Account owner;
        /** The bot that answers in this chat, or null. */
        Account bot;

        Chat(String id, boolean group, String title) {
            this.id = id;
            this.group = group;
            this.title = title;
        }
    }

    private final Map<String, Chat> chats = new LinkedHashMap<>();
    private final Map<String, String> miniApps = new HashMap<>();
    private final Map<Long, JSONObject> files = new HashMap<>();
    private final Map<Long, byte[]> fileBytes = new HashMap<>();
    private final Map<Long, Map<Long, JSONObject>> tasksByAccount = new HashMap<>();
    private long nextMessageId = 100;
    /** The time of the newest message: the current time, a second past the one before at the least. */
    private long clock;

    private GxStubServer(HttpServer http, java.net.ServerSocket front) {
        this.http = http;
        this.front = front;
        addAccount("alice", "alice@example.test", "Алиса", "alice-pass");
        Account bob = addAccount("bob", "bob@example.test", "Борис", "bob-pass");
        Account alice = account("alice");
        Chat direct = addChat("direct-alice-bob", false, null, alice, bob);
        Account bot = addAccount("helper-bot", "bot@example.test", "Помощник", newToken());
        Chat helper = addChat("bot-helper", false, null, alice, bot);
        helper.bot = bot;
        Chat team = addChat("group-team", true, "Команда", alice, bob);
        try {
            post(bob, direct, "Привет, Алиса!", null);
            post(alice, direct, "Привет!", null);
            JSONObject report = storeFile(0, "report.pdf", "application/pdf", "%PDF-1.4 stub report".getBytes(StandardCharsets.UTF_8));
            post(bob, direct, "Отчёт", new JSONObject().put("files", new org.json.JSONArray().put(report)));
            post(bot, helper, "@OBJECT:PERSON:ABC-123&view:medium", null);
            helper.lastRead.put(alice.id, helper.messages.get(0).getLong("chat_message_id"));
            JSONObject photo = storeFile(0, "photo.png", "image/png", java.util.Base64.getDecoder().decode(
                    "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="));
            post(alice, team, "Фото", new JSONObject().put("files", new org.json.JSONArray().put(photo)));
            post(bob, team, "Выберите вариант", new JSONObject().put("keyboard", new JSONObject().put("type", "inline")
                    .put("rows", new org.json.JSONArray().put(new org.json.JSONArray()
                            .put(new JSONObject().put("text", "Да").put("callback_data", "yes"))
                            .put(new JSONObject().put("text", "Нет").put("callback_data", "no"))))));
            direct.lastRead.put(alice.id, direct.messages.get(1).getLong("chat_message_id"));
            team.lastRead.put(bob.id, team.messages.get(1).getLong("chat_message_id"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Chat addChat(String id, boolean group, String title, Account... members) {
        Chat chat = new Chat(id, group, title);
        chat.members.addAll(java.util.Arrays.asList(members));
        chat.owner = group ? members[0] : null;
        chats.put(id, chat);
        return chat;
    }

    /** Stub-only: the other user (or anyone) posts into a chat, as a test or a run asks. */
    public synchronized JSONObject postAs(String login, String sessionId, String text) throws JSONException {
        return post(account(login), chats.get(sessionId), text, null);
    }

    /** Stub-only: how many messages of a chat an account has not read. */
    public synchronized int unreadFor(String login, String sessionId) {
        return unread(chats.get(sessionId), account(login));
    }

    /** Stub-only: the author edits a message, as the other user would from their app. */
    public synchronized void editAs(String login, String sessionId, long id, String text) throws JSONException {
        Chat chat = chats.get(sessionId);
        JSONObject message = message(chat, id).put("text", text).put("edited", true);
        push(chat, new JSONObject().put("type", "chat_edit_message").put("message", message));
    }

    /** Stub-only: the author deletes a message. */
    public synchronized void deleteAs(String login, String sessionId, long id) throws JSONException {
        Chat chat = chats.get(sessionId);
        chat.messages.remove(message(chat, id));
        push(chat, new JSONObject().put("type", "chat_delete_message").put("message_id", id));
    }

    /** Stub-only: the chat's messages as the server keeps them. */
    public synchronized List<JSONObject> messages(String sessionId) {
        return new ArrayList<>(chats.get(sessionId).messages);
    }

    private JSONObject post(Account author, Chat chat, String text, JSONObject extra) throws JSONException {
        long id = nextMessageId++;
        clock = Math.max(clock + 1000L, System.currentTimeMillis());
        JSONObject message = new JSONObject()
                .put("id", id)
                .put("chat_message_id", id)
                .put("session_id", chat.id)
                .put("text", text == null ? "" : text)
                .put("date", java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX")
                        .format(java.time.Instant.ofEpochMilli(clock).atOffset(java.time.ZoneOffset.UTC)))
                .put("from", new JSONObject().put("person_id", author.id).put("name", author.name));
        if (extra != null) {
            for (java.util.Iterator<String> it = extra.keys(); it.hasNext(); ) {
                String key = it.next();
                message.put(key, extra.get(key));
            }
        }
        chat.messages.add(message);
        chat.lastRead.put(author.id, id);
        push(chat, new JSONObject().put("type", "chat_new_message").put("message", message));
        return message;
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
        InetAddress loopback = InetAddress.getLoopbackAddress();
        java.net.ServerSocket front = new java.net.ServerSocket(port, 50, loopback);
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        GxStubServer server = new GxStubServer(http, front);
        http.createContext("/", server::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        server.sockets = new Sockets(server, new InetSocketAddress(loopback, 0));
        server.sockets.setReuseAddr(true);
        server.sockets.start();
        try {
            server.sockets.started.await(10, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Thread acceptor = new Thread(server::acceptLoop, "gx-stub-front");
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    /** Each connection goes to the WebSocket server when it asks for an upgrade, else to the HTTP server. */
    private void acceptLoop() {
        while (!front.isClosed()) {
            try {
                java.net.Socket client = front.accept();
                Thread relay = new Thread(() -> relay(client), "gx-stub-relay");
                relay.setDaemon(true);
                relay.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void relay(java.net.Socket client) {
        try {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int matched = 0;
            while (matched < 4 && head.size() < 65536) {
                int b = in.read();
                if (b < 0) {
                    client.close();
                    return;
                }
                head.write(b);
                matched = (b == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (b == '\r' ? 1 : 0);
            }
            boolean upgrade = head.toString("ISO-8859-1").toLowerCase().contains("upgrade: websocket");
            java.net.Socket backend = new java.net.Socket(InetAddress.getLoopbackAddress(),
                    upgrade ? sockets.getPort() : http.getAddress().getPort());
            backend.getOutputStream().write(head.toByteArray());
            Thread back = new Thread(() -> pipe(backend, client), "gx-stub-relay-back");
            back.setDaemon(true);
            back.start();
            pipe(client, backend);
        } catch (IOException e) {
            try {
                client.close();
            } catch (IOException ignored) {
                // already gone
            }
        }
    }

    private static void pipe(java.net.Socket from, java.net.Socket to) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
            // one side closed
        } finally {
            try {
                from.close();
                to.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    /** The realtime socket: authenticated by the token the app sends (gx_session or Authorization). */
    static final class Sockets extends org.java_websocket.server.WebSocketServer {
        final GxStubServer stub;
        final java.util.concurrent.CountDownLatch started = new java.util.concurrent.CountDownLatch(1);

        Sockets(GxStubServer stub, InetSocketAddress address) {
            super(address);
            this.stub = stub;
        }

        @Override
        public void onOpen(org.java_websocket.WebSocket conn, org.java_websocket.handshake.ClientHandshake handshake) {
            String resource = handshake.getResourceDescriptor();
            String token = null;
            int at = resource.indexOf("gx_session=");
            if (at >= 0) {
                token = URLDecoder.decode(resource.substring(at + "gx_session=".length()).split("&")[0], StandardCharsets.UTF_8);
            }
            String authorization = handshake.getFieldValue("Authorization");
            if (token == null && authorization.startsWith("Bearer ")) {
                token = authorization.substring("Bearer ".length());
            }
            Account account = stub.refuseSockets || !resource.startsWith("/ws") ? null : stub.accountOfToken(token);
            if (account == null) {
                conn.close(1008, "unauthorized");
            } else {
                conn.setAttachment(account);
            }
        }

        @Override
        public void onMessage(org.java_websocket.WebSocket conn, String message) {
            if (message.contains("\"ping\"")) {
                conn.send("{\"type\":\"pong\"}");
            }
        }

        @Override
        public void onClose(org.java_websocket.WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(org.java_websocket.WebSocket conn, Exception error) {
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }

    synchronized Account accountOfToken(String token) {
        Session session = sessionsByToken.get(String.valueOf(token));
        return session != null && session.active ? session.account : null;
    }

    /** Sends an event to every open socket of the chat's members. */
    private void push(Chat chat, JSONObject event) throws JSONException {
        if (sockets == null) {
            return;
        }
        event.put("realtime_event_id", ++eventSeq).put("session_id", chat.id);
        lastEvent = event;
        for (org.java_websocket.WebSocket conn : sockets.getConnections()) {
            Object account = conn.getAttachment();
            if (account != null && chat.members.contains(account) && conn.isOpen()) {
                conn.send(event.toString());
            }
        }
    }

    /** Stub-only: sends the last event again, as a network that delivers twice would. */
    public synchronized void resendLastEvent() throws JSONException {
        Chat chat = chats.get(lastEvent.getString("session_id"));
        for (org.java_websocket.WebSocket conn : sockets.getConnections()) {
            if (conn.getAttachment() != null && chat.members.contains(conn.getAttachment()) && conn.isOpen()) {
                conn.send(lastEvent.toString());
            }
        }
    }

    /** Stub-only: closes every open socket, as a dropped network would. */
    public void dropSockets() {
        for (org.java_websocket.WebSocket conn : sockets.getConnections()) {
            conn.close(1001, "dropped");
        }
    }

    /** Stub-only: the number of sockets open now. */
    public int openSockets() {
        int open = 0;
        for (org.java_websocket.WebSocket conn : sockets.getConnections()) {
            open += conn.isOpen() && conn.getAttachment() != null ? 1 : 0;
        }
        return open;
    }

    /** Stub-only: a bot starts to stream an answer; the deltas and the end follow. */
    public synchronized long streamStart(String login, String sessionId) throws JSONException {
        Account author = account(login);
        long id = nextMessageId++;
        push(chats.get(sessionId), new JSONObject().put("type", "chat_new_stream_message").put("message", new JSONObject()
                .put("id", id).put("chat_message_id", id).put("session_id", sessionId).put("text", "")
                .put("from", new JSONObject().put("person_id", author.id).put("name", author.name))));
        return id;
    }

    /** Stub-only: one streamed piece of text. */
    public synchronized void streamDelta(String sessionId, long id, String delta) throws JSONException {
        push(chats.get(sessionId), new JSONObject().put("type", "chat_stream_delta").put("message_id", id).put("delta", delta));
    }

    /** Stub-only: the streamed answer ends as one durable message. */
    public synchronized JSONObject streamEnd(String login, String sessionId, long id, String text) throws JSONException {
        Chat chat = chats.get(sessionId);
        clock = Math.max(clock + 1000L, System.currentTimeMillis());
        Account author = account(login);
        JSONObject message = new JSONObject().put("id", id).put("chat_message_id", id).put("session_id", sessionId)
                .put("text", text)
                .put("date", java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX")
                        .format(java.time.Instant.ofEpochMilli(clock).atOffset(java.time.ZoneOffset.UTC)))
                .put("from", new JSONObject().put("person_id", author.id).put("name", author.name));
        chat.messages.add(message);
        push(chat, new JSONObject().put("type", "chat_new_message").put("message", message));
        return message;
    }

    /** Stub-only: an agent draft of the chat's other side, as the server announces it. */
    public synchronized void draft(String login, String sessionId, String draftId, long version, String state, String text)
            throws JSONException {
        Account author = account(login);
        push(chats.get(sessionId), new JSONObject().put("type", "chat_message_draft").put("draft", new JSONObject()
                .put("session_id", sessionId).put("draft_id", draftId).put("version", version).put("state", state)
                .put("text", text).put("actor_name", author.name).put("actor_type", "bot")));
    }

    /** Stub-only: the other side is typing. */
    public synchronized void typing(String login, String sessionId) throws JSONException {
        push(chats.get(sessionId), new JSONObject().put("type", "chat_typing")
                .put("user", new JSONObject().put("person_id", account(login).id).put("name", account(login).name)));
    }

    public static void main(String[] args) throws IOException {
        GxStubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("GX stub server at " + server.baseUrl() + " (manifest " + server.baseUrl() + "/gx/server)");
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + front.getLocalPort();
    }

    public void stop() {
        try {
            front.close();
            sockets.stop(100);
        } catch (IOException | InterruptedException ignored) {
            // stopping anyway
        }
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
            java.util.concurrent.CountDownLatch gate = sendGate;
            if (gate != null && request.path.toLowerCase().endsWith("/messages/send")) {
                gate.await(10, java.util.concurrent.TimeUnit.SECONDS);
            }
            java.util.concurrent.CountDownLatch list = listGate;
            if (list != null && request.path.toLowerCase().endsWith("/chat/list")) {
                list.await(10, java.util.concurrent.TimeUnit.SECONDS);
            }
            java.util.concurrent.CountDownLatch upload = uploadGate;
            if (upload != null && request.path.toLowerCase().endsWith("/files/upload")) {
                upload.await(10, java.util.concurrent.TimeUnit.SECONDS);
            }
            JSONObject answer = route(request);
            if (answer == null) {
                send(exchange, 404, error("not found: " + request.path));
            } else if (answer.has("__file")) {
                long id = answer.getLong("__file");
                byte[] bytes = fileBytes(id);
                exchange.getResponseHeaders().set("Content-Type", files.get(id).optString("mime_type"));
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            } else if (answer.has("__html")) {
                byte[] bytes = answer.getString("__html").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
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
        if (path.startsWith("/stub/files/")) {
            JSONObject file = files.get(Long.parseLong(path.split("/")[3]));
            return file == null ? null : new JSONObject().put("__file", file.getLong("id"));
        }
        if (path.equals("/api/gxobject/public/resolve")) {
            return resolveObjects(request.json());
        }
        if (path.equals("/stub/miniapp/frame")) {
            return new JSONObject().put("__html", "<html><body><h1>Мини-приложение</h1>"
                    + "<script>window.GxMiniAppAndroid && GxMiniAppAndroid.ready();</script></body></html>");
        }
        Account me = accountOf(request);
        if (path.startsWith("/api/chat/") || path.startsWith("/api/taskboard")) {
            if (me == null) {
                return unauthorized();
            }
            return path.startsWith("/api/chat/")
                    ? chat(request, me, path.substring("/api/chat/".length()))
                    : tasks(request.json(), me, path.substring("/api/".length()));
        }
        return null;
    }

    // ---- chats ----

    private JSONObject chat(Request request, Account me, String action) throws JSONException {
        if (action.equals("files/upload")) {
            int group = Integer.parseInt(request.query.getOrDefault("group_id", "0"));
            String contentType = request.header("Content-Type");
            JSONObject file = storeFile(group, request.query.getOrDefault("name", "file"),
                    contentType == null ? "application/octet-stream" : contentType, request.body);
            return okData(new JSONObject().put("group_id", file.getInt("group_id")).put("files", new org.json.JSONArray().put(file)));
        }
        JSONObject body = request.json();
        Chat chat = chats.get(body.optString("session_id"));
        switch (action) {
            case "init":
                return okData(new JSONObject().put("me_person_id", me.id).put("me", me.toJson()));
            case "list":
                return okData(chatList(me, body.optString("query", "")));
            case "watch/touch":
                return okData(new JSONObject());
            case "files/delete": {
                String token = body.optString("file");
                files.values().removeIf(file -> file.optString("url").equals(token) && file.optInt("group_id") == body.optInt("group_id"));
                return okData(new JSONObject());
            }
            default:
                break;
        }
        if (chat == null || !chat.members.contains(me)) {
            return error("Чат не найден или нет доступа");
        }
        switch (action) {
            case "data":
                return okData(chatData(chat, me));
            case "messages/send": {
                if (refuseSends) {
                    return error("Сервер отклонил сообщение");
                }
                String text = body.optString("text", "").trim();
                if (text.isEmpty() && body.optInt("file_group_id") <= 0) {
                    return error("Пустое сообщение");
                }
                JSONObject extra = new JSONObject();
                if (body.optInt("file_group_id") > 0) {
                    org.json.JSONArray group = new org.json.JSONArray();
                    for (JSONObject file : files.values()) {
                        if (file.optInt("group_id") == body.optInt("file_group_id")) {
                            group.put(file);
                        }
                    }
                    extra.put("files", group);
                }
                if (body.optLong("reply_to") > 0L) {
                    for (JSONObject message : chat.messages) {
                        if (message.optLong("chat_message_id") == body.optLong("reply_to")) {
                            extra.put("reply_to", message);
                        }
                    }
                }
                if (body.optJSONObject("keyboard") != null) {
                    extra.put("keyboard", body.getJSONObject("keyboard"));
                }
                JSONObject sent = post(me, chat, text, extra);
                botAnswer(chat, me, text);
                return okData(new JSONObject().put("message", sent));
            }
            case "miniapp/launch": {
                String launchKey = body.optString("launch_key");
                String uuid = newToken();
                miniApps.put(uuid, launchKey);
                JSONObject data = new JSONObject().put("session_uuid", uuid).put("launch_key", launchKey)
                        .put("init_data", "session=" + uuid);
                if ("form-1".equals(launchKey)) {
                    data.put("init_data_unsafe", new JSONObject().put("payload", new JSONObject()
                            .put("code", "gxform.quick").put("title", "Анкета").put("form_code", "profile")
                            .put("fields", new org.json.JSONArray()
                                    .put(new JSONObject().put("name", "name").put("label", "Имя").put("type", "text").put("required", true))
                                    .put(new JSONObject().put("name", "city").put("label", "Город").put("type", "text")))
                            .put("submit", new JSONObject().put("text", "Отправить анкету"))));
                } else if ("frame-1".equals(launchKey)) {
                    data.put("launch_url", baseUrl() + "/stub/miniapp/frame");
                } else {
                    return error("Мини-приложение не найдено");
                }
                return okData(data);
            }
            case "miniapp/event": {
                String launchKey = miniApps.get(body.optString("session_uuid"));
                if (launchKey == null || chat.bot == null) {
                    return error("Сессия мини-приложения не найдена");
                }
                JSONObject payload = body.optJSONObject("payload");
                JSONObject values = payload == null ? null : payload.optJSONObject("values");
                post(chat.bot, chat, values != null ? "Анкета получена: " + values.optString("name") + ", " + values.optString("city")
                        : "Данные мини-приложения: " + payload, null);
                return okData(new JSONObject());
            }
            case "callback": {
                if (chat.bot == null) {
                    return error("В этом чате нет бота");
                }
                String data = body.optString("callback_data");
                post(chat.bot, chat, "Вы нажали: " + data, null);
                return okData(new JSONObject().put("text", "Принято: " + data));
            }
            case "acl": {
                boolean owner = chat.owner == me;
                return okData(new JSONObject()
                        .put("session_id", chat.id)
                        .put("acl_ready", true)
                        .put("me", new JSONObject().put("role", owner ? "owner" : "member").put("active", true)
                                .put("muted", chat.muted.contains(me.id)))
                        .put("capabilities", new JSONObject().put("write", true).put("manage_chat", owner))
                        .put("features", new JSONObject().put("pinMessages", true))
                        .put("session", new JSONObject().put("session_id", chat.id).put("type", chat.group ? "group" : "direct")));
            }
            case "messages/edit": {
                JSONObject message = message(chat, body.optLong("message_id"));
                if (message == null || message.getJSONObject("from").optLong("person_id") != me.id) {
                    return error("Изменить можно только своё сообщение");
                }
                message.put("text", body.optString("text")).put("edited", true);
                push(chat, new JSONObject().put("type", "chat_edit_message").put("message", message));
                return okData(new JSONObject().put("message", message));
            }
            case "messages/delete": {
                org.json.JSONArray ids = body.optJSONArray("message_ids");
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    JSONObject message = message(chat, ids.optLong(i));
                    if (message != null && (message.getJSONObject("from").optLong("person_id") == me.id || chat.owner == me)) {
                        chat.messages.remove(message);
                        push(chat, new JSONObject().put("type", "chat_delete_message").put("message_id", message.getLong("id")));
                    }
                }
                return okData(new JSONObject());
            }
            case "messages/pin": {
                JSONObject message = message(chat, body.optLong("message_id"));
                if (message == null) {
                    return error("Сообщение не найдено");
                }
                message.put("pinned", body.optBoolean("pinned"));
                return okData(new JSONObject().put("message", message));
            }
            case "messages/forward": {
                Chat target = chats.get(body.optString("target_session_id"));
                JSONObject message = message(chat, body.optLong("message_id"));
                if (target == null || !target.members.contains(me) || message == null) {
                    return error("Переслать не удалось");
                }
                JSONObject extra = new JSONObject().put("forwarded_from", message.getJSONObject("from").optString("name"));
                if (message.has("files")) {
                    extra.put("files", message.get("files"));
                }
                return okData(new JSONObject().put("message", post(me, target, message.optString("text"), extra)));
            }
            case "mute":
                if (body.optBoolean("muted")) {
                    chat.muted.add(me.id);
                } else {
                    chat.muted.remove(me.id);
                }
                return okData(new JSONObject().put("muted", chat.muted.contains(me.id)));
            case "clear_history":
                if (chat.owner != me) {
                    return error("Очистить историю может только владелец");
                }
                chat.messages.clear();
                return okData(new JSONObject());
            case "leave":
                if (!chat.group || chat.owner == me) {
                    return error("Покинуть можно только чужую группу");
                }
                chat.members.remove(me);
                return okData(new JSONObject());
            case "delete":
                if (!chat.group || chat.owner != me) {
                    return error("Удалить группу может только владелец");
                }
                chats.remove(chat.id);
                return okData(new JSONObject());
            case "messages/read": {
                long upTo = Math.min(body.optLong("last_read_chat_message_id"), lastId(chat));
                chat.lastRead.put(me.id, Math.max(chat.lastRead.getOrDefault(me.id, 0L), upTo));
                push(chat, new JSONObject().put("type", "chat_read_state_update").put("read_state", new JSONObject()
                        .put("session_id", chat.id).put("person_id", me.id)
                        .put("last_read_chat_message_id", chat.lastRead.get(me.id))));
                return okData(new JSONObject().put("read_state", new JSONObject().put("session_id", chat.id)
                        .put("last_read_chat_message_id", chat.lastRead.get(me.id)).put("unread_count", unread(chat, me))));
            }
            case "messages/list": {
                List<JSONObject> all = chat.messages;
                int limit = body.optInt("limit", 100);
                return okData(new JSONObject().put("messages", new org.json.JSONArray(all.subList(Math.max(0, all.size() - limit), all.size()))));
            }
            default:
                return null;
        }
    }

    private JSONObject chatList(Account me, String query) throws JSONException {
        List<Chat> mine = new ArrayList<>();
        for (Chat chat : chats.values()) {
            if (chat.members.contains(me) && title(chat, me).toLowerCase().contains(query.toLowerCase())) {
                mine.add(chat);
            }
        }
        mine.sort((a, b) -> Long.compare(lastId(b), lastId(a)));
        org.json.JSONArray sessions = new org.json.JSONArray();
        int unreadChats = 0;
        int unreadMessages = 0;
        for (Chat chat : mine) {
            int unread = unread(chat, me);
            unreadChats += unread > 0 ? 1 : 0;
            unreadMessages += unread;
            JSONObject last = chat.messages.isEmpty() ? null : chat.messages.get(chat.messages.size() - 1);
            sessions.put(new JSONObject()
                    .put("session_id", chat.id)
                    .put("title", title(chat, me))
                    .put("type", chat.group ? "group" : "direct")
                    .put("is_group", chat.group)
                    .put("last_message", last == null ? "" : last.optString("text"))
                    .put("last", last == null ? JSONObject.NULL : last)
                    .put("updated_at", last == null ? "" : last.optString("date"))
                    .put("unread_count", unread));
        }
        return new JSONObject().put("me_person_id", me.id).put("sessions", sessions)
                .put("unread_summary", new JSONObject().put("chats_count", unreadChats).put("messages_count", unreadMessages));
    }

    private JSONObject chatData(Chat chat, Account me) throws JSONException {
        org.json.JSONArray participants = new org.json.JSONArray();
        for (Account member : chat.members) {
            participants.put(new JSONObject().put("person_id", member.id).put("name", member.name));
        }
        return new JSONObject()
                .put("session_id", chat.id)
                .put("title", title(chat, me))
                .put("subtitle", chat.group ? chat.members.size() + " участника" : "личный чат")
                .put("me_person_id", me.id)
                .put("session_info", new JSONObject().put("type", chat.group ? "group" : "direct")
                        .put("bot_commands", chat.bot == null ? new org.json.JSONArray() : new org.json.JSONArray()
                                .put(new JSONObject().put("command", "/start").put("description", "Начать"))
                                .put(new JSONObject().put("command", "/help").put("description", "Помощь"))
                                .put(new JSONObject().put("command", "/apps").put("description", "Мини-приложения"))))
                .put("participants", participants)
                .put("read_state", new JSONObject()
                        .put("session_id", chat.id)
                        .put("last_read_chat_message_id", chat.lastRead.getOrDefault(me.id, 0L))
                        .put("unread_count", unread(chat, me)));
    }

    private static String title(Chat chat, Account me) {
        if (chat.group) {
            return chat.title;
        }
        for (Account member : chat.members) {
            if (member != me) {
                return member.name;
            }
        }
        return chat.id;
    }

    /** The chat's bot answers a command with an inline keyboard, and other text with a reply keyboard. */
    private void botAnswer(Chat chat, Account author, String text) throws JSONException {
        if (chat.bot == null || author == chat.bot) {
            return;
        }
        if (text.equals("/apps")) {
            post(chat.bot, chat, "Мини-приложения", new JSONObject().put("keyboard", new JSONObject()
                    .put("type", "inline")
                    .put("rows", new org.json.JSONArray()
                            .put(new org.json.JSONArray().put(new JSONObject().put("text", "Заполнить анкету")
                                    .put("mini_app", new JSONObject().put("code", "gxform.quick").put("launch_key", "form-1").put("title", "Анкета"))))
                            .put(new org.json.JSONArray().put(new JSONObject().put("text", "Открыть приложение")
                                    .put("mini_app", new JSONObject().put("code", "frame-app").put("launch_key", "frame-1")
                                            .put("title", "Приложение")))))));
        } else if (text.startsWith("/")) {
            post(chat.bot, chat, "Команда " + text + " получена", new JSONObject().put("keyboard", new JSONObject()
                    .put("type", "inline")
                    .put("rows", new org.json.JSONArray()
                            .put(new org.json.JSONArray().put(new JSONObject().put("text", "Подтвердить").put("callback_data", "confirm:" + text)))
                            .put(new org.json.JSONArray().put(new JSONObject().put("text", "Открыть сайт").put("url", "https://example.test/help")))
                            .put(new org.json.JSONArray().put(new JSONObject().put("text", "Скопировать код").put("copy_text", "code:" + text))))));
        } else {
            post(chat.bot, chat, "Вы написали: " + text, new JSONObject().put("keyboard", new JSONObject()
                    .put("type", "reply")
                    .put("rows", new org.json.JSONArray().put(new org.json.JSONArray()
                            .put(new JSONObject().put("text", "Да").put("type", "message"))
                            .put(new JSONObject().put("text", "Нет").put("type", "message"))))));
        }
    }

    /** The objects the stub keeps, resolved by their refs: a person card. */
    private JSONObject resolveObjects(JSONObject body) throws JSONException {
        org.json.JSONArray objects = new org.json.JSONArray();
        org.json.JSONArray refs = body.optJSONArray("uuids");
        for (int i = 0; refs != null && i < refs.length(); i++) {
            String ref = refs.optString(i);
            if (ref.split("&")[0].equals("@OBJECT:PERSON:ABC-123")) { // what follows "&" is a parameter
                // view.subtitle names the data field that the card's second line shows
                objects.put(new JSONObject().put("uuid", ref).put("type_code", "PERSON").put("token", "ABC-123")
                        .put("data", new JSONObject().put("name", "Иван Петров").put("title", "Иван Петров").put("role", "Клиент"))
                        .put("view", new JSONObject().put("type", "card").put("title", "Иван Петров").put("subtitle", "role")));
            } else {
                objects.put(new JSONObject().put("uuid", ref).put("error", new JSONObject().put("err", "Объект не найден")));
            }
        }
        return okData(new JSONObject().put("objects", objects));
    }

    private static JSONObject message(Chat chat, long id) {
        for (JSONObject message : chat.messages) {
            if (message.optLong("chat_message_id") == id) {
                return message;
            }
        }
        return null;
    }

    /** Stub-only: whether the chat still exists and the account is in it. */
    public synchronized boolean isMember(String login, String sessionId) {
        Chat chat = chats.get(sessionId);
        return chat != null && chat.members.contains(account(login));
    }

    /** Stub-only: whether an account muted a chat. */
    public synchronized boolean isMuted(String login, String sessionId) {
        return chats.get(sessionId).muted.contains(account(login).id);
    }

    private static long lastId(Chat chat) {
        return chat.messages.isEmpty() ? 0L : chat.messages.get(chat.messages.size() - 1).optLong("chat_message_id");
    }

    private static int unread(Chat chat, Account me) {
        long read = chat.lastRead.getOrDefault(me.id, 0L);
        int count = 0;
        for (JSONObject message : chat.messages) {
            if (message.optLong("chat_message_id") > read
                    && message.optJSONObject("from").optLong("person_id") != me.id) {
                count++;
            }
        }
        return count;
    }

    private JSONObject storeFile(int group, String name, String mime, byte[] bytes) throws JSONException {
        long id = nextId++;
        int groupId = group > 0 ? group : (int) id;
        JSONObject file = new JSONObject().put("id", id).put("group_id", groupId).put("name", name)
                .put("mime_type", mime).put("size", bytes.length)
                .put("url", baseUrl() + "/stub/files/" + id + "/" + java.net.URLEncoder.encode(name, StandardCharsets.UTF_8));
        files.put(id, file);
        fileBytes.put(id, bytes);
        return file;
    }

    /** Stub-only: the stored file of that name, or null when there is none (never uploaded, or deleted). */
    public synchronized JSONObject file(String name) {
        for (JSONObject file : files.values()) {
            if (file.optString("name").equals(name)) {
                return file;
            }
        }
        return null;
    }

    /** Stub-only: the bytes kept for a stored file, or null once deleted. */
    public synchronized byte[] fileBytes(long fileId) {
        return files.containsKey(fileId) ? fileBytes.get(fileId) : null;
    }

    // ---- task board ----

    private JSONObject tasks(JSONObject body, Account me, String action) throws JSONException {
        Map<Long, JSONObject> tasks = tasksByAccount.computeIfAbsent(me.id, id -> new LinkedHashMap<>());
        JSONObject project = new JSONObject().put("id", "P-1").put("project_uuid", "P-1").put("name", "Мои задачи")
                .put("columns", new org.json.JSONArray()
                        .put(new JSONObject().put("id", 1).put("name", "К выполнению"))
                        .put(new JSONObject().put("id", 2).put("name", "Готово")))
                .put("priorities", new org.json.JSONArray().put(new JSONObject().put("id", 1).put("name", "Высокий")))
                .put("tags", new org.json.JSONArray().put(new JSONObject().put("tag", "работа").put("color", "#2563EB")));
        switch (action) {
            case "taskboardquicktask/init":
                return okData(new JSONObject().put("projects", new org.json.JSONArray().put(project))
                        .put("defaults", new JSONObject().put("project_id", "P-1").put("column_id", 1)));
            case "taskboardquicktask/create": {
                long id = nextId++;
                JSONObject task = new JSONObject().put("id", id).put("project_uuid", "P-1").put("project_name", "Мои задачи")
                        .put("is_closed", 0).put("created_at", "2026-12-10");
                applyTask(task, body);
                tasks.put(id, task);
                return okData(task);
            }
            case "taskboardquicktask/save": {
                JSONObject task = tasks.get(body.optLong("task_id"));
                if (task == null) {
                    return error("Задача не найдена");
                }
                applyTask(task, body);
                return okData(task);
            }
            case "taskboard/gettask": {
                JSONObject task = tasks.get(body.optLong("id"));
                return task == null ? error("Задача не найдена") : okData(task);
            }
            case "taskboard/taskstatus": {
                JSONObject task = tasks.get(body.optLong("id"));
                if (task == null) {
                    return error("Задача не найдена");
                }
                task.put("is_closed", body.optInt("status"));
                return okData(task);
            }
            case "taskboard/mytaskslist": {
                org.json.JSONArray items = new org.json.JSONArray();
                int closed = 0;
                for (JSONObject task : tasks.values()) {
                    closed += task.optInt("is_closed");
                    if (task.optInt("is_closed") == 0 || body.optInt("include_closed") == 1) {
                        items.put(task);
                    }
                }
                return okData(new JSONObject().put("items", items).put("total", items.length()).put("page", 1)
                        .put("per_page", body.optInt("per_page", 50))
                        .put("summary", new JSONObject().put("active_total", tasks.size() - closed).put("completed_total", closed)));
            }
            case "taskboard/projectcolumns": {
                org.json.JSONArray columns = new org.json.JSONArray();
                for (int i = 0; i < project.getJSONArray("columns").length(); i++) {
                    JSONObject column = new JSONObject(project.getJSONArray("columns").getJSONObject(i).toString());
                    org.json.JSONArray columnTasks = new org.json.JSONArray();
                    for (JSONObject task : tasks.values()) {
                        if (task.optInt("column_id") == column.getInt("id")) {
                            columnTasks.put(task);
                        }
                    }
                    columns.put(column.put("project_uuid", "P-1").put("tasks", columnTasks));
                }
                return new JSONObject().put("success", true).put("data", columns);
            }
            default:
                return null;
        }
    }

    private static void applyTask(JSONObject task, JSONObject body) throws JSONException {
        for (String key : new String[]{"name", "text", "column_id", "priority_id", "end_date", "tags"}) {
            if (body.has(key)) {
                task.put(key, body.get(key));
            }
        }
        task.put("column_name", task.optInt("column_id") == 2 ? "Готово" : "К выполнению");
    }

    private static JSONObject okData(Object data) throws JSONException {
        return new JSONObject().put("success", true).put("data", data);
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
                                .put("id", "company").put("label", "Компания").put("type", "input").put("required", true))
                                .put(new JSONObject().put("id", "email").put("label", "E-mail").put("required", true)))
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
