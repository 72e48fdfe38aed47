/*
 * Turns a mini-app launch response into a fixed session object and builds what the host hands to
 * the web page. fromLaunchResponse reads the "data" object, or the response itself when there is
 * none. It accepts snake_case or camelCase keys and falls back to the button info for the launch
 * key, URL and mini-app object. The constructor trims strings to non-null values, copies the JSON
 * objects and derives the frame URL from them. Getters return fresh copies of JSON fields, and
 * quickFormPayload and initMessagePayload assemble outgoing payloads from the stored state.
 */
package com.fennora.android.gxchat.miniapp;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fennora.android.gxchat.model.GxChatMiniAppButtonInfo;

import org.json.JSONException;
import org.json.JSONObject;

public final class GxChatMiniAppLaunchSession {
    private final String sessionUuid;
    private final String chatSessionId;
    private final String launchKey;
    private final String launchUrl;
    private final String frameUrl;
    private final String initData;
    private final JSONObject initDataUnsafe;
    private final JSONObject miniApp;
    private final String buttonText;
    private final long originMessageId;
    private final String clientInstanceId;
    private final GxChatMiniAppButtonInfo buttonInfo;

    private GxChatMiniAppLaunchSession(
            String sessionUuid,
            String chatSessionId,
            String launchKey,
            String launchUrl,
            String initData,
            JSONObject initDataUnsafe,
            JSONObject miniApp,
            String buttonText,
            long originMessageId,
            String clientInstanceId,
            GxChatMiniAppButtonInfo buttonInfo
    ) {
        this.sessionUuid = sessionUuid;
        this.chatSessionId = chatSessionId;
        this.launchKey = nullToEmpty(launchKey);
        this.launchUrl = nullToEmpty(launchUrl);
        // Must run after launchKey and launchUrl are normalized, because buildFrameUrl calls
        // length() on the key and expects non-null strings.
        this.frameUrl = buildFrameUrl(this.launchUrl, sessionUuid, this.launchKey);
        this.initData = nullToEmpty(initData);
        this.initDataUnsafe = copyObject(initDataUnsafe);
        this.miniApp = copyObject(miniApp);
        // Blank, whitespace-only or literal "null" button text falls back to the button's title,
        // so buttonInfo must be non-null here. The title itself is used as returned, without
        // trimming.
        this.buttonText = nullToEmpty(buttonText).length() == 0 ? buttonInfo.getTitle() : nullToEmpty(buttonText);
        // Negative ids are clamped, so -5 becomes 0.
        this.originMessageId = Math.max(0L, originMessageId);
        this.clientInstanceId = clientInstanceId;
        this.buttonInfo = buttonInfo;
    }

    @Nullable
    public static GxChatMiniAppLaunchSession fromLaunchResponse(
            @NonNull JSONObject response,
            @NonNull String chatSessionId,
            @NonNull GxChatMiniAppButtonInfo buttonInfo,
            @Nullable String buttonText,
            long originMessageId,
            @NonNull String clientInstanceId
    ) {
        // Servers may wrap the fields in "data" or send them at the top level; both shapes are
        // read the same way.
        JSONObject data = response.optJSONObject("data");
        if (data == null) {
            data = response;
        }
        String sessionUuid = firstNonEmpty(
                optString(data, "session_uuid"),
                optString(data, "sessionUuid")
        );
        // The session UUID is the only required field; without it no session is created and
        // callers get null.
        if (sessionUuid == null) {
            return null;
        }

        String launchKey = firstNonEmpty(
                optString(data, "launch_key"),
                optString(data, "launchKey"),
                buttonInfo.getLaunchKey()
        );
        String launchUrl = firstNonEmpty(
                optString(data, "launch_url"),
                optString(data, "launchUrl"),
                buttonInfo.getUrl()
        );
        // May stay null; the constructor's copyObject turns null into an empty object, so getters
        // never return null.
        JSONObject initDataUnsafe = firstObject(
                data.optJSONObject("init_data_unsafe"),
                data.optJSONObject("initDataUnsafe")
        );
        // When the response carries no mini-app object, the button's raw JSON stands in for it.
        JSONObject miniApp = firstObject(
                data.optJSONObject("mini_app"),
                data.optJSONObject("miniApp"),
                buttonInfo.getRaw()
        );
        String initData = firstNonEmpty(
                optString(data, "init_data"),
                optString(data, "initData")
        );

        return new GxChatMiniAppLaunchSession(
                sessionUuid,
                chatSessionId,
                launchKey,
                launchUrl,
                initData,
                initDataUnsafe,
                miniApp,
                buttonText,
                originMessageId,
                clientInstanceId,
                buttonInfo
        );
    }

    @NonNull
    public String getSessionUuid() {
        return sessionUuid;
    }

    @NonNull
    public String getChatSessionId() {
        return chatSessionId;
    }

    @NonNull
    public String getLaunchKey() {
        return launchKey;
    }

    @NonNull
    public String getLaunchUrl() {
        return launchUrl;
    }

    @NonNull
    public String getFrameUrl() {
        return frameUrl;
    }

    @NonNull
    public String getInitData() {
        return initData;
    }

    @NonNull
    public JSONObject getInitDataUnsafe() {
        // Each call returns a new copy, so edits to the result never reach the stored object.
        return copyObject(initDataUnsafe);
    }

