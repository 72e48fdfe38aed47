package com.fennora.gxchatmobile;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.fennora.android.gxserver.GxServerConfig;
import com.fennora.android.gxserver.GxServerStore;

/** The one place that points the app's modules at the active server, at start and on every change. */
final class ActiveServer {
    private ActiveServer() {
    }

    /** Only a debug build (android:debuggable) may reach a server over cleartext http. */
    static void allowCleartextInDebugBuild(Context context) {
        GxServerConfig.setCleartextHttpAllowed(
                (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    static GxServerConfig apply(Context context) {
        GxServerConfig server = GxServerStore.getActive(context);
        return server;
    }
}
