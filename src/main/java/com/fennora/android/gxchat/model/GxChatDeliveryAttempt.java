/*
 * Parses delivery-attempt records from loosely shaped chat-message JSON, normalizes them into one
 * fixed shape, and summarizes lists of them. collectFromMessage gathers every object from the
 * known array keys on the message and then on the optional fallback source, and builds each
 * through fromJson. fromJson tries several alternative snake_case and camelCase keys per field,
 * and the constructor trims blanks to null and reduces the free-form status plus timestamps to one
 * of five states. listHasState, strongestState and getStateLabel only read that normalized state,
 * so they never see the raw status text.
 */
package com.fennora.android.gxchat.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GxChatDeliveryAttempt {
    /**
     * Never null: when no id key is present, the constructor falls back to the
     * provider:channel:recipient key, which is at least "::".
     */
    private final String outboxId;
    private final String provider;
    private final String channel;
    private final String recipientName;
    private final String recipientAvatar;
    /**
     * Always one of failed, read, delivered, sent or queued after construction; every other field
     * may be null.
     */
    private final String state;
    private final String error;
    private final String queuedAt;
    private final String sentAt;
    private final String deliveredAt;
    private final String readAt;
    private final String failedAt;

    private GxChatDeliveryAttempt(
            String outboxId,
            String provider,
            String channel,
            String recipientName,
            String recipientAvatar,
            String state,
            String error,
            String queuedAt,
            String sentAt,
            String deliveredAt,
            String readAt,
            String failedAt) {
        // The two-argument firstNonEmpty overload is chosen here, so the built key is used as-is.
        // Example: provider "tg", no channel, recipient "Ann" gives "tg::Ann".
        this.outboxId = firstNonEmpty(outboxId, buildKey(provider, channel, recipientName));
        this.provider = trimToNull(provider);
        this.channel = trimToNull(channel);
        this.recipientName = trimToNull(recipientName);
        this.recipientAvatar = trimToNull(recipientAvatar);
        this.error = trimToNull(error);
        this.queuedAt = trimToNull(queuedAt);
        this.sentAt = trimToNull(sentAt);
        this.deliveredAt = trimToNull(deliveredAt);
        this.readAt = trimToNull(readAt);
        this.failedAt = trimToNull(failedAt);
        // Runs after the other fields are assigned because it reads their trimmed values, so a
        // whitespace-only error or timestamp does not force a state.
        this.state = normalizeState(state, this.error, this.queuedAt, this.sentAt, this.deliveredAt, this.readAt, this.failedAt);
    }

    /**
     * Arrays are read in a fixed order, message keys first and fallback keys second, and results
     * are appended without de-duplication. The same attempt listed under both "delivery" and
     * "sends" therefore appears twice.
     */
    public static List<GxChatDeliveryAttempt> collectFromMessage(JSONObject message, JSONObject fallbackSource) {
        List<GxChatDeliveryAttempt> items = new ArrayList<>();
        mergeArray(items, message.optJSONArray("delivery"));
        mergeArray(items, message.optJSONArray("delivery_attempts"));
        mergeArray(items, message.optJSONArray("deliveryAttempts"));
        mergeArray(items, message.optJSONArray("sends"));
        if (fallbackSource != null) {
            mergeArray(items, fallbackSource.optJSONArray("delivery"));
            mergeArray(items, fallbackSource.optJSONArray("delivery_attempts"));
            mergeArray(items, fallbackSource.optJSONArray("deliveryAttempts"));
            mergeArray(items, fallbackSource.optJSONArray("sends"));
        }
        // Returns a read-only list either way; callers cannot add to it.
        return items.isEmpty() ? Collections.<GxChatDeliveryAttempt>emptyList() : Collections.unmodifiableList(items);
    }

    public static GxChatDeliveryAttempt fromJson(JSONObject raw) {
        // Only the first non-null recipient object is used. If "to" exists but has no name,
        // "recipient" is not consulted, and the name comes from raw "recipient_name" instead.
        JSONObject recipient = firstObject(raw.optJSONObject("to"), raw.optJSONObject("recipient"), raw.optJSONObject("user"));
        // Top-level timestamp keys win over the nested "timestamps" or "times" object in each time
        // argument below.
        JSONObject timestamps = firstObject(raw.optJSONObject("timestamps"), raw.optJSONObject("times"));
        return new GxChatDeliveryAttempt(
                firstNonEmpty(optString(raw, "outbox_id"), optString(raw, "outboxId"), optString(raw, "id"), optString(raw, "key")),
                firstNonEmpty(optString(raw, "provider"), optString(raw, "provider_code"), optString(raw, "providerCode")),
                firstNonEmpty(optString(raw, "channel"), optString(raw, "transport"), optString(raw, "channel_code"), optString(raw, "channelCode")),
                firstNonEmpty(
                        optString(recipient, "userName"),
                        optString(recipient, "user_name"),
                        optString(recipient, "name"),
                        optString(raw, "recipient_name"),
                        optString(raw, "recipientName")),
                firstNonEmpty(
                        optString(recipient, "avatar"),
                        optString(recipient, "photo"),
                        optString(raw, "recipient_avatar"),
                        optString(raw, "recipientAvatar")),
                firstNonEmpty(optString(raw, "status"), optString(raw, "state"), optString(raw, "delivery_state"), optString(raw, "deliveryState")),
                firstNonEmpty(optString(raw, "error"), optString(raw, "error_text"), optString(raw, "errorText"), optString(raw, "last_error"), optString(raw, "lastError")),
                firstNonEmpty(optString(raw, "queued_at"), optString(raw, "queuedAt"), optString(timestamps, "queued_at"), optString(timestamps, "queuedAt")),
                firstNonEmpty(optString(raw, "sent_at"), optString(raw, "sentAt"), optString(timestamps, "sent_at"), optString(timestamps, "sentAt")),
                firstNonEmpty(optString(raw, "delivered_at"), optString(raw, "deliveredAt"), optString(timestamps, "delivered_at"), optString(timestamps, "deliveredAt")),
                firstNonEmpty(optString(raw, "read_at"), optString(raw, "readAt"), optString(timestamps, "read_at"), optString(timestamps, "readAt")),
                firstNonEmpty(optString(raw, "failed_at"), optString(raw, "failedAt"), optString(timestamps, "failed_at"), optString(timestamps, "failedAt")));
    }

    /**
     * Writes the snake_case keys fromJson accepts, with nulls as empty strings, so re-parsing the
     * output gives the same values: empty strings trim back to null.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // Exceptions from put are swallowed, and the object is returned with whatever keys were
        // written before the failure.
        try {
            json.put("outbox_id", outboxId);
            json.put("provider", provider == null ? "" : provider);
            json.put("channel", channel == null ? "" : channel);
            json.put("recipient_name", recipientName == null ? "" : recipientName);
            json.put("recipient_avatar", recipientAvatar == null ? "" : recipientAvatar);
            json.put("state", state);
            json.put("error", error == null ? "" : error);
            json.put("queued_at", queuedAt == null ? "" : queuedAt);
            json.put("sent_at", sentAt == null ? "" : sentAt);
            json.put("delivered_at", deliveredAt == null ? "" : deliveredAt);
            json.put("read_at", readAt == null ? "" : readAt);
            json.put("failed_at", failedAt == null ? "" : failedAt);
        } catch (Exception ignored) {
        }
        return json;
    }

    /**
     * Matching ignores case, so "Read" finds items normalized to "read". An empty list or a null
     * target array gives false.
     */
    public static boolean listHasState(List<GxChatDeliveryAttempt> items, String... targetStates) {
        if (items.isEmpty() || targetStates == null) {
            return false;
        }
        for (GxChatDeliveryAttempt item : items) {
            for (String targetState : targetStates) {
                if (item.getState().equalsIgnoreCase(targetState)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Ranking is failed 5, read 4, delivered 3, sent 2, queued 1, and ties keep the earlier item
     * because the comparison is strict. Normalized states all rank at least 1, so null comes back
     * only for an empty list. Example: [sent, failed, read] gives "failed".
     */
    public static String strongestState(List<GxChatDeliveryAttempt> items) {
        String bestState = null;
        int bestRank = 0;
        for (GxChatDeliveryAttempt item : items) {
            int rank = statusRank(item.getState());
            if (rank > bestRank) {
                bestRank = rank;
                bestState = item.getState();
            }
        }
        return bestState;
    }

    public String getOutboxId() {
        return outboxId;
    }

    public String getProvider() {
        return provider;
    }

    public String getChannel() {
        return channel;
    }

    public String getRecipientName() {
        return recipientName;
    }

    public String getRecipientAvatar() {
        return recipientAvatar;
    }

    public String getState() {
        return state;
    }

    public String getError() {
        return error;
    }

    /**
     * Maps each normalized state to a fixed display label; queued, and any other value, gets the
     * queue label.
     */
    public String getStateLabel() {
        if ("failed".equals(state)) {
            return "Ошибка";
        }
        if ("read".equals(state)) {
            return "Прочитано";
        }
        if ("delivered".equals(state)) {
            return "Доставлено";
        }
        if ("sent".equals(state)) {
            return "Отправлено";
        }
        return "В очереди";
    }

    /**
     * Entries that are not JSON objects, such as strings or numbers, are skipped rather than
     * failing the whole array.
     */
    private static void mergeArray(List<GxChatDeliveryAttempt> target, JSONArray array) {
        if (array == null || array.length() == 0) {
            return;
        }
        for (int idx = 0; idx < array.length(); idx++) {
            JSONObject item = array.optJSONObject(idx);
            if (item == null) {
                continue;
            }
            target.add(fromJson(item));
        }
    }

    /**
     * The first matching check wins, in the order failed, read, delivered, sent, queued. Any error
     * text or failure time forces failed. A later timestamp overrides the status text, so status
     * "sent" with a read time becomes "read". An unknown status with no timestamps becomes
     * "queued".
     */
    private static String normalizeState(String state, String error, String queuedAt, String sentAt, String deliveredAt, String readAt, String failedAt) {
        String safeState = trimToNull(state);
        if (error != null || failedAt != null || statusEquals(safeState, "failed", "error", "rejected")) {
            return "failed";
        }
        if (readAt != null || statusEquals(safeState, "read", "seen")) {
            return "read";
        }
        if (deliveredAt != null || statusEquals(safeState, "delivered")) {
            return "delivered";
        }
        if (sentAt != null || statusEquals(safeState, "sent", "sent_to_provider")) {
            return "sent";
        }
        if (queuedAt != null || statusEquals(safeState, "queued", "sending", "pending")) {
            return "queued";
        }
        return "queued";
    }

    /**
     * Lowercases with Locale.US so ranking does not depend on the device locale; unknown or blank
     * input ranks 0.
     */
    private static int statusRank(String state) {
        String safeState = trimToNull(state);
        if (safeState == null) {
            return 0;
        }
        safeState = safeState.toLowerCase(Locale.US);
        if ("failed".equals(safeState)) return 5;
        if ("read".equals(safeState)) return 4;
        if ("delivered".equals(safeState)) return 3;
        if ("sent".equals(safeState)) return 2;
        if ("queued".equals(safeState)) return 1;
        return 0;
    }

    /**
     * Blank or null input never matches, and comparison ignores case, so "SEEN" counts as read.
     */
    private static boolean statusEquals(String value, String... variants) {
        String safeValue = trimToNull(value);
        if (safeValue == null) {
            return false;
        }
        for (String variant : variants) {
            if (safeValue.equalsIgnoreCase(variant)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each missing part becomes an empty segment while the two colons stay, so the key has three
     * positions.
     */
    private static String buildKey(String provider, String channel, String recipientName) {
        return firstNonEmpty(provider, "") + ":" + firstNonEmpty(channel, "") + ":" + firstNonEmpty(recipientName, "");
    }

    private static JSONObject firstObject(JSONObject... values) {
        if (values == null) {
            return null;
        }
        for (JSONObject value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Missing, JSON null, nested object or array values give null. Numbers and booleans become
     * their string form, and the literal text "null" is also dropped by trimToNull.
     */
    private static String optString(JSONObject object, String key) {
        if (object == null || !object.has(key) || object.isNull(key)) {
            return null;
        }
        Object raw = object.opt(key);
        if (raw instanceof JSONObject || raw instanceof JSONArray) {
            return null;
        }
        return raw == null ? null : trimToNull(String.valueOf(raw));
    }

    /**
     * A two-argument call binds to this overload rather than the varargs one, so the fallback is
     * returned without trimming.
     */
    private static String firstNonEmpty(String value, String fallback) {
        String normalized = trimToNull(value);
        return normalized == null ? fallback : normalized;
    }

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
     * The case-insensitive literal "null" is treated like an empty value, so "NULL" from a server
     * becomes null.
     */
    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String safe = value.trim();
        if (safe.length() == 0 || "null".equalsIgnoreCase(safe)) {
            return null;
        }
        return safe;
    }
}
