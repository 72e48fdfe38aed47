/*
 * Signs in to the stub as alice, opens the bot chat from the chat list and checks three flows: an
 * object reference message shown as a card, a quick form that refuses a missing required field
 * before sending its values, and a frame mini-app in a WebView that reports back through its
 * JavaScript bridge. Results are checked both on screen and in the messages the stub stored for
 * the bot-helper chat, so a text that only appears locally does not pass. Each test builds its own
 * app, and @After stops it.
 */
package com.fennora.gxchatmobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Mini-apps (a quick form and a frame) and object cards, in the stub's bot chat. */
@RunWith(RobolectricTestRunner.class)
public class MiniAppsTest {
    /**
     * Assigned by openBotChat, which every test here calls first; stop() relies on that because it
     * calls app.stop() with no null check.
     */
    private App app;
    private View screen;

    @After
    public void stop() {
        app.stop();
    }

    private void openBotChat() throws Exception {
        app = App.signedIn("alice", "alice-pass");
        screen = app.open(MainActivity.NAV_CHATS);
        // Waits for the bot's row before clicking, because Ui.click throws AssertionError when the
        // text is not shown yet.
        Ui.waitUntil("list", () -> Ui.shows(screen, "Помощник"));
        Ui.click(screen, "Помощник");
        // The direct-chat subtitle marks the chat screen as loaded.
        Ui.waitUntil("chat", () -> Ui.shows(screen, "личный чат"));
    }

    private void openApps() throws Exception {
        openBotChat();
        // Sends /apps through the chat's own input and send button; the stub's bot answers that
        // command with the two mini-app buttons the wait below looks for.
        EditText input = app.activity().findViewById(com.fennora.android.gxchat.R.id.gxChatMessageInput);
        input.setText("/apps");
        app.activity().findViewById(com.fennora.android.gxchat.R.id.gxChatSendButton).performClick();
        Ui.waitUntil("mini-app buttons", () -> Ui.shows(screen, "Заполнить анкету") && Ui.shows(screen, "Открыть приложение"));
    }

    private boolean chatShows(String text) {
        List<JSONObject> messages = app.stub.messages("bot-helper");
        // True only when the text is both stored by the stub for bot-helper and visible on screen,
        // so it proves the server received it and the screen shows it.
        return messages.stream().anyMatch(m -> text.equals(m.optString("text"))) && Ui.shows(screen, text);
    }

    @Test
    public void anObjectRefMessageShowsTheObjectsCardFromTheStub() throws Exception {
        openBotChat();
        Ui.waitUntil("card", () -> Ui.shows(screen, "Иван Петров") && Ui.shows(screen, "Клиент"));
        // The raw reference text must not be visible, so the card takes the place of the message
        // text rather than appearing beside it.
        assertFalse(Ui.shows(screen, "@OBJECT:PERSON:ABC-123&view:medium"));
    }

    @Test
    public void theQuickFormRefusesAMissingFieldThenSendsItsValues() throws Exception {
        openApps();
        Ui.click(screen, "Заполнить анкету");
        Ui.waitUntil("form", () -> Ui.shows(screen, "Анкета") && Ui.shows(screen, "Отправить анкету"));
        Ui.click(screen, "Отправить анкету");
        Ui.waitUntil("required error", () -> Ui.shows(screen, "Обязательное поле"));
        // After the refused submit nothing may reach the stub: no stored bot-helper message may
        // start with the receipt prefix.
        assertFalse(app.stub.messages("bot-helper").stream().anyMatch(m -> m.optString("text").startsWith("Анкета получена")));

        android.view.ViewGroup root = app.activity().findViewById(com.fennora.android.gxchat.R.id.gxChatRoot);
        // The open form is taken as the last child of the chat root, and its first two EditTexts
        // in drawing order are name and city; any change to that layout breaks these indexes.
        List<EditText> fields = Ui.all(root.getChildAt(root.getChildCount() - 1), EditText.class);
        fields.get(0).setText("Тимур");
        fields.get(1).setText("Казань");
        Ui.click(screen, "Отправить анкету");
        // The stub builds this text from the submitted name and city values, so seeing it proves
        // that both values arrived.
        Ui.waitUntil("values in the chat", () -> chatShows("Анкета получена: Тимур, Казань"));
        assertFalse("the form closes after submit", Ui.shows(screen, "Отправить анкету"));
    }

    @Test
    public void theFrameMiniAppOpensItsUrlWithTheBridge() throws Exception {
        openApps();
        Ui.click(screen, "Открыть приложение");
        Ui.waitUntil("web view", () -> !Ui.all(screen, WebView.class).isEmpty());
        WebView webView = Ui.all(screen, WebView.class).get(0);
        // The shadow records the last URL loaded into the WebView; the prefix shows that the frame
        // URL was given a session query parameter.
        String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith(app.stub.baseUrl() + "/stub/miniapp/frame?gx_miniapp_session="));

        // The bridge is fetched under the name that the page's script uses, and its methods are
        // called by reflection, just as page JavaScript would call them.
        Object bridge = shadowOf(webView).getJavascriptInterface("GxMiniAppAndroid");
        bridge.getClass().getMethod("sendData", String.class).invoke(bridge, "{\"choice\":\"A\"}");
        Ui.waitUntil("data in the chat", () -> chatShows("Данные мини-приложения: {\"choice\":\"A\"}"));
        bridge.getClass().getMethod("close", String.class).invoke(bridge, "done");
        // The frame counts as closed once no WebView is left in the screen's view tree.
        Ui.waitUntil("closed", () -> Ui.all(screen, WebView.class).isEmpty());
    }
}
