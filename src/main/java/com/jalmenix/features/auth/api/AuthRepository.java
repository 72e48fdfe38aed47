/*
 * Implements the app's account and session handling: sign-in, registration, verification codes,
 * password recovery, social sign-in, token refresh, device-session listing and logout. The request
 * methods build a URL-encoded form (or a GET), send it through ServerApi.requestJson, and read a
 * JSON reply whose success flag, tokens and messages may use several key spellings. Server
 * refusals mostly become small immutable result objects, while I/O and JSON errors propagate to
 * the caller. Tokens are kept either in the token store from AuthEnvironment, when remember-device
 * is on, or only in a static in-memory field for a session-only sign-in;
 * saveAuthorizedSessionInternal decides which. Listing and revoking device sessions retry once
 * after refreshAuthorization when the first call fails.
 */
package com.jalmenix.features.auth.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import com.jalmenix.core.network.ServerApi;
import com.jalmenix.features.auth.core.AuthEnvironment;
import com.jalmenix.features.auth.model.AuthInfoState;
import com.jalmenix.features.auth.model.AuthUiConfig;
import com.jalmenix.features.auth.model.AuthUser;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and the constructor is private. Mutable state lives in the two volatile
 * session fields, the private preferences file and the token store, so every call sees the same
 * session no matter which Context it is given.
 */
public final class AuthRepository {

    static {
        CookieManager current = null;
        CookieHandler handler = CookieHandler.getDefault();
        if (!(handler instanceof CookieManager)) {
            current = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
            CookieHandler.setDefault(current);
        }
    }

    /**
     * Every key below is stored in this one private preferences file, opened through prefs.
     */
    private static final String PREFS_NAME = "gx_auth";
    /**
     * This key is only ever removed here: saving a session, clearLocalSession and logout all
     * delete it, and nothing in this class reads it.
     */
    private static final String LEGACY_PREF_TOKEN = "auth_token";
    /**
     * Written only when a non-empty login is saved with a session. Neither clearLocalSession nor
     * logout removes it, so the last identifier stays available after sign-out.
     */
    private static final String PREF_LAST_LOGIN = "last_login";
    /**
     * Holds the random identifier created by installDeviceId on first use and then reused for
     * every request that carries device metadata.
     */
    private static final String PREF_DEVICE_ID = "install_device_id";
    /**
     * Read with a default of true, so remember-device is on until a caller passes false to one of
     * the sign-in methods or to setRememberDeviceEnabled.
     */
    private static final String PREF_REMEMBER_DEVICE = "remember_device";

    /**
     * Holds the bearer token only for a session-only sign-in. Persisted sessions set it back to
     * null, and getSavedToken reads this field first and falls back to the token store only while
     * it is empty. It is volatile so that a write on one thread is visible on the others.
     */
    private static volatile String sessionAuthorizationToken;
    private static volatile String sessionRefreshToken;

    /**
     * Sent as android_redirect_uri when a social sign-in starts. It is also the callback returned
     * when the server's reply names none.
     */
    private static final String ANDROID_CALLBACK_URI = "gxauth://callback";
    private static final int TIMEOUT_MS = 15000;

    private AuthRepository() {
    }

    /**
     * Same as the two-argument form with no cookie header.
     */
    public static AuthInfoState loadAuthInfo(Context context) throws IOException, JSONException {
        return loadAuthInfo(context, null);
    }

    /**
     * Tries two endpoints in turn and maps the first successful reply into an AuthInfoState. Both
     * requests carry the current bearer token, which may be an empty string when no session
     * exists.
     */
    public static AuthInfoState loadAuthInfo(Context context, String cookieHeader) throws IOException, JSONException {
        String token = getSavedToken(context);
        // tryGetJson turns any exception from this first request into null, so a network or parse
        // failure here falls through to the second endpoint instead of aborting.
        JSONObject authInfo = tryGetJson(context, AuthEnvironment.apiUrl(context,"/api/User/authInfo"), cookieHeader, token);
        if (isSuccess(authInfo)) {
            return mapAuthInfo(authInfo);
        }

        // Unlike the first attempt, errors from this request propagate to the caller.
        JSONObject settings = getJson(context, AuthEnvironment.apiUrl(context,"/api/User/auth/info"), cookieHeader, token);
        if (isSuccess(settings)) {
            return mapAuthInfo(settings);
        }

        // The error text comes from the second reply only. A null reply cannot reach this point,
        // because getJson would have thrown instead.
        throw new IOException(extractError(settings, "Не удалось загрузить настройки авторизации"));
    }

    /**
     * Fetches the full auth state and returns only its UI configuration. Any exception from
     * loadAuthInfo passes through unchanged.
     */
    public static AuthUiConfig loadAuthConfig(Context context) throws IOException, JSONException {
        return loadAuthInfo(context).getConfig();
    }

    /**
     * Uses the stored remember-device preference, which defaults to true.
     */
    public static LoginResult login(Context context, String email, String password) throws IOException, JSONException {
        return login(context, email, password, isRememberDeviceEnabled(context));
    }

    /**
     * Posts the credentials and, on success, saves the returned tokens through
     * saveAuthorizedSession. The remember-device preference is written before the request is sent,
     * so it keeps the new value even when sign-in fails or throws.
     */
    public static LoginResult login(Context context, String email, String password, boolean rememberDevice) throws IOException, JSONException {
        setRememberDeviceEnabled(context, rememberDevice);
        // A LinkedHashMap keeps insertion order, and buildFormBody writes the fields in that
        // order.
        Map<String, String> fields = new LinkedHashMap<String, String>();
        fields.put("login", email);
        fields.put("pass", password);
        appendAndroidClientMetadata(context, fields);
        // The policy flags are added after the metadata, so they replace any same-named values
        // already in the map.
        appendRememberDevicePolicy(fields, rememberDevice);
        JSONObject response = postForm(context, AuthEnvironment.apiUrl(context,"/api/user/auth"), fields);
        if (!isSuccess(response)) {
            return LoginResult.failure(extractError(response, "Ошибка авторизации"));
        }

        JSONObject data = response.optJSONObject("data");
        // Prefers the redirect inside data over one at the top level. startSocialAuth uses the
        // opposite order.
        String redirect = firstNonEmpty(optString(data, "redirect"), optString(response, "redirect"));
        String authorizationToken = extractAuthorizationToken(response, data);
        // A reply that reports success but carries no bearer token still counts as a failure, and
        // nothing is saved in that case.
        if (authorizationToken == null) {
            return LoginResult.failure("Сервер не вернул bearer-токен авторизации");
        }

        String refreshToken = extractRefreshToken(response, data);
        // The server's answer wins when it states remember_device, so a request with true can
        // still end up as a session-only sign-in.
        boolean rememberedDevice = extractRememberDevice(response, data, rememberDevice);
        // Picks the first non-blank of data.message, data.warning, message and warning.
        String message = firstNonEmpty(optString(data, "message"), optString(data, "warning"), optString(response, "message"), optString(response, "warning"));
        // Saving also rewrites the remember-device preference with the server's final value.
        saveAuthorizedSession(context, email, authorizationToken, refreshToken, rememberedDevice);
        return LoginResult.success(email, message, redirect, authorizationToken);
    }

    /**
     * Uses the stored remember-device preference.
     */
    public static RegisterResult register(Context context, Map<String, String> form) throws IOException, JSONException {
        return register(context, form, isRememberDeviceEnabled(context));
    }

