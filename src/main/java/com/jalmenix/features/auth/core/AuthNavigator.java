package com.jalmenix.features.auth.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens an auth redirect outside the app. */
public final class AuthNavigator {
    private AuthNavigator() {
    }

    /** Opens a URL, or a path resolved against the auth host; false when nothing can open it. */
    public static boolean openExternal(Context context, String urlOrPath) {
        if (context == null || urlOrPath == null || urlOrPath.trim().isEmpty()) {
            return false;
        }
        String value = urlOrPath.trim();
        if (!value.contains("://")) {
            String host = AuthEnvironment.getHost(context);
            if (host.isEmpty()) {
                return false;
            }
            value = host + (value.startsWith("/") ? value : "/" + value);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }
}
