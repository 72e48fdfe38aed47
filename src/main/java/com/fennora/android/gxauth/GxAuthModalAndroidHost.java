/*
 * Lets an Android app set up the auth server and show the auth UI, either as a dialog or as a
 * fragment page inside a container it supplies, and reports the result through callbacks. The
 * static configure and clear methods write straight into AuthEnvironment. The attach methods only
 * build a PageHost, which shows nothing until open() is called. Opening stores that host in a
 * static weak reference, and a later notifyAuthorized call reads it to build an AuthorizedPayload
 * from saved tokens and pass it to that host. detach() clears the reference, removes the dialog or
 * page fragment and resets the host so it can be opened again.
 */
package com.fennora.android.gxauth;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.jalmenix.features.auth.api.AuthRepository;
import com.jalmenix.features.auth.core.AuthEnvironment;
import com.jalmenix.features.auth.core.GxAuthTokenStore;
import com.jalmenix.features.auth.ui.AuthDialogFragment;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class GxAuthModalAndroidHost {

    public interface AuthorizedCallback {
        void onAuthorized(AuthorizedPayload payload);
    }

    public interface CancelCallback {
        void onCancel();
    }

    public interface MessageCallback {
        void onMessage(String message);
    }

    /**
     * Immutable token snapshot handed to AuthorizedCallback. The constructor passes every string
     * through trimToNull, so blank values and the literal "null" become null. The header map is
     * built once and holds at most one entry: "Authorization" with a "Bearer " prefix when a token
     * survives trimming, otherwise nothing. For example, the token "  abc " is stored as "abc" and
     * gives the header "Bearer abc".
     */
    public static final class AuthorizedPayload {
        @Nullable
        private final String authorizationToken;
        @Nullable
        private final String refreshToken;
        @Nullable
        private final String gxSession;
        private final boolean rememberDevice;
        @NonNull
        private final Map<String, String> headers;

        private AuthorizedPayload(@Nullable String authorizationToken,
                                  @Nullable String refreshToken,
                                  @Nullable String gxSession,
                                  boolean rememberDevice) {
            this.authorizationToken = trimToNull(authorizationToken);
            this.refreshToken = trimToNull(refreshToken);
            this.gxSession = trimToNull(gxSession);
            this.rememberDevice = rememberDevice;
            // LinkedHashMap keeps insertion order, so callers that iterate the headers see a
            // stable order.
            Map<String, String> nextHeaders = new LinkedHashMap<>();
            if (this.authorizationToken != null) {
                nextHeaders.put("Authorization", "Bearer " + this.authorizationToken);
            }
            // The map is wrapped as unmodifiable, so a caller of getHeaders cannot add or change
            // headers that another caller of the same payload would see.
            this.headers = Collections.unmodifiableMap(nextHeaders);
        }

        @Nullable
        public String getAuthorizationToken() {
            return authorizationToken;
        }

        @Nullable
        public String getRefreshToken() {
            return refreshToken;
        }

        @Nullable
        public String getGxSession() {
            return gxSession;
        }

        public boolean isRememberDevice() {
            return rememberDevice;
        }

        @NonNull
        public Map<String, String> getHeaders() {
            return headers;
        }
    }

    /**
     * Chooses what the no-argument open() does; it is fixed when the PageHost is created.
     */
    private enum PresentationMode {
        PAGE,
        MODAL
    }

    /**
     * One auth presentation bound to a context and a container. It holds the three callbacks and
     * the default mode, and tracks its own open state so that open and detach can each be called
     * more than once in turn.
     */
    public static final class PageHost {
        @NonNull
        private final Context context;
        @NonNull
        private final ViewGroup container;
        @NonNull
        private final AuthorizedCallback authorizedCallback;
        @Nullable
        private final CancelCallback cancelCallback;
        @Nullable
        private final MessageCallback messageCallback;
        @NonNull
        private final PresentationMode defaultPresentationMode;

        /**
         * opened blocks a second open; modalOpened tells detach whether the container holds a
         * frame of ours; frameId is 0 whenever no page frame exists.
         */
        private boolean opened;
        private boolean modalOpened;
        private int frameId;

        private PageHost(@NonNull Context context,
                         @NonNull ViewGroup container,
                         @NonNull AuthorizedCallback authorizedCallback,
                         @Nullable CancelCallback cancelCallback,
                         @Nullable MessageCallback messageCallback,
                         @NonNull PresentationMode defaultPresentationMode) {
            this.context = context;
            this.container = container;
            this.authorizedCallback = authorizedCallback;
            this.cancelCallback = cancelCallback;
            this.messageCallback = messageCallback;
            this.defaultPresentationMode = defaultPresentationMode;
        }

        /**
         * Uses the mode chosen by the attach method that created this host.
         */
        public void open() {
            open(defaultPresentationMode == PresentationMode.MODAL);
        }

        public void open(boolean modal) {
            // While already open, a call changes nothing, even if it asks for the other mode;
            // detach() must run first to switch modes.
            if (opened) {
                return;
            }
            // The support FragmentManager comes only from a FragmentActivity. Any other context
            // reports a message and returns with the host still closed and not registered as
            // active.
            if (!(context instanceof FragmentActivity)) {
                dispatchMessage("GxAuth requires FragmentActivity context");
                return;
            }
            FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
            // Registration happens before the UI is shown, so notifyAuthorized targets the host
            // opened most recently. A weak reference lets a host that the app has dropped be
            // garbage-collected.
            activePageHost = new WeakReference<>(this);
            opened = true;
            modalOpened = modal;
            if (modal) {
                // The dialog is shown only when AuthDialogFragment.isShown reports false, so an
                // existing dialog is not stacked twice. The host is still marked opened and active
                // either way.
                if (!AuthDialogFragment.isShown(fragmentManager)) {
                    AuthDialogFragment.newInstance(false).show(fragmentManager, "auth_dialog");
                }
                return;
            }
            // Page mode empties the container so that the new frame is its only child.
            container.removeAllViews();
            FrameLayout frame = new FrameLayout(context);
            // generateViewId gives an id that is unique in the process for the fragment's
            // container. It is stored so that detach can find the page fragment by id later.
            frame.setId(frameId = View.generateViewId());
            container.addView(frame, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            // commitAllowingStateLoss lets the transaction go through even after the activity has
            // saved its state, which a plain commit would reject with an exception.
            fragmentManager.beginTransaction()
                    .replace(frameId, AuthDialogFragment.newPageInstance(false), PAGE_TAG)
                    .commitAllowingStateLoss();
        }

        /**
         * Closing is detach plus the cancel callback; calling detach() alone tears down the UI
         * without reporting a cancel.
         */
        public void close() {
            detach();
            if (cancelCallback != null) {
                cancelCallback.onCancel();
            }
        }

        public void detach() {
            // The static reference is cleared only when it points at this host, so detaching an
            // older host does not unregister a newer one.
            if (activePageHost != null && activePageHost.get() == this) {
                activePageHost = null;
            }
            if (context instanceof FragmentActivity) {
                final FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
                // Any fragment tagged "auth_dialog" is dismissed, whichever host showed it.
                Fragment dialogFragment = fragmentManager.findFragmentByTag("auth_dialog");
                if (dialogFragment instanceof AuthDialogFragment) {
                    ((AuthDialogFragment) dialogFragment).dismissAllowingStateLoss();
                }
                if (frameId != 0) {
                    Fragment pageFragment = fragmentManager.findFragmentById(frameId);
                    if (pageFragment != null) {
                        fragmentManager.beginTransaction().remove(pageFragment).commitAllowingStateLoss();
                    }
                }
            }
            // Modal mode never added views, so the container is left alone. A detach before any
            // open also clears the container, because modalOpened starts out false.
            if (!modalOpened) {
                container.removeAllViews();
            }
            // The reset lets a later open() run again on this same host.
            frameId = 0;
            opened = false;
            modalOpened = false;
        }

        /**
         * Reached only through notifyAuthorized, after the host has been found through
         * activePageHost.
         */
        private void dispatchAuthorized(AuthorizedPayload payload) {
            authorizedCallback.onAuthorized(payload);
        }

        private void dispatchMessage(@NonNull String message) {
            if (messageCallback != null) {
                messageCallback.onMessage(message);
            }
        }
    }

    /**
     * Tag given to the page fragment; detach finds that fragment by frame id instead.
     */
    private static final String PAGE_TAG = "gxauth_page";

    /**
     * Shared by every PageHost. When it is null or its referent has been collected,
     * notifyAuthorized has no host to deliver to.
     */
    private static WeakReference<PageHost> activePageHost;

    private GxAuthModalAndroidHost() {}

    /**
     * Returns the saved token trimmed, or "" when nothing is saved, when it is blank, or when it
     * reads "null".
     */
    @NonNull
    public static String tokenForGxChat(@NonNull Context context) {
        return firstNonEmpty(AuthRepository.getSavedToken(context.getApplicationContext()), "");
    }

    public static void configureForServer(@NonNull String host) {
        configureForServer(host, null);
    }

    /**
     * The single-argument overload passes a null prefix here.
     */
    public static void configureForServer(@NonNull String host, @Nullable String apiPrefix) {
        AuthEnvironment.setHost(host);
        AuthEnvironment.setApiPrefix(apiPrefix);
    }

    /**
     * Sets the host and prefix as configureForServer does, and also installs a provider of extra
     * request headers. The header name and key are normalized once, at configure time. The
     * provider returns an empty map unless both survived trimming; otherwise it returns a new
     * single-entry map on each call, e.g. name " X-Key " and key "k1" give {X-Key=k1}.
     */
    public static void configureForServerRuntime(@NonNull String host,
                                                 @Nullable String apiPrefix,
                                                 @Nullable String accessHttpHeader,
                                                 @Nullable String accessKey) {
        AuthEnvironment.setHost(host);
        AuthEnvironment.setApiPrefix(apiPrefix);
        final String safeHeaderName = trimToNull(accessHttpHeader);
        final String safeAccessKey = trimToNull(accessKey);
        AuthEnvironment.setExtraHeadersProvider(new AuthEnvironment.ExtraHeadersProvider() {
            @Override
            public Map<String, String> getHeaders(Context context) {
                if (safeHeaderName == null || safeAccessKey == null) {
                    return Collections.emptyMap();
                }
                Map<String, String> headers = new LinkedHashMap<>();
                headers.put(safeHeaderName, safeAccessKey);
                return headers;
            }
        });
    }

    /**
     * Undoes configureForServerRuntime: drops the host override, puts the prefix back to "/api"
     * and removes the extra-headers provider.
     */
    public static void clearServerRuntime() {
        AuthEnvironment.clearHostOverride();
        AuthEnvironment.setApiPrefix("/api");
        AuthEnvironment.setExtraHeadersProvider(null);
    }

    /**
     * Passes the store straight to AuthEnvironment; null is accepted.
     */
    public static void configureTokenStore(@Nullable GxAuthTokenStore tokenStore) {
        AuthEnvironment.setTokenStore(tokenStore);
    }

    public static void clearStoredSession(@NonNull Context context) {
        AuthRepository.clearLocalSession(context.getApplicationContext());
    }

    /**
     * Each attach variant only builds a PageHost and shows nothing until open(). The variants
     * differ only in the default mode they pick: page here, chosen by a flag in two of them, and
     * modal in attachRepositoryModal.
     */
    @NonNull
    public static PageHost attachRepositoryPage(@NonNull Context context,
                                                @NonNull ViewGroup container,
                                                @NonNull String appName,
                                                @Nullable String tenantSlug,
                                                @NonNull AuthorizedCallback authorizedCallback,
                                                @Nullable CancelCallback cancelCallback,
                                                @Nullable MessageCallback messageCallback) {
        return createHost(context, container, authorizedCallback, cancelCallback, messageCallback, PresentationMode.PAGE);
    }

    @NonNull
    public static PageHost attachRepositoryPage(@NonNull Context context,
                                                @NonNull ViewGroup container,
                                                @NonNull String appName,
                                                @Nullable String tenantSlug,
                                                @NonNull AuthorizedCallback authorizedCallback,
                                                @Nullable CancelCallback cancelCallback,
                                                @Nullable MessageCallback messageCallback,
                                                boolean modal) {
        return createHost(context, container, authorizedCallback, cancelCallback, messageCallback,
                modal ? PresentationMode.MODAL : PresentationMode.PAGE);
    }

    @NonNull
    public static PageHost attachRepositoryModal(@NonNull Context context,
                                                 @NonNull ViewGroup container,
                                                 @NonNull String appName,
                                                 @Nullable String tenantSlug,
                                                 @NonNull AuthorizedCallback authorizedCallback,
                                                 @Nullable CancelCallback cancelCallback,
                                                 @Nullable MessageCallback messageCallback) {
        return createHost(context, container, authorizedCallback, cancelCallback, messageCallback, PresentationMode.MODAL);
    }

    @NonNull
    public static PageHost attachRepository(@NonNull Context context,
                                            @NonNull ViewGroup container,
                                            @NonNull String appName,
                                            @Nullable String tenantSlug,
                                            @NonNull AuthorizedCallback authorizedCallback,
                                            @Nullable CancelCallback cancelCallback,
                                            @Nullable MessageCallback messageCallback,
                                            boolean useModal) {
        return createHost(context, container, authorizedCallback, cancelCallback, messageCallback,
                useModal ? PresentationMode.MODAL : PresentationMode.PAGE);
    }

    @NonNull
    private static PageHost createHost(@NonNull Context context,
                                       @NonNull ViewGroup container,
                                       @NonNull AuthorizedCallback authorizedCallback,
                                       @Nullable CancelCallback cancelCallback,
                                       @Nullable MessageCallback messageCallback,
                                       @NonNull PresentationMode defaultPresentationMode) {
        return new PageHost(context, container, authorizedCallback, cancelCallback, messageCallback, defaultPresentationMode);
    }

    /**
     * Uses the saved token as the explicit token.
     */
    public static void notifyAuthorized(@NonNull Context context,
                                        @NonNull String appName,
                                        @Nullable String tenantSlug) {
        notifyAuthorized(context, appName, tenantSlug,
                AuthRepository.getSavedToken(context.getApplicationContext()));
    }

    /**
     * Does nothing unless a host has been opened and not yet detached.
     */
    public static void notifyAuthorized(@NonNull Context context,
                                        @NonNull String appName,
                                        @Nullable String tenantSlug,
                                        @Nullable String token) {
        PageHost targetHost = activePageHost != null ? activePageHost.get() : null;
        if (targetHost == null) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        // An explicit token wins over the saved one. For example, the token "  " with the saved
        // token "abc" gives "abc". When both are blank, firstNonEmpty returns "", which the
        // payload constructor turns into null, so the payload then has no Authorization header.
        String authorizationToken = firstNonEmpty(token, AuthRepository.getSavedToken(appContext));
        boolean rememberDevice = AuthRepository.isCurrentSessionRemembered(appContext);
        // The refresh token is included only for a remembered session. gxSession is always null
        // here.
        AuthorizedPayload payload = new AuthorizedPayload(
                authorizationToken,
                rememberDevice
                        ? firstNonEmpty(AuthRepository.getSavedRefreshToken(appContext), null)
                        : null,
                null,
                rememberDevice
        );
        // The callback runs on the calling thread and leaves the host open; closing it is up to
        // the callback or the app.
        targetHost.dispatchAuthorized(payload);
    }

    /**
     * Trims the value and also treats the text "null" in any case as missing, e.g. " NULL " gives
     * null.
     */
    @Nullable
    private static String trimToNull(@Nullable String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        if (trimmed.length() == 0 || "null".equalsIgnoreCase(trimmed)) {
            return null;
        }
        return trimmed;
    }

    /**
     * Returns the first value that survives trimToNull, or "" (never null) when there is none.
     * Callers that need null rely on the payload constructor trimming "" back to null.
     */
    @NonNull
    private static String firstNonEmpty(@Nullable String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            String trimmed = trimToNull(value);
            if (trimmed != null) {
                return trimmed;
            }
        }
        return "";
    }
}
