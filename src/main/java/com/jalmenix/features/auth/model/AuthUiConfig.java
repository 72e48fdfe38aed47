/*
 * Turns an auth settings JSON object into a description of the sign-in, sign-up and recovery
 * screens held in final fields, or supplies built-in values when there are no settings.
 * fromSettings starts from defaults() and overrides a value only where the JSON holds a usable
 * one. It reads five optional sections: ui, signin, signup, recovery and providers. The nested
 * RecoveryConfig, SignUpConfig, SignUpField, Agreement and SocialProvider classes are plain value
 * holders that the parser fills. getLoginLabel and hasEnabledSocialProviders derive display
 * decisions from the parsed identifiers and provider list.
 */
package com.jalmenix.features.auth.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * UI config for auth screen (signin/signup/recovery/providers).
 */
public final class AuthUiConfig {
    /**
     * Screen headings; fromSettings keeps the default whenever the ui section gives no usable
     * text, so they are not null after parsing.
     */
    private final String titleSignIn;
    private final String subtitleSignIn;

    private final String titleSignUp;
    private final String subtitleSignUp;

    /** "email", "phone", "login" */
    private final List<String> allowIdentifiers;

    /**
     * Sub-configs built by defaults() or fromSettings; as fromSettings builds it, socialProviders
     * holds only providers switched on in settings.
     */
    private final SignUpConfig signUpConfig;
    private final RecoveryConfig recoveryConfig;
    private final List<SocialProvider> socialProviders;

    /**
     * Private, so instances come only from defaults() and fromSettings; a null provider list
     * becomes empty, which lets hasEnabledSocialProviders call isEmpty without a null check.
     */
    private AuthUiConfig(@NonNull String titleSignIn,
                         @NonNull String subtitleSignIn,
                         @NonNull String titleSignUp,
                         @NonNull String subtitleSignUp,
                         @NonNull List<String> allowIdentifiers,
                         @NonNull SignUpConfig signUpConfig,
                         @NonNull RecoveryConfig recoveryConfig,
                         @Nullable List<SocialProvider> socialProviders) {
        this.titleSignIn = titleSignIn;
        this.subtitleSignIn = subtitleSignIn;
        this.titleSignUp = titleSignUp;
        this.subtitleSignUp = subtitleSignUp;
        this.allowIdentifiers = allowIdentifiers;
        this.signUpConfig = signUpConfig;
        this.recoveryConfig = recoveryConfig;
        this.socialProviders = socialProviders != null ? socialProviders : Collections.emptyList();
    }

    @NonNull
    public static AuthUiConfig defaults() {
        // A fresh list on each call; fromSettings copies it into its own list when the settings
        // name no identifiers.
        List<String> ids = new ArrayList<>();
        ids.add("email");
        ids.add("phone");
        ids.add("login");

        // Arguments in order: no extra fields, email on without confirmation, phone off without
        // confirmation, password minimum of 6 characters, no agreements.
        SignUpConfig signUp = new SignUpConfig(
                Collections.emptyList(),
                true,
                false,
                false,
                false,
                6,
                Collections.emptyList()
        );

        // Recovery by link and by code are both on by default.
        RecoveryConfig recovery = new RecoveryConfig(true, true);

        return new AuthUiConfig(
                "Вход",
                "Если ты уже с нами",
                "Регистрация",
                "Присоединяйся!",
                ids,
                signUp,
                recovery,
                Collections.emptyList()
        );
    }

