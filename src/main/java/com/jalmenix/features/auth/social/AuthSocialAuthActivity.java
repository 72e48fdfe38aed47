/*
 * Runs one social sign-in round trip: it opens the given redirect URL in a Custom Tab or a plain
 * browser, then waits for a callback deep link that arrives through onCreate or onNewIntent. A
 * recognised callback carries either an error, which ends the activity, or a handoff ticket that
 * AuthRepository exchanges on a single background thread, with the outcome posted back on the UI
 * thread. Every exit goes through one of three finish methods guarded by the shared completed
 * flag, so only the first outcome sets the activity result. The browserLaunched flag survives
 * recreation so the browser is not opened twice.
 */
package com.jalmenix.features.auth.social;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.browser.customtabs.CustomTabsIntent;

import com.jalmenix.R;
import com.jalmenix.features.auth.api.AuthRepository;
import com.jalmenix.features.auth.core.AuthEnvironment;
import com.google.android.material.appbar.MaterialToolbar;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AuthSocialAuthActivity extends AppCompatActivity {

    /**
     * Input extras read in onCreate; EXTRA_REMEMBER_DEVICE is also written back into the success
     * result.
     */
    public static final String EXTRA_PROVIDER = "provider";
    public static final String EXTRA_REDIRECT_URL = "redirect_url";
    public static final String EXTRA_HOST = "host";
    public static final String EXTRA_REMEMBER_DEVICE = "remember_device";

    /**
     * Keys of the result intent handed back to the caller.
     */
    public static final String EXTRA_AUTHORIZATION_TOKEN = "authorization_token";
    public static final String EXTRA_REFRESH_TOKEN = "refresh_token";
    public static final String EXTRA_LOGIN = "login";
    public static final String EXTRA_REDIRECT = "redirect";
    public static final String EXTRA_ERROR = "error";

    /**
     * Its scheme is one that isGxAuthCallback accepts whatever the host.
     */
    public static final String DEFAULT_CALLBACK_URI = "gxauth://callback";

    private static final String STATE_BROWSER_LAUNCHED = "state_browser_launched";

    /**
     * One worker thread, so exchanges run one at a time; onDestroy shuts it down with shutdownNow.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    private MaterialToolbar toolbar;
    private LinearLayout loadingLayout;
    private TextView textLoading;

    private String provider;
    private String redirectUrl;
    private String host;
    /**
     * Both flags are volatile: completed is set by the finish methods and checked before handling
     * any callback, and exchangeInProgress blocks a second exchange while one is running.
     */
    private volatile boolean completed = false;
    private volatile boolean exchangeInProgress = false;
    /**
     * Saved in onSaveInstanceState so a recreated activity knows the browser was already opened.
     */
    private boolean browserLaunched = false;
    private boolean rememberDevice = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Forces the light theme before super.onCreate so the first layout uses it.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auth_activity_social_auth);

        toolbar = findViewById(R.id.toolbarSocialAuth);
        loadingLayout = findViewById(R.id.layoutSocialLoading);
        textLoading = findViewById(R.id.textSocialLoading);
        // Stored setting as the default; when the intent is not a callback, the extra (default
        // true) replaces it.
        rememberDevice = AuthRepository.isRememberDeviceEnabled(getApplicationContext());
        if (savedInstanceState != null) {
            browserLaunched = savedInstanceState.getBoolean(STATE_BROWSER_LAUNCHED, false);
        }

        // A cold start by callback is handled before any extras are read, so provider and host are
        // still null here: only a provider from the query is used, and equalsIgnoreCase(null) is
        // false, so no callback host is applied.
        if (handleCallbackIntent(getIntent())) {
            return;
        }

        Intent intent = getIntent();
        provider = intent.getStringExtra(EXTRA_PROVIDER);
        redirectUrl = intent.getStringExtra(EXTRA_REDIRECT_URL);
        host = intent.getStringExtra(EXTRA_HOST);
        rememberDevice = intent.getBooleanExtra(EXTRA_REMEMBER_DEVICE, true);

        applyHost(host);
        toolbar.setTitle(getString(R.string.auth_social_toolbar_title, providerTitle(provider)));
        toolbar.setNavigationOnClickListener(view -> finishCancelled());

        // A null or blank redirect URL ends with the start error before anything is launched.
        if (redirectUrl == null || redirectUrl.trim().isEmpty()) {
            finishWithError(getString(R.string.auth_social_error_start));
            return;
        }

        setLoadingText(getString(R.string.auth_social_loading));
        // After recreation, such as a rotation while the tab is open, the restored flag stops a
        // second tab from opening.
        if (!browserLaunched) {
            launchExternalUserAgent(redirectUrl);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_BROWSER_LAUNCHED, browserLaunched);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent pointing at the latest intent, so a later recreation sees the callback.
        setIntent(intent);
        handleCallbackIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        executorService.shutdownNow();
    }

    @Override
    public void onBackPressed() {
        finishCancelled();
    }

    private void launchExternalUserAgent(String url) {
        // Set before launching, so even a failed launch counts as launched in saved state.
        browserLaunched = true;
        Uri uri = Uri.parse(url);
        try {
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                    .setShowTitle(true)
                    .build();
            // NO_HISTORY keeps the tab activity off the back stack once the user leaves it.
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            customTabsIntent.launchUrl(this, uri);
        } catch (ActivityNotFoundException ignored) {
            try {
                Intent fallback = new Intent(Intent.ACTION_VIEW, uri);
                fallback.addCategory(Intent.CATEGORY_BROWSABLE);
                startActivity(fallback);
            } catch (Exception ignoredAgain) {
                finishWithError(getString(R.string.auth_social_error_start));
            }
        } catch (Exception ignored) {
            try {
                Intent fallback = new Intent(Intent.ACTION_VIEW, uri);
                fallback.addCategory(Intent.CATEGORY_BROWSABLE);
                startActivity(fallback);
            } catch (Exception ignoredAgain) {
                finishWithError(getString(R.string.auth_social_error_start));
            }
        }
    }

    private boolean handleCallbackIntent(Intent intent) {
        // False tells onCreate to go on with a normal launch; once completed is set, further
        // callbacks are ignored.
        if (intent == null || intent.getData() == null || completed) {
            return false;
        }

        Uri data = intent.getData();
        if (!isGxAuthCallback(data)) {
            return false;
        }

        // The first usable value wins in order issuer, base_url, host; for example, a blank issuer
        // and a literal "null" base_url fall through to the host parameter.
        String callbackHost = firstNonEmpty(
                data.getQueryParameter("issuer"),
                data.getQueryParameter("base_url"),
                data.getQueryParameter("host")
        );
        // Applied only when it equals the current host ignoring case, so a callback never moves
        // the flow to another host.
        if (callbackHost != null && callbackHost.equalsIgnoreCase(host)) {
            applyHost(callbackHost);
        }

        String callbackProvider = firstNonEmpty(
                data.getQueryParameter("provider"),
                provider
        );
        String state = firstNonEmpty(data.getQueryParameter("state"), data.getQueryParameter("oauth_state"));

        String error = firstNonEmpty(
                data.getQueryParameter("error"),
                data.getQueryParameter("err")
        );
        String errorDescription = firstNonEmpty(
                data.getQueryParameter("error_description"),
                data.getQueryParameter("message")
        );
        // An error wins even when a ticket is also present; the description is preferred as the
        // message.
        if (error != null) {
            finishWithError(errorDescription == null ? error : errorDescription);
            return true;
        }

        String ticket = firstNonEmpty(
                data.getQueryParameter("ticket"),
                data.getQueryParameter("handoff_ticket"),
                data.getQueryParameter("gxlogin_ticket")
        );
        if (ticket == null) {
            finishWithError(getString(R.string.auth_social_error_start));
            return true;
        }

        // Provider is replaced only now, so the exchange below uses the callback's provider, or
        // the original when the query has none.
        provider = callbackProvider;
        setLoadingText(getString(R.string.auth_social_finishing));
        exchangeHandoffTicket(ticket, state);
        return true;
    }

    /**
     * Matches any URI with scheme gxauth, or scheme gxchat with host gxauth or callback; every
     * comparison ignores case.
     */
    private boolean isGxAuthCallback(Uri data) {
        String scheme = data.getScheme();
        if (scheme == null) {
            return false;
        }
        if ("gxauth".equalsIgnoreCase(scheme)) {
            return true;
        }
        String host = data.getHost();
        return "gxchat".equalsIgnoreCase(scheme) && host != null
                && ("gxauth".equalsIgnoreCase(host) || "callback".equalsIgnoreCase(host));
    }

    private void exchangeHandoffTicket(String ticket, String state) {
        // This check and the flag writes all run on the UI thread, so a duplicate callback during
        // an exchange is dropped.
        if (exchangeInProgress) {
            return;
        }
        exchangeInProgress = true;
        executorService.execute(() -> {
            try {
                AuthRepository.SocialHandoffResult result = AuthRepository.exchangeSocialHandoff(
                        getApplicationContext(),
                        ticket,
                        state,
                        provider,
                        rememberDevice
                );
                // Results come back on the UI thread because the finish methods set the activity
                // result and call finish.
                runOnUiThread(() -> {
                    exchangeInProgress = false;
                    if (!result.success) {
                        finishWithError(result.error == null
                                ? getString(R.string.auth_social_error_start)
                                : result.error);
                        return;
                    }
                    finishWithSuccess(
                            result.login,
                            result.token,
                            result.refreshToken,
                            result.redirect,
                            result.rememberDevice
                    );
                });
            } catch (Exception e) {
                // Any exception from the exchange ends with its message, or the start error when
                // the message is null.
                runOnUiThread(() -> {
                    exchangeInProgress = false;
                    finishWithError(e.getMessage() == null ? getString(R.string.auth_social_error_start) : e.getMessage());
                });
            }
        });
    }

    /**
     * rememberDevice comes from the exchange result, not from the field.
     */
    private void finishWithSuccess(String login, String token, String refreshToken,
                                   String redirect, boolean rememberDevice) {
        if (completed) {
            return;
        }
        completed = true;
        Intent result = new Intent();
        result.putExtra(EXTRA_LOGIN, login);
        result.putExtra(EXTRA_AUTHORIZATION_TOKEN, token);
        result.putExtra(EXTRA_REFRESH_TOKEN, refreshToken);
        result.putExtra(EXTRA_REMEMBER_DEVICE, rememberDevice);
        result.putExtra(EXTRA_REDIRECT, redirect);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * RESULT_CANCELED with EXTRA_ERROR marks a failure, while finishCancelled returns no data for
     * a plain cancel.
     */
    private void finishWithError(String error) {
        if (completed) {
            return;
        }
        completed = true;
        Intent result = new Intent();
        result.putExtra(EXTRA_ERROR, error);
        setResult(RESULT_CANCELED, result);
        finish();
    }

    private void finishCancelled() {
        if (completed) {
            return;
        }
        completed = true;
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Views may be null, so each is checked before use.
     */
    private void setLoadingText(String text) {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.VISIBLE);
        }
        if (textLoading != null) {
            textLoading.setText(text);
        }
    }

    // Only http(s) URLs with a non-empty authority are accepted as the auth host.
    private void applyHost(String candidateHost) {
        // One candidate through firstNonEmpty trims it and rejects blank or "null"; a value with
        // surrounding spaces passes through trimmed.
        String normalizedHost = firstNonEmpty(candidateHost, null);
        if (normalizedHost == null) {
            return;
        }

        try {
            Uri hostUri = Uri.parse(normalizedHost);
            String hostScheme = hostUri.getScheme();
            String hostAuthority = hostUri.getAuthority();
            if (hostScheme == null || hostAuthority == null || hostAuthority.trim().isEmpty()) {
                return;
            }
            if (!"https".equalsIgnoreCase(hostScheme) && !"http".equalsIgnoreCase(hostScheme)) {
                return;
            }
        } catch (Exception e) {
            return;
        }

        // Stored both in the field, used for later callback matching, and in AuthEnvironment.
        host = normalizedHost.trim();
        AuthEnvironment.setHost(host);
    }

    /**
     * Case-sensitive mapping of known provider keys to display names, two keys sharing one title;
     * null gives the default string and unknown keys are shown unchanged.
     */
    private String providerTitle(String value) {
        if (value == null) {
            return getString(R.string.auth_social_default_provider);
        }
        switch (value) {
            case "google":
                return "Google";
            case "yandex":
                return "Яндекс";
            case "vk":
                return "VK";
            case "gmail":
                return "Google";
            case "mailru":
                return "Mail.ru";
            case "ok":
                return "OK";
            case "max":
                return "MAX";
            default:
                return value;
        }
    }

    // Returns the first trimmed value that is neither blank nor the literal "null".
    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return null;
        }
        // Null entries are skipped; for example (" ", "NULL", " a ") yields "a".
        for (String value : values) {
            if (value != null && !value.trim().isEmpty() && !"null".equalsIgnoreCase(value.trim())) {
                return value.trim();
            }
        }
        return null;
    }
}
