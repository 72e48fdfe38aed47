/*
 * Implements the auth library's token store by keeping the access and refresh tokens inside the
 * active server's saved config. Each read and write looks up the active server afresh, so
 * switching the active server switches which tokens are seen. Each write saves a new copy of the
 * config through the server store, which replaces the old one by id.
 */
package com.fennora.gxchatmobile;

import android.content.Context;

import com.fennora.android.gxserver.GxServerConfig;
import com.fennora.android.gxserver.GxServerStore;
import com.jalmenix.features.auth.core.GxAuthTokenStore;

import java.io.IOException;

/** Keeps the auth tokens with the active server in the server store. */
final class ServerTokenStore implements GxAuthTokenStore {

    @Override
    public String readAuthorizationToken(Context context) {
        GxServerConfig server = GxServerStore.getActive(context);
        // With no active server, both reads give null.
        return server == null ? null : server.getToken();
    }

    @Override
    public String readRefreshToken(Context context) {
        GxServerConfig server = GxServerStore.getActive(context);
        return server == null ? null : server.getRefreshToken();
    }

    @Override
    public void saveAuthorizationToken(Context context, String login, String token) throws IOException {
        // Throws IOException when no server is active, whereas the clear methods then do nothing.
        // The login is not used, and the refresh token is carried over unchanged.
        GxServerConfig server = active(context);
        GxServerStore.save(context, server.withTokens(token, server.getRefreshToken()));
    }

    @Override
    public void saveRefreshToken(Context context, String login, String token) throws IOException {
        GxServerConfig server = active(context);
        // Only the refresh token changes; the access token is carried over.
        GxServerStore.save(context, server.withTokens(server.getToken(), token));
    }

    @Override
    public void clearAuthorizationToken(Context context) throws IOException {
        GxServerConfig server = GxServerStore.getActive(context);
        if (server != null) {
            GxServerStore.save(context, server.withTokens(null, server.getRefreshToken()));
        }
    }

    @Override
    public void clearRefreshToken(Context context) throws IOException {
        GxServerConfig server = GxServerStore.getActive(context);
        if (server != null) {
            GxServerStore.save(context, server.withTokens(server.getToken(), null));
        }
    }

    private static GxServerConfig active(Context context) throws IOException {
        GxServerConfig server = GxServerStore.getActive(context);
        if (server == null) {
            throw new IOException("Сервер не выбран");
        }
        return server;
    }
}
