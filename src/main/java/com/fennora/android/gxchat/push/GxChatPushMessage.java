/*
 * Builds one notification model from four payload shapes: a string map, a Bundle, Intent extras,
 * or a raw JSON string. Each factory except fromIntent first turns the payload into an open Intent
 * via GxChatPushPayload.toOpenIntent and reads the open target from that Intent with
 * GxChatOpenTarget.fromIntent. fromIntent reads the target from the given Intent directly. Every
 * factory then picks the title and body as the first usable value from an ordered list of keys.
 * Blank values and the literal text "null" count as absent throughout. The display helpers fall
 * back to app-supplied strings, and the notification id and open Intent are both derived from the
 * open target.
 */
package com.fennora.android.gxchat.push;

import android.content.Intent;
import android.os.Bundle;

import com.fennora.android.gxchat.core.GxChatOpenTarget;

import java.util.Map;

import org.json.JSONObject;

/**
 * Универсальное модельное представление push-уведомления GxChat.
 *
 * Push может приходить из разных источников:
 * - data-словарь Map<String, String>;
 * - Bundle;
 * - Intent extras после открытия уведомления;
 * - JSON payload строкой.
 *
 * Класс не зависит от Firebase SDK.
 */
public final class GxChatPushMessage {

    /**
     * Строки контекста приложения для построения системного уведомления.
     * Передаются приложением.
     */
    public interface ContextStrings {
        /**
         * Supplies the fallback texts used by displayTitle and displayBody, so the wording stays
         * with the calling app.
         */
        String defaultTitle();
        String defaultBody();
        String hiddenBody();
    }

    /**
     * Comes from GxChatOpenTarget.fromIntent in every factory, and is read by stableNotificationId
     * and toOpenIntent.
     */
    private final GxChatOpenTarget openTarget;
    private final String title;
    private final String body;

    /**
     * Title and body pass through trimToNull here, so the getters return either trimmed text or
     * null and never a blank string.
     */
    private GxChatPushMessage(GxChatOpenTarget openTarget, String title, String body) {
        this.openTarget = openTarget;
        this.title = trimToNull(title);
        this.body = trimToNull(body);
    }

    /**
     * The data map must be non-null, since it is read directly here and iterated in toOpenIntent.
     * Keys are tried in order, so for {"title":"  ","chat_title":"Team"} the blank title is
     * skipped and the result is "Team". The sender keys are used only when every title-like key is
     * absent.
     */
    public static GxChatPushMessage fromMap(Map<String, String> data) {
        Intent intent = GxChatPushPayload.toOpenIntent(data);
        GxChatOpenTarget target = GxChatOpenTarget.fromIntent(intent);
        return new GxChatPushMessage(
                target,
                firstNonEmpty(
                        data.get("title"),
                        data.get("notification_title"),
                        data.get("chat_title"),
                        data.get("sender"),
                        data.get("sender_name")
                ),
                firstNonEmpty(
                        data.get("body"),
                        data.get("text"),
                        data.get("message"),
                        data.get("message_text"),
                        data.get("notification_body")
                )
        );
    }

    /**
     * Uses the same key order as fromMap, but goes through stringValue so that non-string extras
     * still count. For example, an Integer under "title" becomes its decimal text.
     */
    public static GxChatPushMessage fromBundle(Bundle bundle) {
        Intent intent = GxChatPushPayload.toOpenIntent(bundle);
        GxChatOpenTarget target = GxChatOpenTarget.fromIntent(intent);
        return new GxChatPushMessage(
                target,
                firstNonEmpty(
                        stringValue(bundle, "title"),
                        stringValue(bundle, "notification_title"),
                        stringValue(bundle, "chat_title"),
                        stringValue(bundle, "sender"),
                        stringValue(bundle, "sender_name")
                ),
                firstNonEmpty(
                        stringValue(bundle, "body"),
                        stringValue(bundle, "text"),
                        stringValue(bundle, "message"),
                        stringValue(bundle, "message_text"),
                        stringValue(bundle, "notification_body")
                )
        );
    }

