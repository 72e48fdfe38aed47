/*
 * Drives the chat screen of a signed-in account through the message menu, the selection mode and
 * the chat menu, then checks both what the screen shows and what the stub stored. Each test calls
 * open first, which signs in, opens the Chats destination and enters one chat, and it leaves app
 * and screen set for the helpers. send, messageAction and confirm act on the screen and wait for a
 * visible result, so the next step does not race the previous one. Stub state is read back through
 * app.stub to prove that each action reached the server side.
 */
package com.fennora.gxchatmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** The message actions and the chat actions of the chat screen, against the stub. */
@RunWith(RobolectricTestRunner.class)
public class ChatActionsTest {
    /**
     * Set by open, so every helper and stop depend on open having run first; screen is the content
     * view returned for the Chats destination.
     */
    private App app;
    private View screen;

    @After
    public void stop() {
        app.stop();
    }

    /**
     * Waits twice: first for the chat title in the list, then for a message known to be in that
     * chat, so callers start with the messages loaded.
     */
    private void open(String login, String password, String chatTitle, String shownText) throws Exception {
        app = App.signedIn(login, password);
        screen = app.open(MainActivity.NAV_CHATS);
        Ui.waitUntil("chat list", () -> Ui.shows(screen, chatTitle));
        Ui.click(screen, chatTitle);
        Ui.waitUntil("messages", () -> Ui.shows(screen, shownText));
    }

    /**
     * Waits until the text shows and no line ends with the pending suffix, so the following step
     * sees the delivered message rather than its pending copy.
     */
    private void send(String text) {
        EditText input = app.activity().findViewById(com.fennora.android.gxchat.R.id.gxChatMessageInput);
        input.setText(text);
        app.activity().findViewById(com.fennora.android.gxchat.R.id.gxChatSendButton).performClick();
        Ui.waitUntil("sent " + text, () -> Ui.shows(screen, text)
                && Ui.texts(screen).stream().noneMatch(t -> t.endsWith("· отправляется")));
    }

    /**
     * Newest message of the session on the stub; an empty session makes get(-1) throw.
     */
    private JSONObject last(String sessionId) {
        List<JSONObject> messages = app.stub.messages(sessionId);
        return messages.get(messages.size() - 1);
    }

    /**
     * A long click opens the message menu, and the action is chosen by its label in that dialog.
     */
    private void messageAction(String messageText, String action) {
        Ui.longClick(screen, messageText);
        Ui.clickInDialog(action);
    }

    @Test
    public void replyEditCopyPinForwardAndDeleteAMessage() throws Exception {
        // The stub's direct chat starts with three messages: index 0 from Борис, index 1 Alice's
        // "Привет!", index 2 "Отчёт" carrying one file.
        open("alice", "alice-pass", "Борис", "Привет, Алиса!");

        Ui.longClick(screen, "Привет, Алиса!");
        Ui.waitUntil("menu", () -> Ui.dialogShows("Ответить"));
        // Another person's message offers reply but neither edit nor delete.
        assertFalse("the ACL and ownership leave another's message unedited", Ui.dialogShows("Изменить"));
        assertFalse(Ui.dialogShows("Удалить"));
        Ui.clickInDialog("Ответить");
        send("Отвечаю");
        assertEquals("Привет, Алиса!", last("direct-alice-bob").getJSONObject("reply_to").getString("text"));

        messageAction("Привет!", "Изменить");
        EditText input = app.activity().findViewById(com.fennora.android.gxchat.R.id.gxChatMessageInput);
        assertEquals("Привет!", input.getText().toString());
        input.setText("Привет всем!");
        app.activity().findViewById(com.fennora.android.gxchat.R.id.gxChatSendButton).performClick();
        Ui.waitUntil("edited", () -> Ui.shows(screen, "Привет всем!"));
        // Editing rewrites index 1 in place instead of appending a new message.
        assertEquals("Привет всем!", app.stub.messages("direct-alice-bob").get(1).getString("text"));

        messageAction("Привет всем!", "Копировать");
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Привет всем!", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        messageAction("Отчёт", "Закрепить");
        Ui.waitUntil("pinned", () -> Ui.shows(screen, "📌 закреплено"));
        assertTrue(app.stub.messages("direct-alice-bob").get(2).getBoolean("pinned"));
        messageAction("Отчёт", "Открепить");
        Ui.waitUntil("unpinned", () -> !Ui.shows(screen, "📌 закреплено"));

        messageAction("Отчёт", "Переслать");
        Ui.clickInDialog("Команда");
        Ui.waitUntil("forwarded", () -> "Отчёт".equals(last("group-team").optString("text")));
        // The forwarded copy in the group keeps the file of the original.
        assertEquals(1, last("group-team").getJSONArray("files").length());

        messageAction("Отвечаю", "Удалить");
        Ui.waitUntil("deleted", () -> !Ui.shows(screen, "Отвечаю"));
        // Three seeded messages plus the reply make four, and deleting the reply leaves three.
        assertEquals(3, app.stub.messages("direct-alice-bob").size());
    }

