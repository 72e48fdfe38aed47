/*
 * Wraps each chat REST call: it builds a JSON body, sends it through GxChatEnvironment.postJson,
 * unwraps the server's envelope with data() and turns the payload into model objects. Every method
 * blocks on the network. The only shared state is GxChatEnvironment's configuration. uploadFiles
 * works on its own: it reads each file fully into memory and posts it over its own
 * HttpURLConnection with the same token and access header. It threads the group id returned for
 * one file into the request for the next, and reports progress and checks for cancellation between
 * 16 KiB chunks.
 */
package com.fennora.android.gxchat.api;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.fennora.android.gxchat.core.GxChatEnvironment;
import com.fennora.android.gxchat.model.GxChatAttachment;
import com.fennora.android.gxchat.model.GxChatBotRuntime;
import com.fennora.android.gxchat.model.GxChatListResult;
import com.fennora.android.gxchat.model.GxChatMessage;
import com.fennora.android.gxchat.model.GxChatMessageWindow;
import com.fennora.android.gxchat.model.GxChatOutboxItem;
import com.fennora.android.gxchat.model.GxChatParticipant;
import com.fennora.android.gxchat.model.GxChatReadState;
import com.fennora.android.gxchat.model.GxChatSession;
import com.fennora.android.gxchat.model.GxChatSessionDetails;
import com.fennora.android.gxchat.model.GxChatSessionInfo;
import com.fennora.android.gxchat.model.GxChatUnreadSummary;
import com.fennora.android.gxchat.model.GxChatUploadResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** REST calls of the chat module: /api/Chat/... on the configured server. */
public final class GxChatRepository {
    /**
     * Number of messages asked for in the single messages/list call made when a chat is opened;
     * older messages are not fetched here.
     */
    private static final int MESSAGES_LIMIT = 100;

    private GxChatRepository() {
    }

    /**
     * Returns the raw envelope without passing it through data(), so a failure reply comes back to
     * the caller instead of being thrown.
     */
    public static JSONObject init(Context context) throws IOException, JSONException {
        return GxChatEnvironment.postJson(context, "/api/Chat/init", new JSONObject());
    }

