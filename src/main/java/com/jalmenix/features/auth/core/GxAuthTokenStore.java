/*
 * Contract for where the authorization and refresh tokens live; AuthEnvironment.getTokenStore
 * returns the host app's implementation or a default. Each operation is declared to throw
 * IOException.
 */
package com.jalmenix.features.auth.core;

import android.content.Context;

import java.io.IOException;

/** Where the host app keeps the authorization and refresh tokens. */
public interface GxAuthTokenStore {
    String readAuthorizationToken(Context context) throws IOException;

    String readRefreshToken(Context context) throws IOException;

    /**
     * The default store drops login and keeps one token.
     */
    void saveAuthorizationToken(Context context, String login, String token) throws IOException;

    void saveRefreshToken(Context context, String login, String token) throws IOException;

    void clearAuthorizationToken(Context context) throws IOException;

    void clearRefreshToken(Context context) throws IOException;
}