    /** Parse auth settings JSON; missing values fall back to defaults. */
    @NonNull
    public static AuthUiConfig fromSettings(@Nullable JSONObject authModal) {
        // The defaults seed every value below, and a null settings object returns them unchanged.
        AuthUiConfig def = defaults();
        if (authModal == null) return def;

        // optJSONObject gives null for a missing key or a non-object value, and that section then
        // keeps its defaults.
        JSONObject ui = authModal.optJSONObject("ui");
        JSONObject signin = authModal.optJSONObject("signin");
        JSONObject signup = authModal.optJSONObject("signup");
        JSONObject recovery = authModal.optJSONObject("recovery");
        JSONObject providers = authModal.optJSONObject("providers");

        String titleSignIn = def.titleSignIn;
        String subtitleSignIn = def.subtitleSignIn;
        String titleSignUp = def.titleSignUp;
        String subtitleSignUp = def.subtitleSignUp;

        if (ui != null) {
            // optString with a null fallback gives null for an absent key, and firstNonEmpty then
            // keeps the current value; a blank string is ignored the same way.
            titleSignIn = firstNonEmpty(ui.optString("titleSignIn", null), titleSignIn);
            subtitleSignIn = firstNonEmpty(ui.optString("subtitleSignIn", null), subtitleSignIn);
            titleSignUp = firstNonEmpty(ui.optString("titleSignUp", null), titleSignUp);
            subtitleSignUp = firstNonEmpty(ui.optString("subtitleSignUp", null), subtitleSignUp);
        }

        // Entries are trimmed and blanks dropped, but values are not checked against email, phone
        // or login, and getLoginLabel ignores any other text; for example [" phone ", "", "email"]
        // yields ["phone", "email"].
        List<String> allowIdentifiers = new ArrayList<>();
        if (signin != null) {
            JSONArray allow = signin.optJSONArray("allowIdentifiers");
            if (allow != null) {
                for (int i = 0; i < allow.length(); i++) {
                    String v = allow.optString(i, "").trim();
                    if (!v.isEmpty()) allowIdentifiers.add(v);
                }
            }
        }
        // An empty or missing list falls back to all three default identifiers, so the list is not
        // empty after parsing.
        if (allowIdentifiers.isEmpty()) {
            allowIdentifiers.addAll(def.allowIdentifiers);
        }

        // signup
        List<SignUpField> fields = new ArrayList<>();
        // Flags and the minimum length start from the defaults, while the fields and agreements
        // lists start empty.
        boolean emailEnabled = def.signUpConfig.isEmailEnabled();
        boolean emailConfirm = def.signUpConfig.isEmailConfirmation();
        boolean phoneEnabled = def.signUpConfig.isPhoneEnabled();
        boolean phoneConfirm = def.signUpConfig.isPhoneConfirmation();
        int passMin = def.signUpConfig.getPasswordMinLength();
        List<Agreement> agreements = new ArrayList<>();

        if (signup != null) {
            JSONArray fieldsArr = signup.optJSONArray("fields");
            if (fieldsArr != null) {
                for (int i = 0; i < fieldsArr.length(); i++) {
                    JSONObject f = fieldsArr.optJSONObject(i);
                    // Non-object entries and entries with a blank id are skipped, so every stored
                    // field has a non-empty trimmed id.
                    if (f == null) continue;
                    String id = f.optString("id", "").trim();
                    if (id.isEmpty()) continue;
                    // The label falls back to the id, the type to "input" and required to false;
                    // the placeholder stays null when absent or blank because its fallback is
                    // null.
                    String label = firstNonEmpty(f.optString("label", null), id);
                    String type = firstNonEmpty(f.optString("type", null), "input");
                    boolean required = f.optBoolean("required", false);
                    String placeholder = firstNonEmpty(f.optString("placeholder", null), null);
                    fields.add(new SignUpField(id, label, type, required, placeholder));
                }
            }

            JSONObject email = signup.optJSONObject("email");
            if (email != null) {
                // The current value is passed as the fallback, so a missing key keeps the default;
                // only the enabled and confirmation keys are read.
                emailEnabled = email.optBoolean("enabled", emailEnabled);
                emailConfirm = email.optBoolean("confirmation", emailConfirm);
            }

            JSONObject phone = signup.optJSONObject("phone");
            if (phone != null) {
                phoneEnabled = phone.optBoolean("enabled", phoneEnabled);
                phoneConfirm = phone.optBoolean("confirmation", phoneConfirm);
            }

            JSONObject pp = signup.optJSONObject("passwordPolicy");
            if (pp != null) {
                // When present, the configured minimum replaces the default of 6, and optInt keeps
                // the current value when the key is missing.
                passMin = pp.optInt("minLength", passMin);
            }

            JSONArray ag = signup.optJSONArray("agreements");
            if (ag != null) {
                for (int i = 0; i < ag.length(); i++) {
                    JSONObject a = ag.optJSONObject(i);
                    if (a == null) continue;
                    // The fallback id uses the array index, which also counts skipped non-object
                    // entries, so a third entry without an id gets "agreement_2"; the label falls
                    // back to a fixed default text and the url to null.
                    String id = firstNonEmpty(a.optString("id", null), "agreement_" + i);
                    String label = firstNonEmpty(a.optString("label", null), "Соглашение");
                    boolean required = a.optBoolean("required", false);
                    String url = firstNonEmpty(a.optString("url", null), null);
                    agreements.add(new Agreement(id, label, required, url));
                }
            }
        }

        // recovery
        boolean recoveryLink = def.recoveryConfig.isLinkEnabled();
        boolean recoveryCode = def.recoveryConfig.isCodeEnabled();
        // Each method is read from the enabled key of its own nested object, and a missing object
        // leaves the default of true.
        if (recovery != null) {
            JSONObject link = recovery.optJSONObject("link");
            if (link != null) recoveryLink = link.optBoolean("enabled", recoveryLink);
            JSONObject code = recovery.optJSONObject("code");
            if (code != null) recoveryCode = code.optBoolean("enabled", recoveryCode);
        }

        // social providers
        List<SocialProvider> social = new ArrayList<>();
        // Providers are added in this fixed order whatever the JSON key order is, and keys other
        // than these five are ignored.
        if (providers != null) {
            addSocial(social, providers, "vk", "VK");
            addSocial(social, providers, "yandex", "Яндекс");
            addSocial(social, providers, "ok", "OK");
            addSocial(social, providers, "mailru", "Mail.ru");
            addSocial(social, providers, "max", "MAX");
        }

        // The parsed lists are passed in directly, so an empty fields or agreements array yields
        // empty lists.
        SignUpConfig signUpCfg = new SignUpConfig(
                fields,
                emailEnabled,
                emailConfirm,
                phoneEnabled,
                phoneConfirm,
                passMin,
                agreements
        );

        RecoveryConfig recoveryCfg = new RecoveryConfig(recoveryLink, recoveryCode);

        return new AuthUiConfig(
                titleSignIn,
                subtitleSignIn,
                titleSignUp,
                subtitleSignUp,
                allowIdentifiers,
                signUpCfg,
                recoveryCfg,
                social
        );
    }

