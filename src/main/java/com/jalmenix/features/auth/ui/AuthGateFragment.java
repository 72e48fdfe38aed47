/*
 * Shows a sign-in screen that loads its title, subtitle and social provider list in the
 * background, checks and submits login and password, and starts social sign-in through a separate
 * activity. Repository calls run on one background executor, and their results come back through a
 * main-thread handler that drops them once the fragment is detached. Password login and social
 * sign-in both end in notifyAuthSuccess, which passes the login, redirect and token to
 * GxAuthModalAndroidHost, then to the hosting activity if it implements the dialog listener. A
 * window-insets listener pads the scroll view by the keyboard height and scrolls the focused field
 * into view; onViewCreated installs it and onDestroyView removes it.
 */
package com.jalmenix.features.auth.ui;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.jalmenix.R;
import com.jalmenix.features.auth.api.AuthRepository;
import com.jalmenix.features.auth.core.AuthEnvironment;
import com.jalmenix.features.auth.core.AuthNavigator;
import com.jalmenix.features.auth.model.AuthInfoState;
import com.jalmenix.features.auth.model.AuthUiConfig;
import com.jalmenix.features.auth.social.AuthSocialAuthActivity;
import com.fennora.android.gxauth.GxAuthModalAndroidHost;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AuthGateFragment extends Fragment {

    /**
     * A single worker thread runs config loads, logins and social-start requests one at a time, in
     * the order they were submitted.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so postToUi callbacks run on the UI thread and can touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private ScrollView authGateScrollView;
    private ProgressBar progressBootstrap;
    private ProgressBar progressSubmit;
    private TextView textError;
    private LinearLayout containerSocialProviders;
    private TextInputLayout layoutLogin;
    private TextInputLayout layoutPassword;
    private TextInputEditText editLogin;
    private TextInputEditText editPassword;
    private MaterialButton buttonSubmit;
    private MaterialButton buttonForgotPassword;
    private CheckBox checkRememberDevice;

    /**
     * Registered in onCreate, because activity-result launchers must be registered before the
     * fragment is started.
     */
    private ActivityResultLauncher<android.content.Intent> socialAuthLauncher;

    /**
     * Holds the scroll view's bottom padding as it was before any keyboard offset; -1 means not
     * yet captured for the current view.
     */
    private int authGateScrollBasePaddingBottom = -1;

    public static AuthGateFragment newInstance() {
        return new AuthGateFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        socialAuthLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Results can arrive after the fragment is detached; requireContext and the
                    // views would fail then.
                    if (!isAdded()) return;
                    // Clears the loading state left on by startSocialAuth on every outcome,
                    // including cancellation.
                    setSubmitLoading(false);
                    android.content.Intent data = result.getData();
                    if (result.getResultCode() != android.app.Activity.RESULT_OK || data == null) {
                        // A cancelled or failed result shows a message only when the activity
                        // supplied a non-blank error extra; otherwise it returns silently with the
                        // form re-enabled.
                        String error = data == null ? null : data.getStringExtra("error");
                        if (error != null && !error.trim().isEmpty()) {
                            showError(error);
                        }
                        return;
                    }
                    String token = data.getStringExtra("authorization_token");
                    if (token == null || token.trim().isEmpty()) {
                        // A fixed message, because an OK result without a token cannot create a
                        // session.
                        showError("Сервер не вернул bearer-токен авторизации");
                        return;
                    }
                    String login = firstNonEmpty(data.getStringExtra("login"), textOf(editLogin));
                    String redirect = data.getStringExtra("redirect");
                    String refreshToken = data.getStringExtra("refresh_token");
                    // Uses the activity's own flag if present; otherwise falls back to the
                    // checkbox state at the time the result arrives.
                    boolean rememberDevice = data.getBooleanExtra("remember_device", rememberDevice());
                    AuthRepository.saveAuthorizedSession(
                            requireContext(),
                            login,
                            token,
                            refreshToken,
                            rememberDevice
                    );
                    // The session is saved before the config reload and success notification, so
                    // code reacting to the notification can already read it.
                    hideError();
                    loadAuthInfo();
                    notifyAuthSuccess(login, redirect, token);
                }
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates with the app theme wrapped around the host context, so the Material widgets get
        // the attributes they need whatever theme the host uses.
        LayoutInflater themedInflater = inflater.cloneInContext(new ContextThemeWrapper(requireContext(), R.style.Theme_JalmeNix));
        return themedInflater.inflate(R.layout.auth_gate_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        bindListeners();
        // Must run after bindViews, which sets authGateScrollView; with no scroll view it does
        // nothing.
        installKeyboardAwareScrolling();
        editLogin.setText(AuthRepository.getSavedLogin(requireContext()));
        if (checkRememberDevice != null) {
            checkRememberDevice.setChecked(AuthRepository.isRememberDeviceEnabled(requireContext()));
        }
        loadAuthInfo();
    }

    @Override
    public void onDestroyView() {
        if (authGateScrollView != null) {
            ViewCompat.setOnApplyWindowInsetsListener(authGateScrollView, null);
        }
        authGateScrollView = null;
        // Reset so the next view created captures its own base padding instead of reusing this
        // one's.
        authGateScrollBasePaddingBottom = -1;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Interrupts any running task; a result it still posts is discarded by the isAdded check
        // in postToUi.
        executorService.shutdownNow();
    }

    private void bindViews(@NonNull View view) {
        authGateScrollView = view.findViewById(R.id.authGateScroll);
        progressBootstrap = view.findViewById(R.id.authGateProgressBootstrap);
        progressSubmit = view.findViewById(R.id.authGateProgressSubmit);
        textError = view.findViewById(R.id.authGateTextError);
        // The social providers container is optional and may be missing from the layout.
        int socialProvidersId = getResources().getIdentifier("authGateSocialProviders", "id", requireContext().getPackageName());
        // getIdentifier returns 0 when no id of that name exists, so the container stays null and
        // the social provider methods skip it.
        containerSocialProviders = socialProvidersId == 0 ? null : view.findViewById(socialProvidersId);
        layoutLogin = view.findViewById(R.id.authGateLayoutLogin);
        layoutPassword = view.findViewById(R.id.authGateLayoutPassword);
        editLogin = view.findViewById(R.id.authGateEditLogin);
        editPassword = view.findViewById(R.id.authGateEditPassword);
        buttonSubmit = view.findViewById(R.id.authGateButtonSubmit);
        buttonForgotPassword = view.findViewById(R.id.authGateButtonForgotPassword);
        checkRememberDevice = view.findViewById(R.id.authGateCheckRememberDevice);
    }

    private void bindListeners() {
        buttonSubmit.setOnClickListener(v -> submitLogin());
        buttonForgotPassword.setOnClickListener(v -> AuthDialogFragment.showDialog(getParentFragmentManager()));
        if (checkRememberDevice != null) {
            // Each toggle is saved immediately, not only when the form is submitted.
            checkRememberDevice.setOnCheckedChangeListener((buttonView, isChecked) ->
                    AuthRepository.setRememberDeviceEnabled(requireContext(), isChecked));
        }
        editLogin.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                ensureFocusedInputVisible(v);
                layoutLogin.setError(null);
                hideError();
            }
        });
        editPassword.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                ensureFocusedInputVisible(v);
                layoutPassword.setError(null);
                hideError();
            }
        });
        editPassword.setOnEditorActionListener((v, actionId, event) -> {
            // Accepts either the keyboard's Done action or a hardware Enter key-down; returning
            // true consumes the event so nothing else handles it.
            boolean pressedEnter = event != null
                    && event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            if (actionId == EditorInfo.IME_ACTION_DONE || pressedEnter) {
                submitLogin();
                return true;
            }
            return false;
        });
    }

    private void installKeyboardAwareScrolling() {
        final ScrollView scroll = authGateScrollView;
        if (scroll == null) {
            return;
        }

        // Captured once per view; the insets listener always adds the offset to this value, so
        // repeated inset changes do not add padding on top of padding.
        authGateScrollBasePaddingBottom = scroll.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(scroll, (view, windowInsets) -> {
            int imeBottom = windowInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
            int systemBottom = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
            // Subtracts the system-bar inset the keyboard overlaps. Example: ime 900 px, nav bar
            // 48 px gives an offset of 852; with no keyboard, ime 0 gives max(0, -48) = 0.
            int keyboardOffset = Math.max(0, imeBottom - systemBottom);
            // With a base of 24 px at density 2, the example gives 24 + 852 + 32 = 908; with the
            // keyboard hidden it returns to 24, so the extra 16 dp margin appears only while the
            // keyboard is shown.
            int targetBottomPadding = authGateScrollBasePaddingBottom + keyboardOffset + (keyboardOffset > 0 ? dp(16) : 0);
            if (view.getPaddingBottom() != targetBottomPadding) {
                view.setPadding(
                        view.getPaddingLeft(),
                        view.getPaddingTop(),
                        view.getPaddingRight(),
                        targetBottomPadding
                );
            }
            // Re-checks the focused field on every inset change, so a field the keyboard now
            // covers is scrolled back into view.
            View focused = scroll.findFocus();
            if (focused != null) {
                ensureFocusedInputVisible(focused);
            }
            return windowInsets;
        });
        // Forces one dispatch right away, so padding and scrolling are correct even if no inset
        // change comes later.
        ViewCompat.requestApplyInsets(scroll);
    }

    private void requestFocusAndReveal(@Nullable TextInputEditText target) {
        if (target == null) {
            return;
        }
        target.requestFocus();
        ensureFocusedInputVisible(target);
    }

    private void ensureFocusedInputVisible(@Nullable View target) {
        final ScrollView scroll = authGateScrollView;
        if (scroll == null || target == null) {
            return;
        }
        // Measures after 120 ms, so positions reflect layout done in the meantime, such as padding
        // just set by the insets listener.
        scroll.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips the work if the fragment was detached, the view was recreated with a
                // different scroll view, or the field left the window during the delay.
                if (!isAdded() || authGateScrollView != scroll || target.getWindowToken() == null) {
                    return;
                }
                Rect rect = new Rect();
                target.getDrawingRect(rect);
                scroll.offsetDescendantRectToMyCoords(target, rect);
                int scrollY = scroll.getScrollY();
                int visibleTop = scrollY + scroll.getPaddingTop();
                // Keeps a 24 dp gap between the field and the visible bottom edge, which already
                // excludes the keyboard padding.
                int visibleBottom = scrollY + scroll.getHeight() - scroll.getPaddingBottom() - dp(24);
                int targetScroll = scrollY;
                // Example: scrollY 100, height 1000, paddings 0 and 908, gap 48 px gives
                // visibleBottom 144; a field bottom of 400 scrolls to 100 + 256 = 356. The bottom
                // wins when a field is taller than the visible area.
                if (rect.bottom > visibleBottom) {
                    targetScroll = scrollY + (rect.bottom - visibleBottom);
                } else if (rect.top < visibleTop) {
                    targetScroll = scrollY - (visibleTop - rect.top);
                }
                // Clamped at 0 so a field near the top never asks for a negative scroll position.
                targetScroll = Math.max(0, targetScroll);
                if (targetScroll != scrollY) {
                    scroll.smoothScrollTo(0, targetScroll);
                }
            }
        }, 120L);
    }

    private void loadAuthInfo() {
        setBootstrapLoading(true);
        hideError();
        // Taken on the main thread, because requireContext throws once the fragment is detached,
        // and the worker only needs an application-wide context.
        Context applicationContext = requireContext().getApplicationContext();
        executorService.execute(() -> {
            try {
                AuthInfoState state = AuthRepository.loadAuthInfo(applicationContext);
                // Config is applied before the spinner is hidden; on failure the exception message
                // is shown, or the config-load string if the message is blank.
                postToUi(() -> {
                    applyConfig(state.getConfig());
                    setBootstrapLoading(false);
                });
            } catch (Exception e) {
                postToUi(() -> {
                    setBootstrapLoading(false);
                    showError(firstNonEmpty(e.getMessage(), getString(R.string.auth_error_load_config)));
                });
            }
        });
    }

    private void applyConfig(@NonNull AuthUiConfig config) {
        updateScreenText(config);
        rebuildSocialProviders(config.getSocialProviders());
    }

    private void updateScreenText(@NonNull AuthUiConfig config) {
        View root = getView();
        if (root == null) {
            return;
        }
        // Title and subtitle use the same optional-id lookup as the social container; a blank
        // config value falls back to the built-in string.
        int titleId = getResources().getIdentifier("authGateTextTitle", "id", requireContext().getPackageName());
        if (titleId != 0) {
            TextView title = root.findViewById(titleId);
            if (title != null) {
                title.setText(firstNonEmpty(config.getTitleSignIn(), getString(R.string.auth_gate_title)));
            }
        }
        int subtitleId = getResources().getIdentifier("authGateTextSubtitle", "id", requireContext().getPackageName());
        if (subtitleId != 0) {
            TextView subtitle = root.findViewById(subtitleId);
            if (subtitle != null) {
                subtitle.setText(firstNonEmpty(config.getSubtitleSignIn(), getString(R.string.auth_gate_subtitle)));
            }
        }
    }

    private void rebuildSocialProviders(@NonNull List<AuthUiConfig.SocialProvider> providers) {
        if (containerSocialProviders == null) {
            return;
        }
        // Cleared first because loadAuthInfo runs again after social sign-in, and buttons would
        // otherwise be added twice.
        containerSocialProviders.removeAllViews();
        Context context = requireContext();
        int visibleCount = 0;
        for (int i = 0; i < providers.size(); i++) {
            AuthUiConfig.SocialProvider provider = providers.get(i);
            if (!provider.isEnabled()) {
                continue;
            }
            MaterialButton button = new MaterialButton(context, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // Only buttons after the first get a top margin, so the spacing sits between buttons
            // and not above the list.
            if (visibleCount > 0) {
                params.topMargin = dp(10);
            }
            button.setLayoutParams(params);
            button.setText(getString(R.string.auth_social_button, provider.getTitle()));
            button.setTextColor(ContextCompat.getColor(context, R.color.auth_primary));
            button.setStrokeColorResource(R.color.auth_gate_button_stroke);
            button.setStrokeWidth(dp(1));
            button.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.auth_gate_social_button));
            button.setCornerRadius(dp(22));
            button.setMinHeight(dp(54));
            button.setAllCaps(false);
            // Each lambda captures its own provider, so a button starts sign-in with the id it was
            // built for.
            button.setOnClickListener(v -> startSocialAuth(provider.getId()));
            containerSocialProviders.addView(button);
            visibleCount += 1;
        }
        // Hidden when no provider is enabled, e.g. three providers all disabled, or an empty list.
        containerSocialProviders.setVisibility(visibleCount == 0 ? View.GONE : View.VISIBLE);
    }

    private boolean rememberDevice() {
        // A layout without the checkbox counts as remembering the device.
        return checkRememberDevice == null || checkRememberDevice.isChecked();
    }

    private void submitLogin() {
        if (!isAdded()) {
            return;
        }
        // Clears errors from the last attempt first, so only this attempt's problems stay visible.
        layoutLogin.setError(null);
        layoutPassword.setError(null);
        hideError();
        String login = textOf(editLogin);
        String password = textOf(editPassword);
        // Focus first: a field's focus listener clears its error.
        if (login.isEmpty()) {
            requestFocusAndReveal(editLogin);
        } else if (password.isEmpty()) {
            requestFocusAndReveal(editPassword);
        }
        // Both fields are checked before returning, so with both empty both errors are shown while
        // focus goes to the login field.
        boolean valid = true;
        if (login.isEmpty()) {
            layoutLogin.setError(getString(R.string.auth_error_login_required));
            valid = false;
        }
        if (password.isEmpty()) {
            layoutPassword.setError(getString(R.string.auth_error_password_required));
            valid = false;
        }
        if (!valid) {
            return;
        }
        // Disables every input and button, which blocks a second submit while this request is
        // running.
        setSubmitLoading(true);
        Context applicationContext = requireContext().getApplicationContext();
        executorService.execute(() -> {
            try {
                AuthRepository.LoginResult result = AuthRepository.login(applicationContext, login, password, rememberDevice());
                postToUi(() -> {
                    setSubmitLoading(false);
                    if (!result.success) {
                        showError(firstNonEmpty(result.error, getString(R.string.auth_error_login_failed)));
                        return;
                    }
                    // A redirect is opened in an external handler; failing to open it only shows a
                    // toast, and success is still reported.
                    if (result.redirect != null && !result.redirect.trim().isEmpty()) {
                        boolean opened = AuthNavigator.openExternal(requireContext(), result.redirect);
                        if (!opened) {
                            Toast.makeText(requireContext(), getString(R.string.auth_redirect_open_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                    // Uses the login the server returned; notifyAuthSuccess falls back to the
                    // typed login if it is blank.
                    notifyAuthSuccess(result.login, result.redirect, result.token);
                });
            } catch (Exception e) {
                postToUi(() -> {
                    setSubmitLoading(false);
                    showError(firstNonEmpty(e.getMessage(), getString(R.string.auth_error_login_failed)));
                });
            }
        });
    }

    private void startSocialAuth(@NonNull String providerId) {
        hideError();
        setSubmitLoading(true);
        Context applicationContext = requireContext().getApplicationContext();
        executorService.execute(() -> {
            try {
                AuthRepository.SocialStartResult result = AuthRepository.startSocialAuth(applicationContext, providerId, rememberDevice());
                postToUi(() -> {
                    // On success the loading state stays on while the activity runs; the result
                    // callback in onCreate clears it.
                    if (!result.success) {
                        setSubmitLoading(false);
                        showError(firstNonEmpty(result.error, getString(R.string.auth_social_error_start)));
                        return;
                    }
                    // Passes the provider and redirect from the start response, the current host
                    // and the remember flag to the social sign-in activity.
                    android.content.Intent intent = new android.content.Intent(requireContext(), AuthSocialAuthActivity.class);
                    intent.putExtra("provider", result.provider);
                    intent.putExtra("redirect_url", result.redirect);
                    intent.putExtra("host", AuthEnvironment.getHost(requireContext()));
                    intent.putExtra("remember_device", rememberDevice());
                    socialAuthLauncher.launch(intent);
                });
            } catch (Exception e) {
                postToUi(() -> {
                    setSubmitLoading(false);
                    showError(firstNonEmpty(e.getMessage(), getString(R.string.auth_social_error_start)));
                });
            }
        });
    }

    /**
     * Called from both the password and the social sign-in paths, after the session is
     * established.
     */
    private void notifyAuthSuccess(@Nullable String login, @Nullable String redirect, @Nullable String token) {
        if (!isAdded()) {
            return;
        }
        String safeLogin = firstNonEmpty(login, textOf(editLogin));
        GxAuthModalAndroidHost.notifyAuthorized(requireContext(), safeLogin, redirect, token);
        FragmentActivity activity = getActivity();
        // The activity is told only if it implements the dialog listener; the host class call
        // above always runs while the fragment is added.
        if (activity instanceof AuthDialogFragment.AuthDialogListener) {
            ((AuthDialogFragment.AuthDialogListener) activity).onAuthSuccess(safeLogin, redirect);
        }
    }

    private void setBootstrapLoading(boolean loading) {
        progressBootstrap.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * Toggles the whole form, including every social button, so no other flow can start while one
     * is running.
     */
    private void setSubmitLoading(boolean loading) {
        progressSubmit.setVisibility(loading ? View.VISIBLE : View.GONE);
        buttonSubmit.setEnabled(!loading);
        buttonForgotPassword.setEnabled(!loading);
        if (checkRememberDevice != null) {
            checkRememberDevice.setEnabled(!loading);
        }
        editLogin.setEnabled(!loading);
        editPassword.setEnabled(!loading);
        if (containerSocialProviders != null) {
            for (int i = 0; i < containerSocialProviders.getChildCount(); i++) {
                containerSocialProviders.getChildAt(i).setEnabled(!loading);
            }
        }
    }

    private void showError(String message) {
        textError.setText(message);
        textError.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        textError.setVisibility(View.GONE);
        textError.setText(null);
    }

    /**
     * Every background result goes through here; the isAdded check makes sure views and
     * requireContext are touched only while the fragment is attached.
     */
    private void postToUi(@NonNull Runnable runnable) {
        handler.post(() -> {
            if (isAdded()) {
                runnable.run();
            }
        });
    }

    private int dp(int value) {
        // Rounds to whole pixels; e.g. 16 dp at density 2.75 gives 44 px.
        return Math.round(value * requireContext().getResources().getDisplayMetrics().density);
    }

    @NonNull
    private static String textOf(@Nullable TextInputEditText editText) {
        // Returns trimmed text, or "" for a missing field or missing text, so callers can test
        // isEmpty without null checks.
        return editText == null || editText.getText() == null ? "" : editText.getText().toString().trim();
    }

    @NonNull
    private static String firstNonEmpty(@Nullable String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return "";
    }
}
