/*
 * Robolectric tests of the auth flows against `GxStubServer`: sign-in, sign-up, password recovery,
 * social sign-in, the profile, log-out, and token refresh and revocation. Each test starts through
 * `App.connected` or `App.signedIn` and drives the screens by visible text and by `EditText`
 * index. Those indexes follow the order of the fields in the view tree. A token stored with the
 * active server in `GxServerStore` is the sign-in state: null means signed out. The last test
 * calls `AuthRepository` directly rather than through the UI.
 */
package com.fennora.gxchatmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fennora.android.gxserver.GxServerStore;
import com.jalmenix.features.auth.api.AuthRepository;
import com.jalmenix.features.auth.social.AuthSocialAuthActivity;
import com.jalmenix.features.auth.ui.AuthDialogFragment;
import com.jalmenix.features.auth.ui.AuthGateFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/** Sign in, sign up, recover a password, social sign-in, the profile and log out. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    /**
     * Stays null if a test fails before the app starts, which is why `stop` checks for null.
     */
    private App app;

    @After
    public void stop() {
        if (app != null) {
            app.stop();
        }
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static String token() {
        return GxServerStore.getActive(context()).getToken();
    }

    @Test
    public void signsInThroughTheGateAfterRefusingEmptyAndWrongInput() throws Exception {
        app = App.connected();
        View gate = app.open(MainActivity.NAV_CHATS);
        // Without a token, the chats destination shows the sign-in gate instead of the list.
        assertTrue(app.content() instanceof AuthGateFragment);
        Ui.waitUntil("settings", () -> Ui.shows(gate, "Вход в GX Stub"));

        // Each empty field keeps its message, whichever field had focus.
        Ui.all(gate, EditText.class).get(1).requestFocus();
        // Sent with both fields empty and focus on the password field.
        Ui.find(gate, "Войти").performClick();
        Ui.settle(); // a cleared message fades out
        assertTrue(Ui.shows(gate, "Введите логин") && Ui.shows(gate, "Введите пароль"));
        // `typeAndClick` fills field 0 only, so the login message goes and the password message
        // stays.
        Ui.typeAndClick(gate, 0, "bob", "Войти");
        Ui.settle();
        assertTrue(Ui.shows(gate, "Введите пароль") && !Ui.shows(gate, "Введите логин"));

        Ui.all(gate, EditText.class).get(1).setText("wrong");
        Ui.typeAndClick(gate, 0, "alice", "Войти");
        // A wrong password shows the server's refusal and stores no token.
        Ui.waitUntil("error", () -> Ui.shows(gate, "Неверный логин или пароль"));
        assertNull(token());

        // The login typed earlier is kept; only the password changes.
        Ui.all(gate, EditText.class).get(1).setText("alice-pass");
        Ui.find(gate, "Войти").performClick();
        Ui.waitUntil("chats", () -> !(app.content() instanceof AuthGateFragment));
        assertNotNull("the token is kept with the active server", token());
    }

    @Test
    public void signsUpWithTheEmailedCode() throws Exception {
        app = App.connected();
        // The profile destination shows the same sign-in form, with its sign-up tab.
        View page = app.open(MainActivity.NAV_PROFILE);
        Ui.waitUntil("sign-up config", () -> Ui.shows(page, "Вход в GX Stub"));
        Ui.find(page, "Регистрация").performClick();
        List<EditText> inputs = Ui.all(page, EditText.class);
        // sign-in login and password, then the dynamic field "Компания", e-mail, code, phone, phone code, password
        EditText company = inputs.get(2);
        EditText email = inputs.get(3);
        company.setText("Fennora");
        email.setText("new@example.test");
        Ui.find(page, "Получить код").performClick();
        // The stub records the code it e-mailed. The wait also needs the code field, index 4, to
        // be shown.
        Ui.waitUntil("code sent", () -> app.stub.lastCode("new@example.test") != null && Ui.all(page, EditText.class).get(4).isShown());
        inputs.get(4).setText(app.stub.lastCode("new@example.test"));
        Ui.find(page, "Подтвердить").performClick();
        Ui.waitUntil("verified", () -> Ui.shows(page, "E-mail подтверждён"));
        // Index 7 is the sign-up password field, per the field order above.
        inputs.get(7).setText("secret1");
        for (CheckBox box : Ui.all(page, CheckBox.class)) {
            // Only the boxes whose label starts with "Условия" are ticked.
            if (String.valueOf(box.getText()).startsWith("Условия")) {
                box.setChecked(true);
            }
        }
        Ui.find(page, "Зарегистрироваться").performClick();
        Ui.waitUntil("registered", () -> token() != null);
        // An account signed up by e-mail gets that e-mail as its login.
        assertEquals("new@example.test", app.stub.account("new@example.test").login);
    }

    @Test
    public void recoversAPasswordInThreeStepsThenSignsInWithIt() throws Exception {
        app = App.connected();
        View gate = app.open(MainActivity.NAV_CHATS);
        Ui.waitUntil("settings", () -> Ui.shows(gate, "Вход в GX Stub"));
        // The link on the gate opens `AuthDialogFragment`; the same link inside the dialog starts
        // the three-step recovery.
        Ui.find(gate, "Забыли пароль?").performClick();
        Ui.waitUntil("dialog", () -> dialog() != null && dialog().getView() != null);
        View form = dialog().requireView();
        Ui.waitUntil("dialog config", () -> Ui.shows(form, "Вход в GX Stub"));
        Ui.find(form, "Забыли пароль?").performClick();
        assertTrue(Ui.shows(form, "Шаг 1 из 3: e-mail"));
        // Indexes 8 to 11 count the gate's fields too, since the search starts from the dialog's
        // view.
        Ui.all(form, EditText.class).get(8).setText("bob@example.test");
        Ui.find(form, "Отправить код").performClick();
        Ui.waitUntil("step 2", () -> Ui.shows(form, "Шаг 2 из 3: код"));
        Ui.all(form, EditText.class).get(9).setText(app.stub.lastCode("bob@example.test"));
        Ui.find(form, "Подтвердить").performClick();
        Ui.waitUntil("step 3", () -> Ui.shows(form, "Шаг 3 из 3: новый пароль"));
        Ui.all(form, EditText.class).get(10).setText("bob-new-pass");
        Ui.all(form, EditText.class).get(11).setText("bob-new-pass");
        Ui.find(form, "Сохранить пароль").performClick();
        Ui.waitUntil("back to sign-in", () -> Ui.shows(form, "Забыли пароль?") && !Ui.shows(form, "Сохранить пароль"));
        // After recovery the form returns to sign-in with the new password already filled into
        // field 1.
        assertEquals("bob-new-pass", String.valueOf(Ui.all(form, EditText.class).get(1).getText()));
        // The old password no longer signs in.
        assertFalse(AuthRepository.login(context(), "bob", "bob-pass").success);
        Ui.find(form, "Войти").performClick();
        Ui.waitUntil("signed in", () -> token() != null);
    }

    @Test
    public void signsInThroughASocialProviderAndTheCallbackIntent() throws Exception {
        app = App.connected();
        View gate = app.open(MainActivity.NAV_CHATS);
        Ui.waitUntil("providers", () -> Ui.shows(gate, "Войти через VK"));
        Ui.find(gate, "Войти через VK").performClick();
        // The provider button starts `AuthSocialAuthActivity` for a result.
        Ui.waitUntil("social activity", () -> shadowOf(app.activity()).peekNextStartedActivityForResult() != null);
        Intent start = shadowOf(app.activity()).getNextStartedActivityForResult().intent;
        assertEquals(AuthSocialAuthActivity.class.getName(), start.getComponent().getClassName());

        ActivityController<AuthSocialAuthActivity> social = Robolectric.buildActivity(AuthSocialAuthActivity.class, start).setup();
        // The social activity opens the provider page in a browser; the test reads that page's
        // URL.
        Intent browser = shadowOf(social.get()).getNextStartedActivity();
        // The provider's page (the stub's stand-in) answers with a redirect to the app's callback.
        HttpURLConnection page = (HttpURLConnection) new URL(browser.getData().toString()).openConnection();
        // With redirects off, the response is the 302 itself, and its `Location` can be read.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        Uri callback = Uri.parse(page.getHeaderField("Location"));
        assertEquals("gxauth", callback.getScheme());
        // The `gxauth` callback is delivered as a new intent, as a browser would; the activity
        // then finishes with a result.
        social.newIntent(new Intent(Intent.ACTION_VIEW, callback));
        Ui.waitUntil("handoff", () -> social.get().isFinishing());

        // Robolectric does not pass results between activities, so the test forwards the social
        // activity's result code and intent itself.
        shadowOf(app.activity()).receiveResult(start, shadowOf(social.get()).getResultCode(), shadowOf(social.get()).getResultIntent());
        Ui.waitUntil("signed in", () -> !(app.content() instanceof AuthGateFragment));
        assertEquals(Activity.RESULT_OK, shadowOf(social.get()).getResultCode());
        assertNotNull(token());
    }

    @Test
    public void profileShowsTheAccountAndLogOutBringsTheGateBack() throws Exception {
        app = App.signedIn("alice", "alice-pass");
        View page = app.open(MainActivity.NAV_PROFILE);
        // The profile shows the account's display name and a button to sign in again.
        Ui.waitUntil("account", () -> Ui.shows(page, "Алиса"));
        assertTrue(Ui.shows(page, "Войти заново"));
        Ui.find(page, "Выйти").performClick();
        Ui.waitUntil("gate", () -> app.content() instanceof AuthGateFragment);
        assertNull(token());
    }

    @Test
    public void refreshesListsAndRevokesTokensAgainstTheStub() throws Exception {
        app = App.signedIn("alice", "alice-pass");
        String first = token();
        // A refresh must replace the stored token with a different one.
        AuthRepository.RefreshResult refresh = AuthRepository.refreshAuthorization(context());
        assertTrue(refresh.error, refresh.success);
        assertFalse(first.equals(token()));

        // Issues a second token for the same account, so the listing has a session other than the
        // current one.
        String other = app.stub.issueToken("alice");
        List<AuthRepository.AuthTokenSession> sessions = AuthRepository.listAuthTokens(context());
        AuthRepository.AuthTokenSession otherDevice = null;
        for (AuthRepository.AuthTokenSession session : sessions) {
            // Keeps the last session that is active and not current.
            if (!session.current && session.active) {
                otherDevice = session;
            }
        }
        assertNotNull(otherDevice);
        assertTrue(AuthRepository.revokeAuthToken(context(), otherDevice.id).success);
        // An id of 0 matches no session and must fail.
        assertFalse(AuthRepository.revokeAuthToken(context(), 0L).success);
        assertNotNull(other);
    }

    /**
     * Looked up by its tag; null before the dialog has been opened.
     */
    private AuthDialogFragment dialog() {
        return (AuthDialogFragment) app.activity().getSupportFragmentManager().findFragmentByTag(AuthDialogFragment.DIALOG_TAG);
    }
}