    /**
     * Registers with the caller's form fields and saves the session on success, in the same way
     * login does.
     */
    public static RegisterResult register(Context context, Map<String, String> form, boolean rememberDevice) throws IOException, JSONException {
        setRememberDeviceEnabled(context, rememberDevice);
        // Copies the caller's form, so the metadata and flag entries added below never appear in
        // the map the caller passed in.
        Map<String, String> fields = new LinkedHashMap<String, String>(form);
        appendAndroidClientMetadata(context, fields);
        appendRememberDevicePolicy(fields, rememberDevice);
        JSONObject response = postForm(context, AuthEnvironment.apiUrl(context,"/api/User/register"), fields);
        if (!isSuccess(response)) {
            return RegisterResult.failure(extractError(response, "Ошибка регистрации"));
        }

        JSONObject data = response.optJSONObject("data");
        String redirect = firstNonEmpty(optString(data, "redirect"), optString(response, "redirect"));
        String authorizationToken = extractAuthorizationToken(response, data);
        String refreshToken = extractRefreshToken(response, data);
        boolean rememberedDevice = extractRememberDevice(response, data, rememberDevice);
        String message = firstNonEmpty(optString(data, "message"), optString(data, "warning"), optString(response, "message"), optString(response, "warning"));
        // The token check happens after all other values are parsed, but the outcome matches
        // login: no token means a failure result and no saved session.
        if (authorizationToken == null) {
            return RegisterResult.failure("Сервер не вернул bearer-токен авторизации");
        }

        // Takes the first non-blank of email, phone, login and name. The trailing empty string is
        // itself skipped by firstNonEmpty, so when none of the four is present the identifier is
        // null and the stored last login is left unchanged.
        String identifier = firstNonEmpty(fields.get("email"), fields.get("phone"), fields.get("login"), fields.get("name"), "");
        saveAuthorizedSession(context, identifier, authorizationToken, refreshToken, rememberedDevice);
        return RegisterResult.success(identifier, message, redirect, authorizationToken);
    }

    /**
     * The send-code methods go through postCodeRequest and return a message, a session string and
     * a countdown in seconds. The confirm methods go through postActionRequest. None of these
     * requests carries a bearer token or device metadata.
     */
    public static CodeDispatchResult sendEmailCode(Context context, String email) throws IOException, JSONException {
        return postCodeRequest(context,"/api/User/email/sendVerificationCode", mapOf("email", email), "Не удалось отправить код на e-mail");
    }

    public static ActionResult confirmEmailCode(Context context, String email, String code) throws IOException, JSONException {
        return postActionRequest(context,"/api/User/email/confirmVerificationCode", mapOf("email", email, "code", code), "Код e-mail не подтверждён");
    }

    public static CodeDispatchResult sendPhoneCode(Context context, String phone) throws IOException, JSONException {
        return postCodeRequest(context,"/api/User/phone/sendVerificationCode", mapOf("phone", phone), "Не удалось отправить код на телефон");
    }

    public static ActionResult confirmPhoneCode(Context context, String phone, String code) throws IOException, JSONException {
        return postActionRequest(context,"/api/User/phone/confirmVerificationCode", mapOf("phone", phone, "code", code), "Код телефона не подтверждён");
    }

    public static CodeDispatchResult recoverySendCode(Context context, String email) throws IOException, JSONException {
        return postCodeRequest(context,"/api/User/passwordRecovery/sendCode", mapOf("email", email), "Не удалось отправить код восстановления");
    }

    /**
     * Sends email, code and session unchanged. mapOf turns any null argument into an empty field
     * instead of dropping it.
     */
    public static ActionResult recoveryConfirmCode(Context context, String email, String code, String session) throws IOException, JSONException {
        return postActionRequest(context,"/api/User/passwordRecovery/confirmCode", mapOf("email", email, "code", code, "session", session), "Код восстановления не подтверждён");
    }

    /**
     * Both password values are sent to the server as given; they are not compared with each other
     * here.
     */
    public static ActionResult recoverySetNewPassword(Context context, String email, String session, String password, String confirmPassword) throws IOException, JSONException {
        return postActionRequest(
                context,
                "/api/User/passwordRecovery/setNewPassword",
                mapOf(
                        "email", email,
                        "session", session,
                        "password", password,
                        "confirm_password", confirmPassword
                ),
                "Не удалось сохранить новый пароль"
        );
    }

    /**
     * Uses the stored remember-device preference.
     */
    public static SocialStartResult startSocialAuth(Context context, String provider) throws IOException, JSONException {
        return startSocialAuth(context, provider, isRememberDeviceEnabled(context));
    }

    /**
     * Asks the server for a provider sign-in URL. No session is saved at this step, because tokens
     * only arrive later through exchangeSocialHandoff.
     */
    public static SocialStartResult startSocialAuth(Context context, String provider, boolean rememberDevice) throws IOException, JSONException {
        setRememberDeviceEnabled(context, rememberDevice);
        // client_type is already set here, so appendAndroidClientMetadata keeps this value rather
        // than adding its default.
        Map<String, String> fields = mapOf(
                "origin", AuthEnvironment.getHost(context),
                "client_type", "android",
                "redirect_mode", "android_handoff",
                "android_redirect_uri", ANDROID_CALLBACK_URI
        );
        appendAndroidClientMetadata(context, fields);
        appendRememberDevicePolicy(fields, rememberDevice);
        // The provider name becomes a path segment as given, with no encoding.
        JSONObject response = postForm(context, AuthEnvironment.apiUrl(context,"/api/user/social/" + provider + "/start"), fields);
        if (!isSuccess(response)) {
            return SocialStartResult.failure(provider, extractError(response, "Не удалось начать вход через " + provider));
        }

        JSONObject data = response.optJSONObject("data");
        // The top-level redirect is checked before the one in data.
        String redirect = firstNonEmpty(optString(response, "redirect"), optString(data, "redirect"));
        // Without a URL to open, this counts as a failure even though the server reported success.
        if (redirect == null || redirect.trim().isEmpty()) {
            return SocialStartResult.failure(provider, "Сервер не вернул ссылку авторизации");
        }
        String state = firstNonEmpty(optString(response, "state"), optString(data, "state"));
        // Falls back to the built-in callback URI when the reply names no android_redirect_uri.
        String callbackUri = firstNonEmpty(optString(response, "android_redirect_uri"), optString(data, "android_redirect_uri"), ANDROID_CALLBACK_URI);
        return SocialStartResult.success(provider, redirect, state, callbackUri);
    }

    /**
     * Uses the stored remember-device preference.
     */
    public static SocialHandoffResult exchangeSocialHandoff(Context context, String ticket, String state, String provider) throws IOException, JSONException {
        return exchangeSocialHandoff(context, ticket, state, provider, isRememberDeviceEnabled(context));
    }

