/*
 * Points the auth host, the chat environment and the object runtime at the active server. apply
 * reads the active server from the store and gives each module its base URL, API prefix and access
 * header, with tokens read through AuthRepository. Callers run it again after each change of the
 * active server.
 */
package com.fennora.gxchatmobile;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.fennora.android.gxserver.GxServerConfig;
import com.fennora.android.gxauth.GxAuthModalAndroidHost;
import com.fennora.android.gxchat.core.GxChatEnvironment;
import com.fennora.android.gxobject.core.GxObjectEnvironment;
import com.fennora.android.gxobject.core.GxObjectRuntime;
import com.fennora.android.gxserver.GxServerStore;
import com.jalmenix.features.auth.api.AuthRepository;

/** The one place that points the app's modules at the active server, at start and on every change. */
final class ActiveServer {
    /**
     * One stateless instance serves every call; its reads and writes follow whichever server is
     * active at the time.
     */
    private static final ServerTokenStore TOKEN_STORE = new ServerTokenStore();

    private ActiveServer() {
    }

    /** Only a debug build (android:debuggable) may reach a server over cleartext http. */
    static void allowCleartextInDebugBuild(Context context) {
        // In a debuggable build the flag bit is set, so the test is true and http is allowed; a
        // release build passes false.
        GxServerConfig.setCleartextHttpAllowed(
                (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    static GxServerConfig apply(Context context) {
        GxAuthModalAndroidHost.configureTokenStore(TOKEN_STORE);
        GxServerConfig server = GxServerStore.getActive(context);
        if (server == null) {
            // With no active server, the auth runtime is cleared and the chat environment gets an
            // all-null config. The object runtime keeps its last configuration.
            GxAuthModalAndroidHost.clearServerRuntime();
            GxChatEnvironment.configure(new GxChatEnvironment.Config(null, null, null, null, null, null, null, null));
            return null;
        }
        GxAuthModalAndroidHost.configureForServerRuntime(
                server.getBaseUrl(), server.getRuntimeApiPrefix(), server.getAccessHeader(), null);
        GxChatEnvironment.configure(new GxChatEnvironment.Config(server.getBaseUrl(), server.getRuntimeApiPrefix(),
                server.getWebSocketBaseUrl(), server.getRuntimeWsTransport(), server.getRuntimeWsSessionMode(),
                server.getAccessHeader(), null, AuthRepository::getSavedToken));
        GxObjectRuntime.configure(new GxObjectEnvironment.Config.Builder()
                .baseUrl(server.getBaseUrl())
                .apiPrefix(server.getRuntimeApiPrefix())
                .tokenProvider(AuthRepository::getSavedToken)
                .serverAccess(server.getAccessHeader(), null)
                .build());
        return server;
    }

    /** Signed out: no server is active, or no token is stored for it. */
    static boolean isSignedOut(Context context) {
        return AuthRepository.getSavedToken(context).isEmpty();
    }
}
