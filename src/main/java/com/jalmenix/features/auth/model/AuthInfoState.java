/*
 * Bundles the screen configuration, a registration flag and the current user into one value with
 * final fields and getters only, so each change needs a new instance.
 */
package com.jalmenix.features.auth.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Immutable auth state: UI config, registration flag and current user.
 */
public final class AuthInfoState {
    private final AuthUiConfig config;
    private final boolean registered;
    @Nullable private final AuthUser user;

    public AuthInfoState(@Nullable AuthUiConfig config,
                         boolean registered,
                         @Nullable AuthUser user) {
        // A null config is replaced by the built-in defaults, so getConfig does not return null.
        this.config = config != null ? config : AuthUiConfig.defaults();
        this.registered = registered;
        this.user = user;
    }

    @NonNull public AuthUiConfig getConfig() { return config; }
    public boolean isRegistered() { return registered; }
    @Nullable public AuthUser getUser() { return user; }
}
