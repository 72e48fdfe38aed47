/*
 * Builds the JSON sent when a callback button on a chat message is tapped. commonMeta assembles
 * the shared description of message, button and callback id. buildMessageCallbackMeta tags that
 * object as a message callback event, and buildInlineCallbackPayload places a fresh copy of it
 * under "meta" inside an envelope keyed by session. Strings are trimmed and turned to "" when
 * missing, so required keys are always present.
 */
package com.fennora.android.gxchat.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fennora.android.gxchat.model.GxChatKeyboardButton;
import com.fennora.android.gxchat.model.GxChatMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the interaction payload shared by inline and in-message callback buttons.
 */
public final class GxChatCallbackPayloadFactory {

    private GxChatCallbackPayloadFactory() {
    }

    /**
     * Adds three fixed event fields on top of commonMeta; none of them collides with a common key.
     */
    @NonNull
    public static JSONObject buildMessageCallbackMeta(
            @NonNull GxChatMessage message,
            @NonNull GxChatKeyboardButton button,
            @NonNull String callbackId
    ) throws JSONException {
        JSONObject meta = commonMeta(message, button, callbackId);
        meta.put("provider_event_type", "message_callback");
        meta.put("event_code", "interaction.callback");
        meta.put("transport_kind", "callback");
        return meta;
    }

    @NonNull
    public static JSONObject buildInlineCallbackPayload(
            @NonNull String sessionId,
            @NonNull GxChatMessage message,
            @NonNull GxChatKeyboardButton button,
            @NonNull String callbackId
    ) throws JSONException {
        // The envelope repeats callback_data, callback_id and message_id that also appear inside
        // meta. Here inline_message_id is always present, as "" when missing, while meta carries
        // it only when it is non-blank.
        JSONObject payload = new JSONObject();
        payload.put("session_id", sessionId);
        payload.put("inline_message_id", nullToEmpty(message.getInlineMessageId()));
        payload.put("callback_data", nullToEmpty(button.getCallbackData()));
        payload.put("callback_id", callbackId);
        payload.put("message_id", positiveMessageId(message));
        payload.put("chat_message_id", message.getChatMessageId());
        payload.put("meta", commonMeta(message, button, callbackId));
        return payload;
    }

    @NonNull
    private static JSONObject commonMeta(
            @NonNull GxChatMessage message,
            @NonNull GxChatKeyboardButton button,
            @NonNull String callbackId
    ) throws JSONException {
        JSONObject meta = new JSONObject();
        // The same id is written under two keys, and callback_data is written under both
        // snake_case and camelCase keys, so readers of either spelling find it.
        long messageId = positiveMessageId(message);
        meta.put("origin_message_id", messageId);
        meta.put("message_id", messageId);
        meta.put("chat_message_id", message.getChatMessageId());
        meta.put("callback_data", nullToEmpty(button.getCallbackData()));
        meta.put("callbackData", nullToEmpty(button.getCallbackData()));
        meta.put("callback_id", callbackId);
        meta.put("button_text", nullToEmpty(button.getText()));
        meta.put("button_action_type", nullToEmpty(button.getActionType()));
        meta.put("provider", nullToEmpty(message.getProviderKey()));
        // Optional keys are added only when the value is non-blank after trimming, and they are
        // stored as the untrimmed value.
        if (trimToNull(message.getInlineMessageId()) != null) {
            meta.put("inline_message_id", message.getInlineMessageId());
        }
        if (trimToNull(message.getProviderMessageId()) != null) {
            meta.put("origin_provider_message_id", message.getProviderMessageId());
        }
        if (trimToNull(message.getExternalChatId()) != null) {
            meta.put("external_chat_id", message.getExternalChatId());
        }
        if (trimToNull(message.getExternalUserId()) != null) {
            meta.put("external_user_id", message.getExternalUserId());
        }
        // The button's raw and data objects are put as they are, only when non-null.
        if (button.getRaw() != null) {
            meta.put("button", button.getRaw());
        }
        if (button.getData() != null) {
            meta.put("data", button.getData());
        }
        return meta;
    }

    /**
     * Prefers the message id, then the chat message id, and never returns a negative value. For
     * example, id 7 gives 7; id 0 with chat id 42 gives 42; id 0 with chat id -5 gives 0.
     */
    private static long positiveMessageId(@NonNull GxChatMessage message) {
        return message.getId() > 0L ? message.getId() : Math.max(0L, message.getChatMessageId());
    }

    /**
     * Missing, blank and "null" values all become "".
     */
    @NonNull
    private static String nullToEmpty(@Nullable String value) {
        String trimmed = trimToNull(value);
        return trimmed == null ? "" : trimmed;
    }

    @Nullable
    private static String trimToNull(@Nullable String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty() || "null".equalsIgnoreCase(trimmed)) {
            return null;
        }
        return trimmed;
    }
}