    @NonNull public String getTitleSignIn() { return titleSignIn; }
    @NonNull public String getSubtitleSignIn() { return subtitleSignIn; }

    @NonNull public String getTitleSignUp() { return titleSignUp; }
    @NonNull public String getSubtitleSignUp() { return subtitleSignUp; }

    @NonNull public SignUpConfig getSignUpConfig() { return signUpConfig; }
    @NonNull public RecoveryConfig getRecoveryConfig() { return recoveryConfig; }

    @NonNull public List<SocialProvider> getSocialProviders() { return socialProviders; }
    /**
     * True when the list has any entry; fromSettings adds only enabled providers, so a non-empty
     * list means at least one provider is on.
     */
    public boolean hasEnabledSocialProviders() { return !socialProviders.isEmpty(); }

    /** Short label for login input helper, e.g. "Логин, email или телефон". */
    @NonNull
    public String getLoginLabel() {
        // Parts are added in a fixed order, login then email then phone, whatever order the
        // settings list them in; for example ["phone", "email"] gives two parts, the email word
        // then the phone word.
        List<String> parts = new ArrayList<>();
        if (allowIdentifiers.contains("login")) parts.add("Логин");
        if (allowIdentifiers.contains("email")) parts.add("email");
        if (allowIdentifiers.contains("phone")) parts.add("телефон");

        // With no recognised identifier the login word is used; two parts are joined by " или ",
        // and with three the first two are comma-joined before it.
        if (parts.isEmpty()) return "Логин";
        if (parts.size() == 1) return parts.get(0);
        if (parts.size() == 2) return parts.get(0) + " или " + parts.get(1);
        // 3
        return parts.get(0) + ", " + parts.get(1) + " или " + parts.get(2);
    }

    /**
     * Adds a provider only when its object exists and enabled is explicitly true; the title is the
     * fixed defTitle because no title is read from JSON, and enabled is stored as true.
     */
    private static void addSocial(List<SocialProvider> out, JSONObject providers, String key, String defTitle) {
        JSONObject p = providers.optJSONObject(key);
        if (p == null) return;
        boolean enabled = p.optBoolean("enabled", false);
        if (!enabled) return;
        out.add(new SocialProvider(key, defTitle, true));
    }

