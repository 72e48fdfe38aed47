/*
 * Runs the sign-in, sign-up, password-recovery and signed-in screens, either as a dialog or as a
 * page embedded in a container. Every network action goes through AuthRepository on one background
 * thread, and its result comes back to the main thread through postToUi, which drops it once the
 * fragment is no longer added. loadAuthInfo fetches the server config and the known user;
 * applyConfig rebuilds the config-driven views, and updateUiMode picks the visible section from
 * currentMode, registered and authUser. Email and phone verification flags, a recovery session and
 * three per-second cooldown counters are shared between the click handlers, the text watchers and
 * the Handler runnables. onViewCreated must bind views before it attaches listeners, and it
 * applies the default config before the first load.
 */
package com.jalmenix.features.auth.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Pair;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.FrameLayout;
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
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.jalmenix.R;
import com.jalmenix.features.auth.api.AuthRepository;
import com.jalmenix.features.auth.core.AuthEnvironment;
import com.jalmenix.features.auth.core.AuthNavigator;
import com.jalmenix.features.auth.model.AuthInfoState;
import com.jalmenix.features.auth.model.AuthUiConfig;
import com.jalmenix.features.auth.model.AuthUser;
import com.jalmenix.features.auth.social.AuthSocialAuthActivity;
import com.fennora.android.gxauth.GxAuthModalAndroidHost;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Both behaviour flags (required mode and embedded page) come from the argument bundle. They are
 * read again on every call, so they hold after the fragment is recreated.
 */
public class AuthDialogFragment extends DialogFragment {

    /**
     * showDialog and showRequiredDialog look this tag up and do not add a new instance while a
     * fragment with it is already found in the manager.
     */
    public static final String DIALOG_TAG = "auth_dialog";
    private static final String ARG_REQUIRED_MODE = "required_mode";
    private static final String ARG_EMBEDDED_PAGE = "embedded_page";

    /**
     * Implemented by the host activity. onAttach picks it up when the attaching context implements
     * it; otherwise success and logout are not reported to anyone.
     */
    public interface AuthDialogListener {
        void onAuthLogout();

        /**
         * Called with the identifier that was used and the redirect returned for it. The redirect
         * may be null, for example when the social result intent carries no "redirect" extra.
         */
        void onAuthSuccess(String identifier, String redirect);
    }

    /**
     * The three RECOVERY values are the steps of the recovery flow: enter email, enter the code,
     * set a new password. isRecoveryMode treats any of them as the recovery screen.
     */
    private enum ScreenMode {
        SIGNIN,
        SIGNUP,
        RECOVERY_EMAIL,
        RECOVERY_CODE,
        RECOVERY_PASSWORD
    }

    /**
     * A single worker runs all requests one after another in submission order. shutdownNow in
     * onDestroy stops it and interrupts a running task.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Posts to the main looper. The three cooldown runnables use it to tick once per second and
     * touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private ScrollView authScrollView;
    /**
     * -1 means the scroll view's original bottom padding has not been captured yet. The insets
     * listener adds the keyboard height to this base value, and onDestroyView resets it.
     */
    private int authScrollBasePaddingBottom = -1;
    /**
     * These four maps are keyed by config id and keep the config order. The rebuild methods refill
     * them, and setControlsEnabled and clearSignUpErrors iterate them.
     */
    private final Map<String, TextInputLayout> dynamicFieldLayouts = new LinkedHashMap<>();
    private final Map<String, TextInputEditText> dynamicFieldInputs = new LinkedHashMap<>();
    private final Map<String, CheckBox> agreementChecks = new LinkedHashMap<>();
    private final Map<String, MaterialButton> socialProviderButtons = new LinkedHashMap<>();

    private TextView textTitle;
    private TextView textSubtitle;
    private TextView textError;
    private ProgressBar progressBootstrap;
    private ProgressBar progressSubmit;

    private View sectionModeTabs;
    private View sectionSocial;
    private View sectionSignIn;
    private View sectionQuickAccount;
    private View sectionSignUp;
    private View sectionRecovery;
    private View sectionAuthed;

    private MaterialButton buttonTabSignIn;
    private MaterialButton buttonTabSignUp;

    private TextInputLayout layoutLogin;
    private TextInputLayout layoutPassword;
    private TextInputEditText editLogin;
    private TextInputEditText editPassword;

    private MaterialButton buttonSubmit;
    private MaterialButton buttonForgotPassword;
    private MaterialButton buttonQuickUse;
    private MaterialButton buttonQuickSwitch;

    private LinearLayout containerSocialProviders;
    private CheckBox checkRememberDevice;

    private TextView textQuickAvatar;
    private TextView textQuickName;
    private TextView textQuickSubtitle;

    private LinearLayout containerSignUpFields;
    private TextInputLayout layoutSignUpEmail;
    private FrameLayout containerSignUpEmailCode;
    private TextInputLayout layoutSignUpEmailCode;
    private TextInputLayout layoutSignUpPhone;
    private TextInputLayout layoutSignUpPhoneCode;
    private TextInputLayout layoutSignUpPassword;
    private TextInputEditText editSignUpEmail;
    private TextInputEditText editSignUpEmailCode;
    private TextInputEditText editSignUpPhone;
    private TextInputEditText editSignUpPhoneCode;
    private TextInputEditText editSignUpPassword;
    private MaterialButton buttonSignUpSendEmailCode;
    private MaterialButton buttonSignUpVerifyEmailCode;
    private MaterialButton buttonSignUpChangeEmail;
    private MaterialButton buttonSignUpSendPhoneCode;
    private MaterialButton buttonSignUpVerifyPhoneCode;
    private MaterialButton buttonSignUpSubmit;
    private TextView textSignUpEmailHint;
    private TextView textSignUpPhoneHint;
    private TextView textPasswordPolicy;
    private LinearLayout containerAgreements;
    private View rowSignUpEmailActions;
    private View rowSignUpPhoneActions;

    private MaterialButton buttonRecoveryBack;
    private TextView textRecoveryStep;
    private View sectionRecoveryStep1;
    private View sectionRecoveryStep2;
    private View sectionRecoveryStep3;
    private TextInputLayout layoutRecoveryEmail;
    private TextInputLayout layoutRecoveryCode;
    private TextInputLayout layoutRecoveryPassword;
    private TextInputLayout layoutRecoveryPasswordConfirm;
    private TextInputEditText editRecoveryEmail;
    private TextInputEditText editRecoveryCode;
    private TextInputEditText editRecoveryPassword;
    private TextInputEditText editRecoveryPasswordConfirm;
    private MaterialButton buttonRecoverySendCode;
    private MaterialButton buttonRecoveryConfirmCode;
    private MaterialButton buttonRecoveryResendCode;
    private MaterialButton buttonRecoveryChangeEmail;
    private MaterialButton buttonRecoverySavePassword;
    private TextView textRecoveryCodeHint;

    private TextView textAuthedAvatar;
    private TextView textAuthedName;
    private TextView textAuthedSubtitle;
    private MaterialButton buttonAuthedContinue;
    private MaterialButton buttonAuthedReauth;
    private MaterialButton buttonAuthedLogout;

    private AuthDialogListener listener;
    /**
     * Starts at the defaults and is replaced by the server config in loadAuthInfo. The rebuild
     * methods read this field, not the parameter passed to applyConfig.
     */
    private AuthUiConfig authUiConfig = AuthUiConfig.defaults();
    /**
     * Set from the loaded state. It can be present while registered is false; in that case the
     * sign-in screen offers it as the quick account.
     */
    private AuthUser authUser;
    /**
     * Selects sign-in, sign-up or a recovery step. updateUiMode only shows it when the user is not
     * in the signed-in state.
     */
    private ScreenMode currentMode = ScreenMode.SIGNIN;
    /**
     * True when the server reports an active session. Together with a non-null authUser it
     * switches the screen to the signed-in section.
     */
    private boolean registered = false;

    /**
     * Sign-up verification state. A sent flag means a code was dispatched for the current input; a
     * verified flag means the server confirmed the code.
     */
    private boolean emailCodeSent = false;
    private boolean emailVerified = false;
    private boolean phoneCodeSent = false;
    private boolean phoneVerified = false;
    /**
     * Trimmed email or phone text captured when the code was confirmed. The text watchers and
     * submitSignUp compare the current field text with it, so any edit drops the verification.
     */
    private String verifiedEmail = "";
    private String verifiedPhone = "";
    /**
     * Remaining seconds before the code can be sent again. The cooldown runnables count these
     * down, and the button states read them.
     */
    private int emailCooldown = 0;
    private int phoneCooldown = 0;
    private Runnable emailCooldownRunnable;
    private Runnable phoneCooldownRunnable;
    /**
     * Session string returned by recoverySendCode. It is passed to the confirm and set-password
     * calls and cleared by resetRecoveryState.
     */
    private String recoverySession = "";
    private int recoveryCooldown = 0;
    private Runnable recoveryCooldownRunnable;

    /**
     * Registered in onCreate, because activity-result launchers must be registered before the
     * fragment is started. Its callback finishes the social sign-in.
     */
    private ActivityResultLauncher<Intent> socialAuthLauncher;

    /**
     * Plain dialog that the user can dismiss.
     */
    public static AuthDialogFragment newInstance() {
        return newInstance(false, false);
    }

    public static AuthDialogFragment newInstance(boolean requiredMode) {
        return newInstance(requiredMode, false);
    }

    /**
     * Page variant whose view is placed into a container instead of a dialog window.
     */
    public static AuthDialogFragment newPageInstance() {
        return newPageInstance(false);
    }

    public static AuthDialogFragment newPageInstance(boolean requiredMode) {
        return newInstance(requiredMode, true);
    }

    /**
     * Stores both flags in the argument bundle so they survive fragment recreation, then returns
     * the unattached fragment.
     */
    private static AuthDialogFragment newInstance(boolean requiredMode, boolean embeddedPage) {
        AuthDialogFragment fragment = new AuthDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_REQUIRED_MODE, requiredMode);
        args.putBoolean(ARG_EMBEDDED_PAGE, embeddedPage);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * True whenever any fragment is registered under DIALOG_TAG, including the page variant if it
     * was added with that tag.
     */
    public static boolean isShown(FragmentManager fragmentManager) {
        return fragmentManager.findFragmentByTag(DIALOG_TAG) != null;
    }

    public static void showDialog(FragmentManager fragmentManager) {
        if (isShown(fragmentManager)) return;
        newInstance(false).show(fragmentManager, DIALOG_TAG);
    }