    /**
     * The open target comes from the intent built by GxChatPushPayload.toOpenIntent, which carries
     * the raw payload under "gxchat_payload". Title and body are parsed here separately, and only
     * for object-shaped JSON. The title is taken from the top level first, then from the nested
     * "notification", "data" and "gxchat" objects. The body also tries top-level "text" and
     * "message" before any nested object.
     */
    public static GxChatPushMessage fromJson(String jsonPayload) {
        Intent intent = GxChatPushPayload.toOpenIntent(jsonPayload);
        GxChatOpenTarget target = GxChatOpenTarget.fromIntent(intent);
        String title = null;
        String body = null;
        String value = trimToNull(jsonPayload);
        // A payload that is an array, plain text or blank skips parsing, which leaves the title
        // and body null while the target is still kept.
        if (value != null && value.startsWith("{")) {
            try {
                JSONObject root = new JSONObject(value);
                title = firstNonEmpty(
                        optString(root, "title"),
                        optString(root.optJSONObject("notification"), "title"),
                        optString(root.optJSONObject("data"), "title"),
                        optString(root.optJSONObject("gxchat"), "title")
                );
                body = firstNonEmpty(
                        optString(root, "body"),
                        optString(root, "text"),
                        optString(root, "message"),
                        optString(root.optJSONObject("notification"), "body"),
                        optString(root.optJSONObject("data"), "body"),
                        optString(root.optJSONObject("data"), "message"),
                        optString(root.optJSONObject("gxchat"), "body"),
                        optString(root.optJSONObject("gxchat"), "message")
                );
            } catch (Exception ignored) {
                // Некорректный JSON: заголовок и текст остаются пустыми. Open-target всё равно мог быть извлечён выше.
            }
        }
        return new GxChatPushMessage(target, title, body);
    }

    /**
     * Reads a narrower key set than fromMap. The sender keys and "notification_body" are not
     * consulted here, and the intent must be non-null.
     */
    public static GxChatPushMessage fromIntent(Intent intent) {
        GxChatOpenTarget target = GxChatOpenTarget.fromIntent(intent);
        return new GxChatPushMessage(
                target,
                firstNonEmpty(
                        intent.getStringExtra("title"),
                        intent.getStringExtra("notification_title"),
                        intent.getStringExtra("chat_title")
                ),
                firstNonEmpty(
                        intent.getStringExtra("body"),
                        intent.getStringExtra("text"),
                        intent.getStringExtra("message"),
                        intent.getStringExtra("message_text")
                )
        );
    }

    public GxChatOpenTarget getOpenTarget() {
        return openTarget;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    /**
     * An absent title yields strings.defaultTitle(), otherwise the stored trimmed title.
     */
    public String displayTitle(ContextStrings strings) {
        String value = trimToNull(title);
        return value == null ? strings.defaultTitle() : value;
    }

    /**
     * When includeSensitiveBody is false, strings.hiddenBody() is returned even if a body exists.
     * Only when it is true does the real body, or defaultBody() if absent, appear.
     */
    public String displayBody(ContextStrings strings, boolean includeSensitiveBody) {
        if (!includeSensitiveBody) {
            return strings.hiddenBody();
        }
        String value = trimToNull(body);
        return value == null ? strings.defaultBody() : value;
    }

    /**
     * Math.abs(Integer.MIN_VALUE) is still negative, so that hash is mapped straight to 1. Zero is
     * also mapped to 1, making every result at least 1. For example, a hash of -42 gives 42. Both
     * -1 and 1 give 1, so two different keys can share an id.
     */
    public int stableNotificationId() {
        String key = openTarget.stableKey();
        int hash = key.hashCode();
        if (hash == Integer.MIN_VALUE) {
            return 1;
        }
        if (hash == 0) {
            hash = 1;
        }
        return Math.abs(hash);
    }

    /**
     * The action is "GXCHAT_OPEN". The session id is added only when present, and the message id
     * only when positive. The extra keys match those written by GxChatPushPayload.enrichIntent.
     */
    public Intent toOpenIntent() {
        Intent intent = new Intent("GXCHAT_OPEN");
        intent.putExtra("gxchat_open", true);
        if (openTarget.getSessionId() != null) {
            intent.putExtra("gxchat_session_id", openTarget.getSessionId());
        }
        if (openTarget.getChatMessageId() > 0L) {
            intent.putExtra("gxchat_chat_message_id", openTarget.getChatMessageId());
        }
        return intent;
    }

    /**
     * Converts any Bundle value with String.valueOf and maps a missing key to null. The bundle
     * itself must be non-null.
     */
    private static String stringValue(Bundle bundle, String key) {
        Object value = bundle.get(key);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * A null json object is allowed, so a missing nested object like "notification" simply yields
     * null. JSON null also yields null, and numbers or booleans become their text.
     */
    private static String optString(JSONObject json, String key) {
        if (json == null || !json.has(key) || json.isNull(key)) {
            return null;
        }
        Object value = json.opt(key);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Returns the first value that survives trimToNull, already trimmed, or null when all are
     * blank or absent.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            String normalized = trimToNull(value);
            if (normalized != null) {
                return normalized;
            }
        }
        return null;
    }

    /**
     * Case-insensitive "null" is treated as missing, so " NULL " returns null while " Ann "
     * returns "Ann".
     */
    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String normalized = value.trim();
        if (normalized.isEmpty() || "null".equalsIgnoreCase(normalized)) {
            return null;
        }
        return normalized;
    }
}
