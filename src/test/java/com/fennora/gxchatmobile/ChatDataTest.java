/*
 * Exercises the chat data layer below the screens: message parsing and its cache JSON, repository
 * loads from the stub, the per-account cache, realtime event parsing and the read-only smoke run.
 * The JSON and event tests need no stub, so app stays null for them; the others sign in first,
 * which makes the repository and the cache work against the stub's active server and token. The
 * cache test saves what the repository loaded, then swaps the active token to prove that cached
 * data is tied to the account.
 */
package com.fennora.gxchatmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fennora.android.gxchat.api.GxChatRepository;
import com.fennora.android.gxchat.diagnostics.GxChatDiagnosticCheck;
import com.fennora.android.gxchat.diagnostics.GxChatDiagnosticReport;
import com.fennora.android.gxchat.diagnostics.GxChatSmokeRunner;
import com.fennora.android.gxchat.model.GxChatListResult;
import com.fennora.android.gxchat.model.GxChatMessage;
import com.fennora.android.gxchat.model.GxChatSessionDetails;
import com.fennora.android.gxchat.realtime.GxChatRealtimeEvent;
import com.fennora.android.gxchat.store.GxChatCacheStore;
import com.fennora.android.gxchat.model.GxChatTag;
import com.fennora.android.gxserver.GxServerStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** The chat data layer against the stub: messages, repository, offline cache, realtime events, smoke run. */
@RunWith(RobolectricTestRunner.class)
public class ChatDataTest {
    /**
     * Null in the tests that never sign in, which is why stop checks it.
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

    @Test
    public void messageFromServerJsonSurvivesTheCacheRoundTrip() throws Exception {
        // One server message that fills every field the round trip reads back: author, HTML text,
        // file, reply, inline keyboard and rich blocks.
        JSONObject server = new JSONObject()
                .put("id", 501).put("chat_message_id", 501).put("text", "<b>Отчёт</b>").put("parse_mode", "html")
                .put("date", "2026-12-10T10:00:00Z")
                .put("from", new JSONObject().put("person_id", 7).put("name", "Алиса"))
                .put("files", new JSONArray().put(new JSONObject().put("id", 3).put("name", "a.pdf").put("url", "https://x.test/a.pdf")))
                .put("reply_to", new JSONObject().put("id", 499).put("chat_message_id", 499).put("text", "Вопрос"))
                .put("keyboard", new JSONObject().put("type", "inline").put("rows", new JSONArray()
                        .put(new JSONArray().put(new JSONObject().put("text", "Да").put("callback_data", "yes")))))
                .put("payload", new JSONObject().put("meta", new JSONObject().put("rich", new JSONObject()
                        .put("schema", "gx.rich_message.v1").put("blocks", new JSONArray().put(new JSONObject().put("type", "table"))))));
        // The second argument is the reader's person id; the message counts as own when
        // from.person_id matches, so 7 gives own and 8 does not.
        GxChatMessage mine = GxChatMessage.fromJson(server, 7L);
        assertTrue(mine.isOwn());
        assertFalse(GxChatMessage.fromJson(server, 8L).isOwn());
        assertTrue(mine.canEdit());

        JSONObject cached = mine.toCacheJson();
        // Two calls must return distinct objects, so a caller can change one without touching the
        // other.
        assertTrue("a fresh object", cached != mine.toCacheJson());
        // Read back with a person id of 0, which matches no author; own still holds because the
        // cache JSON stores it.
        GxChatMessage back = GxChatMessage.fromJson(cached, 0L);
        assertEquals(501L, back.getId());
        assertEquals("<b>Отчёт</b>", back.getText());
        assertEquals("html", back.getParseMode());
        assertEquals("2026-12-10T10:00:00Z", back.getDate());
        assertTrue("own kept without my person id", back.isOwn());
        assertEquals("a.pdf", back.getAttachments().get(0).getName());
        assertEquals(499L, back.getReplyTo().getChatMessageId());
        assertTrue(back.hasInlineKeyboard());
        assertEquals("table", back.getRich().getJSONArray("blocks").getJSONObject(0).getString("type"));
        assertEquals("Алиса", back.getAuthorName());

        // A local outbox message is pending and own but not editable, and its outbox key and
        // pending flag both survive the cache JSON.
        GxChatMessage local = GxChatMessage.localOutbox("out:1", "Привет", "2026-12-10T10:01:00Z",
                Collections.emptyList(), null, null);
        assertTrue(local.isPending() && local.isOwn() && !local.canEdit());
        assertEquals("out:1", GxChatMessage.fromJson(local.toCacheJson(), 0L).getLocalOutboxKey());
        assertTrue(GxChatMessage.fromJson(local.toCacheJson(), 0L).isPending());
    }

    @Test
    public void repositoryLoadsTheStubsListAndSession() throws Exception {
        app = App.signedIn("alice", "alice-pass");
        GxChatListResult list = GxChatRepository.loadChatList(context(), null);
        // The stub seeds three sessions with the group first, one unread message in it, and two
        // unread messages in the summary.
        assertEquals(3, list.getSessions().size());
        assertEquals(app.stub.account("alice").id, list.getMePersonId());
        assertEquals("Команда", list.getSessions().get(0).getTitle());
        assertEquals(1, list.getSessions().get(0).getUnreadCount());
        assertEquals(2, list.getUnreadSummary().getMessagesCount());

        // Passing the list's own person id is what sets the own flags: index 0 is from Борис,
        // index 1 is Alice's, and index 2 carries a file.
        GxChatSessionDetails direct = GxChatRepository.loadSessionDetails(context(), "direct-alice-bob", list.getMePersonId());
        assertEquals(3, direct.getMessages().size());
        assertFalse(direct.getMessages().get(0).isOwn());
        assertTrue(direct.getMessages().get(1).isOwn());
        assertTrue(direct.getMessages().get(2).hasFiles());
    }

    @Test
    public void cacheGivesTheListAndSessionBackForTheSameServerAndAccountOnly() throws Exception {
        app = App.signedIn("alice", "alice-pass");
        GxChatListResult list = GxChatRepository.loadChatList(context(), null);
        GxChatCacheStore.saveChatList(context(), null, null, false, list, Collections.<GxChatTag>emptyList());
        GxChatSessionDetails details = GxChatRepository.loadSessionDetails(context(), "direct-alice-bob", list.getMePersonId());
        GxChatCacheStore.saveSessionDetails(context(), details);

        assertEquals(3, GxChatCacheStore.loadChatList(context(), null, null, false).getResult().getSessions().size());
        assertEquals(3, GxChatCacheStore.loadSessionDetails(context(), "direct-alice-bob", list.getMePersonId()).getMessages().size());

        // Another account on the same server sees none of it.
        GxServerStore.save(context(), GxServerStore.getActive(context()).withTokens(app.stub.issueToken("bob"), null));
        assertNull(GxChatCacheStore.loadChatList(context(), null, null, false));
        assertNull(GxChatCacheStore.loadSessionDetails(context(), "direct-alice-bob", 0L));
    }

    @Test
    public void streamDeltasKeepTheSpacesBetweenWords() throws Exception {
        // The wire type stream_delta is mapped to chat_stream_delta, and a delta's leading space
        // is kept.
        GxChatRealtimeEvent event = GxChatRealtimeEvent.fromJson(new JSONObject()
                .put("type", "stream_delta").put("session_id", "S").put("delta", " world"));
        assertEquals("chat_stream_delta", event.getType());
        assertEquals(" world", event.getStreamDelta());
        // A delta made of one space stays a space and is not trimmed to empty.
        assertEquals(" ", GxChatRealtimeEvent.fromJson(new JSONObject()
                .put("type", "stream_delta").put("session_id", "S").put("delta", " ")).getStreamDelta());
        // A pong builds no event.
        assertNull(GxChatRealtimeEvent.fromJson(new JSONObject().put("type", "pong")));
    }

    @Test
    public void smokeRunPassesEveryCheckAgainstTheStub() throws Exception {
        app = App.signedIn("alice", "alice-pass");
        GxChatDiagnosticReport report = GxChatSmokeRunner.runReadOnly(context());
        // Each check's human line is the failure message, so a failing run names the check that
        // broke.
        for (GxChatDiagnosticCheck check : report.getChecks()) {
            assertTrue(check.toHumanLine(), check.isSuccess());
        }
        assertNotNull(report);
    }
}