    public static GxChatListResult loadChatList(Context context, String query) throws IOException, JSONException {
        JSONObject body = new JSONObject();
        // A null, empty or whitespace-only query leaves "query" out of the body entirely; any
        // other query is sent trimmed.
        if (query != null && !query.trim().isEmpty()) {
            body.put("query", query.trim());
        }
        // data() throws an IOException carrying the server's error, or the fallback message, when
        // the envelope does not report success.
        JSONObject data = data(GxChatEnvironment.postJson(context, "/api/Chat/list", body), "Не удалось загрузить чаты");
        // Defaults to 0 when the server omits it; each session receives it so it can tell the
        // user's own side.
        long mePersonId = data.optLong("me_person_id", 0L);
        List<GxChatSession> sessions = new ArrayList<>();
        JSONArray rows = data.optJSONArray("sessions");
        // Checking rows for null in the loop condition turns a missing "sessions" array into an
        // empty list; entries that are not objects are skipped.
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null) {
                sessions.add(GxChatSession.fromJson(row, mePersonId));
            }
        }
        // An absent or empty next_cursor becomes null. has_more is true only when it reads as the
        // integer 1.
        String nextCursor = data.optString("next_cursor", "");
        return new GxChatListResult(sessions, mePersonId, nextCursor.isEmpty() ? null : nextCursor,
                data.optInt("has_more", 0) == 1, GxChatUnreadSummary.fromJson(data.optJSONObject("unread_summary")));
    }

    /** The session's data and its last messages, oldest first. */
    public static GxChatSessionDetails loadSessionDetails(Context context, String sessionId, long mePersonId)
            throws IOException, JSONException {
        JSONObject body = new JSONObject().put("session_id", sessionId);
        // Two requests run in sequence, chat data first and then messages; if either fails, the
        // method throws and nothing is returned.
        JSONObject data = data(GxChatEnvironment.postJson(context, "/api/Chat/data", body), "Не удалось загрузить чат");
        // The caller's id wins when it is positive; only otherwise is the server's value used,
        // e.g. mePersonId 0 with me_person_id 42 in the reply gives 42.
        long me = mePersonId > 0L ? mePersonId : data.optLong("me_person_id", 0L);
        JSONObject list = data(GxChatEnvironment.postJson(context, "/api/Chat/messages/list",
                new JSONObject().put("session_id", sessionId).put("limit", MESSAGES_LIMIT)), "Не удалось загрузить сообщения");
        List<GxChatMessage> messages = new ArrayList<>();
        JSONArray rows = list.optJSONArray("messages");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null) {
                messages.add(GxChatMessage.fromJson(row, me));
            }
        }
        // The title falls back to the session id. The parsed messages pass through
        // normalizeServerMessages, with null as its second argument, before they are stored.
        return new GxChatSessionDetails(
                sessionId,
                data.optString("title", sessionId),
                data.optString("subtitle", ""),
                GxChatMessageWindow.normalizeServerMessages(messages, null),
                me,
                GxChatReadState.fromResponse(data),
                GxChatSessionInfo.fromJson(data.optJSONObject("session_info")),
                GxChatParticipant.listFromJson(data.optJSONArray("participants")),
                GxChatParticipant.listFromJson(data.optJSONArray("external_participants")),
                GxChatBotRuntime.fromJson(data.optJSONObject("bot_runtime"))
        );
    }

    /** Sends an outbox item; the server's message comes back. */
    public static GxChatMessage sendMessage(Context context, GxChatOutboxItem item, long mePersonId)
            throws IOException, JSONException {
        // local_key carries the outbox item's key alongside the session and text.
        JSONObject body = new JSONObject()
                .put("session_id", item.getSessionId())
                .put("text", item.getText())
                .put("local_key", item.getKey());
        // Optional fields are added only when set: the file group and reply ids must be positive
        // and the keyboard payload non-null, so 0 means none.
        if (item.getFileGroupId() > 0) {
            body.put("file_group_id", item.getFileGroupId());
        }
        if (item.getReplyTo() > 0L) {
            body.put("reply_to", item.getReplyTo());
        }
        if (item.getKeyboardPayload() != null) {
            body.put("keyboard", item.getKeyboardPayload());
        }
        JSONObject data = data(GxChatEnvironment.postJson(context, "/api/Chat/messages/send", body), "Не удалось отправить сообщение");
        // getJSONObject throws a JSONException if a successful reply has no "message" object.
        return GxChatMessage.fromJson(data.getJSONObject("message"), mePersonId);
    }

    /** Tells the server how far the chat has been read. */
    public static GxChatReadState markRead(Context context, String sessionId, long lastReadChatMessageId)
            throws IOException, JSONException {
        // The id is sent as given; the read state is parsed from the unwrapped reply.
        JSONObject body = new JSONObject().put("session_id", sessionId).put("last_read_chat_message_id", lastReadChatMessageId);
        return GxChatReadState.fromResponse(data(GxChatEnvironment.postJson(context, "/api/Chat/messages/read", body),
                "Не удалось отметить прочтение"));
    }

    /** The chat's ACL envelope (me, capabilities, features, session); GxChatAcl.fromResponse reads it. */
    public static JSONObject loadAcl(Context context, String sessionId) throws IOException, JSONException {
        return data(GxChatEnvironment.postJson(context, "/api/Chat/acl", new JSONObject().put("session_id", sessionId)),
                "Не удалось загрузить права");
    }

    /** One chat call of the message and chat actions: /api/Chat/{action} with the session and the body's fields. */
    public static JSONObject chatAction(Context context, String action, String sessionId, JSONObject body)
            throws IOException, JSONException {
        // The caller's body is copied through its string form, so adding session_id never changes
        // the caller's object and overrides any session_id already in it; a null body sends only
        // session_id.
        JSONObject request = body == null ? new JSONObject() : new JSONObject(body.toString());
        request.put("session_id", sessionId);
        // The action is appended to the path exactly as passed, without encoding.
        return data(GxChatEnvironment.postJson(context, "/api/Chat/" + action, request), "Действие не выполнено");
    }

    /** Keeps the server's realtime watcher on a chat session or on the chat list. */
    public static void watchTouch(Context context, String kind, String id) throws IOException, JSONException {
        JSONObject body = new JSONObject().put("kind", kind);
        // A null id leaves the field out, so only "kind" is sent.
        if (id != null) {
            body.put("id", id);
        }
        // The reply's data is discarded; only the success check matters, and a failure throws.
        data(GxChatEnvironment.postJson(context, "/api/Chat/watch/touch", body), "watch touch failed");
    }

    /** Uploads the files one by one into a file group (0: the server starts one). */
    public static GxChatUploadResult uploadFiles(Context context, List<Uri> uris, int groupId,
                                                 UploadProgressListener listener, UploadCancelToken cancelToken)
            throws IOException, JSONException {
        // The first pass sums sizes for the progress total. An unknown size (-1) counts as 0, so
        // the total can fall short of the real byte count.
        ContentResolver resolver = context.getContentResolver();
        long totalBytes = 0L;
        for (Uri uri : uris) {
            totalBytes += Math.max(0L, sizeOf(resolver, uri));
        }
        long sent = 0L;
        // Starts at the caller's group and is replaced by each reply's group_id, e.g. groupId 0,
        // the first reply says 57, and the second file is posted with group_id=57.
        int group = groupId;
        List<GxChatAttachment> attachments = new ArrayList<>();
        for (int index = 0; index < uris.size(); index++) {
            Uri uri = uris.get(index);
            byte[] bytes;
            // The whole file is read before connecting, because its exact length is needed for
            // fixed-length streaming below.
            try (InputStream input = resolver.openInputStream(uri)) {
                if (input == null) {
                    throw new IOException("Файл недоступен: " + uri);
                }
                bytes = readAll(input);
            }
            // The file name goes URL-encoded in the query string; the request body is the raw file
            // bytes, not a multipart form.
            String url = GxChatEnvironment.resolveUrl(context, "/api/Chat/files/upload")
                    + "?group_id=" + group + "&name=" + URLEncoder.encode(nameOf(resolver, uri), "UTF-8");
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Sends a Content-Length and streams without buffering the body; the bytes written
            // below must add up to exactly this length.
            connection.setFixedLengthStreamingMode(bytes.length);
            String mime = resolver.getType(uri);
            // Uses the resolver's MIME type, or application/octet-stream when it has none.
            connection.setRequestProperty("Content-Type", mime == null ? "application/octet-stream" : mime);
            String token = GxChatEnvironment.getToken(context);
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            GxChatEnvironment.setAccessHeader(connection);
            try {
                try (OutputStream output = connection.getOutputStream()) {
                    // Writes 16 KiB chunks, e.g. 40000 bytes go as 16384, 16384 and 7232. The
                    // offset == 0 condition lets a zero-byte file run once, writing nothing but
                    // still reporting progress, and the break below then ends the loop.
                    for (int offset = 0; offset < bytes.length || offset == 0; offset += 16384) {
                        // Cancellation is checked before every chunk. The thrown IOException
                        // aborts this and all later files, and attachments collected so far are
                        // not returned.
                        if (cancelToken != null && cancelToken.isCanceled()) {
                            throw new IOException("Загрузка отменена");
                        }
                        int length = Math.min(16384, bytes.length - offset);
                        output.write(bytes, offset, length);
                        sent += length;
                        if (listener != null) {
                            // sent accumulates across all files. Using max(totalBytes, sent) as
                            // the total keeps the percentage at or below 100 when some sizes were
                            // unknown.
                            listener.onUploadProgress(new UploadProgress(index, uris.size(), sent, Math.max(totalBytes, sent)));
                        }
                        if (bytes.length == 0) {
                            break;
                        }
                    }
                }
                int status = connection.getResponseCode();
                // An error status reads the error stream. The body must still be a JSON envelope;
                // otherwise parsing throws a JSONException, and data() turns an unsuccessful
                // envelope into an IOException.
                InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                JSONObject data = data(new JSONObject(new String(readAll(input), StandardCharsets.UTF_8)), "Не удалось загрузить файл");
                // Keeps the previous group when the reply has no group_id.
                group = data.optInt("group_id", group);
                JSONArray files = data.optJSONArray("files");
                for (int i = 0; files != null && i < files.length(); i++) {
                    attachments.add(GxChatAttachment.fromJson(files.getJSONObject(i)));
                }
            } finally {
                // Runs on success, on failure and on cancellation alike.
                connection.disconnect();
            }
        }
        return new GxChatUploadResult(group, attachments);
    }

    public static void deleteFile(Context context, int groupId, GxChatAttachment attachment) throws IOException, JSONException {
        JSONObject body = new JSONObject().put("group_id", groupId).put("file", attachment.getDeleteToken());
        data(GxChatEnvironment.postJson(context, "/api/Chat/files/delete", body), "Не удалось удалить файл");
    }

    /** The "data" of a successful envelope; an IOException with the server's error otherwise. */
    private static JSONObject data(JSONObject response, String fallbackError) throws IOException {
        Object success = response.opt("success");
        // Success is accepted as Boolean true, the string "ok" or Integer 1; anything else,
        // including an absent flag or the string "true", counts as failure.
        if (!(Boolean.TRUE.equals(success) || "ok".equals(success) || Integer.valueOf(1).equals(success))) {
            // "err" is preferred over "error"; when both are missing or empty, the fallback
            // message is used.
            String error = response.optString("err", response.optString("error", ""));
            throw new IOException(error.isEmpty() ? fallbackError : error);
        }
        JSONObject data = response.optJSONObject("data");
        // Without a "data" object, the whole envelope is returned so callers can read top-level
        // fields.
        return data == null ? response : data;
    }

    /**
     * Returns -1 when the provider reports no size or the query throws.
     */
    private static long sizeOf(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : -1L;
        } catch (Exception e) {
            return -1L;
        }
    }

    /** The file's display name, else its URI's last segment. */
    public static String nameOf(ContentResolver resolver, Uri uri) {
        // Any failure of the resolver query falls through to the URI fallback; a URI with no path
        // segment yields "file".
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (Exception ignored) {
        }
        String last = uri.getLastPathSegment();
        return last == null ? "file" : last;
    }

    /**
     * A null stream yields an empty array. Reading stops when read returns 0 or -1, and the stream
     * is left open for the caller to close.
     */
    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; input != null && (n = input.read(buffer)) > 0; ) {
            output.write(buffer, 0, n);
        }
        return output.toByteArray();
    }

    /** Set from another thread to stop an upload between two chunks. */
    public static final class UploadCancelToken {
        /**
         * volatile so that a cancel() from another thread is seen by the uploading thread at its
         * next chunk check.
         */
        private volatile boolean canceled;

        public void cancel() {
            canceled = true;
        }

        public boolean isCanceled() {
            return canceled;
        }
    }

    /**
     * Called on the uploading thread after each chunk is written, not on the main thread.
     */
    public interface UploadProgressListener {
        void onUploadProgress(UploadProgress progress);
    }

    /**
     * An immutable snapshot: fileIndex is zero-based, and bytesSent and totalBytes cover all files
     * of the upload.
     */
    public static final class UploadProgress {
        private final int fileIndex;
        private final int fileCount;
        private final long bytesSent;
        private final long totalBytes;

        UploadProgress(int fileIndex, int fileCount, long bytesSent, long totalBytes) {
            this.fileIndex = fileIndex;
            this.fileCount = fileCount;
            this.bytesSent = bytesSent;
            this.totalBytes = totalBytes;
        }

        public int getPercent() {
            // Integer percent capped at 100, e.g. 24576 of 49152 bytes gives 50; a total of 0
            // gives 0 instead of dividing by zero.
            return totalBytes <= 0L ? 0 : (int) Math.min(100L, bytesSent * 100L / totalBytes);
        }

        public int getFileIndex() {
            return fileIndex;
        }

        public int getFileCount() {
            return fileCount;
        }

        public long getBytesSent() {
            return bytesSent;
        }

        public long getTotalBytes() {
            return totalBytes;
        }
    }
}
