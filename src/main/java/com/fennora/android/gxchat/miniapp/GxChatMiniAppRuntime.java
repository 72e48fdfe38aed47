/*
 * Static helpers for the mini-app host: a per-install client instance id kept in private shared
 * preferences, random event ids with distinct prefixes for ordinary and close events, and theme
 * parameters built from the current night mode and the app's colors. The private constructor keeps
 * the class from being instantiated.
 */
package com.fennora.android.gxchat.miniapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.fennora.android.gxchat.R;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class GxChatMiniAppRuntime {
    private static final String PREFS = "gxchat_miniapp_runtime";
    private static final String KEY_CLIENT_INSTANCE_ID = "client_instance_id";

    private GxChatMiniAppRuntime() {}

    @NonNull
    public static String clientInstanceId(@NonNull Context context) {
        // Uses the application context, so the same preferences file is read whichever activity or
        // service calls in.
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A stored blank or "null" value is treated as missing, and a new id is generated and
        // saved in its place.
        String id = trimToNull(prefs.getString(KEY_CLIENT_INSTANCE_ID, null));
        if (id != null) {
            return id;
        }
        String created = "andma_client:" + UUID.randomUUID().toString();
        // apply() writes in the background, but the new id is returned at once, so the first
        // caller does not wait on disk.
        prefs.edit().putString(KEY_CLIENT_INSTANCE_ID, created).apply();
        return created;
    }

    @NonNull
    public static String eventUuid() {
        return "andma:" + UUID.randomUUID().toString();
    }

    @NonNull
    public static String closeEventUuid() {
        return "andma_close:" + UUID.randomUUID().toString();
    }

    @NonNull
    public static JSONObject themeParams(@NonNull Context context) {
        JSONObject params = new JSONObject();
        try {
            // Masks uiMode down to its night bits; only UI_MODE_NIGHT_YES counts as dark, and
            // undefined counts as light.
            boolean dark = (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                    == Configuration.UI_MODE_NIGHT_YES;
            params.put("color_scheme", dark ? "dark" : "light");
            params.put("background_color", colorHex(context, R.color.gxchat_background));
            params.put("text_color", colorHex(context, R.color.gxchat_text_primary));
            params.put("button_color", colorHex(context, R.color.gxchat_theme_accent));
        } catch (JSONException ignored) {
        }
        return params;
    }

    @NonNull
    private static String colorHex(@NonNull Context context, int color) {
        // Drops the alpha byte and prints six uppercase hex digits, so 0x80112233 becomes
        // "#112233".
        return String.format("#%06X", 0xFFFFFF & ContextCompat.getColor(context, color));
    }

    @Nullable
    private static String trimToNull(@Nullable String value) {
        if (value == null) {
            return null;
        }
        String clean = value.trim();
        return clean.length() == 0 || "null".equalsIgnoreCase(clean) ? null : clean;
    }
}