    @NonNull
    public JSONObject getMiniApp() {
        return copyObject(miniApp);
    }

    @NonNull
    public String getButtonText() {
        return buttonText;
    }

    public long getOriginMessageId() {
        return originMessageId;
    }

    @NonNull
    public String getClientInstanceId() {
        return clientInstanceId;
    }

    @NonNull
    public GxChatMiniAppButtonInfo getButtonInfo() {
        return buttonInfo;
    }

    @NonNull
    public JSONObject quickFormPayload() {
        // Lookup order: init_data_unsafe.payload, then mini_app.payload, then mini_app.data, then
        // the button's raw payload, and finally an empty object. The first hit wins, so a payload
        // in init data hides all the others.
        JSONObject fromInit = initDataUnsafe.optJSONObject("payload");
        if (fromInit != null) {
            return copyObject(fromInit);
        }
        JSONObject fromMiniApp = miniApp.optJSONObject("payload");
        if (fromMiniApp != null) {
            return copyObject(fromMiniApp);
        }
        JSONObject dataMiniApp = miniApp.optJSONObject("data");
        if (dataMiniApp != null) {
            return copyObject(dataMiniApp);
        }
        JSONObject fromButton = buttonInfo.getRaw().optJSONObject("payload");
        if (fromButton != null) {
            return copyObject(fromButton);
        }
        return new JSONObject();
    }

    @NonNull
    public JSONObject initMessagePayload() {
        JSONObject payload = new JSONObject();
        // A JSONException is swallowed, leaving whatever keys were already added rather than
        // failing the launch.
        try {
            payload.put("type", "gx-miniapp:init");
            payload.put("provider", "android:gxchat");
            payload.put("surface", "android_gxchat");
            payload.put("bridge_version", 1);
            payload.put("session_uuid", sessionUuid);
            payload.put("launch_key", launchKey);
            payload.put("init_data", initData);
            payload.put("init_data_unsafe", copyObject(initDataUnsafe));
            payload.put("mini_app", copyObject(miniApp));
            payload.put("button_text", buttonText);
            payload.put("origin_message_id", originMessageId);
            // Tells the page which JavaScript calls the host exposes; these are descriptive
            // strings only, and nothing here binds them.
            JSONObject api = new JSONObject();
            api.put("ready", "GxMiniAppAndroid.ready()");
            api.put("event", "GxMiniAppAndroid.event(json)");
            api.put("send_data", "GxMiniAppAndroid.sendData(json)");
            api.put("close", "GxMiniAppAndroid.close(reason)");
            payload.put("api", api);
        } catch (JSONException ignored) {
        }
        return payload;
    }

    @NonNull
    private static String buildFrameUrl(
            @NonNull String launchUrl,
            @NonNull String sessionUuid,
            @NonNull String launchKey
    ) {
        // A blank or "null" launch URL yields an empty frame URL rather than a URL made only of
        // query parameters.
        String base = trimToNull(launchUrl);
        if (base == null) {
            return "";
        }
        try {
            // Any query already in the launch URL is kept; the session, surface and bridge
            // parameters are appended after it.
            Uri.Builder builder = Uri.parse(base).buildUpon()
                    .appendQueryParameter("gx_miniapp_session", sessionUuid)
                    .appendQueryParameter("gx_miniapp_surface", "android_gxchat")
                    .appendQueryParameter("gx_miniapp_bridge", "1");
            // The launch parameter is left out entirely when there is no key, rather than sent as
            // empty.
            if (launchKey.length() > 0) {
                builder.appendQueryParameter("gx_miniapp_launch", launchKey);
            }
            return builder.build().toString();
        } catch (Exception ignored) {
            // If parsing or building fails, the trimmed launch URL is used without the session
            // parameters.
            return base;
        }
    }

    @Nullable
    private static JSONObject firstObject(@Nullable JSONObject... values) {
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

    @NonNull
    private static JSONObject copyObject(@Nullable JSONObject source) {
        if (source == null) {
            return new JSONObject();
        }
        try {
            // Round-tripping through text gives a deep copy, so nested objects are not shared with
            // the source either; parse failure gives an empty object.
            return new JSONObject(source.toString());
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    @Nullable
    private static String optString(@Nullable JSONObject object, @NonNull String key) {
        if (object == null || !object.has(key) || object.isNull(key)) {
            return null;
        }
        Object value = object.opt(key);
        // Non-string values are turned into text, so a numeric 42 becomes "42"; trimming is left
        // to firstNonEmpty.
        return value == null ? null : String.valueOf(value);
    }

    @Nullable
    private static String firstNonEmpty(@Nullable String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            // Returns the first trimmed value that is neither empty nor "null", so ("  ", "null",
            // " k1 ") yields "k1".
            String clean = trimToNull(value);
            if (clean != null) {
                return clean;
            }
        }
        return null;
    }

    @NonNull
    private static String nullToEmpty(@Nullable String value) {
        String clean = trimToNull(value);
        return clean == null ? "" : clean;
    }

    @Nullable
    private static String trimToNull(@Nullable String value) {
        if (value == null) {
            return null;
        }
        String clean = value.trim();
        // The literal text "null" in any case counts as absent, which covers servers that
        // stringify JSON null.
        return clean.length() == 0 || "null".equalsIgnoreCase(clean) ? null : clean;
    }
}
