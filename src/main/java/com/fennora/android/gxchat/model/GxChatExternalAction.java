/*
 * Extracts openable external links for a chat session from session JSON, whose link block may sit
 * under several alternative keys and nesting levels. pickLinks finds the single link block to
 * read, and fromSessionData collects candidate actions from it in a fixed order: primary action,
 * general actions, group-binding actions, then bot connectors. appendAction filters each candidate
 * and de-duplicates by URL through a set shared across the whole call. That makes the first
 * occurrence of a URL keep its label, and earlier sources take precedence.
 */
package com.fennora.android.gxchat.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GxChatExternalAction {
    private final String label;
    private final String url;

    private GxChatExternalAction(String label, String url) {
        this.label = label;
        this.url = url;
    }

    public String getLabel() {
        return label;
    }

    public String getUrl() {
        return url;
    }

    public static List<GxChatExternalAction> fromSessionData(JSONObject data) {
        JSONObject source = pickLinks(data);
        if (source == null) {
            return Collections.emptyList();
        }
        List<GxChatExternalAction> result = new ArrayList<>();
        Set<String> uniqueUrls = new LinkedHashSet<>();
        // The snake_case key wins; "primary" is only read when "primary_action" is absent or not
        // an object.
        JSONObject primary = optObject(source, "primary_action");
        if (primary == null) {
            primary = optObject(source, "primary");
        }
        appendAction(result, uniqueUrls, primary);
        appendActions(result, uniqueUrls, optArray(source, "actions"));

        JSONObject groupBinding = optObject(source, "group_binding");
        if (groupBinding == null) {
            groupBinding = optObject(source, "groupBinding");
        }
        if (groupBinding != null) {
            appendActions(result, uniqueUrls, optArray(groupBinding, "actions"));
        }

        JSONArray bots = optArray(source, "bot_connectors");
        if (bots == null) {
            bots = optArray(source, "botConnectors");
        }
        if (bots != null) {
            // Each bot contributes at most one action: the loop stops at its first accepted one.
            // Rejected entries, such as duplicates or non-URL kinds, let the search continue to
            // that bot's next action.
            for (int index = 0; index < bots.length(); index++) {
                JSONObject bot = bots.optJSONObject(index);
                if (bot == null) continue;
                JSONArray actions = optArray(bot, "actions");
                if (actions == null) continue;
                for (int actionIndex = 0; actionIndex < actions.length(); actionIndex++) {
                    if (appendAction(result, uniqueUrls, actions.optJSONObject(actionIndex))) {
                        break;
                    }
                }
            }
        }
        return result.isEmpty() ? Collections.<GxChatExternalAction>emptyList() : Collections.unmodifiableList(result);
    }

    /**
     * Unwraps an optional "data" envelope, then returns the first link block found.
     */
    private static JSONObject pickLinks(JSONObject data) {
        if (data == null) {
            return null;
        }
        JSONObject source = optObject(data, "data");
        if (source == null) {
            source = data;
        }
        JSONObject session = optObject(source, "session");
        JSONObject sessionMeta = optObject(source, "session_meta");
        if (sessionMeta == null) {
            sessionMeta = optObject(source, "sessionMeta");
        }
        // The transport owner is searched in session meta, then session, then the root, and only
        // serves as one more place to look for links.
        JSONObject transport = firstObject(
                optObject(sessionMeta, "transport_owner"),
                optObject(sessionMeta, "transportOwner"),
                optObject(session, "transport_owner"),
                optObject(session, "transportOwner"),
                optObject(source, "transport_owner"),
                optObject(source, "transportOwner"));
        // Every external_context location is tried before any external_links location, and within
        // each the order is root, session meta, session, then transport owner.
        return firstObject(
                optObject(source, "external_context"),
                optObject(source, "externalContext"),
                optObject(sessionMeta, "external_context"),
                optObject(sessionMeta, "externalContext"),
                optObject(session, "external_context"),
                optObject(session, "externalContext"),
                optObject(transport, "external_context"),
                optObject(transport, "externalContext"),
                optObject(source, "external_links"),
                optObject(source, "externalLinks"),
                optObject(sessionMeta, "external_links"),
                optObject(sessionMeta, "externalLinks"),
                optObject(session, "external_links"),
                optObject(session, "externalLinks"),
                optObject(transport, "external_links"),
                optObject(transport, "externalLinks"));
    }

    private static void appendActions(List<GxChatExternalAction> result, Set<String> uniqueUrls, JSONArray actions) {
        if (actions == null) {
            return;
        }
        for (int index = 0; index < actions.length(); index++) {
            appendAction(result, uniqueUrls, actions.optJSONObject(index));
        }
    }

    /**
     * Returns true only when an action was added, which the bot loop uses to stop.
     */
    private static boolean appendAction(List<GxChatExternalAction> result, Set<String> uniqueUrls, JSONObject action) {
        if (action == null) {
            return false;
        }
        // Only an explicit false hides an action; a missing "available" key keeps it.
        if (action.has("available") && !action.optBoolean("available", true)) {
            return false;
        }

        // A missing kind is allowed; text returns "" when the key is absent because org.json
        // isNull treats missing keys as null.
        String kind = text(action, "kind").toLowerCase(Locale.ROOT);
        if (kind.length() > 0 && !"open_url".equals(kind) && !"open_external".equals(kind)) {
            return false;
        }

        String url = text(action, "url");
        // Set.add returns false for a URL already seen, so duplicates are rejected here while new
        // URLs are recorded in the same step.
        if (url.length() == 0 || !uniqueUrls.add(url)) {
            return false;
        }

        String label = text(action, "label");
        // A blank label is replaced with a fixed default label.
        if (label.length() <= 0) {
            label = "Открыть";
        }
        result.add(new GxChatExternalAction(label, url));
        return true;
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

    private static JSONObject optObject(JSONObject source, String key) {
        return source == null ? null : source.optJSONObject(key);
    }

    private static JSONArray optArray(JSONObject source, String key) {
        return source == null ? null : source.optJSONArray(key);
    }

    /**
     * Values of any type are stringified and trimmed, so a numeric url becomes its digits.
     */
    private static String text(JSONObject source, String key) {
        return source == null || source.isNull(key) ? "" : String.valueOf(source.opt(key)).trim();
    }
}
