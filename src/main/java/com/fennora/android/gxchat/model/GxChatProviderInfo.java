/*
 * Works out which messaging channel a chat item came from. It scans the JSON item, its "meta"
 * object and a nested account object for provider and channel fields under several spellings, then
 * reduces the first non-blank value to a canonical key. That key decides the display title and the
 * short title, and each boolean check compares against it. Instances are immutable. empty()
 * produces the key "unknown" with blank titles, which isKnown() reports as false.
 */
package com.fennora.android.gxchat.model;

import java.util.Locale;

import org.json.JSONObject;

public final class GxChatProviderInfo {
    /**
     * Canonical lower-case key produced by normalizeKey; it is "unknown" when no provider or
     * channel field was found.
     */
    private final String key;
    /**
     * The first non-blank provider field, trimmed but not normalized; null when none was present.
     */
    private final String rawProvider;
    private final String channel;
    private final String title;
    /**
     * Empty for keys that have no built-in abbreviation.
     */
    private final String shortTitle;

    private GxChatProviderInfo(String key, String rawProvider, String channel, String title, String shortTitle) {
        this.key = key;
        this.rawProvider = rawProvider;
        this.channel = channel;
        this.title = title;
        this.shortTitle = shortTitle;
    }

    public static GxChatProviderInfo empty() {
        return new GxChatProviderInfo("unknown", null, null, "", "");
    }

    public static GxChatProviderInfo fromJson(JSONObject item) {
        // This overload reads the item's own nested "meta" object; callers holding a separate meta
        // object should use the two-argument overload.
        return fromJson(item, item == null ? null : item.optJSONObject("meta"));
    }

    public static GxChatProviderInfo fromJson(JSONObject item, JSONObject meta) {
        // The first present object wins, and item keys come before meta keys, so an item-level
        // account overrides one in meta.
        JSONObject account = firstObject(
                item == null ? null : item.optJSONObject("account"),
                item == null ? null : item.optJSONObject("channel_account"),
                item == null ? null : item.optJSONObject("channelAccount"),
                meta == null ? null : meta.optJSONObject("account"),
                meta == null ? null : meta.optJSONObject("channel_account"),
                meta == null ? null : meta.optJSONObject("channelAccount")
        );
        // Precedence follows the argument order: item fields first, then meta, then account.
        // Whitespace-only values and the text "null" are skipped by firstNonEmpty.
        String rawProvider = firstNonEmpty(
                optString(item, "provider"),
                optString(item, "provider_code"),
                optString(item, "providerCode"),
                optString(item, "provider_key"),
                optString(item, "providerKey"),
                optString(item, "channel_provider"),
                optString(item, "channelProvider"),
                optString(meta, "provider"),
                optString(meta, "provider_code"),
                optString(meta, "providerCode"),
                optString(meta, "provider_key"),
                optString(meta, "providerKey"),
                optString(account, "provider"),
                optString(account, "provider_code"),
                optString(account, "providerCode")
        );
        String channel = firstNonEmpty(
                optString(item, "channel"),
                optString(item, "channel_code"),
                optString(item, "channelCode"),
                optString(item, "transport"),
                optString(meta, "channel"),
                optString(meta, "channel_code"),
                optString(meta, "channelCode"),
                optString(meta, "transport"),
                optString(account, "channel"),
                optString(account, "channel_code"),
                optString(account, "channelCode")
        );
        // Provider takes precedence over channel. For example, provider "tg-bot" with channel
        // "web" uses "tg-bot", which normalizes to "tg_bot" and then maps to "telegram".
        String key = normalizeKey(firstNonEmpty(rawProvider, channel));
        // defaultTitle(key) is the last candidate, so any explicit title overrides it. For an
        // unrecognized key it returns null, and with no explicit title the stored title becomes
        // "".
        String explicitTitle = firstNonEmpty(
                optString(item, "providerTitle"),
                optString(item, "provider_title"),
                optString(item, "channelTitle"),
                optString(item, "channel_title"),
                optString(meta, "providerTitle"),
                optString(meta, "provider_title"),
                optString(account, "title"),
                optString(account, "name"),
                defaultTitle(key)
        );
        // The short title always comes from the key alone, whatever explicit title was found.
        return new GxChatProviderInfo(key, rawProvider, channel, explicitTitle == null ? "" : explicitTitle, defaultShortTitle(key));
    }

