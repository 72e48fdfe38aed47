/*
 * Defines an immutable chat keyboard button, built either by the small factory methods or by
 * fromJson, which reads loosely shaped button JSON (a bare string or an object with an optional
 * nested "action" object) into one normalized set of fields. fromJson works out one lowercase
 * action type first, and that type then decides which keys of the action object count for the URL,
 * callback data, message text, copy text and the request flags. The private helpers optString,
 * firstNonEmpty and trimToNull do the lookups, so blank values and the literal text "null" count
 * as missing everywhere. The is* predicates and actionFingerprint read only the parsed fields,
 * never the stored JSON.
 */
package com.fennora.android.gxchat.model;

import java.util.Locale;

import org.json.JSONObject;

public final class GxChatKeyboardButton {
    private final String text;
    private final String url;
    private final String callbackData;
    private final String messageText;
    private final String inlineQuery;
    private final String inlineQueryMode;
    private final String copyText;
    private final String actionType;
    /**
     * Built by GxChatMiniAppButtonInfo.fromJson; isMiniApp depends only on whether this is
     * non-null.
     */
    private final GxChatMiniAppButtonInfo miniAppInfo;
    private final boolean requestContact;
    private final boolean requestPhone;
    private final boolean requestLocation;
    /**
     * Free-form "data" object, taken from the top level first and then from the action object.
     */
    private final JSONObject data;
    /**
     * The JSON the button was built from; it is null for buttons parsed from a bare string.
     */
    private final JSONObject raw;

    /**
     * Stores its arguments exactly as given. The factories and fromJson decide which of them may
     * be null.
     */
    private GxChatKeyboardButton(String text, String url, String callbackData, String messageText, String inlineQuery, String inlineQueryMode, String copyText, String actionType, GxChatMiniAppButtonInfo miniAppInfo, boolean requestContact, boolean requestPhone, boolean requestLocation, JSONObject data, JSONObject raw) {
        this.text = text;
        this.url = url;
        this.callbackData = callbackData;
        this.messageText = messageText;
        this.inlineQuery = inlineQuery;
        this.inlineQueryMode = inlineQueryMode;
        this.copyText = copyText;
        this.actionType = actionType;
        this.miniAppInfo = miniAppInfo;
        this.requestContact = requestContact;
        this.requestPhone = requestPhone;
        this.requestLocation = requestLocation;
        this.data = data;
        this.raw = raw;
    }

    /**
     * Builds a callback button and a matching raw object; fromJson reads "callback_data" back from
     * the top level even though the action type is then empty. A failed put is swallowed, so raw
     * can be left partly filled.
     */
    public static GxChatKeyboardButton createCallback(String text, String callbackData) {
        JSONObject raw = new JSONObject();
        try {
            raw.put("text", text);
            raw.put("callback_data", callbackData);
        } catch (Exception ignored) {
        }
        return new GxChatKeyboardButton(text, null, callbackData, null, null, null, null, "callback", null, false, false, false, null, raw);
    }

    public static GxChatKeyboardButton createUrl(String text, String url) {
        JSONObject raw = new JSONObject();
        try {
            raw.put("text", text);
            raw.put("url", url);
        } catch (Exception ignored) {
        }
        return new GxChatKeyboardButton(text, url, null, null, null, null, null, "url", null, false, false, false, null, raw);
    }

    /**
     * Writes "type":"message" into raw so that fromJson reparses it as a message button, with the
     * message text taken from the "message" key.
     */
    public static GxChatKeyboardButton createMessage(String text, String messageText) {
        JSONObject raw = new JSONObject();
        try {
            raw.put("text", text);
            raw.put("message", messageText);
            raw.put("type", "message");
        } catch (Exception ignored) {
        }
        return new GxChatKeyboardButton(text, null, null, messageText, null, null, null, "message", null, false, false, false, null, raw);
    }