    /**
     * Required variant: the user cannot dismiss it, and the close button is hidden.
     */
    public static void showRequiredDialog(FragmentManager fragmentManager) {
        if (isShown(fragmentManager)) return;
        newInstance(true).show(fragmentManager, DIALOG_TAG);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // In page mode, setShowsDialog(false) makes the fragment add its view to the container
        // instead of creating a dialog.
        if (isEmbeddedPage()) {
            setShowsDialog(false);
        }
        // Required mode blocks back-press and programmatic cancel. onCreateDialog separately
        // blocks outside touches.
        setCancelable(!isRequiredMode());
        socialAuthLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // The result can arrive after the fragment was removed. Touching views or
                    // requireContext then would fail, so the result is ignored.
                    if (!isAdded()) return;
                    // Turns off the spinner that startSocialAuth left on while the social activity
                    // was open.
                    setSubmitLoading(false);
                    Intent data = result.getData();
                    // A non-OK result or a missing intent shows the returned "error" extra if
                    // there is one. Otherwise the screen is reloaded from the server so it
                    // reflects whatever state the flow left.
                    if (result.getResultCode() != Activity.RESULT_OK || data == null) {
                        String error = data == null ? null : data.getStringExtra("error");
                        if (!isEmpty(error)) {
                            showError(error);
                        } else {
                            loadAuthInfo();
                        }
                        return;
                    }

                    // A successful result must carry an authorization token. Without one, an error
                    // is shown and nothing is saved.
                    String token = data.getStringExtra("authorization_token");
                    if (isEmpty(token)) {
                        showError("Сервер не вернул bearer-токен авторизации");
                        return;
                    }

                    // Prefers the login returned by the activity and falls back to what is typed
                    // in the login field.
                    String identifier = firstNonEmpty(data.getStringExtra("login"), textOf(editLogin));
                    String redirect = data.getStringExtra("redirect");
                    String refreshToken = data.getStringExtra("refresh_token");
                    // Uses the activity's remember_device extra when present, otherwise the
                    // current checkbox state.
                    boolean rememberDevice = data.getBooleanExtra("remember_device", rememberDevice());
                    // The session is stored before loadAuthInfo runs, so the reload that follows
                    // runs against the saved session.
                    AuthRepository.saveAuthorizedSession(
                            requireContext(),
                            identifier,
                            token,
                            refreshToken,
                            rememberDevice
                    );
                    hideError();
                    loadAuthInfo();
                    // Unlike the password sign-in path, this branch does not dismiss. The reloaded
                    // info decides what the screen shows next.
                    GxAuthModalAndroidHost.notifyAuthorized(requireContext(), identifier, redirect, token);
                    if (listener != null) {
                        listener.onAuthSuccess(identifier, redirect);
                    }
                }
        );
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Only an attaching context that implements the interface becomes the listener. onDetach
        // clears it.
        if (context instanceof AuthDialogListener) {
            this.listener = (AuthDialogListener) context;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Removes the window title bar. In required mode a touch outside the dialog does not close
        // it.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(!isRequiredMode());
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflates through an app-themed wrapper so the layout gets this theme no matter which
        // context the dialog or host supplies.
        Context themed = new ContextThemeWrapper(requireContext(), R.style.Theme_JalmeNix);
        LayoutInflater themedInflater = inflater.cloneInContext(themed);

        // The page and dialog layouts differ. Both must contain every view id that bindViews and
        // bindListeners dereference without a null check.
        return themedInflater.inflate(
                isEmbeddedPage() ? R.layout.auth_page : R.layout.auth_dialog,
                container,
                false
        );
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be bound before listeners are attached and before the keyboard handling reads
        // authScrollView.
        bindViews(view);
        bindListeners();
        installKeyboardAwareScrolling();

        // editLogin has no text watcher, so filling it triggers no side effects.
        editLogin.setText(AuthRepository.getSavedLogin(requireContext()));
        if (checkRememberDevice != null) {
            // The change listener is already attached by bindListeners, so setting the checked
            // state also writes the same value back through setRememberDeviceEnabled.
            checkRememberDevice.setChecked(AuthRepository.isRememberDeviceEnabled(requireContext()));
        }
        // The default config fills the form before the network answers. This works because
        // authUiConfig still holds the defaults at this point and the rebuild methods read that
        // field.
        applyConfig(AuthUiConfig.defaults());
        updateUiMode();
        // Starts the async load. Its result replaces the config, the user and the registered flag,
        // then redraws the screen.
        loadAuthInfo();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A page has no dialog window to size.
        if (isEmbeddedPage()) {
            return;
        }
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            Window window = dialog.getWindow();
            int widthPercent = getResources().getInteger(R.integer.auth_dialog_width_percent);
            int maxHeightPercent = getResources().getInteger(R.integer.auth_dialog_max_height_percent);
            // Width and height are percentages of the screen. For example, a 1080-pixel-wide
            // screen and a width value of 90 give 972 pixels.
            int width = (int) (requireContext().getResources().getDisplayMetrics().widthPixels * (widthPercent / 100f));
            int maxHeight = (int) (requireContext().getResources().getDisplayMetrics().heightPixels * (maxHeightPercent / 100f));
            // The window is given exactly the computed height rather than wrapping its content.
            window.setLayout(width, maxHeight);
            // Adjust-resize lets the keyboard shrink the window, and the insets listener on the
            // scroll view then adds bottom padding.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // A transparent window background lets the layout's own background and shape show.
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    private boolean isRequiredMode() {
        Bundle args = getArguments();
        // A missing bundle or key counts as false.
        return args != null && args.getBoolean(ARG_REQUIRED_MODE, false);
    }

    private boolean isEmbeddedPage() {
        Bundle args = getArguments();
        return args != null && args.getBoolean(ARG_EMBEDDED_PAGE, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Prevents callbacks from reaching an activity the fragment has left.
        listener = null;
    }

    @Override
    public void onDestroyView() {
        if (authScrollView != null) {
            // Detaches the insets listener so it no longer holds this fragment through a destroyed
            // view.
            ViewCompat.setOnApplyWindowInsetsListener(authScrollView, null);
        }
        authScrollView = null;
        // Reset so a recreated view captures its own base padding in
        // installKeyboardAwareScrolling.
        authScrollBasePaddingBottom = -1;
        super.onDestroyView();
    }

    /**
     * Pending cooldown ticks are removed so they do not update views after destruction. The
     * executor is stopped, but results already posted are still filtered by postToUi.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (emailCooldownRunnable != null) {
            handler.removeCallbacks(emailCooldownRunnable);
        }
        if (phoneCooldownRunnable != null) {
            handler.removeCallbacks(phoneCooldownRunnable);
        }
        if (recoveryCooldownRunnable != null) {
            handler.removeCallbacks(recoveryCooldownRunnable);
        }
        executorService.shutdownNow();
    }

    /**
     * Looks up every view by id. Only checkRememberDevice and authScrollView are null-checked
     * elsewhere, so the other ids must exist in both layouts.
     */
    private void bindViews(@NonNull View root) {
        textTitle = root.findViewById(R.id.textTitle);
        textSubtitle = root.findViewById(R.id.textSubtitle);
        textError = root.findViewById(R.id.textError);
        progressBootstrap = root.findViewById(R.id.progressBootstrap);
        progressSubmit = root.findViewById(R.id.progressSubmit);
        authScrollView = root.findViewById(R.id.authFormScroll);

        sectionModeTabs = root.findViewById(R.id.sectionModeTabs);
        sectionSocial = root.findViewById(R.id.sectionSocial);
        sectionSignIn = root.findViewById(R.id.sectionSignIn);
        sectionQuickAccount = root.findViewById(R.id.sectionQuickAccount);
        sectionSignUp = root.findViewById(R.id.sectionSignUp);
        sectionRecovery = root.findViewById(R.id.sectionRecovery);
        sectionAuthed = root.findViewById(R.id.sectionAuthed);

        buttonTabSignIn = root.findViewById(R.id.buttonTabSignIn);
        buttonTabSignUp = root.findViewById(R.id.buttonTabSignUp);

        layoutLogin = root.findViewById(R.id.layoutLogin);
        layoutPassword = root.findViewById(R.id.layoutPassword);
        editLogin = root.findViewById(R.id.editLogin);
        editPassword = root.findViewById(R.id.editPassword);
        buttonSubmit = root.findViewById(R.id.buttonSubmit);
        buttonForgotPassword = root.findViewById(R.id.buttonForgotPassword);
        checkRememberDevice = root.findViewById(R.id.checkRememberDevice);
        containerSocialProviders = root.findViewById(R.id.containerSocialProviders);

        textQuickAvatar = root.findViewById(R.id.textQuickAvatar);
        textQuickName = root.findViewById(R.id.textQuickName);
        textQuickSubtitle = root.findViewById(R.id.textQuickSubtitle);
        buttonQuickUse = root.findViewById(R.id.buttonQuickUse);
        buttonQuickSwitch = root.findViewById(R.id.buttonQuickSwitch);

        containerSignUpFields = root.findViewById(R.id.containerSignUpFields);
        layoutSignUpEmail = root.findViewById(R.id.layoutSignUpEmail);
        containerSignUpEmailCode = root.findViewById(R.id.containerSignUpEmailCode);
        layoutSignUpEmailCode = root.findViewById(R.id.layoutSignUpEmailCode);
        layoutSignUpPhone = root.findViewById(R.id.layoutSignUpPhone);
        layoutSignUpPhoneCode = root.findViewById(R.id.layoutSignUpPhoneCode);
        layoutSignUpPassword = root.findViewById(R.id.layoutSignUpPassword);
        editSignUpEmail = root.findViewById(R.id.editSignUpEmail);
        editSignUpEmailCode = root.findViewById(R.id.editSignUpEmailCode);
        editSignUpPhone = root.findViewById(R.id.editSignUpPhone);
        editSignUpPhoneCode = root.findViewById(R.id.editSignUpPhoneCode);
        editSignUpPassword = root.findViewById(R.id.editSignUpPassword);
        buttonSignUpSendEmailCode = root.findViewById(R.id.buttonSignUpSendEmailCode);
        buttonSignUpVerifyEmailCode = root.findViewById(R.id.buttonSignUpVerifyEmailCode);
        buttonSignUpChangeEmail = root.findViewById(R.id.buttonSignUpChangeEmail);
        buttonSignUpSendPhoneCode = root.findViewById(R.id.buttonSignUpSendPhoneCode);
        buttonSignUpVerifyPhoneCode = root.findViewById(R.id.buttonSignUpVerifyPhoneCode);
        buttonSignUpSubmit = root.findViewById(R.id.buttonSignUpSubmit);
        textSignUpEmailHint = root.findViewById(R.id.textSignUpEmailHint);
        textSignUpPhoneHint = root.findViewById(R.id.textSignUpPhoneHint);
        textPasswordPolicy = root.findViewById(R.id.textPasswordPolicy);
        containerAgreements = root.findViewById(R.id.containerAgreements);
        rowSignUpEmailActions = root.findViewById(R.id.rowSignUpEmailActions);
        rowSignUpPhoneActions = root.findViewById(R.id.rowSignUpPhoneActions);

        buttonRecoveryBack = root.findViewById(R.id.buttonRecoveryBack);
        textRecoveryStep = root.findViewById(R.id.textRecoveryStep);
        sectionRecoveryStep1 = root.findViewById(R.id.sectionRecoveryStep1);
        sectionRecoveryStep2 = root.findViewById(R.id.sectionRecoveryStep2);
        sectionRecoveryStep3 = root.findViewById(R.id.sectionRecoveryStep3);
        layoutRecoveryEmail = root.findViewById(R.id.layoutRecoveryEmail);
        layoutRecoveryCode = root.findViewById(R.id.layoutRecoveryCode);
        layoutRecoveryPassword = root.findViewById(R.id.layoutRecoveryPassword);
        layoutRecoveryPasswordConfirm = root.findViewById(R.id.layoutRecoveryPasswordConfirm);
        editRecoveryEmail = root.findViewById(R.id.editRecoveryEmail);
        editRecoveryCode = root.findViewById(R.id.editRecoveryCode);
        editRecoveryPassword = root.findViewById(R.id.editRecoveryPassword);
        editRecoveryPasswordConfirm = root.findViewById(R.id.editRecoveryPasswordConfirm);
        buttonRecoverySendCode = root.findViewById(R.id.buttonRecoverySendCode);
        buttonRecoveryConfirmCode = root.findViewById(R.id.buttonRecoveryConfirmCode);
        buttonRecoveryResendCode = root.findViewById(R.id.buttonRecoveryResendCode);
        buttonRecoveryChangeEmail = root.findViewById(R.id.buttonRecoveryChangeEmail);
        buttonRecoverySavePassword = root.findViewById(R.id.buttonRecoverySavePassword);
        textRecoveryCodeHint = root.findViewById(R.id.textRecoveryCodeHint);

        textAuthedAvatar = root.findViewById(R.id.textAuthedAvatar);
        textAuthedName = root.findViewById(R.id.textAuthedName);
        textAuthedSubtitle = root.findViewById(R.id.textAuthedSubtitle);
        buttonAuthedContinue = root.findViewById(R.id.buttonAuthedContinue);
        buttonAuthedReauth = root.findViewById(R.id.buttonAuthedReauth);
        buttonAuthedLogout = root.findViewById(R.id.buttonAuthedLogout);
    }

    private void bindListeners() {
        // The close button is looked up here and may be absent. It is shown only when the fragment
        // is neither required nor embedded.
        View closeButton = requireView().findViewById(R.id.buttonClose);
        if (closeButton != null) {
            boolean showClose = !isRequiredMode() && !isEmbeddedPage();
            closeButton.setVisibility(showClose ? View.VISIBLE : View.GONE);
            if (showClose) {
                closeButton.setOnClickListener(v -> dismiss());
            }
        }

        View headerTextContainer = requireView().findViewById(R.id.headerTextContainer);
        // In page mode the header's end margin is cleared, since no close button is shown beside
        // it.
        if (isEmbeddedPage() && headerTextContainer != null && headerTextContainer.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) headerTextContainer.getLayoutParams();
            params.setMarginEnd(0);
            headerTextContainer.setLayoutParams(params);
        }

        buttonTabSignIn.setOnClickListener(v -> switchToSignIn());
        buttonTabSignUp.setOnClickListener(v -> switchToSignUp());
        buttonSubmit.setOnClickListener(v -> submitLogin());
        buttonForgotPassword.setOnClickListener(v -> openRecovery());
        buttonQuickUse.setOnClickListener(v -> useQuickAccount());
        buttonQuickSwitch.setOnClickListener(v -> switchQuickAccount());
        if (checkRememberDevice != null) {
            // Each toggle writes the preference immediately, not only when a request is sent.
            checkRememberDevice.setOnCheckedChangeListener((buttonView, isChecked) ->
                    AuthRepository.setRememberDeviceEnabled(requireContext(), isChecked));
        }
        buttonAuthedContinue.setOnClickListener(v -> continueAsRegisteredUser());
        buttonAuthedReauth.setOnClickListener(v -> startReauth());
        buttonAuthedLogout.setOnClickListener(v -> logout());

        buttonSignUpSendEmailCode.setOnClickListener(v -> sendSignUpEmailCode());
        buttonSignUpVerifyEmailCode.setOnClickListener(v -> verifySignUpEmailCode());
        buttonSignUpChangeEmail.setOnClickListener(v -> resetEmailVerificationForEditing());
        buttonSignUpSendPhoneCode.setOnClickListener(v -> sendSignUpPhoneCode());
        buttonSignUpVerifyPhoneCode.setOnClickListener(v -> verifySignUpPhoneCode());
        buttonSignUpSubmit.setOnClickListener(v -> submitSignUp());

        buttonRecoveryBack.setOnClickListener(v -> handleRecoveryBack());
        buttonRecoverySendCode.setOnClickListener(v -> sendRecoveryCode());
        buttonRecoveryConfirmCode.setOnClickListener(v -> confirmRecoveryCode());
        buttonRecoveryResendCode.setOnClickListener(v -> sendRecoveryCode());
        // Goes back to the email step while keeping the typed email (resetRecoveryState with
        // false). The session, the code and the cooldown are cleared.
        buttonRecoveryChangeEmail.setOnClickListener(v -> {
            resetRecoveryState(false);
            switchRecoveryStep(ScreenMode.RECOVERY_EMAIL);
        });
        buttonRecoverySavePassword.setOnClickListener(v -> saveRecoveredPassword());

        // These two listeners replace any earlier focus listener on the login fields, so they also
        // reveal the field themselves and clear the stale errors.
        editLogin.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                ensureFocusedInputVisible(view);
                layoutLogin.setError(null);
                hideError();
            }
        });
        editPassword.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                ensureFocusedInputVisible(view);
                layoutPassword.setError(null);
                hideError();
            }
        });
        // Submits on the keyboard's Done action or on a hardware Enter key-down. Returning true
        // consumes the event so it is not handled again.
        editPassword.setOnEditorActionListener((view, actionId, event) -> {
            boolean actionDone = actionId == EditorInfo.IME_ACTION_DONE;
            boolean enterPressed = event != null
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN;

            if (actionDone || enterPressed) {
                submitLogin();
                return true;
            }
            return false;
        });

        addChangeWatcher(editSignUpEmail, () -> {
            String currentEmail = textOf(editSignUpEmail);
            layoutSignUpEmail.setError(null);
            if (!currentEmail.equals(trimSafe(verifiedEmail))) {
                emailVerified = false;
            }
            if (!currentEmail.equals(trimSafe(verifiedEmail)) && !currentEmail.isEmpty() && emailCodeSent) {
                emailCodeSent = false;
                emailCooldown = 0;
                if (emailCooldownRunnable != null) {
                    handler.removeCallbacks(emailCooldownRunnable);
                }
                if (editSignUpEmailCode != null) {
                    editSignUpEmailCode.setText("");
                }
                showInlineHint(textSignUpEmailHint, null, false);
            }
            updateEmailSectionState();
        });
        // Phone edits only drop the verified flag. The sent state and a running cooldown are kept.
        addChangeWatcher(editSignUpPhone, () -> {
            String currentPhone = textOf(editSignUpPhone);
            if (!currentPhone.equals(trimSafe(verifiedPhone))) {
                phoneVerified = false;
            }
            updatePhoneSectionState();
        });
    }

    /**
     * Records the scroll view's bottom padding once. The insets listener then adds the keyboard
     * height on top of that base value.
     */
    private void installKeyboardAwareScrolling() {
        if (authScrollView == null) return;
        authScrollBasePaddingBottom = authScrollView.getPaddingBottom();
        // Pads the scroll view by the part of the keyboard that overlaps it, so focused inputs can be scrolled into view
        ViewCompat.setOnApplyWindowInsetsListener(authScrollView, (view, windowInsets) -> {
            androidx.core.graphics.Insets ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
            androidx.core.graphics.Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Only the part of the keyboard above the system bars counts. For example, an IME
            // inset of 900 and a navigation bar of 48 give 852, and 0 when the keyboard is hidden.
            int bottomInset = Math.max(0, ime.bottom - bars.bottom);
            // With the keyboard shown, an extra 16dp is added: base 24 + 852 + 16dp. With it
            // hidden, the padding returns to the base value.
            int desiredBottomPadding = authScrollBasePaddingBottom + bottomInset + (bottomInset > 0 ? dp(16) : 0);
            // Padding is only changed when it differs, which avoids needless relayout on repeated
            // inset dispatches.
            if (view.getPaddingBottom() != desiredBottomPadding) {
                view.setPadding(
                        view.getPaddingLeft(),
                        view.getPaddingTop(),
                        view.getPaddingRight(),
                        desiredBottomPadding
                );
            }
            // After the padding changes, the field that has focus is scrolled back into view.
            View focused = authScrollView.findFocus();
            if (focused != null) {
                ensureFocusedInputVisible(focused);
            }
            // Insets are returned unconsumed so child views still receive them.
            return windowInsets;
        });
        // Forces a first dispatch so the padding is right even if the keyboard is already showing.
        ViewCompat.requestApplyInsets(authScrollView);
        // The sign-up and recovery inputs get reveal-on-focus here. The login inputs have their
        // own focus listeners from bindListeners. Dynamic fields get theirs in createDynamicField.
        installEnsureVisibleOnFocus(
                editSignUpEmail,
                editSignUpEmailCode,
                editSignUpPhone,
                editSignUpPhoneCode,
                editSignUpPassword,
                editRecoveryEmail,
                editRecoveryCode,
                editRecoveryPassword,
                editRecoveryPasswordConfirm
        );
    }

    /**
     * Each input's focus listener is replaced, because a view holds only one. Null entries are
     * skipped.
     */
    private void installEnsureVisibleOnFocus(@Nullable TextInputEditText... inputs) {
        if (inputs == null) return;
        for (TextInputEditText input : inputs) {
            if (input == null) continue;
            input.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus) {
                    ensureFocusedInputVisible(view);
                }
            });
        }
    }

    /**
     * Focus first, then schedule the scroll, because the reveal measures the target's current
     * position.
     */
    private void requestFocusAndReveal(@Nullable TextInputEditText input) {
        if (input == null) return;
        input.requestFocus();
        ensureFocusedInputVisible(input);
    }

    /**
     * The scroll is delayed by 120 ms and then checked again. The fragment must still be added,
     * the scroll view must be the same instance, and the target must still be attached to a
     * window.
     */
    private void ensureFocusedInputVisible(@Nullable View target) {
        ScrollView scrollView = authScrollView;
        if (scrollView == null || target == null) return;
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdded() || authScrollView != scrollView || target.getWindowToken() == null) {
                    return;
                }
                Rect visibleRect = new Rect();
                // The target's bounds are converted into the scroll view's content coordinates so
                // they compare directly with scrollY.
                target.getDrawingRect(visibleRect);
                scrollView.offsetDescendantRectToMyCoords(target, visibleRect);
                int scrollY = scrollView.getScrollY();
                int visibleTop = scrollY + scrollView.getPaddingTop();
                // The usable area excludes the padding plus a 24dp margin at the bottom, so the
                // field does not sit flush against the keyboard.
                int visibleBottom = scrollY + scrollView.getHeight() - scrollView.getPaddingBottom() - dp(24);
                int targetScroll = scrollY;
                // Scroll down so the field's bottom lands at the margin, or scroll up so its top
                // is visible. For example, with scrollY 0, height 1000, bottom padding 100 and a
                // 24dp margin of 72, the visible bottom is 828; a field ending at 900 gives a
                // target of 900 - 1000 + 100 + 72 = 72.
                if (visibleRect.bottom > visibleBottom) {
                    targetScroll = visibleRect.bottom - scrollView.getHeight() + scrollView.getPaddingBottom() + dp(24);
                } else if (visibleRect.top < visibleTop) {
                    targetScroll = scrollY - (visibleTop - visibleRect.top);
                }
                // Never scrolls to a negative position.
                targetScroll = Math.max(0, targetScroll);
                if (targetScroll != scrollY) {
                    scrollView.smoothScrollTo(0, targetScroll);
                }
            }
        }, 120);
    }

    /**
     * Shows the bootstrap spinner, which also disables the controls until the load finishes.
     */
    private void loadAuthInfo() {
        setBootstrapLoading(true);
        // Only the application context is handed to the worker thread.
        Context appContext = requireContext().getApplicationContext();

        executorService.execute(() -> {
            try {
                AuthInfoState state = AuthRepository.loadAuthInfo(appContext);
                postToUi(() -> {
                    // The config is stored before applyConfig because the rebuild methods read
                    // authUiConfig. prefillKnownUserData needs the rebuilt dynamic inputs, so it
                    // runs after applyConfig.
                    authUiConfig = state.getConfig();
                    registered = state.isRegistered();
                    authUser = state.getUser();
                    applyConfig(authUiConfig);
                    prefillKnownUserData();
                    updateUiMode();
                    setBootstrapLoading(false);
                });
            } catch (Exception e) {
                postToUi(() -> {
                    setBootstrapLoading(false);
                    // Shows the exception message, or a generic load error when the message is
                    // null.
                    showError(e.getMessage() == null ? getString(R.string.auth_error_load_config) : e.getMessage());
                });
            }
        });
    }

    private boolean rememberDevice() {
        // A layout without the checkbox counts as remembering the device.
        return checkRememberDevice == null || checkRememberDevice.isChecked();
    }

    /**
     * Validates locally before any request is sent. The identifier and password are read on the
     * main thread and captured by the worker lambda.
     */
    private void submitLogin() {
        if (!isAdded()) return;
        layoutLogin.setError(null);
        layoutPassword.setError(null);
        hideError();

        String identifier = textOf(editLogin);
        String password = textOf(editPassword);
        boolean valid = true;

        if (identifier.isEmpty()) {
            layoutLogin.setError(getString(R.string.auth_error_login_required));
            valid = false;
        }
        if (password.isEmpty()) {
            layoutPassword.setError(getString(R.string.auth_error_password_required));
            valid = false;
        }
        // Focus goes to the first empty field: the login field before the password field.
        if (!valid) {
            if (layoutLogin.getError() != null) {
                requestFocusAndReveal(editLogin);
            } else if (layoutPassword.getError() != null) {
                requestFocusAndReveal(editPassword);
            }
            return;
        }

        setSubmitLoading(true);
        Context appContext = requireContext().getApplicationContext();
        executorService.execute(() -> {
            try {
                AuthRepository.LoginResult result =
                        AuthRepository.login(appContext, identifier, password, rememberDevice());
                postToUi(() -> {
                    setSubmitLoading(false);
                    // A failed result shows the server error, or a generic message when none was
                    // given. The dialog stays open so the user can retry.
                    if (!result.success) {
                        showError(result.error == null ? getString(R.string.auth_error_login_failed) : result.error);
                        return;
                    }
                    // On success: notify the host integration, notify the listener, try the
                    // redirect, then dismiss. A redirect that fails to open only shows a toast and
                    // does not stop the dismissal.
                    GxAuthModalAndroidHost.notifyAuthorized(requireContext(), result.login, result.redirect, result.token);
                    if (listener != null) {
                        listener.onAuthSuccess(result.login, result.redirect);
                    }
                    if (result.redirect != null && !result.redirect.trim().isEmpty()) {
                        boolean opened = AuthNavigator.openExternal(requireContext(), result.redirect);
                        if (!opened) {
                            Toast.makeText(requireContext(), getString(R.string.auth_redirect_open_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                    // The state-loss variant does not fail if the result arrives after the host
                    // saved its state.
                    dismissAllowingStateLoss();
                });
            } catch (Exception e) {
                postToUi(() -> {
                    setSubmitLoading(false);
                    showError(e.getMessage() == null ? getString(R.string.auth_error_login_failed) : e.getMessage());
                });
            }
        });
    }

    /**
     * Collects every sign-up value into one ordered map, marks every failing field, and moves
     * focus to the first one before anything is sent.
     */
    private void submitSignUp() {
        clearSignUpErrors();
        hideError();

        Map<String, String> allFields = new LinkedHashMap<>();
        boolean valid = true;
        TextInputEditText firstInvalidInput = null;
        for (AuthUiConfig.SignUpField field : authUiConfig.getSignUpConfig().getFields()) {
            // email, phone and password have fixed inputs in the layout, so config fields with
            // these ids are skipped here, just as rebuildSignUpFields skips them.
            if ("password".equalsIgnoreCase(field.getId())
                    || "email".equalsIgnoreCase(field.getId())
                    || "phone".equalsIgnoreCase(field.getId())) {
                continue;
            }
            TextInputLayout layout = dynamicFieldLayouts.get(field.getId());
            TextInputEditText input = dynamicFieldInputs.get(field.getId());
            // A config field without a built input counts as empty.
            String value = input == null ? "" : textOf(input);
            allFields.put(field.getId(), value);
            if (field.isRequired() && value.isEmpty()) {
                valid = false;
                if (layout != null) {
                    layout.setError(getRequiredMessage(field.getLabel()));
                }
                if (firstInvalidInput == null) {
                    firstInvalidInput = input;
                }
            }
        }

        AuthUiConfig.SignUpConfig signUpConfig = authUiConfig.getSignUpConfig();
        String email = textOf(editSignUpEmail);
        String phone = textOf(editSignUpPhone);
        String password = textOf(editSignUpPassword);

        if (signUpConfig.isEmailEnabled()) {
            // Email is sent only when the config enables it.
            allFields.put("email", email);
            if (email.isEmpty()) {
                valid = false;
                layoutSignUpEmail.setError(getRequiredMessage(getString(R.string.auth_signup_email)));
                if (firstInvalidInput == null) {
                    firstInvalidInput = editSignUpEmail;
                }
            }
            // With confirmation on, the email must be verified and the field must still hold the
            // exact verified text. If the email was edited after verifying, the check fails on the
            // code field.
            if (signUpConfig.isEmailConfirmation() && (!emailVerified || !email.equals(trimSafe(verifiedEmail)))) {
                valid = false;
                layoutSignUpEmailCode.setError(getString(R.string.auth_verify_code));
                if (firstInvalidInput == null) {
                    firstInvalidInput = editSignUpEmailCode;
                }
            }
        }

        if (signUpConfig.isPhoneEnabled()) {
            allFields.put("phone", phone);
            if (phone.isEmpty()) {
                valid = false;
                layoutSignUpPhone.setError(getRequiredMessage(getString(R.string.auth_signup_phone)));
                if (firstInvalidInput == null) {
                    firstInvalidInput = editSignUpPhone;
                }
            }
            if (signUpConfig.isPhoneConfirmation() && (!phoneVerified || !phone.equals(trimSafe(verifiedPhone)))) {
                valid = false;
                layoutSignUpPhoneCode.setError(getString(R.string.auth_verify_code));
                if (firstInvalidInput == null) {
                    firstInvalidInput = editSignUpPhoneCode;
                }
            }
        }

        // Password is always sent. It is checked for emptiness first, then against the configured
        // minimum length. For example, with a minimum of 8, "abc1234" (7 characters) fails.
        allFields.put("password", password);
        if (password.isEmpty()) {
            valid = false;
            layoutSignUpPassword.setError(getString(R.string.auth_error_password_required));
            if (firstInvalidInput == null) {
                firstInvalidInput = editSignUpPassword;
            }
        } else if (password.length() < signUpConfig.getPasswordMinLength()) {
            valid = false;
            layoutSignUpPassword.setError(getString(R.string.auth_signup_password_policy, signUpConfig.getPasswordMinLength()));
            if (firstInvalidInput == null) {
                firstInvalidInput = editSignUpPassword;
            }
        }

        // Each agreement is sent as "__agree_<id>" with "1" or "0". For example, a checked
        // agreement "terms" adds "__agree_terms" = "1". Only a required agreement that is
        // unchecked makes the form invalid.
        for (AuthUiConfig.Agreement agreement : signUpConfig.getAgreements()) {
            CheckBox checkBox = agreementChecks.get(agreement.getId());
            boolean accepted = checkBox != null && checkBox.isChecked();
            allFields.put("__agree_" + agreement.getId(), accepted ? "1" : "0");
            if (agreement.isRequired() && !accepted) {
                valid = false;
            }
        }

        // Focus moves to the first invalid input. When only agreements failed, no input is
        // recorded, so the general error is shown instead.
        if (!valid) {
            if (firstInvalidInput != null) {
                requestFocusAndReveal(firstInvalidInput);
            } else {
                showError(getString(R.string.auth_error_register_failed));
            }
            // Unchecked required agreements show the general error as well, even when a field was
            // also focused.
            if (!areRequiredAgreementsAccepted()) {
                showError(getString(R.string.auth_error_register_failed));
            }
            return;
        }

        setSubmitLoading(true);
        Context appContext = requireContext().getApplicationContext();
        executorService.execute(() -> {
            try {
                // The request takes the whole field map and the current remember-device choice.
                AuthRepository.RegisterResult result =
                        AuthRepository.register(appContext, allFields, rememberDevice());
                postToUi(() -> {
                    setSubmitLoading(false);
                    if (!result.success) {
                        showError(result.error == null ? getString(R.string.auth_error_register_failed) : result.error);
                        return;
                    }
                    GxAuthModalAndroidHost.notifyAuthorized(requireContext(), result.identifier, result.redirect, result.token);
                    if (listener != null) {
                        listener.onAuthSuccess(result.identifier, result.redirect);
                    }
                    if (result.redirect != null && !result.redirect.trim().isEmpty()) {
                        boolean opened = AuthNavigator.openExternal(requireContext(), result.redirect);
                        if (!opened) {
                            Toast.makeText(requireContext(), getString(R.string.auth_redirect_open_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                    dismissAllowingStateLoss();
                });
            } catch (Exception e) {
                postToUi(() -> {
                    setSubmitLoading(false);
                    showError(e.getMessage() == null ? getString(R.string.auth_error_register_failed) : e.getMessage());
                });
            }
        });
    }

    /**
     * The address must be non-empty and match the platform email pattern before a code is
     * requested.
     */
    private void sendSignUpEmailCode() {
        layoutSignUpEmail.setError(null);
        hideError();
        String email = textOf(editSignUpEmail);
        if (email.isEmpty()) {
            layoutSignUpEmail.setError(getRequiredMessage(getString(R.string.auth_signup_email)));
            requestFocusAndReveal(editSignUpEmail);
            return;
        }
        if (!isValidEmail(email)) {
            layoutSignUpEmail.setError(getString(R.string.auth_email_invalid));
            requestFocusAndReveal(editSignUpEmail);
            return;
        }
        setSubmitLoading(true);
        Context appContext = requireContext().getApplicationContext();
        executorService.execute(() -> {
            try {
                AuthRepository.CodeDispatchResult result = AuthRepository.sendEmailCode(appContext, email);
                postToUi(() -> {
                    setSubmitLoading(false);
                    if (!result.success) {
                        showInlineHint(textSignUpEmailHint, result.error, false);
                        return;
                    }
                    // On success, verification is reset and the cooldown is set to the server's
                    // timeout, clamped to at least 0. The state is updated before the section is
                    // redrawn.
                    emailCodeSent = true;
                    emailVerified = false;
                    verifiedEmail = "";
                    emailCooldown = Math.max(result.timeoutPeriod, 0);
                    startEmailCooldown();
                    updateEmailSectionState();
                    // updateEmailSectionState already wrote its own hint. This replaces it with
                    // the server message, or with a text naming the target address.
                    String hint = firstNonEmpty(result.message,
                            getString(R.string.auth_email_verification_sent_with_target, email));
                    showInlineHint(textSignUpEmailHint, hint, true);
                    requestFocusAndReveal(editSignUpEmailCode);
                });
            } catch (Exception e) {
                postToUi(() -> {
                    setSubmitLoading(false);
                    showInlineHint(textSignUpEmailHint, e.getMessage(), false);
                });
            }
        });
    }

    /**
     * The email is read at call time and sent with the code. On success it becomes verifiedEmail,
     * which the text watcher and submitSignUp compare against.
     */
    private void verifySignUpEmailCode() {
        layoutSignUpEmailCode.setError(null);
        hideError();
        String email = textOf(editSignUpEmail);
        String code = textOf(editSignUpEmailCode);
        if (code.isEmpty()) {
            layoutSignUpEmailCode.setError(getString(R.string.auth_verify_code));
            requestFocusAndReveal(editSignUpEmailCode);
            return;
        }

        setSubmitLoading(true);
        Context appContext = requireContext().getApplicationContext();
        executorService.execute(() -> {
            try {
                AuthRepository.ActionResult result = AuthRepository.confirmEmailCode(appContext, email, code);
                postToUi(() -> {
                    setSubmitLoading(false);
                    if (!result.success) {
                        layoutSignUpEmailCode.setError(result.error);
                        showInlineHint(textSignUpEmailHint, result.error, false);
                        return;
                    }
                    emailVerified = true;
                    // emailCodeSent stays true after verification. updateEmailSectionState uses
                    // emailVerified to choose the verified layout.
                    emailCodeSent = true;
                    verifiedEmail = email;
                    updateEmailSectionState();
                    showInlineHint(textSignUpEmailHint, firstNonEmpty(result.message,
                            getString(R.string.auth_email_verified_title)), true);
                });
            } catch (Exception e) {
                postToUi(() -> {
                    setSubmitLoading(false);
                    layoutSignUpEmailCode.setError(e.getMessage());
                    showInlineHint(textSignUpEmailHint, e.getMessage(), false);
                });
            }
        });
    }

    /**
     * The phone is only checked for being non-empty; its format is left to the server.
     */
    private void sendSignUpPhoneCode() {
        layoutSignUpPhone.setError(null);
        hideError();
        String phone = textOf(editSignUpPhone);
        if (phone.isEmpty()) {
            layoutSignUpPhone.setError(getRequiredMessage(getString(R.string.auth_signup_phone)));
            requestFocusAndReveal(editSignUpPhone);
            return;
        }
        setSubmitLoading(true);
        Context appContext = requireContext().getApplicationContext();
        executorService.execute(() -> {
            try {
                AuthRepository.CodeDispatchResult result = AuthRepository.sendPhoneCode(appContext, phone);
                postToUi(() -> {
                    setSubmitLoading(false);
                    if (!result.success) {
                        showInlineHint(textSignUpPhoneHint, result.error, false);
                        return;
                    }
                    phoneCodeSent = true;
                    phoneVerified = false;
                    verifiedPhone = "";
                    // The timeout is clamped to 0 so a negative value does not start a countdown.
                    phoneCooldown = Math.max(result.timeoutPeriod, 0);
                    // The code field is shown immediately. updatePhoneSectionState, called through
                    // startPhoneCooldown, reaches the same result from phoneCodeSent.
                    layoutSignUpPhoneCode.setVisibility(View.VISIBLE);
                    String hint = firstNonEmpty(result.message, getString(R.string.auth_hint_code_sent));
                    showInlineHint(textSignUpPhoneHint, hint, true);
                    startPhoneCooldown();
                    updatePhoneSectionState();
                    requestFocusAndReveal(editSignUpPhoneCode);
                });
            } catch (Exception e) {
                postToUi(() -> {
                    setSubmitLoading(false);
                    showInlineHint(textSignUpPhoneHint, e.getMessage(), false);
                });
            }
        });
    }

    private void verifySignUpPhoneCode() {
        layoutSignUpPhoneCode.setError(null);
        hideError();
        String phone = textOf(editSignUpPhone);
        String code = textOf(editSignUpPhoneCode);
        if (code.isEmpty()) {
            layoutSignUpPhoneCode.setError(getString(R.string.auth_verify_code));
            requestFocusAndReveal(editSignUpPhoneCode);
            return;
        }

        setSubmitLoading(true);
        Context appContext = requireContext().getApplicationContext();
        executorService.execute(() -> {
            try {
                AuthRepository.ActionResult result = AuthRepository.confirmPhoneCode(appContext, phone, code);
                postToUi(() -> {
                    setSubmitLoading(false);
                    if (!result.success) {
                        layoutSignUpPhoneCode.setError(result.error);
                        showInlineHint(textSignUpPhoneHint, result.error, false);
                        return;
                    }
                    phoneVerified = true;
                    verifiedPhone = phone;
                    // After verification the countdown is zeroed and restarted. That cancels the
                    // pending tick and redraws the button as enabled.
                    phoneCooldown = 0;
                    startPhoneCooldown();
                    updatePhoneSectionState();
                    showInlineHint(textSignUpPhoneHint, firstNonEmpty(result.message,
                            getString(R.string.auth_hint_phone_verified)), true);
                });
            } catch (Exception e) {
                postToUi(() -> {
                    setSubmitLoading(false);
                    layoutSignUpPhoneCode.setError(e.getMessage());
                    showInlineHint(textSignUpPhoneHint, e.getMessage(), false);
                });
            }
        });
    }

    /**
     * Also used by the resend button. Each successful send replaces recoverySession and restarts
     * the recovery cooldown.
     */
    private void sendRecoveryCode() {
        layoutRecoveryEmail.setError(null);
        hideError();
        String email = textOf(editRecoveryEmail);
        if (email.isEmpty()) {
            layoutRecoveryEmail.setError(getRequiredMessage(getString(R.string.auth_signup_email)));
            requestFocusAndReveal(editRecoveryEmail);
            return;
        }

        setSubmitLoading(true);
        Context appContext = requireContext().getApplicationContext();
        executorService.execute(() -> {
            try {
                AuthRepository.CodeDispatchResult result = AuthRepository.recoverySendCode(appContext, email);
                postToUi(() -> {
                    setSubmitLoading(false);
                    if (!result.success) {
                        showInlineHint(textRecoveryCodeHint, result.error, false);
                        return;
                    }
                    recoverySession = result.session;
                    recoveryCooldown = Math.max(result.timeoutPeriod, 0);
                    startRecoveryCooldown();
                    showInlineHint(textRecoveryCodeHint, firstNonEmpty(result.message,
                            getString(R.string.auth_hint_code_sent)), true);
                    // Moves to the code step only after the server accepted the request.
                    switchRecoveryStep(ScreenMode.RECOVERY_CODE);
                    requestFocusAndReveal(editRecoveryCode);
                });
            } catch (Exception e) {
                postToUi(() -> {
                    setSubmitLoading(false);
                    showInlineHint(textRecoveryCodeHint, e.getMessage(), false);
                });
            }
        });
    }

    private void confirmRecoveryCode() {
        layoutRecoveryCode.setError(null);
        hideError();
        String email = textOf(editRecoveryEmail);
        String code = textOf(editRecoveryCode);
        if (code.isEmpty()) {
            layoutRecoveryCode.setError(getString(R.string.auth_verify_code));
            requestFocusAndReveal(editRecoveryCode);
            return;
        }

        setSubmitLoading(true);
        Context appContext = requireContext().getApplicationContext();
        executorService.execute(() -> {
            try {
                // Sends the session from the latest successful send together with the email and
                // code. On success the flow moves to the new-password step.
                AuthRepository.ActionResult result = AuthRepository.recoveryConfirmCode(appContext, email, code, recoverySession);
                postToUi(() -> {
                    setSubmitLoading(false);
                    if (!result.success) {
                        layoutRecoveryCode.setError(result.error);
                        showInlineHint(textRecoveryCodeHint, result.error, false);
                        return;
                    }
                    showInlineHint(textRecoveryCodeHint, firstNonEmpty(result.message,
                            getString(R.string.auth_verify_code)), true);
                    switchRecoveryStep(ScreenMode.RECOVERY_PASSWORD);
                    requestFocusAndReveal(editRecoveryPassword);
                });
            } catch (Exception e) {
                postToUi(() -> {
                    setSubmitLoading(false);
                    layoutRecoveryCode.setError(e.getMessage());
                    showInlineHint(textRecoveryCodeHint, e.getMessage(), false);
                });
            }
        });
    }

    /**
     * The minimum password length comes from the sign-up config, so recovery and sign-up share one
     * policy.
     */
    private void saveRecoveredPassword() {
        layoutRecoveryPassword.setError(null);
        layoutRecoveryPasswordConfirm.setError(null);
        hideError();
        String email = textOf(editRecoveryEmail);
        String password = textOf(editRecoveryPassword);
        String confirmation = textOf(editRecoveryPasswordConfirm);

        boolean valid = true;
        int minLength = authUiConfig.getSignUpConfig().getPasswordMinLength();
        if (password.isEmpty()) {
            layoutRecoveryPassword.setError(getString(R.string.auth_error_password_required));
            // Focus goes to the password field on its own error. The confirmation field takes
            // focus only when the password itself passed. For example, with a minimum of 6, "abc"
            // focuses the password field even if the confirmation also differs.
            requestFocusAndReveal(editRecoveryPassword);
            valid = false;
        } else if (password.length() < minLength) {
            layoutRecoveryPassword.setError(getString(R.string.auth_signup_password_policy, minLength));
            requestFocusAndReveal(editRecoveryPassword);
            valid = false;
        }
        boolean passwordValid = valid;
        if (confirmation.isEmpty()) {
            layoutRecoveryPasswordConfirm.setError(getString(R.string.auth_repeat_password));
            if (passwordValid) {
                requestFocusAndReveal(editRecoveryPasswordConfirm);
            }
            valid = false;
        } else if (!confirmation.equals(password)) {
            layoutRecoveryPasswordConfirm.setError(getString(R.string.auth_repeat_password));
            if (passwordValid) {
                requestFocusAndReveal(editRecoveryPasswordConfirm);
            }
            valid = false;
        }
        if (!valid) {
            return;
        }

        setSubmitLoading(true);
        Context appContext = requireContext().getApplicationContext();
        executorService.execute(() -> {
            try {
                // Both the password and its confirmation are sent, together with the stored
                // session.
                AuthRepository.ActionResult result = AuthRepository.recoverySetNewPassword(
                        appContext,
                        email,
                        recoverySession,
                        password,
                        confirmation
                );
                postToUi(() -> {
                    setSubmitLoading(false);
                    if (!result.success) {
                        showError(result.error == null ? getString(R.string.auth_error_recovery_failed) : result.error);
                        return;
                    }
                    Toast.makeText(requireContext(), firstNonEmpty(result.message,
                            getString(R.string.auth_hint_recovery_done)), Toast.LENGTH_LONG).show();
                    // After a successful reset the login form is pre-filled with the email and the
                    // new password. The recovery state is cleared and sign-in is shown with the
                    // password field focused.
                    editLogin.setText(email);
                    editPassword.setText(password);
                    resetRecoveryState(false);
                    switchToSignIn();
                    requestFocusAndReveal(editPassword);
                });
            } catch (Exception e) {
                postToUi(() -> {
                    setSubmitLoading(false);
                    showError(e.getMessage() == null ? getString(R.string.auth_error_recovery_failed) : e.getMessage());
                });
            }
        });
    }

    private void continueAsRegisteredUser() {
        if (!isAdded()) return;
        // Opens the user's start page, or "/dashboard" when none is set. The fragment is dismissed
        // only when the navigator reports that the page was opened.
        String redirect = authUser == null || authUser.getStartPage() == null || authUser.getStartPage().trim().isEmpty()
                ? "/dashboard"
                : authUser.getStartPage();
        boolean opened = AuthNavigator.openExternal(requireContext(), redirect);
        if (!opened) {
            Toast.makeText(requireContext(), getString(R.string.auth_redirect_open_failed), Toast.LENGTH_SHORT).show();
            return;
        }
        dismissAllowingStateLoss();
    }

    /**
     * Switches the screen locally to sign-in without calling the server. authUser is kept, so the
     * quick-account card appears and the login is filled from its preferred identifier.
     */
    private void startReauth() {
        registered = false;
        hideError();
        currentMode = ScreenMode.SIGNIN;
        String identifier = authUser == null ? "" : authUser.getPreferredIdentifier();
        if (identifier != null && !identifier.trim().isEmpty()) {
            editLogin.setText(identifier);
        }
        updateUiMode();
        requestFocusAndReveal(editPassword);
    }

    /**
     * Fills only the login field; the user still has to enter a password and submit.
     */
    private void useQuickAccount() {
        if (authUser == null) return;
        String identifier = authUser.getPreferredIdentifier();
        if (identifier != null && !identifier.trim().isEmpty()) {
            editLogin.setText(identifier);
        }
        requestFocusAndReveal(editPassword);
    }

    /**
     * Forgets the remembered user locally. The quick-account card hides and the login field is
     * cleared for another account.
     */
    private void switchQuickAccount() {
        authUser = null;
        registered = false;
        editLogin.setText("");
        updateUiMode();
        requestFocusAndReveal(editLogin);
    }

    /**
     * Ends the session through the repository with "/" as the argument. On success the local user
     * is cleared and the listener is told, but the fragment stays open on the sign-in screen.
     */
    private void logout() {
        if (!isAdded()) return;
        setSubmitLoading(true);
        hideError();
        Context appContext = requireContext().getApplicationContext();
        executorService.execute(() -> {
            try {
                AuthRepository.LogoutResult result = AuthRepository.logout(appContext, "/");
                postToUi(() -> {
                    setSubmitLoading(false);
                    if (!result.success) {
                        showError(result.error == null ? getString(R.string.auth_error_logout_failed) : result.error);
                        return;
                    }
                    registered = false;
                    authUser = null;
                    editPassword.setText("");
                    updateUiMode();
                    if (listener != null) {
                        listener.onAuthLogout();
                    }
                    if (result.redirect != null && !result.redirect.trim().isEmpty()) {
                        boolean opened = AuthNavigator.openExternal(requireContext(), result.redirect);
                        if (!opened) {
                            Toast.makeText(requireContext(), getString(R.string.auth_redirect_open_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } catch (Exception e) {
                postToUi(() -> {
                    setSubmitLoading(false);
                    showError(e.getMessage() == null ? getString(R.string.auth_error_logout_failed) : e.getMessage());
                });
            }
        });
    }

    /**
     * Both tab switches clear any running code verification and cooldowns, so switching back to
     * sign-up starts from scratch.
     */
    private void switchToSignIn() {
        currentMode = ScreenMode.SIGNIN;
        hideError();
        resetSignUpTransientState();
        updateUiMode();
    }

    private void switchToSignUp() {
        currentMode = ScreenMode.SIGNUP;
        hideError();
        resetSignUpTransientState();
        updateUiMode();
    }

    /**
     * Recovery opens only when the config enables code recovery. Otherwise a generic recovery
     * error is shown. The recovery email is pre-filled from the login field.
     */
    private void openRecovery() {
        if (!authUiConfig.getRecoveryConfig().isCodeEnabled()) {
            showError(getString(R.string.auth_error_recovery_failed));
            return;
        }
        currentMode = ScreenMode.RECOVERY_EMAIL;
        resetRecoveryState(false);
        editRecoveryEmail.setText(textOf(editLogin));
        hideError();
        updateUiMode();
    }

    /**
     * Back steps through password, then code, then email. From the email step it returns to
     * sign-in. The session is kept while stepping back.
     */
    private void handleRecoveryBack() {
        if (currentMode == ScreenMode.RECOVERY_EMAIL) {
            switchToSignIn();
            return;
        }
        if (currentMode == ScreenMode.RECOVERY_CODE) {
            switchRecoveryStep(ScreenMode.RECOVERY_EMAIL);
            return;
        }
        switchRecoveryStep(ScreenMode.RECOVERY_CODE);
    }

    private void switchRecoveryStep(ScreenMode step) {
        currentMode = step;
        updateUiMode();
    }

    /**
     * Refreshes the config-dependent views. The rebuild methods read authUiConfig, so callers must
     * store the new config in that field first, as loadAuthInfo does.
     */
    private void applyConfig(@NonNull AuthUiConfig config) {
        layoutLogin.setHint(config.getLoginLabel());
        editLogin.setHint(null);
        rebuildSocialProviders();

        AuthUiConfig.SignUpConfig signUpConfig = config.getSignUpConfig();
        textPasswordPolicy.setText(getString(R.string.auth_signup_password_policy, signUpConfig.getPasswordMinLength()));

        layoutSignUpEmail.setVisibility(signUpConfig.isEmailEnabled() ? View.VISIBLE : View.GONE);
        updateEmailSectionState();

        layoutSignUpPhone.setVisibility(signUpConfig.isPhoneEnabled() ? View.VISIBLE : View.GONE);
        rowSignUpPhoneActions.setVisibility(signUpConfig.isPhoneEnabled() && signUpConfig.isPhoneConfirmation()
                ? View.VISIBLE : View.GONE);
        // The phone code field appears only with confirmation enabled and after a code was sent.
        layoutSignUpPhoneCode.setVisibility(
                signUpConfig.isPhoneEnabled() && signUpConfig.isPhoneConfirmation() && phoneCodeSent
                        ? View.VISIBLE
                        : View.GONE
        );
        textSignUpPhoneHint.setVisibility(View.GONE);

        rebuildSignUpFields();
        rebuildAgreements();
        updatePhoneSectionState();
    }

    private void rebuildSocialProviders() {
        // Old buttons and map entries are removed before the current provider list is built.
        containerSocialProviders.removeAllViews();
        socialProviderButtons.clear();

        List<AuthUiConfig.SocialProvider> providers = authUiConfig.getSocialProviders();
        if (providers == null || providers.isEmpty()) {
            // This hides the section for an empty list. updateUiMode sets the section's visibility
            // again from hasEnabledSocialProviders and runs after applyConfig in loadAuthInfo, so
            // its value stands there.
            sectionSocial.setVisibility(View.GONE);
            return;
        }

        Context themed = requireContext();
        for (int index = 0; index < providers.size(); index++) {
            final AuthUiConfig.SocialProvider provider = providers.get(index);
            MaterialButton button = new MaterialButton(
                    themed,
                    null,
                    com.google.android.material.R.attr.materialButtonOutlinedStyle
            );
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // Every button after the first gets an 8dp gap above it.
            if (index > 0) {
                params.topMargin = dp(8);
            }
            button.setLayoutParams(params);
            button.setText(getString(R.string.auth_social_button, provider.getTitle()));
            button.setAllCaps(false);
            button.setCornerRadius(dp(16));
            button.setMinHeight(dp(52));
            button.setOnClickListener(v -> startSocialAuth(provider.getId()));
            containerSocialProviders.addView(button);
            // Registering the buttons lets setControlsEnabled disable them during requests.
            socialProviderButtons.put(provider.getId(), button);
        }
    }

    /**
     * On success the spinner stays on while the social activity runs. The launcher callback turns
     * it off.
     */
    private void startSocialAuth(@NonNull String providerId) {
        hideError();
        setSubmitLoading(true);
        Context appContext = requireContext().getApplicationContext();
        executorService.execute(() -> {
            try {
                AuthRepository.SocialStartResult result = AuthRepository.startSocialAuth(appContext, providerId, rememberDevice());
                postToUi(() -> {
                    if (!result.success) {
                        setSubmitLoading(false);
                        showError(firstNonEmpty(result.error, getString(R.string.auth_social_error_start)));
                        return;
                    }
                    // The social activity receives the provider and redirect URL from the
                    // repository, the configured host, and the remember-device choice.
                    Intent intent = new Intent(requireContext(), AuthSocialAuthActivity.class);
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
     * Each rebuild creates new inputs, so values typed earlier are lost. prefillKnownUserData
     * refills only the "name" field.
     */
    private void rebuildSignUpFields() {
        containerSignUpFields.removeAllViews();
        dynamicFieldLayouts.clear();
        dynamicFieldInputs.clear();

        for (AuthUiConfig.SignUpField field : authUiConfig.getSignUpConfig().getFields()) {
            if ("password".equalsIgnoreCase(field.getId())
                    || "email".equalsIgnoreCase(field.getId())
                    || "phone".equalsIgnoreCase(field.getId())) {
                continue;
            }
            Pair<TextInputLayout, TextInputEditText> view = createDynamicField(field);
            dynamicFieldLayouts.put(field.getId(), view.first);
            dynamicFieldInputs.put(field.getId(), view.second);
            containerSignUpFields.addView(view.first);
        }
    }

    /**
     * One checkbox per agreement, with a mark added after required ones. Checked states are lost
     * on rebuild, and the container hides when the list is empty.
     */
    private void rebuildAgreements() {
        containerAgreements.removeAllViews();
        agreementChecks.clear();
        for (AuthUiConfig.Agreement agreement : authUiConfig.getSignUpConfig().getAgreements()) {
            CheckBox checkBox = new CheckBox(requireContext());
            checkBox.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            checkBox.setText(agreement.getLabel() + (agreement.isRequired() ? getString(R.string.auth_required_agreement_mark) : ""));
            checkBox.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary));
            agreementChecks.put(agreement.getId(), checkBox);
            containerAgreements.addView(checkBox);
        }
        containerAgreements.setVisibility(agreementChecks.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private Pair<TextInputLayout, TextInputEditText> createDynamicField(@NonNull AuthUiConfig.SignUpField field) {
        Context themed = new ContextThemeWrapper(requireContext(), R.style.Theme_JalmeNix);
        LayoutInflater inflater = LayoutInflater.from(themed);
        // Inflating with the container as parent but not attaching gives the view LinearLayout
        // params; the cast below relies on that.
        TextInputLayout layout = (TextInputLayout) inflater.inflate(
                R.layout.auth_item_dynamic_field,
                containerSignUpFields,
                false
        );

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
        if (params == null) {
            params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }
        // A 16dp gap separates each dynamic field from the view above it.
        params.topMargin = dp(16);
        layout.setLayoutParams(params);

        layout.setHint(field.getLabel());
        TextInputEditText editText = layout.findViewById(R.id.editDynamicField);
        editText.setHint(null);
        editText.setInputType(resolveInputType(field.getType()));
        editText.setMaxLines(1);
        // Dynamic inputs are created after installKeyboardAwareScrolling ran, so they get
        // reveal-on-focus here.
        installEnsureVisibleOnFocus(editText);

        return Pair.create(layout, editText);
    }

    /**
     * Maps the config's field type to a keyboard type after trimming and lowercasing. For example,
     * " Tel " gives the phone keypad. A null or unknown type gives plain text.
     */
    private int resolveInputType(@Nullable String type) {
        if (type == null) return InputType.TYPE_CLASS_TEXT;
        switch (type.trim().toLowerCase()) {
            case "email":
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            case "tel":
            case "phone":
                return InputType.TYPE_CLASS_PHONE;
            case "password":
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            default:
                return InputType.TYPE_CLASS_TEXT;
        }
    }

    /**
     * Runs only for a known user who is not signed in. It fills only empty fields and never
     * overwrites typed text. A dynamic field with id "name" gets the first name, or the full name
     * when that is blank.
     */
    private void prefillKnownUserData() {
        if (authUser == null || registered) return;
        if (isEmpty(textOf(editLogin))) {
            String identifier = authUser.getPreferredIdentifier();
            if (!isEmpty(identifier)) {
                editLogin.setText(identifier);
            }
        }
        if (authUiConfig.getSignUpConfig().isEmailEnabled() && isEmpty(textOf(editSignUpEmail)) && !isEmpty(authUser.getEmail())) {
            editSignUpEmail.setText(authUser.getEmail());
        }
        if (authUiConfig.getSignUpConfig().isPhoneEnabled() && isEmpty(textOf(editSignUpPhone)) && !isEmpty(authUser.getPhone())) {
            editSignUpPhone.setText(authUser.getPhone());
        }

        for (Map.Entry<String, TextInputEditText> entry : dynamicFieldInputs.entrySet()) {
            if ("name".equalsIgnoreCase(entry.getKey()) && isEmpty(textOf(entry.getValue()))) {
                entry.getValue().setText(firstNonEmpty(authUser.getFirstName(), authUser.getName()));
            }
        }
    }

    /**
     * The signed-in state takes priority over everything. Recovery comes next, then the current
     * tab. For example, registered with a user while currentMode is RECOVERY_CODE shows only the
     * signed-in section.
     */
    private void updateUiMode() {
        boolean recoveryMode = isRecoveryMode();
        boolean authedMode = registered && authUser != null;
        // The quick-account card appears only on the sign-in tab, when a user is known but not
        // signed in.
        boolean showQuickAccount = !authedMode && !recoveryMode && currentMode == ScreenMode.SIGNIN && authUser != null;
        boolean showSocial = !authedMode && !recoveryMode && authUiConfig.hasEnabledSocialProviders();

        sectionModeTabs.setVisibility((authedMode || recoveryMode) ? View.GONE : View.VISIBLE);
        sectionSocial.setVisibility(showSocial ? View.VISIBLE : View.GONE);
        sectionSignIn.setVisibility(authedMode || recoveryMode || currentMode != ScreenMode.SIGNIN ? View.GONE : View.VISIBLE);
        sectionSignUp.setVisibility(authedMode || recoveryMode || currentMode != ScreenMode.SIGNUP ? View.GONE : View.VISIBLE);
        sectionRecovery.setVisibility(authedMode || !recoveryMode ? View.GONE : View.VISIBLE);
        sectionAuthed.setVisibility(authedMode ? View.VISIBLE : View.GONE);
        sectionQuickAccount.setVisibility(showQuickAccount ? View.VISIBLE : View.GONE);

        if (authedMode) {
            textTitle.setText(R.string.auth_authed_title);
            textSubtitle.setText(R.string.auth_authed_subtitle);
            bindAuthedUser(authUser);
        } else if (recoveryMode) {
            textTitle.setText(R.string.auth_forgot_password);
            textSubtitle.setText(R.string.auth_recovery_subtitle);
            updateRecoveryStepUi();
        } else {
            if (currentMode == ScreenMode.SIGNUP) {
                textTitle.setText(authUiConfig.getTitleSignUp());
                textSubtitle.setText(authUiConfig.getSubtitleSignUp());
            } else {
                textTitle.setText(authUiConfig.getTitleSignIn());
                textSubtitle.setText(authUiConfig.getSubtitleSignIn());
                if (showQuickAccount) {
                    bindQuickUser(authUser);
                }
            }
        }

        updateTabsState();
        // Prefill runs after every mode change, so switching tabs refills empty fields from the
        // known user.
        prefillKnownUserData();
    }

    /**
     * At most one tab is styled as selected. In recovery mode both are idle, but the tabs are
     * hidden there anyway.
     */
    private void updateTabsState() {
        int primary = ContextCompat.getColor(requireContext(), R.color.auth_primary);
        int white = ContextCompat.getColor(requireContext(), R.color.white);
        int tabIdleBg = ContextCompat.getColor(requireContext(), R.color.auth_tab_idle_bg);
        int tabIdleText = ContextCompat.getColor(requireContext(), R.color.auth_tab_idle_text);
        int tabIdleStroke = ContextCompat.getColor(requireContext(), R.color.auth_tab_idle_stroke);

        boolean signInSelected = currentMode == ScreenMode.SIGNIN;
        styleTabButton(buttonTabSignIn, signInSelected, primary, white, tabIdleBg, tabIdleText, tabIdleStroke);
        styleTabButton(buttonTabSignUp, currentMode == ScreenMode.SIGNUP, primary, white, tabIdleBg, tabIdleText, tabIdleStroke);
    }

    private void styleTabButton(@NonNull MaterialButton button,
                                boolean selected,
                                int activeBg,
                                int activeText,
                                int idleBg,
                                int idleText,
                                int idleStroke) {
        // Selected tabs use the primary color for background and stroke with white text. Idle tabs
        // use the idle colors, and the ripple takes the opposite color.
        button.setBackgroundTintList(ColorStateList.valueOf(selected ? activeBg : idleBg));
        button.setTextColor(selected ? activeText : idleText);
        button.setStrokeColor(ColorStateList.valueOf(selected ? activeBg : idleStroke));
        button.setStrokeWidth(dp(1));
        button.setRippleColor(ColorStateList.valueOf(selected ? activeText : activeBg));
        button.setElevation(0f);
    }

    /**
     * Shows one of the three step sections. Any mode other than the first two is labelled as step
     * 3.
     */
    private void updateRecoveryStepUi() {
        sectionRecoveryStep1.setVisibility(currentMode == ScreenMode.RECOVERY_EMAIL ? View.VISIBLE : View.GONE);
        sectionRecoveryStep2.setVisibility(currentMode == ScreenMode.RECOVERY_CODE ? View.VISIBLE : View.GONE);
        sectionRecoveryStep3.setVisibility(currentMode == ScreenMode.RECOVERY_PASSWORD ? View.VISIBLE : View.GONE);
        if (currentMode == ScreenMode.RECOVERY_EMAIL) {
            textRecoveryStep.setText(R.string.auth_recovery_step_1);
        } else if (currentMode == ScreenMode.RECOVERY_CODE) {
            textRecoveryStep.setText(R.string.auth_recovery_step_2);
        } else {
            textRecoveryStep.setText(R.string.auth_recovery_step_3);
        }
        updateRecoveryResendState();
    }

    /**
     * Unlocks the email for editing and clears every trace of the previous code, then puts the
     * cursor at the end of the text.
     */
    private void resetEmailVerificationForEditing() {
        emailCodeSent = false;
        emailVerified = false;
        verifiedEmail = "";
        emailCooldown = 0;
        if (emailCooldownRunnable != null) {
            handler.removeCallbacks(emailCooldownRunnable);
        }
        layoutSignUpEmail.setError(null);
        layoutSignUpEmailCode.setError(null);
        editSignUpEmailCode.setText("");
        showInlineHint(textSignUpEmailHint, null, false);
        updateEmailSectionState();
        editSignUpEmail.setEnabled(true);
        requestFocusAndReveal(editSignUpEmail);
        if (editSignUpEmail.getText() != null) {
            editSignUpEmail.setSelection(editSignUpEmail.getText().length());
        }
    }

    /**
     * Redraws the email block for one of three cases: email disabled, enabled without
     * confirmation, or with confirmation. A verified email also locks the email field.
     */
    private void updateEmailSectionState() {
        boolean emailEnabled = authUiConfig.getSignUpConfig().isEmailEnabled();
        boolean emailConfirmation = emailEnabled && authUiConfig.getSignUpConfig().isEmailConfirmation();
        if (!emailEnabled) {
            buttonSignUpChangeEmail.setVisibility(View.GONE);
            textSignUpEmailHint.setVisibility(View.GONE);
            containerSignUpEmailCode.setVisibility(View.GONE);
            rowSignUpEmailActions.setVisibility(View.GONE);
            return;
        }

        layoutSignUpEmail.setEnabled(!emailVerified);
        editSignUpEmail.setEnabled(!emailVerified);
        if (!emailConfirmation) {
            rowSignUpEmailActions.setVisibility(View.GONE);
            containerSignUpEmailCode.setVisibility(View.GONE);
            buttonSignUpChangeEmail.setVisibility(View.GONE);
            return;
        }

        String email = textOf(editSignUpEmail);
        boolean hasEmail = !isEmpty(email);
        boolean validEmail = isValidEmail(email);
        // The code input and the verify button are visible only between sending a code and
        // confirming it.
        boolean emailCodeVisible = emailCodeSent && !emailVerified;

        rowSignUpEmailActions.setVisibility(View.VISIBLE);
        layoutSignUpEmailCode.setHint(getString(emailCodeVisible
                ? R.string.auth_code_from_email
                : R.string.auth_code_label));
        containerSignUpEmailCode.setVisibility(emailCodeVisible ? View.VISIBLE : View.GONE);
        buttonSignUpVerifyEmailCode.setVisibility(emailCodeVisible ? View.VISIBLE : View.GONE);
        buttonSignUpChangeEmail.setVisibility(emailCodeVisible || emailVerified ? View.VISIBLE : View.GONE);

        // A verified email shows a disabled send button labelled as verified. The method returns
        // early, so the send-button logic below does not relabel it.
        if (emailVerified) {
            buttonSignUpSendEmailCode.setEnabled(false);
            buttonSignUpSendEmailCode.setText(R.string.auth_email_verified_title);
            buttonSignUpVerifyEmailCode.setEnabled(false);
            showInlineHint(textSignUpEmailHint, getString(R.string.auth_hint_email_verified), true);
            return;
        } else if (emailCodeVisible) {
            showInlineHint(textSignUpEmailHint, getString(R.string.auth_email_code_sent_to, email), true);
            buttonSignUpVerifyEmailCode.setEnabled(true);
            buttonSignUpVerifyEmailCode.setText(R.string.auth_verify_compact);
        } else {
            textSignUpEmailHint.setVisibility(View.GONE);
            buttonSignUpVerifyEmailCode.setEnabled(false);
            buttonSignUpVerifyEmailCode.setText(R.string.auth_verify_compact);
        }

        boolean cooldownActive = emailCooldown > 0;
        // Sending needs a non-empty, valid email and no running cooldown. While the code is
        // visible, the label shows the seconds left and later reads "resend".
        boolean canSendCode = hasEmail && validEmail && !cooldownActive;
        buttonSignUpSendEmailCode.setEnabled(canSendCode);
        if (emailCodeVisible) {
            buttonSignUpSendEmailCode.setText(cooldownActive
                    ? getString(R.string.auth_hint_repeat_after, emailCooldown)
                    : getString(R.string.auth_resend_code));
        } else {
            buttonSignUpSendEmailCode.setText(R.string.auth_email_code_button);
        }

        // This runs on each keystroke through the watcher, so an invalid address shows its error
        // live and clears once it matches.
        if (hasEmail && !validEmail) {
            layoutSignUpEmail.setError(getString(R.string.auth_email_invalid));
        } else {
            layoutSignUpEmail.setError(null);
        }
    }

    /**
     * Shows the phone action row only with confirmation enabled, and the code field only after a
     * code was sent.
     */
    private void updatePhoneSectionState() {
        boolean phoneConfirmation = authUiConfig.getSignUpConfig().isPhoneEnabled()
                && authUiConfig.getSignUpConfig().isPhoneConfirmation();
        rowSignUpPhoneActions.setVisibility(phoneConfirmation ? View.VISIBLE : View.GONE);
        layoutSignUpPhoneCode.setVisibility((phoneConfirmation && phoneCodeSent) ? View.VISIBLE : View.GONE);
        if (!phoneConfirmation) {
            textSignUpPhoneHint.setVisibility(View.GONE);
            return;
        }

        // A running cooldown disables the send button and shows the seconds left, unless the phone
        // is already verified.
        if (phoneCooldown > 0 && !phoneVerified) {
            buttonSignUpSendPhoneCode.setEnabled(false);
            buttonSignUpSendPhoneCode.setText(getString(R.string.auth_hint_repeat_after, phoneCooldown));
        } else {
            buttonSignUpSendPhoneCode.setEnabled(true);
            buttonSignUpSendPhoneCode.setText(R.string.auth_send_code);
        }
    }

    /**
     * Resend stays disabled with a countdown label until recoveryCooldown reaches 0.
     */
    private void updateRecoveryResendState() {
        if (recoveryCooldown > 0) {
            buttonRecoveryResendCode.setEnabled(false);
            buttonRecoveryResendCode.setText(getString(R.string.auth_hint_repeat_after, recoveryCooldown));
        } else {
            buttonRecoveryResendCode.setEnabled(true);
            buttonRecoveryResendCode.setText(R.string.auth_send_again);
        }
    }

    private void bindQuickUser(@Nullable AuthUser user) {
        if (user == null) return;
        textQuickAvatar.setText(user.getDisplayLetter());
        textQuickName.setText(user.getName());
        textQuickSubtitle.setText(user.getDisplaySubtitle());
        buttonQuickUse.setText(getString(R.string.auth_quick_use_account, user.getName()));
    }

    private void bindAuthedUser(@Nullable AuthUser user) {
        if (user == null) return;
        textAuthedAvatar.setText(user.getDisplayLetter());
        textAuthedName.setText(user.getName());
        textAuthedSubtitle.setText(user.getDisplaySubtitle());
    }

    /**
     * The two spinners combine: controls are re-enabled only when neither is visible. For example,
     * a submit that finishes during a bootstrap load keeps everything disabled until the load also
     * ends.
     */
    private void setBootstrapLoading(boolean loading) {
        progressBootstrap.setVisibility(loading ? View.VISIBLE : View.GONE);
        setControlsEnabled(!loading && progressSubmit.getVisibility() != View.VISIBLE);
    }

    private void setSubmitLoading(boolean loading) {
        progressSubmit.setVisibility(loading ? View.VISIBLE : View.GONE);
        setControlsEnabled(!loading && progressBootstrap.getVisibility() != View.VISIBLE);
    }

    /**
     * Enables or disables every interactive view at once. Buttons that depend on a cooldown or on
     * verification state keep that condition when enabling.
     */
    private void setControlsEnabled(boolean enabled) {
        buttonTabSignIn.setEnabled(enabled);
        buttonTabSignUp.setEnabled(enabled);
        buttonSubmit.setEnabled(enabled);
        buttonForgotPassword.setEnabled(enabled);
        if (checkRememberDevice != null) {
            checkRememberDevice.setEnabled(enabled);
        }
        buttonQuickUse.setEnabled(enabled);
        buttonQuickSwitch.setEnabled(enabled);
        buttonAuthedContinue.setEnabled(enabled);
        buttonAuthedReauth.setEnabled(enabled);
        buttonAuthedLogout.setEnabled(enabled);

        buttonSignUpSendEmailCode.setEnabled(enabled && emailCooldown <= 0);
        buttonSignUpVerifyEmailCode.setEnabled(enabled && emailCodeSent && !emailVerified);
        buttonSignUpChangeEmail.setEnabled(enabled);
        buttonSignUpSendPhoneCode.setEnabled(enabled && phoneCooldown <= 0);
        buttonSignUpVerifyPhoneCode.setEnabled(enabled);
        buttonSignUpSubmit.setEnabled(enabled);

        buttonRecoveryBack.setEnabled(enabled);
        buttonRecoverySendCode.setEnabled(enabled);
        buttonRecoveryConfirmCode.setEnabled(enabled);
        buttonRecoveryResendCode.setEnabled(enabled && recoveryCooldown <= 0);
        buttonRecoveryChangeEmail.setEnabled(enabled);
        buttonRecoverySavePassword.setEnabled(enabled);

        layoutLogin.setEnabled(enabled);
        layoutPassword.setEnabled(enabled);
        // A verified email stays locked even when controls are re-enabled.
        layoutSignUpEmail.setEnabled(enabled && !emailVerified);
        editSignUpEmail.setEnabled(enabled && !emailVerified);
        layoutSignUpEmailCode.setEnabled(enabled);
        layoutSignUpPhone.setEnabled(enabled);
        layoutSignUpPhoneCode.setEnabled(enabled);
        layoutSignUpPassword.setEnabled(enabled);
        layoutRecoveryEmail.setEnabled(enabled);
        layoutRecoveryCode.setEnabled(enabled);
        layoutRecoveryPassword.setEnabled(enabled);
        layoutRecoveryPasswordConfirm.setEnabled(enabled);
        for (TextInputLayout layout : dynamicFieldLayouts.values()) {
            layout.setEnabled(enabled);
        }
        for (CheckBox checkBox : agreementChecks.values()) {
            checkBox.setEnabled(enabled);
        }
        for (MaterialButton button : socialProviderButtons.values()) {
            button.setEnabled(enabled);
        }
    }

    /**
     * A null or blank message hides the error line instead of showing an empty one.
     */
    private void showError(@Nullable String message) {
        if (message == null || message.trim().isEmpty()) {
            hideError();
            return;
        }
        textError.setText(message);
        textError.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        textError.setVisibility(View.GONE);
    }

    private void clearSignUpErrors() {
        layoutSignUpEmail.setError(null);
        layoutSignUpEmailCode.setError(null);
        layoutSignUpPhone.setError(null);
        layoutSignUpPhoneCode.setError(null);
        layoutSignUpPassword.setError(null);
        for (TextInputLayout layout : dynamicFieldLayouts.values()) {
            layout.setError(null);
        }
    }

    /**
     * A null view is ignored and a blank message hides the view. The success flag chooses between
     * the success and error text colors.
     */
    private void showInlineHint(@Nullable TextView view, @Nullable String message, boolean success) {
        if (view == null) return;
        if (message == null || message.trim().isEmpty()) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setText(message);
        view.setTextColor(ContextCompat.getColor(requireContext(), success ? R.color.success_text : R.color.error_text));
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Ticks once per second, updating the section after each decrement, and stops posting when the
     * count reaches 0. It does not redraw at start; callers update the section themselves. For
     * example, a value of 60 gives 60 ticks.
     */
    private void startEmailCooldown() {
        if (emailCooldownRunnable != null) {
            handler.removeCallbacks(emailCooldownRunnable);
        }
        emailCooldownRunnable = new Runnable() {
            @Override
            public void run() {
                if (emailCooldown > 0) {
                    emailCooldown--;
                    updateEmailSectionState();
                    if (emailCooldown > 0) {
                        handler.postDelayed(this, 1000L);
                    }
                }
            }
        };
        if (emailCooldown > 0) {
            handler.postDelayed(emailCooldownRunnable, 1000L);
        }
    }

    /**
     * Unlike the email timer, this redraws right away. It also runs one extra tick after reaching
     * 0: from 2 it goes 1, 0, then a final redraw with no repost.
     */
    private void startPhoneCooldown() {
        if (phoneCooldownRunnable != null) {
            handler.removeCallbacks(phoneCooldownRunnable);
        }
        phoneCooldownRunnable = new Runnable() {
            @Override
            public void run() {
                if (phoneCooldown > 0) {
                    phoneCooldown--;
                    updatePhoneSectionState();
                    handler.postDelayed(this, 1000L);
                } else {
                    updatePhoneSectionState();
                }
            }
        };
        updatePhoneSectionState();
        if (phoneCooldown > 0) {
            handler.postDelayed(phoneCooldownRunnable, 1000L);
        }
    }

    /**
     * Same pattern as the phone timer: an immediate redraw, a tick each second, and a last redraw
     * after 0.
     */
    private void startRecoveryCooldown() {
        if (recoveryCooldownRunnable != null) {
            handler.removeCallbacks(recoveryCooldownRunnable);
        }
        recoveryCooldownRunnable = new Runnable() {
            @Override
            public void run() {
                if (recoveryCooldown > 0) {
                    recoveryCooldown--;
                    updateRecoveryResendState();
                    handler.postDelayed(this, 1000L);
                } else {
                    updateRecoveryResendState();
                }
            }
        };
        updateRecoveryResendState();
        if (recoveryCooldown > 0) {
            handler.postDelayed(recoveryCooldownRunnable, 1000L);
        }
    }

    /**
     * Returns false as soon as a required agreement has no checkbox or is unchecked. Optional
     * agreements are ignored.
     */
    private boolean areRequiredAgreementsAccepted() {
        for (AuthUiConfig.Agreement agreement : authUiConfig.getSignUpConfig().getAgreements()) {
            if (!agreement.isRequired()) continue;
            CheckBox checkBox = agreementChecks.get(agreement.getId());
            if (checkBox == null || !checkBox.isChecked()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Clears both verification flows and their timers, codes, errors and hints, then redraws both
     * sections. It is used when switching tabs.
     */
    private void resetSignUpTransientState() {
        emailCodeSent = false;
        emailVerified = false;
        verifiedEmail = "";
        emailCooldown = 0;
        phoneCodeSent = false;
        phoneVerified = false;
        verifiedPhone = "";
        phoneCooldown = 0;
        if (emailCooldownRunnable != null) {
            handler.removeCallbacks(emailCooldownRunnable);
        }
        if (phoneCooldownRunnable != null) {
            handler.removeCallbacks(phoneCooldownRunnable);
        }
        if (editSignUpEmailCode != null) {
            editSignUpEmailCode.setText("");
        }
        if (editSignUpPhoneCode != null) {
            editSignUpPhoneCode.setText("");
        }
        if (layoutSignUpEmailCode != null) {
            layoutSignUpEmailCode.setError(null);
        }
        if (layoutSignUpPhoneCode != null) {
            layoutSignUpPhoneCode.setError(null);
        }
        showInlineHint(textSignUpEmailHint, null, false);
        showInlineHint(textSignUpPhoneHint, null, false);
        updateEmailSectionState();
        updatePhoneSectionState();
    }

    /**
     * Clears the session, the cooldown, the code and password inputs, and their errors. The email
     * is cleared only when asked.
     */
    private void resetRecoveryState(boolean clearEmail) {
        recoverySession = "";
        recoveryCooldown = 0;
        if (recoveryCooldownRunnable != null) {
            handler.removeCallbacks(recoveryCooldownRunnable);
        }
        editRecoveryCode.setText("");
        editRecoveryPassword.setText("");
        editRecoveryPasswordConfirm.setText("");
        layoutRecoveryCode.setError(null);
        layoutRecoveryPassword.setError(null);
        layoutRecoveryPasswordConfirm.setError(null);
        showInlineHint(textRecoveryCodeHint, null, false);
        if (clearEmail) {
            editRecoveryEmail.setText("");
        }
        updateRecoveryResendState();
    }

    private boolean isRecoveryMode() {
        return currentMode == ScreenMode.RECOVERY_EMAIL
                || currentMode == ScreenMode.RECOVERY_CODE
                || currentMode == ScreenMode.RECOVERY_PASSWORD;
    }

    /**
     * Converts dp to pixels with the current density, rounded. For example, 16dp at density 2.75
     * gives 44 pixels.
     */
    private int dp(int value) {
        return Math.round(value * requireContext().getResources().getDisplayMetrics().density);
    }

    /**
     * The action runs after every change, including programmatic setText, so prefill and resets
     * also trigger the watchers.
     */
    private void addChangeWatcher(@NonNull TextInputEditText editText, @NonNull Runnable action) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                action.run();
            }
        });
    }

    private boolean isValidEmail(@Nullable String value) {
        return !isEmpty(value) && Patterns.EMAIL_ADDRESS.matcher(value).matches();
    }

    @NonNull
    private String getRequiredMessage(@Nullable String fieldName) {
        return "Заполните поле: " + fieldName;
    }

    @NonNull
    private String textOf(@NonNull TextInputEditText editText) {
        return editText.getText() == null ? "" : editText.getText().toString().trim();
    }

    @NonNull
    private String trimSafe(@Nullable String value) {
        return value == null ? "" : value.trim();
    }

    @Nullable
    private String firstNonEmpty(@Nullable String... values) {
        if (values == null) return null;
        for (String value : values) {
            if (!isEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    private boolean isEmpty(@Nullable String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Checks isAdded both before posting and when the action runs, because the fragment can be
     * removed between the two. In that case the result is dropped without touching views.
     */
    private void postToUi(@NonNull Runnable action) {
        if (!isAdded()) return;
        requireActivity().runOnUiThread(() -> {
            if (isAdded()) {
                action.run();
            }
        });
    }
}