    @Test
    public void selectThenDeleteAndRetryAFailedMessage() throws Exception {
        open("alice", "alice-pass", "Борис", "Привет, Алиса!");
        send("Первое");
        send("Второе");
        messageAction("Первое", "Выбрать");
        // Lets selection mode take effect before the plain tap that adds the second message.
        Ui.settle();
        Ui.click(screen, "Второе");
        Ui.waitUntil("two selected", () -> Ui.shows(screen, "Выбрано: 2"));
        Ui.click(screen, "Удалить");
        Ui.waitUntil("deleted", () -> !Ui.shows(screen, "Первое") && !Ui.shows(screen, "Второе"));
        // Three seeded, plus two sent, minus the two deleted, gives three again.
        assertEquals(3, app.stub.messages("direct-alice-bob").size());

        // While refuseSends is set, the stub rejects sends; it is cleared again before the retry
        // so that the retry can succeed.
        app.stub.refuseSends = true;
        EditText input = app.activity().findViewById(com.fennora.android.gxchat.R.id.gxChatMessageInput);
        input.setText("Повтор");
        app.activity().findViewById(com.fennora.android.gxchat.R.id.gxChatSendButton).performClick();
        Ui.waitUntil("failed", () -> Ui.texts(screen).stream().anyMatch(t -> t.endsWith("· не отправлено")));
        app.stub.refuseSends = false;
        messageAction("Повтор", "Отправить ещё раз");
        Ui.waitUntil("retried", () -> "Повтор".equals(last("direct-alice-bob").optString("text"))
                && Ui.texts(screen).stream().noneMatch(t -> t.endsWith("· не отправлено")));
    }

    @Test
    public void ownerOfAGroupSeesInfoRefreshesMutesClearsAndDeletesIt() throws Exception {
        open("alice", "alice-pass", "Команда", "Выберите вариант");
        // "⋮" opens the chat menu; for the group's owner it offers delete but not leave.
        Ui.click(screen, "⋮");
        Ui.waitUntil("menu", () -> Ui.dialogShows("Удалить группу"));
        assertFalse("the owner can't leave her group", Ui.dialogShows("Покинуть группу"));
        Ui.clickInDialog("Информация");
        // The info dialog is the latest one, and one of its texts must name both members.
        Ui.waitUntil("info", () -> Ui.texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .stream().anyMatch(t -> t.contains("Борис") && t.contains("Алиса")));
        Ui.clickInDialog("Ок");

        // The stub posts as Борис behind the screen's back, so the message only appears after
        // "Обновить" reloads the chat.
        app.stub.postAs("bob", "group-team", "Новое от Бориса");
        Ui.click(screen, "⋮");
        Ui.clickInDialog("Обновить");
        Ui.waitUntil("refreshed", () -> Ui.shows(screen, "Новое от Бориса"));

        Ui.click(screen, "⋮");
        Ui.clickInDialog("Выключить уведомления");
        // Muting must show both in the stub and in the header line with the member count.
        Ui.waitUntil("muted", () -> app.stub.isMuted("alice", "group-team") && Ui.shows(screen, "2 участника · без звука"));
        Ui.click(screen, "⋮");
        Ui.clickInDialog("Включить уведомления");
        Ui.waitUntil("unmuted", () -> !app.stub.isMuted("alice", "group-team"));

        Ui.click(screen, "⋮");
        Ui.clickInDialog("Очистить историю");
        // Clearing and deleting each ask for confirmation before anything is sent.
        confirm();
        Ui.waitUntil("cleared", () -> app.stub.messages("group-team").isEmpty() && !Ui.shows(screen, "Выберите вариант"));

        Ui.click(screen, "⋮");
        Ui.clickInDialog("Удалить группу");
        confirm();
        Ui.waitUntil("back to the list without the group", () -> Ui.shows(screen, "Борис") && !Ui.shows(screen, "Команда"));
        assertFalse(app.stub.isMember("alice", "group-team"));
    }

    @Test
    public void aMemberLeavesTheGroupButCanNotDeleteIt() throws Exception {
        // Борис is a member but not the owner, so the menu offers leave instead of delete or
        // clear.
        open("bob", "bob-pass", "Команда", "Выберите вариант");
        Ui.click(screen, "⋮");
        Ui.waitUntil("menu", () -> Ui.dialogShows("Покинуть группу"));
        assertFalse(Ui.dialogShows("Удалить группу"));
        assertFalse(Ui.dialogShows("Очистить историю"));
        Ui.clickInDialog("Покинуть группу");
        confirm();
        Ui.waitUntil("left", () -> !app.stub.isMember("bob", "group-team"));
    }

    /**
     * Waits until an alert dialog exists and is showing, because getLatestAlertDialog is null
     * before the first alert, then presses its positive button.
     */
    private static void confirm() {
        Ui.waitUntil("confirmation", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
