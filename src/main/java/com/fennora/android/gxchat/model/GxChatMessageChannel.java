/*
 * Builds a de-duplicated, read-only list of the delivery channels shown beside a chat message,
 * from loosely shaped JSON. collectFromMessage sends each channel array, then the first incoming
 * object, from the payload and then from the raw payload through fromJson and put. put drops
 * entries with nothing to draw and merges entries whose normalized provider:channel key matches,
 * keeping the richer one. If nothing survives, a known non-widget provider from GxChatProviderInfo
 * supplies one fallback entry. Strings are trimmed to null throughout, so blanks and the literal
 * "null" count as absent.
 */
package com.fennora.android.gxchat.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GxChatMessageChannel {
    /**
     * Identity used by put to merge duplicates; two entries with equal keys collapse into one.
     */
    private final String key;
    private final String provider;
    private final String channel;
    private final String iconUrl;
    private final String title;
    private final String shortTitle;
    private final boolean emailLike;

    /**
     * Order matters: emailLike is derived from the trimmed channel and provider before title and
     * shortTitle, which both fall back on it, and the key is built last because it may use the
     * final title. Example: provider "tg_bot", no channel gives title "channel (tg_bot)",
     * shortTitle "TG", key "telegram:".
     */
    private GxChatMessageChannel(String provider, String channel, String iconUrl, String title, String shortTitle) {
        this.provider = trimToNull(provider);
        this.channel = trimToNull(channel);
        this.iconUrl = trimToNull(iconUrl);
        this.emailLike = isEmailLike(this.channel, this.provider);
        this.title = firstNonEmpty(title, buildTitle(this.channel, this.provider), emailLike ? "Email-почта" : "Канал");
        String fallbackShort = firstNonEmpty(shortTitle, defaultShortTitle(this.channel, this.provider), emailLike ? "Email-почта" : null);
        // shortTitle is never null; the empty string means there is no badge text.
        this.shortTitle = fallbackShort == null ? "" : fallbackShort;
        this.key = buildKey(this.provider, this.channel, this.iconUrl, this.title);
    }

    public static List<GxChatMessageChannel> collectFromMessage(
            JSONObject payload,
            JSONObject rawPayload,
            GxChatProviderInfo providerInfo
    ) {
        // LinkedHashMap keeps first-seen order, and replacing a value under an existing key keeps
        // its position, so a richer later duplicate does not move the entry.
        Map<String, GxChatMessageChannel> channels = new LinkedHashMap<>();
        // The same array is accepted under three spellings, read from payload first and then from
        // rawPayload.
        mergeArray(channels, payload.optJSONArray("channels"));
        mergeArray(channels, payload.optJSONArray("message_channels"));
        mergeArray(channels, payload.optJSONArray("messageChannels"));
        if (rawPayload != null) {
            mergeArray(channels, rawPayload.optJSONArray("channels"));
            mergeArray(channels, rawPayload.optJSONArray("message_channels"));
            mergeArray(channels, rawPayload.optJSONArray("messageChannels"));
        }

        // Only the first non-null incoming object is used, with payload spellings checked before
        // raw ones.
        JSONObject incoming = firstObject(
                payload.optJSONObject("incoming"),
                payload.optJSONObject("incoming_channel"),
                payload.optJSONObject("incomingChannel"),
                rawPayload == null ? null : rawPayload.optJSONObject("incoming"),
                rawPayload == null ? null : rawPayload.optJSONObject("incoming_channel"),
                rawPayload == null ? null : rawPayload.optJSONObject("incomingChannel")
        );
        if (incoming != null) {
            put(channels, fromJson(incoming));
        }

        // The fallback applies only when nothing renderable was found; providerInfo must be
        // non-null here, and put can still reject the fallback if it has no icon or short title.
        if (channels.isEmpty() && providerInfo.isKnown() && !providerInfo.isWidget()) {
            put(channels, new GxChatMessageChannel(
                    providerInfo.getRawProvider(),
                    providerInfo.getChannel(),
                    null,
                    providerInfo.getTitle(),
                    providerInfo.getShortTitle()
            ));
        }

        if (channels.isEmpty()) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(new ArrayList<>(channels.values()));
    }

    /**
     * Each field takes the first non-blank candidate. Flat keys are checked before the nested
     * provider and channel objects, and optString yields null for object values, so "provider":
     * {...} is skipped at the flat level and read through providerObj instead.
     */
    public static GxChatMessageChannel fromJson(JSONObject item) {
        JSONObject providerObj = item.optJSONObject("provider");
        JSONObject channelObj = item.optJSONObject("channel");
        String provider = firstNonEmpty(
                optString(item, "provider"),
                optString(item, "provider_code"),
                optString(item, "providerCode"),
                optString(providerObj, "code"),
                optString(providerObj, "key"),
                optString(providerObj, "name")
        );
        String channel = firstNonEmpty(
                optString(item, "channel"),
                optString(item, "channel_code"),
                optString(item, "channelCode"),
                optString(item, "transport"),
                optString(channelObj, "code"),
                optString(channelObj, "key"),
                optString(channelObj, "name")
        );
        String icon = firstNonEmpty(
                optString(item, "channel_icon"),
                optString(item, "channelIcon"),
                optString(item, "provider_icon"),
                optString(item, "providerIcon"),
                optString(item, "icon"),
                optString(channelObj, "icon"),
                optString(providerObj, "icon")
        );
        String title = firstNonEmpty(
                optString(item, "title"),
                optString(item, "label"),
                optString(item, "name"),
                optString(channelObj, "title"),
                optString(channelObj, "label"),
                optString(providerObj, "title"),
                optString(providerObj, "label")
        );
        String shortTitle = firstNonEmpty(
                optString(item, "short_title"),
                optString(item, "shortTitle"),
                optString(item, "abbr"),
                optString(item, "code")
        );
        return new GxChatMessageChannel(provider, channel, icon, title, shortTitle);
    }

    /**
     * Null provider, channel and icon are written as empty strings; title and short_title are
     * never null. A JSON exception is swallowed and may leave a partly filled object.
     */
    public JSONObject toJson() {
        JSONObject out = new JSONObject();
        try {
            out.put("provider", provider == null ? "" : provider);
            out.put("channel", channel == null ? "" : channel);
            out.put("icon", iconUrl == null ? "" : iconUrl);
            out.put("title", title);
            out.put("short_title", shortTitle);
        } catch (Exception ignored) {
        }
        return out;
    }

    public String getKey() {
        return key;
    }

    public String getProvider() {
        return provider;
    }

    public String getChannel() {
        return channel;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getShortTitle() {
        return shortTitle;
    }

    public boolean isEmailLike() {
        return emailLike;
    }

    /**
     * Entries that fail this test are discarded by put.
     */
    public boolean isRenderable() {
        return emailLike || iconUrl != null || shortTitle.length() > 0;
    }

    /**
     * Returns null when the entry can only be shown as an icon.
     */
    public String getInlineText() {
        if (emailLike) return "Email-почта";
        if (shortTitle.length() > 0) return shortTitle;
        return null;
    }

    /**
     * Array elements that are not JSON objects are skipped.
     */
    private static void mergeArray(Map<String, GxChatMessageChannel> out, JSONArray array) {
        if (array == null || array.length() == 0) return;
        for (int index = 0; index < array.length(); index += 1) {
            JSONObject item = array.optJSONObject(index);
            if (item != null) {
                put(out, fromJson(item));
            }
        }
    }

    private static void put(Map<String, GxChatMessageChannel> out, GxChatMessageChannel value) {
        if (value == null || !value.isRenderable()) return;
        GxChatMessageChannel existing = out.get(value.getKey());
        out.put(value.getKey(), richer(existing, value));
    }

    // Prefers the entry with an icon, then the one with a short title.
    private static GxChatMessageChannel richer(GxChatMessageChannel left, GxChatMessageChannel right) {
        if (left == null) return right;
        if (left.iconUrl == null && right.iconUrl != null) return right;
        if (left.iconUrl != null && right.iconUrl == null) return left;
        if (left.shortTitle.length() == 0 && right.shortTitle.length() > 0) return right;
        // When both entries have an icon or both lack one, and the short title does not decide,
        // the entry already in the map wins.
        return left;
    }

    /**
     * Example: channel "WhatsApp" with provider "waapi" gives "whatsapp:whatsapp". With neither
     * set, the key is ":" plus the lowercased icon URL or, failing that, the title, which the
     * constructor never leaves null.
     */
    private static String buildKey(String provider, String channel, String iconUrl, String title) {
        String providerKey = normalizeKey(provider);
        String channelKey = normalizeKey(channel);
        if (providerKey != null || channelKey != null) {
            return firstNonEmpty(providerKey, "") + ":" + firstNonEmpty(channelKey, "");
        }
        return ":" + firstNonEmpty(iconUrl, title).toLowerCase(Locale.US);
    }

    /**
     * Uses the raw trimmed channel, not its normalized form, e.g. channel "Viber", provider "x"
     * gives "Viber (x)".
     */
    private static String buildTitle(String channel, String provider) {
        String channelPart = firstNonEmpty(channel, "channel");
        String providerPart = trimToNull(provider);
        return providerPart == null ? channelPart : channelPart + " (" + providerPart + ")";
    }

    /**
     * Known codes get fixed labels; other codes of up to five characters are upper-cased, e.g.
     * "sms" gives "SMS", while "instagram" (nine characters) gives null.
     */
    private static String defaultShortTitle(String channel, String provider) {
        String code = normalizeKey(firstNonEmpty(channel, provider));
        if (code == null) return null;
        if ("telegram".equals(code)) return "TG";
        if ("max".equals(code)) return "MAX";
        if ("whatsapp".equals(code)) return "WA";
        if ("vk".equals(code)) return "VK";
        if ("email".equals(code)) return "Email-почта";
        if ("widget".equals(code) || "web".equals(code)) return null;
        return code.length() > 5 ? null : code.toUpperCase(Locale.US);
    }

    /**
     * Matches any value that normalizes to "email", so a provider such as "gmail" also counts.
     */
    private static boolean isEmailLike(String channel, String provider) {
        String channelKey = normalizeKey(channel);
        String providerKey = normalizeKey(provider);
        return "email".equals(channelKey)
                || "email".equals(providerKey)
                || "mail".equals(channelKey)
                || "mail".equals(providerKey);
    }

    /**
     * Hyphens and colons become underscores before matching, so "tg-bot" becomes "tg_bot" and maps
     * to "telegram". Checks run in order and the first match wins, e.g. "vk_mail" maps to "vk"
     * because the vk check comes before mail.
     */
    private static String normalizeKey(String value) {
        String key = trimToNull(value);
        if (key == null) return null;
        String lower = key.toLowerCase(Locale.US).replace('-', '_').replace(':', '_');
        if (lower.contains("telegram") || "tg".equals(lower) || lower.startsWith("tg_")) return "telegram";
        if ("max".equals(lower) || lower.contains("max_bot") || lower.contains("maxbot")) return "max";
        if (lower.contains("whatsapp") || lower.contains("waapi")) return "whatsapp";
        if (lower.contains("vk") || lower.contains("vkontakte")) return "vk";
        if (lower.contains("email") || lower.contains("mail")) return "email";
        if (lower.contains("gxchat") || lower.contains("widget") || lower.contains("site") || lower.contains("web")) return "widget";
        return lower;
    }

    private static JSONObject firstObject(JSONObject... candidates) {
        if (candidates == null) return null;
        for (JSONObject candidate : candidates) {
            if (candidate != null) return candidate;
        }
        return null;
    }

    /**
     * Numbers and booleans are turned into strings; nested objects and arrays count as absent.
     */
    private static String optString(JSONObject item, String key) {
        if (item == null || !item.has(key) || item.isNull(key)) return null;
        Object value = item.opt(key);
        if (value instanceof JSONObject || value instanceof JSONArray) return null;
        return value == null ? null : trimToNull(String.valueOf(value));
    }

    /**
     * Two-argument overload: the fallback is returned untouched, not trimmed, and may itself be
     * null.
     */
    private static String firstNonEmpty(String value, String fallback) {
        String trimmed = trimToNull(value);
        return trimmed == null ? fallback : trimmed;
    }

    private static String firstNonEmpty(String... values) {
        if (values == null) return null;
        for (String value : values) {
            String trimmed = trimToNull(value);
            if (trimmed != null) return trimmed;
        }
        return null;
    }

    /**
     * The literal "null" in any case is treated as missing, as well as blank text.
     */
    private static String trimToNull(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        return trimmed.length() == 0 || "null".equalsIgnoreCase(trimmed) ? null : trimmed;
    }
}