    /**
     * Stores the copied text as a nested {"text": …} object under "copy_text", which is the first
     * place fromJson looks for copy text. The action type is "copy_text", which fromJson also
     * treats as a copy type.
     */
    public static GxChatKeyboardButton createCopy(String text, String copyText) {
        JSONObject raw = new JSONObject();
        JSONObject copyPayload = new JSONObject();
        try {
            copyPayload.put("text", copyText);
            raw.put("text", text);
            raw.put("copy_text", copyPayload);
        } catch (Exception ignored) {
        }
        return new GxChatKeyboardButton(text, null, null, null, null, null, copyText, "copy_text", null, false, false, false, null, raw);
    }

    /**
     * Returns null for null, JSON null, a blank string or any value that is neither a String nor a
     * JSONObject. Example: {"text":"Pay","action":{"type":"Invoke","payload":"kb:42"}} gives the
     * type "invoke"; the general callback branch skips invoke, the invoke branch finds the
     * prepared token "kb:42" in the payload, so the callback data is "kb:42".
     */
    public static GxChatKeyboardButton fromJson(Object rawValue) {
        if (rawValue == null || rawValue == JSONObject.NULL) {
            return null;
        }
        // A bare string becomes a message button that sends its own trimmed label and keeps no raw
        // JSON.
        if (rawValue instanceof String) {
            String label = trimToNull((String) rawValue);
            if (label == null) {
                return null;
            }
            return new GxChatKeyboardButton(label,
                    null,
                    null,
                    label,
                    null,
                    null,
                    null,
                    "message",
                    null,
                    false,
                    false,
                    false,
                    null,
                    null);
        }
        if (!(rawValue instanceof JSONObject)) {
            return null;
        }
        JSONObject raw = (JSONObject) rawValue;
        JSONObject action = raw.optJSONObject("action");
        // The action object's "type" takes precedence. The top-level type keys are read only when
        // it is missing or blank, and both paths end up trimmed and lowercased.
        String rawActionType = actionType(action);
        if (rawActionType.length() == 0) {
            String topLevelActionType = firstNonEmpty(
                    optString(raw, "type"),
                    optString(raw, "action_type"),
                    optString(raw, "actionType")
            );
            rawActionType = topLevelActionType == null ? "" : topLevelActionType.trim().toLowerCase(Locale.US);
        }

        // The label keys are tried in order: top-level label keys, then action label keys, then
        // command and message values, and last a fixed fallback label, so a button always gets
        // some label.
        String text = firstNonEmpty(
                optString(raw, "text"),
                optString(raw, "label"),
                optString(raw, "title"),
                optString(action, "text"),
                optString(action, "label"),
                optString(action, "title"),
                optString(raw, "command"),
                optString(action, "command"),
                optString(raw, "message"),
                optString(action, "message"),
                "Кнопка"
        );
        if (text == null) {
            return null;
        }

        String nestedActionType = rawActionType;
        // Mini-app and web-app data inside the action is used only when the type names them. A
        // nested "mini_app"/"web_app" object wins, and otherwise the action object itself serves
        // as the descriptor.
        JSONObject actionMiniApp = ("mini_app".equals(nestedActionType) || "miniapp".equals(nestedActionType))
                ? firstObject(
                action == null ? null : action.optJSONObject("mini_app"),
                action == null ? null : action.optJSONObject("miniApp"),
                action
        )
                : null;
        JSONObject actionWebApp = ("web_app".equals(nestedActionType) || "webapp".equals(nestedActionType))
                ? firstObject(
                action == null ? null : action.optJSONObject("web_app"),
                action == null ? null : action.optJSONObject("webApp"),
                action
        )
                : null;
        // Top-level mini-app and web-app objects override anything found inside the action.
        JSONObject topMiniApp = firstObject(
                raw.optJSONObject("mini_app"),
                raw.optJSONObject("miniApp"),
                actionMiniApp
        );
        JSONObject topWebApp = firstObject(
                raw.optJSONObject("web_app"),
                raw.optJSONObject("webApp"),
                actionWebApp
        );
        GxChatMiniAppButtonInfo miniAppInfo = GxChatMiniAppButtonInfo.fromJson(
                text,
                action,
                topMiniApp,
                topWebApp
        );
        JSONObject loginUrl = firstObject(
                raw.optJSONObject("login_url"),
                action == null ? null : action.optJSONObject("login_url")
        );
        // Top-level links come first, then the web-app URL, then the login URL. The action's own
        // url/link/href keys are read only for URL-like types, so a callback action that carries a
        // "url" key does not turn into a link.
        String url = firstNonEmpty(
                optString(raw, "url"),
                optString(raw, "link"),
                optString(raw, "href"),
                optString(topWebApp, "url"),
                optString(loginUrl, "url"),
                isUrlAction(nestedActionType) ? optString(action, "url") : null,
                isUrlAction(nestedActionType) ? optString(action, "link") : null,
                isUrlAction(nestedActionType) ? optString(action, "href") : null
        );
        // The top-level "data" key counts as callback data only for the "callback" and
        // "callback_query" types.
        String callbackData = firstNonEmpty(
                optString(raw, "callback_data"),
                optString(raw, "callbackData"),
                optString(raw, "payload"),
                ("callback".equals(nestedActionType) || "callback_query".equals(nestedActionType)) ? optString(raw, "data") : null
        );
        // The action's keys, including "value", are read for every callback-like type except
        // invoke, which has its own stricter rule below.
        if (callbackData == null && isCallbackAction(nestedActionType) && !"invoke".equals(nestedActionType)) {
            callbackData = firstNonEmpty(
                    optString(action, "callback_data"),
                    optString(action, "callbackData"),
                    optString(action, "payload"),
                    optString(action, "value"),
                    optString(action, "data")
            );
        }
        // For invoke, a value is accepted only when it carries one of the prepared-token prefixes;
        // any other invoke payload leaves the callback data null.
        if (callbackData == null && "invoke".equals(nestedActionType)) {
            String invokeValue = firstNonEmpty(
                    optString(action, "callback_data"),
                    optString(action, "callbackData"),
                    optString(action, "payload"),
                    optString(action, "data")
            );
            if (isPreparedCallbackToken(invokeValue)) {
                callbackData = invokeValue;
            }
        }
        // A top-level "command" is always used, while the command keys inside the action are read
        // only for the "command" type. It fills the callback data only when nothing else did.
        String commandValue = firstNonEmpty(
                optString(raw, "command"),
                "command".equals(nestedActionType) ? optString(action, "command") : null,
                "command".equals(nestedActionType) ? optString(action, "text") : null,
                "command".equals(nestedActionType) ? optString(action, "payload") : null,
                "command".equals(nestedActionType) ? optString(action, "data") : null
        );
        if (callbackData == null && commandValue != null) {
            callbackData = commandValue;
        }
        // For message-like types the message falls back through the action keys down to the label,
        // so a message-typed button with only a label sends its label. Other types use only a
        // top-level "message".
        String messageText = ("message".equals(nestedActionType) || "text".equals(nestedActionType) || "send_message".equals(nestedActionType))
                ? firstNonEmpty(
                optString(raw, "message"),
                optString(action, "message"),
                optString(action, "text"),
                optString(action, "command"),
                optString(action, "payload"),
                optString(action, "data"),
                text
        )
                : firstNonEmpty(optString(raw, "message"));

        String inlineQuery = null;
        String inlineQueryMode = null;
        // The branches are checked in order global, current chat, chosen chat, and only the first
        // match applies. A key that is present but null still sets the mode, so isInlineQuery can
        // be true while the query is null.
        if (raw.has("switch_inline_query") || "switch_inline_query".equals(nestedActionType)) {
            inlineQuery = firstNonEmpty(optString(raw, "switch_inline_query"), optString(action, "query"));
            inlineQueryMode = "global";
        } else if (raw.has("switch_inline_query_current_chat") || "switch_inline_query_current_chat".equals(nestedActionType)) {
            inlineQuery = firstNonEmpty(optString(raw, "switch_inline_query_current_chat"), optString(action, "query"));
            inlineQueryMode = "current_chat";
        } else if (raw.has("switch_inline_query_chosen_chat") || "switch_inline_query_chosen_chat".equals(nestedActionType)) {
            // Chosen-chat mode reads the action's query before the top-level "query", the reverse
            // of the two branches above.
            inlineQuery = firstNonEmpty(optString(action, "query"), optString(raw, "query"));
            inlineQueryMode = "chosen_chat";
        }

        JSONObject copyTextRaw = firstObject(
                raw.optJSONObject("copy_text"),
                action == null ? null : action.optJSONObject("copy_text")
        );
        // The nested copy object comes first, then plain top-level strings, and the action's text
        // or payload only for copy types.
        String copyText = firstNonEmpty(
                optString(copyTextRaw, "text"),
                optString(raw, "copy_text"),
                optString(raw, "copyText"),
                ("copy_text".equals(nestedActionType) || "copy".equals(nestedActionType)) ? optString(action, "text") : null,
                ("copy_text".equals(nestedActionType) || "copy".equals(nestedActionType)) ? optString(action, "payload") : null
        );

        // Each request flag is set by a truthy key at either level or by either spelling of its
        // action type.
        boolean requestContact = optBoolean(raw, "request_contact")
                || optBoolean(action, "request_contact")
                || "request_contact".equals(nestedActionType)
                || "contact_request".equals(nestedActionType);
        boolean requestPhone = optBoolean(raw, "request_phone")
                || optBoolean(action, "request_phone")
                || "request_phone".equals(nestedActionType)
                || "phone_request".equals(nestedActionType);
        boolean requestLocation = optBoolean(raw, "request_location")
                || optBoolean(action, "request_location")
                || "request_location".equals(nestedActionType)
                || "location_request".equals(nestedActionType);

        JSONObject data = firstObject(
                raw.optJSONObject("data"),
                action == null ? null : action.optJSONObject("data")
        );
        // The normalized type is stored as the action type, so it is "" when the JSON named no
        // type at all.
        return new GxChatKeyboardButton(
                text,
                url,
                callbackData,
                messageText,
                inlineQuery,
                inlineQueryMode,
                copyText,
                nestedActionType,
                miniAppInfo,
                requestContact,
                requestPhone,
                requestLocation,
                data,
                raw
        );
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Returns the same value as getUrl.
     */
    public String getOpenUrl() {
        return url;
    }

    public String getCallbackData() {
        return callbackData;
    }

    public String getMessageText() {
        return messageText;
    }

    public String getInlineQuery() {
        return inlineQuery;
    }

    public String getInlineQueryMode() {
        return inlineQueryMode;
    }

    public String getCopyText() {
        return copyText;
    }

    public String getActionType() {
        return actionType;
    }

    public GxChatMiniAppButtonInfo getMiniAppInfo() {
        return miniAppInfo;
    }

    public JSONObject getData() {
        return data;
    }

    public JSONObject getRaw() {
        return raw;
    }

    public boolean isMiniApp() {
        return miniAppInfo != null;
    }

    /**
     * Checked through trimToNull, so a blank or "null" URL given to createUrl does not count as a
     * URL.
     */
    public boolean isUrl() {
        return trimToNull(url) != null;
    }

    public boolean isCallback() {
        return trimToNull(callbackData) != null;
    }

    public boolean isMessage() {
        return trimToNull(messageText) != null;
    }

    /**
     * Depends on the mode, not the query, so an empty inline query still counts.
     */
    public boolean isInlineQuery() {
        return inlineQueryMode != null;
    }

    public boolean isCopy() {
        return trimToNull(copyText) != null;
    }

    public boolean isRequestContact() {
        return requestContact;
    }

    public boolean isRequestPhone() {
        return requestPhone;
    }

    public boolean isRequestLocation() {
        return requestLocation;
    }

    public boolean isRequestButton() {
        return requestContact || requestPhone || requestLocation;
    }

    /**
     * True when at least one action kind is present; a button with only a label is not enabled.
     */
    public boolean isEnabled() {
        return isMiniApp() || isUrl() || isCallback() || isMessage() || isInlineQuery() || isCopy() || isRequestButton();
    }

    /**
     * Returns the first non-blank action value in a fixed priority order, falling back to the
     * label and then "button". Example: callback data "a" together with URL "u" gives "a".
     */
    public String actionFingerprint() {
        return firstNonEmpty(
                callbackData,
                messageText,
                inlineQuery,
                copyText,
                miniAppInfo == null ? null : miniAppInfo.actionFingerprint(),
                url,
                requestContact ? "request_contact" : null,
                requestPhone ? "request_phone" : null,
                requestLocation ? "request_location" : null,
                text,
                "button"
        );
    }

    private static boolean isUrlAction(String type) {
        return "open_url".equals(type)
                || "url".equals(type)
                || "link".equals(type)
                || "web_app".equals(type)
                || "webapp".equals(type)
                || "login_url".equals(type);
    }

    /**
     * Includes "invoke", which fromJson excludes from the general callback branch and handles on
     * its own.
     */
    private static boolean isCallbackAction(String type) {
        return "callback".equals(type)
                || "callback_query".equals(type)
                || "inline_callback".equals(type)
                || "message_callback".equals(type)
                || "button_callback".equals(type)
                || "invoke".equals(type);
    }

    /**
     * The prefixes are matched case-insensitively after trimming, so " KB:7 " is accepted.
     */
    private static boolean isPreparedCallbackToken(String value) {
        String callbackData = trimToNull(value);
        if (callbackData == null) {
            return false;
        }
        String lower = callbackData.toLowerCase(Locale.US);
        return lower.startsWith("gxa:") || lower.startsWith("kb:") || lower.startsWith("kbx:");
    }

    /**
     * Returns "" rather than null when the action is missing or has no type, so callers can
     * compare strings without null checks.
     */
    private static String actionType(JSONObject action) {
        String type = optString(action, "type");
        return type == null ? "" : type.trim().toLowerCase(Locale.US);
    }

    /**
     * Returns the first non-null argument, or null when all of them are null.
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
     * Missing and JSON-null keys count as false. Numbers go through intValue, so 2 gives true but
     * 0.5 truncates to 0 and gives false.
     */
    private static boolean optBoolean(JSONObject object, String key) {
        if (object == null || !object.has(key) || object.isNull(key)) {
            return false;
        }
        Object value = object.opt(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        // Any other value is compared as lowercase text, so "Yes", "y", "1" and "true" give true
        // and every other string gives false.
        String string = String.valueOf(value).trim().toLowerCase(Locale.US);
        return "true".equals(string) || "1".equals(string) || "yes".equals(string) || "y".equals(string);
    }

    /**
     * Missing and JSON-null keys give null. Any other value, including a nested object or array,
     * is turned into its string form.
     */
    private static String optString(JSONObject object, String key) {
        if (object == null || !object.has(key) || object.isNull(key)) {
            return null;
        }
        Object value = object.opt(key);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Returns the first argument that survives trimToNull, already trimmed. Example: ("  ",
     * "NULL", " ok ") gives "ok".
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            String trimmed = trimToNull(value);
            if (trimmed != null) {
                return trimmed;
            }
        }
        return null;
    }

    /**
     * Treats the literal text "null" in any case as missing, in the same way as blank text.
     */
    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return (trimmed.isEmpty() || "null".equalsIgnoreCase(trimmed)) ? null : trimmed;
    }
}