    /**
     * Trades the ticket and state received on the callback for bearer and refresh tokens, then
     * saves them the same way login does.
     */
    public static SocialHandoffResult exchangeSocialHandoff(Context context, String ticket, String state, String provider, boolean rememberDevice) throws IOException, JSONException {
        setRememberDeviceEnabled(context, rememberDevice);
        Map<String, String> fields = mapOf(
                "ticket", ticket,
                "state", state,
                "provider", provider,
                "client_type", "android"
        );
        appendAndroidClientMetadata(context, fields);
        appendRememberDevicePolicy(fields, rememberDevice);
        // Sent without a bearer token, like the other sign-in requests.
        JSONObject response = postForm(context, AuthEnvironment.apiUrl(context,"/api/User/auth/handoff"), fields);
        if (!isSuccess(response)) {
            return SocialHandoffResult.failure(extractError(response, "Не удалось завершить вход через внешний провайдер"));
        }

        JSONObject data = response.optJSONObject("data");
        String authorizationToken = extractAuthorizationToken(response, data);
        if (authorizationToken == null) {
            return SocialHandoffResult.failure("Сервер не вернул bearer-токен авторизации");
        }

        String redirect = firstNonEmpty(optString(data, "redirect"), optString(response, "redirect"));
        // The login may be null; saveAuthorizedSessionInternal then keeps the previously stored
        // last login.
        String login = extractLogin(response, data);
        String refreshToken = extractRefreshToken(response, data);
        boolean rememberedDevice = extractRememberDevice(response, data, rememberDevice);
        saveAuthorizedSession(context, login, authorizationToken, refreshToken, rememberedDevice);
        // The result carries the remember-device value the server decided on, not the one the
        // caller requested.
        return SocialHandoffResult.success(login, redirect, authorizationToken, refreshToken, rememberedDevice);
    }

    /**
     * Exchanges the saved refresh token for a new bearer token and stores the new pair.
     */
    public static RefreshResult refreshAuthorization(Context context) throws IOException, JSONException {
        String refreshToken = getSavedRefreshToken(context);
        // Passing one value to firstNonEmpty serves as a blank check: null, whitespace and the
        // text null all count as missing.
        if (firstNonEmpty(refreshToken) == null) {
            return RefreshResult.failure("Refresh-токен отсутствует");
        }

        // No remember-device flags are sent here. The result is always saved as a remembered
        // session below.
        Map<String, String> fields = mapOf(
                "refresh_token", refreshToken,
                "client_type", "android"
        );
        appendAndroidClientMetadata(context, fields);
        JSONObject response = postForm(context, AuthEnvironment.apiUrl(context,"/api/User/auth/refresh"), fields);
        if (!isSuccess(response)) {
            return RefreshResult.failure(extractError(response, "Не удалось обновить авторизацию"));
        }

        JSONObject data = response.optJSONObject("data");
        String authorizationToken = extractAuthorizationToken(response, data);
        String newRefreshToken = extractRefreshToken(response, data);
        if (authorizationToken == null) {
            return RefreshResult.failure("Сервер не вернул bearer-токен авторизации");
        }
        // Passing true persists the tokens and turns the remember-device preference on. The saved
        // login is passed back, so an empty saved login simply stays empty.
        saveAuthorizedSession(context, getSavedLogin(context), authorizationToken, newRefreshToken, true);
        // When the reply carries no rotated refresh token, the stored one is cleared. The next
        // call then returns the missing-token failure instead of reusing the old token.
        if (firstNonEmpty(newRefreshToken) == null) {
            try {
                AuthEnvironment.getTokenStore().clearRefreshToken(context.getApplicationContext());
            } catch (IOException ignored) {
            }
        }
        return RefreshResult.success(authorizationToken, newRefreshToken);
    }

    /**
     * Loads the account's device sessions with the current bearer token and maps each entry into
     * an AuthTokenSession.
     */
    public static List<AuthTokenSession> listAuthTokens(Context context) throws IOException, JSONException {
        JSONObject response = getJson(context, AuthEnvironment.apiUrl(context,"/api/User/auth/tokens"), null, getSavedToken(context));
        if (!isSuccess(response)) {
            // Makes one retry: only when the first request fails and a refresh token exists, and
            // only after refreshAuthorization succeeds. The second request reads the token again
            // so it uses the refreshed value.
            RefreshResult refresh = null;
            if (firstNonEmpty(getSavedRefreshToken(context)) != null) {
                refresh = refreshAuthorization(context);
            }
            if (refresh != null && refresh.success) {
                response = getJson(context, AuthEnvironment.apiUrl(context,"/api/User/auth/tokens"), null, getSavedToken(context));
            }
        }
        // Still failing after the optional retry means an IOException, which differs from the
        // result-object style used by the sign-in methods.
        if (!isSuccess(response)) {
            throw new IOException(extractError(response, "Не удалось загрузить активные устройства"));
        }

        JSONObject data = response.optJSONObject("data");
        // The top-level tokens array wins; the one inside data is used only when the top level has
        // none.
        JSONArray tokens = response.optJSONArray("tokens");
        if (tokens == null && data != null) {
            tokens = data.optJSONArray("tokens");
        }

        List<AuthTokenSession> items = new ArrayList<AuthTokenSession>();
        if (tokens != null) {
            for (int i = 0; i < tokens.length(); i++) {
                // Entries that are not JSON objects are skipped. An empty or missing array gives
                // an empty list, not an error.
                JSONObject item = tokens.optJSONObject(i);
                if (item != null) {
                    items.add(new AuthTokenSession(item));
                }
            }
        }
        return items;
    }

    /**
     * Revokes one device session by its numeric id, using the same single refresh-and-retry
     * pattern as listAuthTokens.
     */
    public static ActionResult revokeAuthToken(Context context, long tokenId) throws IOException, JSONException {
        // Zero and negative ids are rejected locally, without a request.
        if (tokenId <= 0L) {
            return ActionResult.failure("Некорректный идентификатор сессии");
        }
        // Sent with the bearer token, unlike the sign-in requests.
        JSONObject response = postForm(context,
                AuthEnvironment.apiUrl(context,"/api/User/auth/token/revoke"),
                mapOf("token_id", String.valueOf(tokenId)),
                getSavedToken(context)
        );
        if (!isSuccess(response)) {
            RefreshResult refresh = null;
            if (firstNonEmpty(getSavedRefreshToken(context)) != null) {
                refresh = refreshAuthorization(context);
            }
            if (refresh != null && refresh.success) {
                response = postForm(context,
                        AuthEnvironment.apiUrl(context,"/api/User/auth/token/revoke"),
                        mapOf("token_id", String.valueOf(tokenId)),
                        getSavedToken(context)
                );
            }
        }
        if (!isSuccess(response)) {
            return ActionResult.failure(extractError(response, "Не удалось отозвать устройство"));
        }
        JSONObject data = response.optJSONObject("data");
        // Falls back to a fixed confirmation text when the reply has no message.
        return ActionResult.success(firstNonEmpty(optString(data, "message"), optString(response, "message"), "Устройство отозвано"));
    }

    /**
     * Tells the server to end the session, and always drops the local tokens whether or not that
     * call succeeds.
     */
    public static LogoutResult logout(Context context, String currentPage) throws IOException, JSONException {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        // A null page is sent as an empty field.
        fields.put("current_page", valueOrEmpty(currentPage));
        JSONObject response;
        try {
            // The token argument is read before the finally block runs, so the request still
            // carries the session being ended.
            response = postForm(context, AuthEnvironment.apiUrl(context,"/api/User/logout"), fields, getSavedToken(context));
        } finally {
            // Runs even when postForm throws. The session is gone locally and the exception still
            // reaches the caller.
            clearHostAuthorizationToken(context);
            clearLocalSession(context);
        }
        // A server-side refusal is reported only after the local session has already been cleared.
        if (!isSuccess(response)) {
            return LogoutResult.failure(extractError(response, "Не удалось выйти из аккаунта"));
        }
        // Prefers the redirect inside data over the top-level one.
        return LogoutResult.success(firstNonEmpty(optString(response.optJSONObject("data"), "redirect"), optString(response, "redirect")));
    }

    /**
     * Drops the in-memory tokens and the legacy key only. The token store, the last login and the
     * device id are kept; logout also clears the token store through clearHostAuthorizationToken.
     */
    public static void clearLocalSession(Context context) {
        sessionAuthorizationToken = null;
        sessionRefreshToken = null;
        prefs(context).edit().remove(LEGACY_PREF_TOKEN).apply();
    }

