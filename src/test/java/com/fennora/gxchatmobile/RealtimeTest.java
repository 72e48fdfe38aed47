package com.fennora.gxchatmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** J14: live updates over the stub's WebSocket while the chat screen runs. */
@RunWith(RobolectricTestRunner.class)
public class RealtimeTest {
    private App app;
    private View screen;

    @After
    public void stop() {
        app.stop();
    }

    private void openChats() throws Exception {
        app = App.signedIn("alice", "alice-pass");
        screen = app.open(MainActivity.NAV_CHATS);
        Ui.waitUntil("list and socket", () -> Ui.shows(screen, "Команда") && app.stub.openSockets() == 1);
    }

    private void openChat(String title, String shown) {
        Ui.click(screen, title);
        Ui.waitUntil("chat", () -> Ui.shows(screen, shown));
    }

    private long count(String text) {
        return Ui.texts(screen).stream().filter(text::equals).count();
    }

    @Test
    public void anotherUsersMessageEditAndDeleteArriveInTheOpenChat() throws Exception {
        openChats();
        openChat("Борис", "Привет, Алиса!");
        JSONObject live = app.stub.postAs("bob", "direct-alice-bob", "Живое сообщение");
        Ui.waitUntil("new message", () -> Ui.shows(screen, "Живое сообщение"));

        app.stub.editAs("bob", "direct-alice-bob", live.getLong("id"), "Исправленное сообщение");
        Ui.waitUntil("edit", () -> Ui.shows(screen, "Исправленное сообщение") && !Ui.shows(screen, "Живое сообщение"));
        app.stub.deleteAs("bob", "direct-alice-bob", live.getLong("id"));
        Ui.waitUntil("delete", () -> !Ui.shows(screen, "Исправленное сообщение"));
    }

    @Test
    public void theListFollowsOrderAndUnreadCountsAndAppliesAnEventOnce() throws Exception {
        openChats();
        assertEquals("Команда", firstRowTitle());
        app.stub.postAs("bob", "direct-alice-bob", "Ещё одно");
        Ui.waitUntil("order and unread", () -> "Борис".equals(firstRowTitle()) && "2".equals(badge("Борис")));
        app.stub.resendLastEvent();
        Ui.settle();
        Thread.sleep(300);
        Ui.settle();
        assertEquals("the same event is applied once", "2", badge("Борис"));
    }

    @Test
    public void aStreamedAnswerGrowsAndEndsAsOneMessage() throws Exception {
        openChats();
        openChat("Помощник", "личный чат");
        long id = app.stub.streamStart("helper-bot", "bot-helper");
        app.stub.streamDelta("bot-helper", id, "Привет");
        Ui.waitUntil("first piece", () -> Ui.shows(screen, "Привет"));
        app.stub.streamDelta("bot-helper", id, ", мир");
        Ui.waitUntil("grown", () -> Ui.shows(screen, "Привет, мир"));
        app.stub.streamEnd("helper-bot", "bot-helper", id, "Привет, мир!");
        Ui.waitUntil("final", () -> Ui.shows(screen, "Привет, мир!") && !Ui.shows(screen, "Привет, мир"));
        assertEquals(1, count("Привет, мир!"));

        app.stub.draft("helper-bot", "bot-helper", "d1", 1, "active", "Думаю над ответом");
        Ui.waitUntil("agent draft", () -> Ui.texts(screen).stream().anyMatch(t -> t.contains("Думаю над ответом")));
        app.stub.draft("helper-bot", "bot-helper", "d1", 2, "finalized", "Думаю над ответом");
        Ui.waitUntil("draft ended", () -> Ui.texts(screen).stream().noneMatch(t -> t.contains("Думаю над ответом")));

        app.stub.typing("helper-bot", "bot-helper");
        Ui.waitUntil("typing", () -> Ui.shows(screen, "Помощник печатает…"));
    }

    @Test
    public void withoutTheSocketTheChatPollsAndThenReconnects() throws Exception {
        openChats();
        openChat("Борис", "Привет, Алиса!");
        app.stub.refuseSockets = true;
        app.stub.dropSockets();
        Ui.waitUntil("socket gone", () -> app.stub.openSockets() == 0);
        app.stub.postAs("bob", "direct-alice-bob", "Пока без сокета");
        Ui.waitUntil("polling brought it", 25, () -> Ui.shows(screen, "Пока без сокета"));
        app.stub.refuseSockets = false;
        Ui.waitUntil("reconnected", 25, () -> app.stub.openSockets() == 1);
        app.stub.postAs("bob", "direct-alice-bob", "Снова онлайн");
        Ui.waitUntil("live again", () -> Ui.shows(screen, "Снова онлайн"));
    }

    private String firstRowTitle() {
        LinearLayout list = app.activity().findViewById(com.fennora.android.gxchat.R.id.gxChatListContainer);
        return list.getChildCount() == 0 ? null : Ui.texts(list.getChildAt(0)).get(0);
    }

    private String badge(String title) {
        LinearLayout list = app.activity().findViewById(com.fennora.android.gxchat.R.id.gxChatListContainer);
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = Ui.texts(list.getChildAt(i));
            if (texts.get(0).equals(title)) {
                return texts.size() > 2 ? texts.get(1) : "0";
            }
        }
        return null;
    }
}
