/*
 * Walks the Chats destination from the list to an open chat and through sending, backed by the
 * stub. chats signs in, opens the destination and waits for both seeded chats, and every test
 * starts from there. Besides the screen, the tests check the stub's stored messages, its unread
 * counts and the outbox in the chat cache. Stopping the stub or setting its sendGate or
 * refuseSends switches it into the offline, slow or failing case under test.
 */
package com.fennora.gxchatmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;

import com.fennora.android.gxchat.model.GxChatOutboxItem;
import com.fennora.android.gxchat.store.GxChatCacheStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The chat list, an open chat, and sending a message, through the Chats destination. */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {
    private App app;

    @After
    public void stop() {
        app.stop();
    }

    /**
     * Waits for the group and the direct chat together, so the list is fully loaded before a test
     * taps into it.
     */
    private View chats() throws Exception {
        app = App.signedIn("alice", "alice-pass");
        View screen = app.open(MainActivity.NAV_CHATS);
        Ui.waitUntil("chat list", () -> Ui.shows(screen, "Команда") && Ui.shows(screen, "Борис"));
        return screen;
    }

    @Test
    public void listLoadsFromTheStubAndFromTheCacheWhenTheStubIsDown() throws Exception {
        View screen = chats();
        // The header carries a count after "Чаты", and the list shows the group's last message.
        assertTrue(Ui.shows(screen, "Чаты · 2"));
        assertTrue(Ui.shows(screen, "Выберите вариант"));

        // With the stub stopped, moving to Contacts and back makes Chats load again; it then shows
        // the offline status and the cached list, including the "Отчёт" preview.
        app.stub.stop();
        app.open(MainActivity.NAV_CONTACTS);
        View again = app.open(MainActivity.NAV_CHATS);
        Ui.waitUntil("offline status", () -> Ui.texts(again).stream().anyMatch(t -> t.startsWith("Нет связи с сервером")));
        assertTrue(Ui.shows(again, "Команда"));
        assertTrue(Ui.shows(again, "Отчёт"));
    }

    @Test
    public void openingAChatShowsItsMessagesWithAttachmentAndInlineKeyboard() throws Exception {
        View screen = chats();
        // The parse mode is set on the object postAs returns before the chat is opened.
        app.stub.postAs("bob", "direct-alice-bob", "<a href=\"https://example.test/plan\">план</a>").put("parse_mode", "html");
        Ui.click(screen, "Борис");
        Ui.waitUntil("messages", () -> Ui.shows(screen, "Привет, Алиса!") && Ui.shows(screen, "report.pdf") && Ui.shows(screen, "план"));
        // A labelled link keeps its address when the links in the text are found.
        Spanned link = (Spanned) Ui.find(screen, "план").getText();
        assertEquals("https://example.test/plan", link.getSpans(0, link.length(), URLSpan.class)[0].getURL());
        assertTrue(Ui.shows(screen, "Привет!"));
        // Opening the chat must send the read state, taking the stub's unread count for it to
        // zero.
        assertEquals("read state sent", 0, unreadOf("direct-alice-bob"));

        Ui.click(screen, "Назад");
        Ui.click(screen, "Команда");
        Ui.waitUntil("keyboard", () -> Ui.shows(screen, "Да") && Ui.shows(screen, "Нет"));
    }

    @Test
    public void sendingShowsThePendingMessageThenTheDeliveredOneAndKeepsAFailedOne() throws Exception {
        View screen = chats();
        Ui.click(screen, "Борис");
        Ui.waitUntil("messages", () -> Ui.shows(screen, "Привет, Алиса!"));
        View send = app.activity().findViewById(com.fennora.android.gxchat.R.id.gxChatSendButton);
        EditText input = app.activity().findViewById(com.fennora.android.gxchat.R.id.gxChatMessageInput);

        // Blank input disables the send button; the click that follows must add nothing, and the
        // count of four below confirms it.
        input.setText("   ");
        assertFalse("an empty message can't be sent", send.isEnabled());
        send.performClick();

        // The latch holds the stub's send until countDown, so the pending state can be seen before
        // delivery.
        app.stub.sendGate = new java.util.concurrent.CountDownLatch(1);
        input.setText("Как дела?");
        send.performClick();
        Ui.waitUntil("pending", () -> Ui.texts(screen).stream().anyMatch(t -> t.endsWith("· отправляется")));
        app.stub.sendGate.countDown();
        Ui.waitUntil("delivered", () -> Ui.shows(screen, "Как дела?")
                && Ui.texts(screen).stream().noneMatch(t -> t.endsWith("· отправляется")));
        List<JSONObject> onServer = app.stub.messages("direct-alice-bob");
        assertEquals("Как дела?", onServer.get(onServer.size() - 1).getString("text"));
        // Three seeded messages plus "Как дела?" make four.
        assertEquals(4, onServer.size());
        // A delivered message leaves nothing in the outbox.
        assertTrue(GxChatCacheStore.loadOutboxItems(RuntimeEnvironment.getApplication(), "direct-alice-bob").isEmpty());

        // A refused send stays in the outbox as one item with the server's rejection text as its
        // error.
        app.stub.refuseSends = true;
        input.setText("Не дойдёт");
        send.performClick();
        Ui.waitUntil("failed", () -> Ui.texts(screen).stream().anyMatch(t -> t.endsWith("· не отправлено")));
        List<GxChatOutboxItem> outbox = GxChatCacheStore.loadOutboxItems(RuntimeEnvironment.getApplication(), "direct-alice-bob");
        assertEquals(1, outbox.size());
        assertEquals("Сервер отклонил сообщение", outbox.get(0).getError());
    }

    /**
     * Polls until the stub reports zero unread for Alice, counting any stub exception as not yet
     * read.
     */
    private int unreadOf(String sessionId) throws Exception {
        Ui.waitUntil("read", () -> {
            try {
                return app.stub.unreadFor("alice", sessionId) == 0;
            } catch (Exception e) {
                return false;
            }
        });
        return app.stub.unreadFor("alice", sessionId);
    }
}