    /**
     * Returns an empty string when no login was ever saved.
     */
    public static String getSavedLogin(Context context) {
        return prefs(context).getString(PREF_LAST_LOGIN, "");
    }

    /**
     * The in-memory token of a session-only sign-in wins. Otherwise the token store is read, and a
     * missing value or an IOException gives an empty string, never null.
     */
    public static String getSavedToken(Context context) {
        String runtimeToken = firstNonEmpty(sessionAuthorizationToken);
        if (runtimeToken != null) {
            return runtimeToken;
        }
        try {
            return valueOrEmpty(firstNonEmpty(AuthEnvironment.getTokenStore().readAuthorizationToken(context.getApplicationContext())));
        } catch (IOException ignored) {
            return "";
        }
    }

    /**
     * Same lookup order and empty-string result as getSavedToken, applied to the refresh token.
     */
    public static String getSavedRefreshToken(Context context) {
        String runtimeToken = firstNonEmpty(sessionRefreshToken);
        if (runtimeToken != null) {
            return runtimeToken;
        }
        try {
            return valueOrEmpty(firstNonEmpty(AuthEnvironment.getTokenStore().readRefreshToken(context.getApplicationContext())));
        } catch (IOException ignored) {
            return "";
        }
    }

    /**
     * Defaults to true when the preference was never written.
     */
    public static boolean isRememberDeviceEnabled(Context context) {
        return prefs(context).getBoolean(PREF_REMEMBER_DEVICE, true);
    }

    /**
     * apply() writes asynchronously, but later reads in this process already see the new value.
     */
    public static void setRememberDeviceEnabled(Context context, boolean rememberDevice) {
        prefs(context).edit().putBoolean(PREF_REMEMBER_DEVICE, rememberDevice).apply();
    }

    /**
     * True whenever no in-memory token is held. That covers both persisted sessions and having no
     * session at all.
     */
    public static boolean isCurrentSessionRemembered(Context context) {
        return firstNonEmpty(sessionAuthorizationToken) == null;
    }

