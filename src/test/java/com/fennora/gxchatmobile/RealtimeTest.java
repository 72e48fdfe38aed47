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

/** Live updates over the stub's WebSocket while the chat screen runs. */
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
        // Posts made before the socket is open could be missed, so this waits for exactly one
        // socket.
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
        // Showing the message in the open chat also marks it read on the server.
        Ui.waitUntil("read on the server too", () -> app.stub.unreadFor("alice", "direct-alice-bob") == 0);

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
        // Bob's post moves "Борис" to the top with 2 unread.
        Ui.waitUntil("order and unread", () -> "Борис".equals(firstRowTitle()) && "2".equals(badge("Борис")));
        // The same event arrives again. Settling, sleeping and settling again gives a duplicate
        // time to be applied before the badge is checked.
        app.stub.resendLastEvent();
        Ui.settle();
        Thread.sleep(300);
        Ui.settle();
        assertEquals("the same event is applied once", "2", badge("Борис"));

        // Posts that cross a reload of the list: once settled, the rows and the title hold the server's counts.
        app.stub.listGate = new java.util.concurrent.CountDownLatch(1);
        screen = app.open(MainActivity.NAV_CHATS);
        // Waiting for one socket straight away could count the old screen's socket before it
        // closes.
        Thread.sleep(200); // the replaced screen's socket closes
        Ui.waitUntil("the new screen's socket", () -> app.stub.openSockets() == 1);
        // Three group posts and one direct post, all made while the list is held.
        for (int i = 1; i <= 3; i++) {
            app.stub.postAs("bob", "group-team", "Гонка " + i);
        }
        app.stub.postAs("bob", "direct-alice-bob", "И ещё");
        app.stub.listGate.countDown();
        Thread.sleep(500); // the list, taken after the posts, comes in before their events are handled
        // Compared against the server's counts rather than fixed numbers, because events and the
        // list cross.
        Ui.waitUntil("the server's counts", () -> Ui.shows(screen, "Гонка 3")
                && String.valueOf(app.stub.unreadFor("alice", "group-team")).equals(badge("Команда"))
                && String.valueOf(app.stub.unreadFor("alice", "direct-alice-bob")).equals(badge("Борис")));
        // A second check after a pause catches late events that would count a post twice.
        Thread.sleep(300);
        Ui.settle();
        int team = app.stub.unreadFor("alice", "group-team");
        int direct = app.stub.unreadFor("alice", "direct-alice-bob");
        assertEquals(String.valueOf(team), badge("Команда"));
        assertEquals(String.valueOf(direct), badge("Борис"));
        // The title holds the sum of the two badges. For example, 3 and 2 give "Чаты · 5".
        assertEquals("Чаты · " + (team + direct), Ui.texts(screen).get(0));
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
        // The growing text must vanish: the final text replaces the streamed message rather than
        // adding one.
        Ui.waitUntil("final", () -> Ui.shows(screen, "Привет, мир!") && !Ui.shows(screen, "Привет, мир"));
        assertEquals(1, count("Привет, мир!"));

        app.stub.draft("helper-bot", "bot-helper", "d1", 1, "active", "Думаю над ответом");
        Ui.waitUntil("agent draft", () -> Ui.texts(screen).stream().anyMatch(t -> t.contains("Думаю над ответом")));
        // The same draft id, now at revision 2 and "finalized", removes the draft from the screen.
        app.stub.draft("helper-bot", "bot-helper", "d1", 2, "finalized", "Думаю над ответом");
        Ui.waitUntil("draft ended", () -> Ui.texts(screen).stream().noneMatch(t -> t.contains("Думаю над ответом")));

        app.stub.typing("helper-bot", "bot-helper");
        Ui.waitUntil("typing", () -> Ui.shows(screen, "Помощник печатает…"));
    }

    @Test
    public void withoutTheSocketTheChatPollsAndThenReconnects() throws Exception {
        openChats();
        openChat("Борис", "Привет, Алиса!");
        // Set before the drop so the app cannot reconnect at once, and polling has to bring the
        // next post.
        app.stub.refuseSockets = true;
        app.stub.dropSockets();
        Ui.waitUntil("socket gone", () -> app.stub.openSockets() == 0);
        app.stub.postAs("bob", "direct-alice-bob", "Пока без сокета");
        // A longer limit, leaving time for a poll.
        Ui.waitUntil("polling brought it", 25, () -> Ui.shows(screen, "Пока без сокета"));
        app.stub.refuseSockets = false;
        Ui.waitUntil("reconnected", 25, () -> app.stub.openSockets() == 1);
        app.stub.postAs("bob", "direct-alice-bob", "Снова онлайн");
        Ui.waitUntil("live again", () -> Ui.shows(screen, "Снова онлайн"));
    }

    private String firstRowTitle() {
        LinearLayout list = app.activity().findViewById(com.fennora.android.gxchat.R.id.gxChatListContainer);
        // Null when the list has no rows.
        return list.getChildCount() == 0 ? null : Ui.texts(list.getChildAt(0)).get(0);
    }

    private String badge(String title) {
        LinearLayout list = app.activity().findViewById(com.fennora.android.gxchat.R.id.gxChatListContainer);
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = Ui.texts(list.getChildAt(i));
            if (texts.get(0).equals(title)) {
                // A row with more than two texts has the badge second. A row without a badge
                // counts as "0". No matching row gives null.
                return texts.size() > 2 ? texts.get(1) : "0";
            }
        }
        return null;
    }
}
