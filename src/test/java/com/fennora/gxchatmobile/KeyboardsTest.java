/*
 * Exercises message keyboards in the chat screen: the bot's inline buttons and reply keyboard, the
 * keyboard editor for a user's own message, bot commands and the emoji panel. open signs in as
 * Alice and enters a chat by its title. Each test then acts on views found by id or by text, and
 * it checks the stub's stored messages, started intents, toasts or the clipboard to see what each
 * button did. The bot chat "Помощник" answers commands and button presses through the stub, which
 * is what the first two tests rely on.
 */
package com.fennora.gxchatmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Inline and reply keyboards, the keyboard editor, bot commands and emoji, in the stub's bot chat. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardsTest {
    private App app;
    private View screen;

    @After
    public void stop() {
        app.stop();
    }

    /**
     * Waits until the chat's title shows and the text "Чат" no longer does, so the chat is open
     * before any view is used.
     */
    private void open(String chatTitle) throws Exception {
        app = App.signedIn("alice", "alice-pass");
        screen = app.open(MainActivity.NAV_CHATS);
        Ui.waitUntil("chat list", () -> Ui.shows(screen, chatTitle));
        Ui.click(screen, chatTitle);
        Ui.waitUntil("chat open", () -> Ui.shows(screen, chatTitle) && !Ui.shows(screen, "Чат"));
    }

    private View view(int id) {
        return app.activity().findViewById(id);
    }

    private List<JSONObject> messages(String sessionId) {
        return app.stub.messages(sessionId);
    }

    @Test
    public void botCommandFromTheMenuThenItsInlineButtons() throws Exception {
        open("Помощник");
        // The commands button lists the bot's commands, and tapping one sends it.
        view(com.fennora.android.gxchat.R.id.gxChatBotCommandsButton).performClick();
        Ui.waitUntil("command menu", () -> Ui.shows(screen, "/help"));
        Ui.click(screen, "/help");
        Ui.waitUntil("bot answer", () -> Ui.shows(screen, "Команда /help получена") && Ui.shows(screen, "Подтвердить"));

        TextView confirm = Ui.find(screen, "Подтвердить");
        // Two quick taps: the second lands while the first callback is still pending, so only one
        // press may reach the bot.
        confirm.performClick();
        confirm.performClick();
        Ui.waitUntil("callback answer", () -> "Принято: confirm:/help".equals(ShadowToast.getTextOfLatestToast()));
        Ui.waitUntil("bot message", () -> Ui.shows(screen, "Вы нажали: confirm:/help"));
        assertEquals("pressed once while its answer was pending", 1,
                messages("bot-helper").stream().filter(m -> m.optString("text").startsWith("Вы нажали")).count());

        // A link button starts an ACTION_VIEW intent for its URL.
        Ui.find(screen, "Открыть сайт").performClick();
        Intent opened = shadowOf(app.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.test/help", opened.getDataString());

        // A copy button puts its value on the clipboard.
        Ui.find(screen, "Скопировать код").performClick();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code:/help", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // A slash command in a message's text is sent when tapped.
        TextView answer = Ui.find(screen, "Команда /help получена");
        // URLSpans are skipped so that only the command span is tapped.
        for (ClickableSpan span : ((Spanned) answer.getText()).getSpans(0, answer.getText().length(), ClickableSpan.class)) {
            if (!(span instanceof URLSpan)) {
                span.onClick(answer);
            }
        }
        // Two "/help" messages: one from the menu and one from tapping the command in the bot's
        // answer.
        Ui.waitUntil("command sent again", () -> messages("bot-helper").stream()
                .filter(m -> "/help".equals(m.optString("text"))).count() == 2);
    }

    @Test
    public void replyKeyboardButtonSendsItsText() throws Exception {
        open("Помощник");
        EditText input = (EditText) view(com.fennora.android.gxchat.R.id.gxChatMessageInput);
        input.setText("Привет");
        view(com.fennora.android.gxchat.R.id.gxChatSendButton).performClick();
        View panel = view(com.fennora.android.gxchat.R.id.gxChatReplyKeyboardPanel);
        // After the first message, the bot answers with a reply keyboard of "Да" and "Нет" in its
        // own panel.
        Ui.waitUntil("reply keyboard", () -> Ui.shows(panel, "Да") && Ui.shows(panel, "Нет"));
        Ui.find(panel, "Да").performClick();
        Ui.waitUntil("sent", () -> messages("bot-helper").stream().anyMatch(m -> "Да".equals(m.optString("text"))));

        // In this chat, the keyboard button folds the reply keyboard panel.
        view(com.fennora.android.gxchat.R.id.gxChatKeyboardButton).performClick();
        Ui.waitUntil("folded", () -> panel.getVisibility() != View.VISIBLE);
    }

    @Test
    public void keyboardBuiltInTheEditorGoesWithTheMessage() throws Exception {
        open("Борис");
        // In a direct chat, the same button opens the keyboard editor for the outgoing message.
        view(com.fennora.android.gxchat.R.id.gxChatKeyboardButton).performClick();
        Ui.waitUntil("editor", () -> Ui.dialogShows("Добавить кнопку"));
        View editor = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Ui.click(editor, "Добавить кнопку");
        Ui.clickInDialog("Кнопка-ссылка");
        Ui.waitUntil("button form", () -> Ui.dialogShows("OK"));
        // In each button form, field 0 is the label and field 1 is the URL or the text to copy.
        List<EditText> fields = Ui.all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
        fields.get(0).setText("Документация");
        fields.get(1).setText("https://example.test/docs");
        Ui.clickInDialog("OK");
        // Lets the form close and the editor update before the next button is added.
        Ui.settle();
        Ui.click(editor, "Добавить кнопку");
        Ui.clickInDialog("Кнопка копирования");
        Ui.waitUntil("copy button form", () -> Ui.dialogShows("OK"));
        fields = Ui.all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
        fields.get(0).setText("Код Альфа");
        fields.get(1).setText("ALPHA-7");
        Ui.clickInDialog("OK");
        Ui.settle();
        // Closing the editor leaves the two buttons as a draft shown under the input.
        ShadowDialog.getLatestDialog().dismiss();
        Ui.waitUntil("draft shown", () -> Ui.shows(view(com.fennora.android.gxchat.R.id.gxChatKeyboardDraftPreview), "Документация"));

        EditText input = (EditText) view(com.fennora.android.gxchat.R.id.gxChatMessageInput);
        input.setText("Ссылки");
        view(com.fennora.android.gxchat.R.id.gxChatSendButton).performClick();
        // Once the message is sent, the keyboard shows under it and the draft preview no longer
        // holds it.
        Ui.waitUntil("sent with keyboard", () -> Ui.shows(screen, "Ссылки") && Ui.shows(screen, "Документация")
                && !Ui.shows(view(com.fennora.android.gxchat.R.id.gxChatKeyboardDraftPreview), "Документация"));
        JSONObject sent = messages("direct-alice-bob").get(messages("direct-alice-bob").size() - 1);
        assertEquals("https://example.test/docs", sent.getJSONObject("keyboard").getJSONArray("rows")
                .getJSONArray(0).getJSONObject(0).getString("url"));
        // The copy button on the sent message copies its plain text.
        Ui.find(screen, "Код Альфа").performClick();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("the copy button copies its plain text", "ALPHA-7", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void emojiButtonTogglesThePanelAndAnEmojiLandsInTheInput() throws Exception {
        open("Борис");
        View panel = view(com.fennora.android.gxchat.R.id.gxChatEmojiPanel);
        // The emoji panel starts hidden, and its button toggles it.
        assertFalse(panel.getVisibility() == View.VISIBLE);
        view(com.fennora.android.gxchat.R.id.gxChatEmojiButton).performClick();
        assertTrue(panel.getVisibility() == View.VISIBLE);
        EditText input = (EditText) view(com.fennora.android.gxchat.R.id.gxChatMessageInput);
        input.setText("Отлично ");
        // The cursor is put at the end so that the emoji lands after the existing text.
        input.setSelection(input.length());
        Ui.find(panel, "\ud83d\udc4d").performClick();
        assertEquals("Отлично \ud83d\udc4d", input.getText().toString());
        view(com.fennora.android.gxchat.R.id.gxChatEmojiButton).performClick();
        assertFalse(panel.getVisibility() == View.VISIBLE);
    }
}