    public String getKey() {
        return key;
    }

    public String getRawProvider() {
        return rawProvider;
    }

    public String getChannel() {
        return channel;
    }

    public String getTitle() {
        return title;
    }

    public String getShortTitle() {
        return shortTitle;
    }

    /**
     * Needs both a resolved key and a non-empty title. An unrecognized key such as "discord" with
     * no title fields counts as unknown; the same key with an account name counts as known.
     */
    public boolean isKnown() {
        return !"unknown".equals(key) && title.length() > 0;
    }

    public boolean isTelegram() {
        return "telegram".equals(key);
    }

    public boolean isMax() {
        return "max".equals(key);
    }

    public boolean isWidget() {
        // Also accepts "web", although normalizeKey maps any key containing "web" to "widget".
        return "widget".equals(key) || "web".equals(key);
    }

    /**
     * Lower-cases with Locale.US and turns '-' and ':' into '_'. It then tests the families in a
     * fixed order, and the first match wins. For example, "MAX:Bot" becomes "max_bot" and maps to
     * "max", while "site_widget" maps to "widget". Any other value is returned in its normalized
     * form.
     */
    private static String normalizeKey(String value) {
        String raw = firstNonEmpty(value);
        if (raw == null) {
            return "unknown";
        }
        String key = raw.toLowerCase(Locale.US).replace('-', '_').replace(':', '_');
        // Telegram is tested first, so "telegram_web" becomes "telegram" rather than "widget".
        if (key.contains("telegram") || "tg".equals(key) || key.startsWith("tg_")) {
            return "telegram";
        }
        if ("max".equals(key) || key.contains("max_bot") || key.contains("maxbot")) {
            return "max";
        }
        // These are substring tests, so any key containing "web" or "site" lands here.
        if (key.contains("gxchat") || key.contains("widget") || key.contains("site") || key.contains("web")) {
            return "widget";
        }
        if (key.contains("whatsapp") || key.contains("waapi")) {
            return "whatsapp";
        }
        // Any key containing "vk" maps here, for example "vk_group".
        if (key.contains("vk") || key.contains("vkontakte")) {
            return "vk";
        }
        return key;
    }

    /**
     * Returns null for keys without a built-in title, which leaves the title blank unless an
     * explicit one was supplied.
     */
    private static String defaultTitle(String key) {
        if ("telegram".equals(key)) {
            return "Telegram";
        }
        if ("max".equals(key)) {
            return "MAX";
        }
        if ("widget".equals(key) || "web".equals(key)) {
            return "Виджет";
        }
        if ("whatsapp".equals(key)) {
            return "WhatsApp";
        }
        if ("vk".equals(key)) {
            return "VK";
        }
        return null;
    }

    private static String defaultShortTitle(String key) {
        if ("telegram".equals(key)) {
            return "TG";
        }
        if ("max".equals(key)) {
            return "MAX";
        }
        if ("widget".equals(key) || "web".equals(key)) {
            return "WEB";
        }
        if ("whatsapp".equals(key)) {
            return "WA";
        }
        if ("vk".equals(key)) {
            return "VK";
        }
        return "";
    }

    /**
     * Returns the first non-null argument, or null if every argument is null.
     */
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
     * Converts a value of any JSON type to text, so numbers become their string form. A missing
     * key or a JSON null gives null.
     */
    private static String optString(JSONObject item, String key) {
        return item != null && item.has(key) && !item.isNull(key) ? String.valueOf(item.opt(key)) : null;
    }

    /**
     * Skips nulls, blank values and the text "null" in any letter case, and returns the first
     * remaining value trimmed.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            if (value == null) {
                continue;
            }
            String trimmed = value.trim();
            if (!trimmed.isEmpty() && !"null".equalsIgnoreCase(trimmed)) {
                return trimmed;
            }
        }
        return null;
    }
}
