/*
 * Converts push payloads into open Intents and builds the JSON shape sent for a chat message. The
 * toMessage overloads delegate to the GxChatPushMessage factories, which call back into
 * toOpenIntent here to obtain their open target. Each toOpenIntent copies the payload into extras,
 * reads a GxChatOpenTarget from that intent, then writes the normalized session and message ids
 * back through enrichIntent. createBackendPayload writes top-level title and body keys that
 * GxChatPushMessage.fromJson reads first.
 */
package com.fennora.android.gxchat.push;

import android.content.Intent;
import android.os.Bundle;

import com.fennora.android.gxchat.core.GxChatOpenTarget;

import java.util.Map;

import org.json.JSONObject;

public final class GxChatPushPayload {
    private GxChatPushPayload() {
    }

    public static GxChatPushMessage toMessage(Map<String, String> data) {
        return GxChatPushMessage.fromMap(data);
    }

    public static GxChatPushMessage toMessage(Bundle extras) {
        return GxChatPushMessage.fromBundle(extras);
    }

    public static GxChatPushMessage toMessage(String jsonPayload) {
        return GxChatPushMessage.fromJson(jsonPayload);
    }

    /**
     * Entries with a null key or null value are skipped. A map entry named "gxchat_open" would
     * overwrite the boolean with a string, but enrichIntent sets it back to true afterwards.
     */
    public static Intent toOpenIntent(Map<String, String> data) {
        Intent intent = new Intent();
        intent.putExtra("gxchat_open", true);
        for (Map.Entry<String, String> entry : data.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
        }
        enrichIntent(intent, GxChatOpenTarget.fromIntent(intent));
        return intent;
    }

    /**
     * Only Boolean, Integer and Long keep their type. Every other value is stored as text, so a
     * Double 1.5 becomes "1.5". Keys whose value is null are skipped.
     */
    public static Intent toOpenIntent(Bundle extras) {
        Intent intent = new Intent();
        intent.putExtra("gxchat_open", true);
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (key == null || value == null) {
                continue;
            }
            if (value instanceof Boolean) {
                intent.putExtra(key, (Boolean) value);
            } else if (value instanceof Integer) {
                intent.putExtra(key, (Integer) value);
            } else if (value instanceof Long) {
                intent.putExtra(key, (Long) value);
            } else {
                intent.putExtra(key, String.valueOf(value));
            }
        }
        enrichIntent(intent, GxChatOpenTarget.fromIntent(intent));
        return intent;
    }

    /**
     * The JSON is not parsed here. The trimmed raw string is the only payload data the intent
     * carries, stored under "gxchat_payload", and a blank payload adds nothing beyond the open
     * flag.
     */
    public static Intent toOpenIntent(String jsonPayload) {
        Intent intent = new Intent();
        intent.putExtra("gxchat_open", true);
        String value = trimToNull(jsonPayload);
        if (value != null) {
            intent.putExtra("gxchat_payload", value);
        }
        enrichIntent(intent, GxChatOpenTarget.fromIntent(intent));
        return intent;
    }

    /**
     * Here "gxchat_open" is the integer 1, while the intents use boolean true. The message id is
     * included only when positive. Title and body are trimmed and omitted when blank. org.json
     * drops a key put with a null value, so a null sessionId leaves "gxchat_session_id" out. A
     * JSON error leaves the keys written so far in place.
     */
    public static JSONObject createBackendPayload(String sessionId, long chatMessageId, String title, String body) {
        JSONObject root = new JSONObject();
        JSONObject gxchat = new JSONObject();
        try {
            gxchat.put("gxchat_open", 1);
            gxchat.put("gxchat_session_id", sessionId);
            if (chatMessageId > 0L) {
                gxchat.put("gxchat_chat_message_id", chatMessageId);
            }
            root.put("gxchat", gxchat);
            root.put("type", "gxchat.message");
            root.put("click_action", "GXCHAT_OPEN");

            String safeTitle = trimToNull(title);
            String safeBody = trimToNull(body);
            if (safeTitle != null) {
                root.put("title", safeTitle);
            }
            if (safeBody != null) {
                root.put("body", safeBody);
            }
        } catch (Exception ignored) {
        }
        return root;
    }

    /**
     * Overwrites the copied extras with values normalized by GxChatOpenTarget, so both payload
     * spellings end up under the same two keys.
     */
    private static void enrichIntent(Intent intent, GxChatOpenTarget target) {
        intent.putExtra("gxchat_open", true);
        if (target.getSessionId() != null) {
            intent.putExtra("gxchat_session_id", target.getSessionId());
        }
        if (target.getChatMessageId() > 0L) {
            intent.putExtra("gxchat_chat_message_id", target.getChatMessageId());
        }
    }

    /**
     * Applies the same rules as GxChatPushMessage.trimToNull: blank text and case-insensitive
     * "null" both become null.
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