    /**
     * Returns the first value that is non-null, not blank after trimming and not the word null in
     * any letter case, and returns it untrimmed; a null last argument, as in the placeholder and
     * url calls, makes the result null when the earlier values are unusable.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) return null;
        for (String v : values) {
            if (v != null) {
                String t = v.trim();
                // A value reading null, such as a JSON null turned into text, counts as missing.
                if (!t.isEmpty() && !"null".equalsIgnoreCase(t)) return v;
            }
        }
        return null;
    }

    // ==================== Sub models ====================

    public static final class RecoveryConfig {
        private final boolean linkEnabled;
        private final boolean codeEnabled;

        public RecoveryConfig(boolean linkEnabled, boolean codeEnabled) {
            this.linkEnabled = linkEnabled;
            this.codeEnabled = codeEnabled;
        }

        public boolean isLinkEnabled() { return linkEnabled; }
        public boolean isCodeEnabled() { return codeEnabled; }
    }

    /**
     * Sign-up settings; null lists become empty, so getFields and getAgreements do not return
     * null.
     */
    public static final class SignUpConfig {
        private final List<SignUpField> fields;
        private final boolean emailEnabled;
        private final boolean emailConfirmation;
        private final boolean phoneEnabled;
        private final boolean phoneConfirmation;
        private final int passwordMinLength;
        private final List<Agreement> agreements;

        public SignUpConfig(@Nullable List<SignUpField> fields,
                            boolean emailEnabled,
                            boolean emailConfirmation,
                            boolean phoneEnabled,
                            boolean phoneConfirmation,
                            int passwordMinLength,
                            @Nullable List<Agreement> agreements) {
            this.fields = fields != null ? fields : Collections.emptyList();
            this.emailEnabled = emailEnabled;
            this.emailConfirmation = emailConfirmation;
            this.phoneEnabled = phoneEnabled;
            this.phoneConfirmation = phoneConfirmation;
            this.passwordMinLength = passwordMinLength;
            this.agreements = agreements != null ? agreements : Collections.emptyList();
        }

        @NonNull public List<SignUpField> getFields() { return fields; }
        public boolean isEmailEnabled() { return emailEnabled; }
        public boolean isEmailConfirmation() { return emailConfirmation; }
        public boolean isPhoneEnabled() { return phoneEnabled; }
        public boolean isPhoneConfirmation() { return phoneConfirmation; }
        public int getPasswordMinLength() { return passwordMinLength; }
        @NonNull public List<Agreement> getAgreements() { return agreements; }
    }

    /**
     * One extra sign-up input built from a fields entry; after fromSettings its id and label are
     * non-empty, and its placeholder may be null.
     */
    public static final class SignUpField {
        private final String id;
        private final String label;
        private final String type; // "input" unless set in config
        private final boolean required;
        @Nullable private final String placeholder;

        public SignUpField(@NonNull String id,
                           @NonNull String label,
                           @NonNull String type,
                           boolean required,
                           @Nullable String placeholder) {
            this.id = id;
            this.label = label;
            this.type = type;
            this.required = required;
            this.placeholder = placeholder;
        }

        @NonNull public String getId() { return id; }
        @NonNull public String getLabel() { return label; }
        @NonNull public String getType() { return type; }
        public boolean isRequired() { return required; }
        @Nullable public String getPlaceholder() { return placeholder; }
    }

    /**
     * A consent item from the agreements array; url is null when the settings give none.
     */
    public static final class Agreement {
        private final String id;
        private final String label;
        private final boolean required;
        @Nullable private final String url;

        public Agreement(@NonNull String id,
                         @NonNull String label,
                         boolean required,
                         @Nullable String url) {
            this.id = id;
            this.label = label;
            this.required = required;
            this.url = url;
        }

        @NonNull public String getId() { return id; }
        @NonNull public String getLabel() { return label; }
        public boolean isRequired() { return required; }
        @Nullable public String getUrl() { return url; }
    }

    /**
     * A social login entry whose id is the settings key; fromSettings creates these only with
     * enabled set to true.
     */
    public static final class SocialProvider {
        private final String id;
        private final String title;
        private final boolean enabled;

        public SocialProvider(@NonNull String id, @NonNull String title, boolean enabled) {
            this.id = id;
            this.title = title;
            this.enabled = enabled;
        }

        @NonNull public String getId() { return id; }
        @NonNull public String getTitle() { return title; }
        public boolean isEnabled() { return enabled; }
    }
}