    /**
     * Copies cookies from a Cookie-style header into the default cookie store, all bound to the
     * configured host. It does nothing when the header is blank or the default handler is not a
     * CookieManager.
     */
    public static void adoptCookieHeader(Context context, String cookieHeader) {
        if (cookieHeader == null || cookieHeader.trim().isEmpty()) {
            return;
        }
        CookieHandler handler = CookieHandler.getDefault();
        if (!(handler instanceof CookieManager)) {
            return;
        }
        CookieStore store = ((CookieManager) handler).getCookieStore();
        // getHost must give a URI string; its host part becomes the domain of cookies that carry
        // none.
        URI baseUri = URI.create(AuthEnvironment.getHost(context));
        // Splits on semicolons, so a header such as a=1; b=2 yields two separate cookies.
        String[] parts = cookieHeader.split(";");
        for (String part : parts) {
            String value = part == null ? "" : part.trim();
            // Skips fragments without an equals sign, such as flag words.
            if (value.isEmpty() || !value.contains("=")) {
                continue;
            }
            try {
                List<HttpCookie> cookies = HttpCookie.parse(value);
                for (HttpCookie httpCookie : cookies) {
                    // Cookies parsed from a plain name=value pair usually lack a domain and path.
                    // They get the host and the root path, so they match every request to that
                    // host.
                    if (httpCookie.getDomain() == null || httpCookie.getDomain().trim().isEmpty()) {
                        httpCookie.setDomain(baseUri.getHost());
                    }
                    if (httpCookie.getPath() == null || httpCookie.getPath().trim().isEmpty()) {
                        httpCookie.setPath("/");
                    }
                    store.add(baseUri, httpCookie);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Always persists the token, whatever the stored preference, and keeps any refresh token
     * already in the store because overwriteRefreshToken is false. The preference itself is not
     * changed.
     */
    public static void saveAuthorizedSession(Context context, String login, String authorizationToken) {
        saveAuthorizedSessionInternal(context, login, authorizationToken, null, false, true);
    }

    /**
     * Follows the stored remember-device preference without changing it. A null refresh token
     * clears the stored one.
     */
    public static void saveAuthorizedSession(Context context, String login, String authorizationToken, String refreshToken) {
        saveAuthorizedSessionInternal(context, login, authorizationToken, refreshToken, true, isRememberDeviceEnabled(context));
    }

    /**
     * Writes the preference first, then saves. This is the overload the sign-in and refresh
     * methods use.
     */
    public static void saveAuthorizedSession(Context context, String login, String authorizationToken, String refreshToken, boolean rememberDevice) {
        setRememberDeviceEnabled(context, rememberDevice);
        saveAuthorizedSessionInternal(context, login, authorizationToken, refreshToken, true, rememberDevice);
    }

    /**
     * Central place where a new session is recorded: it updates preferences, then either holds the
     * token in memory or writes it to the token store.
     */
    private static void saveAuthorizedSessionInternal(Context context, String login, String authorizationToken, String refreshToken, boolean overwriteRefreshToken, boolean rememberDevice) {
        String normalizedToken = firstNonEmpty(authorizationToken);
        // A blank token leaves everything untouched, including the last login and any existing
        // session.
        if (normalizedToken == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        SharedPreferences prefs = prefs(appContext);
        // Clears the legacy key on every save, so it never coexists with a new session.
        SharedPreferences.Editor editor = prefs.edit().remove(LEGACY_PREF_TOKEN);
        String normalizedLogin = firstNonEmpty(login);
        if (normalizedLogin != null) {
            editor.putString(PREF_LAST_LOGIN, normalizedLogin);
        }
        // The preference edit is committed before the tokens are handled, so the last login is
        // recorded even if the token store fails below.
        editor.apply();

        // Session-only mode: the bearer token lives only in memory, no refresh token is kept, and
        // the persistent copies are wiped. The session therefore ends when the process dies.
        if (!rememberDevice) {
            sessionAuthorizationToken = normalizedToken;
            sessionRefreshToken = null;
            clearPersistentTokenStore(appContext);
            return;
        }

        // Persistent mode: clearing the memory fields makes getSavedToken and getSavedRefreshToken
        // read from the store.
        sessionAuthorizationToken = null;
        sessionRefreshToken = null;
        try {
            // A store failure is swallowed. The session is then held nowhere, and getSavedToken
            // returns an empty string.
            AuthEnvironment.getTokenStore().saveAuthorizationToken(appContext, normalizedLogin, normalizedToken);
        } catch (IOException ignored) {
        }

        String normalizedRefreshToken = firstNonEmpty(refreshToken);
        try {
            // A new refresh token replaces the stored one. Without one, the stored token is
            // cleared only when overwriteRefreshToken is true; the two-argument overload passes
            // false.
            if (normalizedRefreshToken != null) {
                AuthEnvironment.getTokenStore().saveRefreshToken(appContext, normalizedLogin, normalizedRefreshToken);
            } else if (overwriteRefreshToken) {
                AuthEnvironment.getTokenStore().clearRefreshToken(appContext);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Drops both in-memory tokens and wipes the token store. logout calls it before
     * clearLocalSession.
     */
    private static void clearHostAuthorizationToken(Context context) {
        sessionAuthorizationToken = null;
        sessionRefreshToken = null;
        clearPersistentTokenStore(context);
    }

    /**
     * Each clear has its own try, so a failure clearing the bearer token still lets the refresh
     * token be cleared.
     */
    private static void clearPersistentTokenStore(Context context) {
        Context appContext = context.getApplicationContext();
        try {
            AuthEnvironment.getTokenStore().clearAuthorizationToken(appContext);
        } catch (IOException ignored) {
        }
        try {
            AuthEnvironment.getTokenStore().clearRefreshToken(appContext);
        } catch (IOException ignored) {
        }
    }

    /**
     * Adds three flags derived from one boolean. true gives remember_device=1,
     * issue_refresh_token=1 and session_only=0, and false gives 0, 0 and 1; existing values for
     * these keys are replaced.
     */
    private static void appendRememberDevicePolicy(Map<String, String> fields, boolean rememberDevice) {
        if (fields == null) {
            return;
        }
        fields.put("remember_device", rememberDevice ? "1" : "0");
        fields.put("issue_refresh_token", rememberDevice ? "1" : "0");
        fields.put("session_only", rememberDevice ? "0" : "1");
    }

    /**
     * Adds device and app details to a request. Every key except platform keeps a non-blank value
     * the caller already set; otherwise the computed value is used.
     */
    private static void appendAndroidClientMetadata(Context context, Map<String, String> fields) {
        if (fields == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        String packageName = appContext.getPackageName();
        // firstNonEmpty returns the caller's value when it is non-blank, so client_type set
        // earlier, as in startSocialAuth, survives.
        fields.put("client_type", firstNonEmpty(fields.get("client_type"), "android"));
        fields.put("platform", "android");
        // installDeviceId creates and stores the id on first use, so adding metadata can write to
        // preferences.
        fields.put("device_id", firstNonEmpty(fields.get("device_id"), installDeviceId(appContext)));
        fields.put("device_name", firstNonEmpty(fields.get("device_name"), androidDeviceName()));
        fields.put("device_type", firstNonEmpty(fields.get("device_type"), androidDeviceType(appContext)));
        fields.put("os_name", firstNonEmpty(fields.get("os_name"), "Android"));
        fields.put("os_version", firstNonEmpty(fields.get("os_version"), androidOsVersion()));
        // cleanBuildValue may return null. The key is then stored with a null value, which
        // buildFormBody sends as an empty field.
        fields.put("manufacturer", firstNonEmpty(fields.get("manufacturer"), cleanBuildValue(Build.MANUFACTURER)));
        fields.put("model", firstNonEmpty(fields.get("model"), cleanBuildValue(Build.MODEL)));
        fields.put("locale", firstNonEmpty(fields.get("locale"), currentLocaleTag()));
        fields.put("package_name", firstNonEmpty(fields.get("package_name"), packageName));
        fields.put("app_id", firstNonEmpty(fields.get("app_id"), packageName));
        try {
            // Failure to read package info leaves both version fields out rather than failing the
            // request.
            PackageInfo info = appContext.getPackageManager().getPackageInfo(packageName, 0);
            if (info.versionName != null) {
                fields.put("app_version", firstNonEmpty(fields.get("app_version"), info.versionName));
            }
            // versionCode is the int form of the version; for example 42 is sent as the text 42.
            fields.put("app_version_code", firstNonEmpty(fields.get("app_version_code"), String.valueOf(info.versionCode)));
        } catch (Exception ignored) {
        }
        // The signing digest is added only when it could be computed.
        String signature = packageSignatureSha256(appContext, packageName);
        if (signature != null) {
            fields.put("signature_sha256", firstNonEmpty(fields.get("signature_sha256"), signature));
        }
    }

    /**
     * Appends a value as a new line and skips blank values. Appending A then an empty value then B
     * gives A, a newline, then B, with no empty line between.
     */
    private static void appendLine(StringBuilder builder, String value) {
        String normalized = firstNonEmpty(value);
        if (normalized == null) {
            return;
        }
        if (builder.length() > 0) {
            builder.append('\n');
        }
        builder.append(normalized);
    }

    /**
     * Builds a display name from the build's manufacturer and model and avoids repeating the
     * maker's name. Manufacturer Acme with model Phone 5 gives Acme Phone 5, while model acme
     * Phone 5 stays as it is because it already starts with the maker's name, ignoring case.
     */
    private static String androidDeviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        String model = Build.MODEL == null ? "" : Build.MODEL.trim();
        String combined;
        if (manufacturer.isEmpty() || model.toLowerCase(Locale.ROOT).startsWith(manufacturer.toLowerCase(Locale.ROOT))) {
            combined = model;
        } else {
            combined = (manufacturer + " " + model).trim();
        }
        // When both manufacturer and model are empty, the fixed name Android device is used.
        return firstNonEmpty(combined, "Android device");
    }

    /**
     * Checks in a fixed order: watch, then television or leanback, then automotive, then a large
     * or extra-large screen. A TV that also reports a large screen is therefore labelled tv, and
     * anything unmatched or failing is labelled phone.
     */
    private static String androidDeviceType(Context context) {
        try {
            android.content.pm.PackageManager pm = context.getPackageManager();
            if (pm.hasSystemFeature("android.hardware.type.watch")) {
                return "wearable";
            }
            if (pm.hasSystemFeature("android.hardware.type.television")
                    || pm.hasSystemFeature("android.software.leanback")) {
                return "tv";
            }
            if (pm.hasSystemFeature("android.hardware.type.automotive")) {
                return "automotive";
            }
            // The mask keeps only the size bits of screenLayout, so it can be compared with the
            // size constants.
            int screen = context.getResources().getConfiguration().screenLayout
                    & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK;
            if (screen == android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE
                    || screen == android.content.res.Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                return "tablet";
            }
        } catch (Exception ignored) {
        }
        return "phone";
    }

    /**
     * Uses the release string unless it is blank or unknown. In that case the SDK level is sent as
     * text, for example 34.
     */
    private static String androidOsVersion() {
        String release = cleanBuildValue(Build.VERSION.RELEASE);
        return release == null ? String.valueOf(Build.VERSION.SDK_INT) : release;
    }

    /**
     * Treats blank, the text null and unknown (any case) as missing, so placeholder build values
     * are never sent.
     */
    private static String cleanBuildValue(String value) {
        String normalized = firstNonEmpty(value);
        if (normalized == null || "unknown".equalsIgnoreCase(normalized)) {
            return null;
        }
        return normalized;
    }

    /**
     * Produces a BCP 47 tag such as en-US.
     */
    private static String currentLocaleTag() {
        Locale locale = Locale.getDefault();
        return locale == null ? null : locale.toLanguageTag();
    }

    /**
     * Returns the lowercase hex SHA-256 of the app's first signing certificate, or null when the
     * certificates cannot be read.
     */
    private static String packageSignatureSha256(Context context, String packageName) {
        try {
            android.content.pm.PackageManager pm = context.getPackageManager();
            Signature[] signatures = null;
            // API 28 and later use signingInfo. With several signers the current APK signers are
            // used, and otherwise the signing certificate history is used; only the first entry of
            // either array is hashed.
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                if (info.signingInfo == null) {
                    return null;
                }
                signatures = info.signingInfo.hasMultipleSigners()
                        ? info.signingInfo.getApkContentsSigners()
                        : info.signingInfo.getSigningCertificateHistory();
            } else {
                // Older API levels read the signatures array directly.
                PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                signatures = info.signatures;
            }
            if (signatures == null || signatures.length == 0 || signatures[0] == null) {
                return null;
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return bytesToHex(digest.digest(signatures[0].toByteArray()));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Writes each byte as two lowercase hex digits, high half first. The byte 0x3f becomes 3 then
     * f, so a 32-byte SHA-256 digest gives 64 characters; null or empty input gives null.
     */
    private static String bytesToHex(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        char[] out = new char[bytes.length * 2];
        char[] alphabet = "0123456789abcdef".toCharArray();
        for (int i = 0; i < bytes.length; i++) {
            // The mask turns a negative signed byte into its 0 to 255 value before the shift.
            int value = bytes[i] & 0xff;
            int index = i * 2;
            out[index] = alphabet[value >>> 4];
            out[index + 1] = alphabet[value & 0x0f];
        }
        return new String(out);
    }

    /**
     * Returns the stored install id, or creates a random UUID, stores it and returns it. Two
     * threads on a first run could each create one; the value stored last is the one later calls
     * read.
     */
    private static String installDeviceId(Context context) {
        SharedPreferences prefs = prefs(context);
        String existing = firstNonEmpty(prefs.getString(PREF_DEVICE_ID, null));
        if (existing != null) {
            return existing;
        }
        String created = UUID.randomUUID().toString();
        prefs.edit().putString(PREF_DEVICE_ID, created).apply();
        return created;
    }

    /**
     * Opens the private preferences file through the given Context; callers pass either the
     * original Context or its application context.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads settings, registered (default false) and user from one reply; absent objects are
     * passed to the model factories as null.
     */
    private static AuthInfoState mapAuthInfo(JSONObject source) {
        JSONObject settings = source.optJSONObject("settings");
        AuthUiConfig config = AuthUiConfig.fromSettings(settings);
        boolean registered = source.optBoolean("registered", false);
        AuthUser currentUser = AuthUser.fromJson(source.optJSONObject("user"));
        return new AuthInfoState(config, registered, currentUser);
    }

    /**
     * Shared handler for the send-code endpoints. It sends no bearer token and returns the
     * message, the session and a countdown.
     */
    private static CodeDispatchResult postCodeRequest(Context context, String path, Map<String, String> fields, String fallbackError) throws IOException, JSONException {
        JSONObject response = postForm(context, AuthEnvironment.apiUrl(context,path), fields);
        if (!isSuccess(response)) {
            return CodeDispatchResult.failure(extractError(response, fallbackError));
        }

        JSONObject data = response.optJSONObject("data");
        // Prefers data.text, then data.message, then the top-level message and warning.
        String message = firstNonEmpty(optString(data, "text"), optString(data, "message"), optString(response, "message"), optString(response, "warning"));
        String session = firstNonEmpty(optString(response, "session"), optString(data, "session"));
        // Takes the first positive value among the top-level timeoutPeriod, the one in data, and
        // 60. A top level of 0 with data 120 gives 120, and when both are missing or zero the
        // result is 60.
        int timeout = firstPositiveInt(
                response.optInt("timeoutPeriod", 0),
                data != null ? data.optInt("timeoutPeriod", 0) : 0,
                60
        );
        return CodeDispatchResult.success(message, session, timeout);
    }

    /**
     * Shared handler for confirm-style endpoints. A success reply with no message gives a success
     * result whose message is null.
     */
    private static ActionResult postActionRequest(Context context, String path, Map<String, String> fields, String fallbackError) throws IOException, JSONException {
        JSONObject response = postForm(context, AuthEnvironment.apiUrl(context,path), fields);
        if (!isSuccess(response)) {
            return ActionResult.failure(extractError(response, fallbackError));
        }

        JSONObject data = response.optJSONObject("data");
        return ActionResult.success(firstNonEmpty(optString(data, "text"), optString(data, "message"), optString(response, "message"), optString(response, "warning")));
    }

    /**
     * Any exception becomes null, and isSuccess treats null as failure.
     */
    private static JSONObject tryGetJson(Context context, String path, String cookieHeader, String authorizationToken) {
        try {
            return getJson(context, path, cookieHeader, authorizationToken);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * GET request carrying optional cookies and bearer token. A null Context is passed on as null
     * instead of failing here.
     */
    private static JSONObject getJson(Context context, String path, String cookieHeader, String authorizationToken) throws IOException, JSONException {
        ServerApi.Options options = new ServerApi.Options();
        options.method = "GET";
        options.cookieHeader = cookieHeader;
        options.token = authorizationToken;
        return ServerApi.requestJson(context == null ? null : context.getApplicationContext(), path, options);
    }

    /**
     * Unauthenticated form post; the token option stays null.
     */
    private static JSONObject postForm(Context context, String path, Map<String, String> fields) throws IOException, JSONException {
        return postForm(context, path, fields, null);
    }

    /**
     * Posts the fields as a UTF-8, URL-encoded body with an optional bearer token. ServerApi
     * parses the reply into a JSONObject.
     */
    private static JSONObject postForm(Context context, String path, Map<String, String> fields, String authorizationToken) throws IOException, JSONException {
        ServerApi.Options options = new ServerApi.Options();
        options.method = "POST";
        options.contentType = "application/x-www-form-urlencoded";
        options.token = authorizationToken;
        options.body = buildFormBody(fields).getBytes(StandardCharsets.UTF_8);
        return ServerApi.requestJson(context == null ? null : context.getApplicationContext(), path, options);
    }

    /**
     * Joins encoded pairs with an ampersand in the map's order. {login: a b, pass: null} becomes
     * login=a+b&pass=, since URLEncoder turns spaces into plus signs and null values are sent
     * empty.
     */
    private static String buildFormBody(Map<String, String> fields) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8.name()))
                    .append('=')
                    .append(URLEncoder.encode(valueOrEmpty(entry.getValue()), StandardCharsets.UTF_8.name()));
        }
        return body.toString();
    }

    /**
     * Builds an ordered map from alternating keys and values. A trailing key without a value is
     * dropped, and a null value becomes an empty string, so mapOf(email, null) gives {email:
     * empty}.
     */
    private static Map<String, String> mapOf(String... values) {
        LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
        if (values == null) {
            return result;
        }
        for (int i = 0; i + 1 < values.length; i += 2) {
            result.put(values[i], valueOrEmpty(values[i + 1]));
        }
        return result;
    }

    /**
     * Looks for the bearer token under nine key spellings, first inside data and then at the top
     * level, and returns the first non-blank one.
     */
    private static String extractAuthorizationToken(JSONObject root, JSONObject data) {
        return firstNonEmpty(
                optString(data, "authorization_key"),
                optString(data, "authorizationKey"),
                optString(data, "authorization_token"),
                optString(data, "authorizationToken"),
                optString(data, "authorization"),
                optString(data, "auth_key"),
                optString(data, "authKey"),
                optString(data, "access_token"),
                optString(data, "accessToken"),
                optString(root, "authorization_key"),
                optString(root, "authorizationKey"),
                optString(root, "authorization_token"),
                optString(root, "authorizationToken"),
                optString(root, "authorization"),
                optString(root, "auth_key"),
                optString(root, "authKey"),
                optString(root, "access_token"),
                optString(root, "accessToken")
        );
    }

    /**
     * Same search for the refresh token over three spellings, data before top level.
     */
    private static String extractRefreshToken(JSONObject root, JSONObject data) {
        return firstNonEmpty(
                optString(data, "refresh_token"),
                optString(data, "refreshToken"),
                optString(data, "gx_refresh_token"),
                optString(root, "refresh_token"),
                optString(root, "refreshToken"),
                optString(root, "gx_refresh_token")
        );
    }

    /**
     * Picks the first key present among data.remember_device, data.rememberDevice,
     * root.remember_device and root.rememberDevice. optBoolean accepts booleans and the strings
     * true and false; any other value returns the fallback.
     */
    private static boolean extractRememberDevice(JSONObject root, JSONObject data, boolean fallback) {
        if (data != null && data.has("remember_device")) {
            return data.optBoolean("remember_device", fallback);
        }
        if (data != null && data.has("rememberDevice")) {
            return data.optBoolean("rememberDevice", fallback);
        }
        if (root != null && root.has("remember_device")) {
            return root.optBoolean("remember_device", fallback);
        }
        if (root != null && root.has("rememberDevice")) {
            return root.optBoolean("rememberDevice", fallback);
        }
        return fallback;
    }

    /**
     * Reads an identifier from a user object inside data, or from the top level when data has
     * none. It tries login, username, email, phone and name, then plain login fields.
     */
    private static String extractLogin(JSONObject root, JSONObject data) {
        JSONObject user = data == null ? null : data.optJSONObject("user");
        if (user == null && root != null) {
            user = root.optJSONObject("user");
        }
        return firstNonEmpty(
                optString(user, "login"),
                optString(user, "username"),
                optString(user, "email"),
                optString(user, "phone"),
                optString(user, "name"),
                optString(data, "login"),
                optString(root, "login"),
                getFallbackLoginFromResponse(root)
        );
    }

    /**
     * Uses err, then error, then message, then the fallback, so a server message always wins over
     * the fixed text.
     */
    private static String extractError(JSONObject response, String fallback) {
        if (response == null) {
            return fallback;
        }
        return firstNonEmpty(
                optString(response, "err"),
                optString(response, "error"),
                optString(response, "message"),
                fallback
        );
    }

    /**
     * Only a Boolean true or a string of ok or true (trimmed, any case) counts as success. A
     * missing flag, a number such as 1, or a null reply counts as failure.
     */
    private static boolean isSuccess(JSONObject response) {
        if (response == null) {
            return false;
        }
        Object raw = response.opt("success");
        if (raw instanceof Boolean) {
            return (Boolean) raw;
        }
        if (raw instanceof String) {
            String value = ((String) raw).trim();
            return "ok".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
        }
        return false;
    }

    /**
     * Returns the first value above zero, or 0 when there is none.
     */
    private static int firstPositiveInt(int... values) {
        if (values == null) {
            return 0;
        }
        for (int value : values) {
            if (value > 0) {
                return value;
            }
        }
        return 0;
    }

    /**
     * Returns null for a null object, a missing key or a blank value. firstNonEmpty also rejects
     * the literal text null, so that text is treated as absent as well.
     */
    private static String optString(JSONObject json, String key) {
        if (json == null) {
            return null;
        }
        return firstNonEmpty(json.optString(key, null));
    }

    /**
     * Checks trimmed text but returns the value untrimmed. Given a null and then a value with
     * spaces around it, it returns that value with its spaces; null, whitespace and the text null
     * are all skipped.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            if (value != null && !value.trim().isEmpty() && !"null".equalsIgnoreCase(value.trim())) {
                return value;
            }
        }
        return null;
    }

    private static String valueOrEmpty(String value) {
        return value == null ? "" : value;
    }

    private static String getFallbackLoginFromResponse(JSONObject root) {
        return null;
    }

    /**
     * Outcome of login: on success it carries the login, message, redirect and bearer token; on
     * failure only the error is set.
     */
    public static final class LoginResult {
        public final boolean success;
        public final String login;
        public final String message;
        public final String redirect;
        public final String token;
        public final String error;

        private LoginResult(boolean success, String login, String message, String redirect, String token, String error) {
            this.success = success;
            this.login = login;
            this.message = message;
            this.redirect = redirect;
            this.token = token;
            this.error = error;
        }

        public static LoginResult success(String login, String message, String redirect, String token) {
            return new LoginResult(true, login, message, redirect, token, null);
        }

        public static LoginResult failure(String error) {
            return new LoginResult(false, null, null, null, null, error);
        }
    }

    /**
     * Outcome of a send-code request. A failure has a timeoutPeriod of 0; on success it is at
     * least 1 because postCodeRequest falls back to 60.
     */
    public static final class CodeDispatchResult {
        public final boolean success;
        public final String message;
        public final String session;
        public final int timeoutPeriod;
        public final String error;

        private CodeDispatchResult(boolean success, String message, String session, int timeoutPeriod, String error) {
            this.success = success;
            this.message = message;
            this.session = session;
            this.timeoutPeriod = timeoutPeriod;
            this.error = error;
        }

        public static CodeDispatchResult success(String message, String session, int timeoutPeriod) {
            return new CodeDispatchResult(true, message, session, timeoutPeriod, null);
        }

        public static CodeDispatchResult failure(String error) {
            return new CodeDispatchResult(false, null, null, 0, error);
        }
    }

    /**
     * Outcome of register. The identifier may be null on success when the form held none of the
     * known identifier keys.
     */
    public static final class RegisterResult {
        public final boolean success;
        public final String identifier;
        public final String message;
        public final String redirect;
        public final String token;
        public final String error;

        private RegisterResult(boolean success, String identifier, String message, String redirect, String token, String error) {
            this.success = success;
            this.identifier = identifier;
            this.message = message;
            this.redirect = redirect;
            this.token = token;
            this.error = error;
        }

        public static RegisterResult success(String identifier, String message, String redirect, String token) {
            return new RegisterResult(true, identifier, message, redirect, token, null);
        }

        public static RegisterResult failure(String error) {
            return new RegisterResult(false, null, null, null, null, error);
        }
    }

    /**
     * Outcome of logout. The local session is already cleared whether this reports success or
     * failure.
     */
    public static final class LogoutResult {
        public final boolean success;
        public final String redirect;
        public final String error;

        private LogoutResult(boolean success, String redirect, String error) {
            this.success = success;
            this.redirect = redirect;
            this.error = error;
        }

        public static LogoutResult success(String redirect) {
            return new LogoutResult(true, redirect, null);
        }

        public static LogoutResult failure(String error) {
            return new LogoutResult(false, null, error);
        }
    }

    /**
     * Outcome of refreshAuthorization. The refreshToken field is null when the server did not
     * rotate it.
     */
    public static final class RefreshResult {
        public final boolean success;
        public final String token;
        public final String refreshToken;
        public final String error;

        private RefreshResult(boolean success, String token, String refreshToken, String error) {
            this.success = success;
            this.token = token;
            this.refreshToken = refreshToken;
            this.error = error;
        }

        public static RefreshResult success(String token, String refreshToken) {
            return new RefreshResult(true, token, refreshToken, null);
        }

        public static RefreshResult failure(String error) {
            return new RefreshResult(false, null, null, error);
        }
    }

    /**
     * Outcome of startSocialAuth. A failure still names the provider, so the caller can tell which
     * attempt failed.
     */
    public static final class SocialStartResult {
        public final boolean success;
        public final String provider;
        public final String redirect;
        public final String state;
        public final String callbackUri;
        public final String error;

        private SocialStartResult(boolean success, String provider, String redirect, String state, String callbackUri, String error) {
            this.success = success;
            this.provider = provider;
            this.redirect = redirect;
            this.state = state;
            this.callbackUri = callbackUri;
            this.error = error;
        }

        public static SocialStartResult success(String provider, String redirect, String state, String callbackUri) {
            return new SocialStartResult(true, provider, redirect, state, callbackUri, null);
        }

        public static SocialStartResult failure(String provider, String error) {
            return new SocialStartResult(false, provider, null, null, null, error);
        }
    }

    /**
     * Generic outcome carrying a message on success or an error on failure.
     */
    public static final class ActionResult {
        public final boolean success;
        public final String message;
        public final String error;

        private ActionResult(boolean success, String message, String error) {
            this.success = success;
            this.message = message;
            this.error = error;
        }

        public static ActionResult success(String message) {
            return new ActionResult(true, message, null);
        }

        public static ActionResult failure(String error) {
            return new ActionResult(false, null, error);
        }
    }

    /**
     * One device session from the session list, with display helpers for title and subtitle.
     * Missing text fields are null, never empty strings, because they are read through optString.
     */
    public static final class AuthTokenSession {
        public final long id;
        public final boolean current;
        public final boolean active;
        public final String source;
        public final String deviceId;
        public final String deviceName;
        public final String deviceTitle;
        public final String deviceKindLabel;
        public final String deviceType;
        public final String osName;
        public final String osVersion;
        public final String manufacturer;
        public final String model;
        public final String locale;
        public final String clientType;
        public final String platform;
        public final String appId;
        public final String packageName;
        public final String appVersion;
        public final String appVersionCode;
        public final String createdAt;
        public final String lastUsedAt;
        public final String expiresAt;
        public final String revokedAt;
        public final String revokedReason;
        public final String ipHint;
        public final boolean rememberDevice;

        /**
         * Accepts null: the id is then 0, current and active are false, every text field is null
         * and rememberDevice is true.
         */
        private AuthTokenSession(JSONObject source) {
            this.id = source != null ? source.optLong("id", 0L) : 0L;
            this.current = source != null && source.optBoolean("current", false);
            this.active = source != null && source.optBoolean("active", false);
            this.source = optString(source, "source");
            this.deviceId = optString(source, "device_id");
            this.deviceName = optString(source, "device_name");
            this.deviceTitle = optString(source, "device_title");
            this.deviceKindLabel = optString(source, "device_kind_label");
            this.deviceType = optString(source, "device_type");
            this.osName = optString(source, "os_name");
            this.osVersion = optString(source, "os_version");
            this.manufacturer = optString(source, "manufacturer");
            this.model = optString(source, "model");
            this.locale = optString(source, "locale");
            this.clientType = optString(source, "client_type");
            this.platform = optString(source, "platform");
            this.appId = optString(source, "app_id");
            this.packageName = optString(source, "package_name");
            this.appVersion = optString(source, "app_version");
            this.appVersionCode = optString(source, "app_version_code");
            this.createdAt = optString(source, "created_at");
            this.lastUsedAt = optString(source, "last_used_at");
            this.expiresAt = optString(source, "expires_at");
            this.revokedAt = optString(source, "revoked_at");
            this.revokedReason = optString(source, "revoked_reason");
            this.ipHint = optString(source, "ip_hint");
            // Defaults to true when the key is missing, so sessions without the field show as
            // remembered.
            this.rememberDevice = source == null || source.optBoolean("remember_device", true);
        }

        /**
         * Picks the first non-blank of the explicit title, the device name, manufacturer plus
         * model, the app id, the package name and the source, ending in a fixed generic label.
         */
        public String title() {
            return firstNonEmpty(deviceTitle, deviceName, manufacturerModel(), appId, packageName, source, "Устройство");
        }

        /**
         * Builds newline-separated lines: status, remember mode, device kind, OS, app, last
         * activity and IP. appendLine leaves out lines with no value, so a sparse entry gives only
         * the first two lines.
         */
        public String subtitle() {
            StringBuilder builder = new StringBuilder();
            // The current-device label wins over active and inactive.
            appendLine(builder, current ? "Это устройство" : active ? "Активна" : "Неактивна");
            appendLine(builder, rememberDevice ? "Вход запомнен" : "Вход до закрытия приложения");
            appendLine(builder, firstNonEmpty(deviceKindLabel, humanDeviceType(), null));
            appendLine(builder, firstNonEmpty(osLine(), null));
            appendLine(builder, firstNonEmpty(appLine(), null));
            appendLine(builder, lastUsedAt == null ? null : "Последняя активность: " + lastUsedAt);
            appendLine(builder, ipHint == null ? null : "IP: " + ipHint);
            return builder.toString();
        }

        /**
         * Joins manufacturer and model with a space and trims the result. A null manufacturer with
         * model X gives X, and both null gives null.
         */
        private String manufacturerModel() {
            StringBuilder value = new StringBuilder();
            value.append(manufacturer == null ? "" : manufacturer.trim()).append(" ");
            value.append(model == null ? "" : model.trim());
            return firstNonEmpty(value.toString().trim(), null);
        }

        /**
         * Maps known kinds to display labels after lowercasing, so TABLET and tablet match;
         * wearable and watch share one label. Unknown kinds such as desktop are shown unchanged.
         */
        private String humanDeviceType() {
            // Takes deviceType first, then clientType, then platform.
            String raw = firstNonEmpty(deviceType, clientType, platform, null);
            if (raw == null) {
                return null;
            }
            String normalized = raw.toLowerCase(Locale.ROOT);
            if ("phone".equals(normalized)) {
                return "Телефон";
            }
            if ("tablet".equals(normalized)) {
                return "Планшет";
            }
            if ("tv".equals(normalized)) {
                return "TV";
            }
            if ("wearable".equals(normalized) || "watch".equals(normalized)) {
                return "Часы";
            }
            if ("android".equals(normalized)) {
                return "Android";
            }
            return raw;
        }

        /**
         * Combines the OS name (or platform) and version under one prefix. Android with 14 gives
         * the prefix followed by Android 14, and with no version just the name; null is returned
         * when both are missing.
         */
        private String osLine() {
            String os = firstNonEmpty(osName, platform, null);
            String version = firstNonEmpty(osVersion, null);
            if (os == null && version == null) {
                return null;
            }
            if (os == null) {
                return "ОС: " + version;
            }
            if (version == null) {
                return "ОС: " + os;
            }
            return "ОС: " + os + " " + version;
        }

        /**
         * Combines the app id (or package name) with the app version. With only a version it uses
         * a version-only prefix, and with neither it returns null.
         */
        private String appLine() {
            String app = firstNonEmpty(appId, packageName, null);
            if (app == null && appVersion == null) {
                return null;
            }
            if (app == null) {
                return "Версия приложения: " + appVersion;
            }
            if (appVersion == null) {
                return "Приложение: " + app;
            }
            return "Приложение: " + app + " " + appVersion;
        }
    }

    /**
     * Outcome of exchangeSocialHandoff. It returns the saved tokens and the remember-device value
     * the server decided on.
     */
    public static final class SocialHandoffResult {
        public final boolean success;
        public final String login;
        public final String redirect;
        public final String token;
        public final String refreshToken;
        public final boolean rememberDevice;
        public final String error;

        private SocialHandoffResult(boolean success, String login, String redirect, String token, String refreshToken, boolean rememberDevice, String error) {
            this.success = success;
            this.login = login;
            this.redirect = redirect;
            this.token = token;
            this.refreshToken = refreshToken;
            this.rememberDevice = rememberDevice;
            this.error = error;
        }

        public static SocialHandoffResult success(String login, String redirect, String token, String refreshToken, boolean rememberDevice) {
            return new SocialHandoffResult(true, login, redirect, token, refreshToken, rememberDevice, null);
        }

        public static SocialHandoffResult failure(String error) {
            // A failure reports rememberDevice as true, matching the preference default.
            return new SocialHandoffResult(false, null, null, null, null, true, error);
        }
    }
}
