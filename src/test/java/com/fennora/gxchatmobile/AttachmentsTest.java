/*
 * Robolectric tests that drive the app, signed in, against a stub chat server reached through
 * app.stub. They cover picking files through the attach sheet, running the upload service and
 * sending them, cancelling an upload, opening a file attachment's actions and an image's preview,
 * and opening chats from notification intents. Each test creates its own App through open or
 * App.signedIn, and the @After method stops it. pickAndUpload captures the picker intent, feeds
 * back a file URI and runs the upload service the app requested by hand.
 */
package com.fennora.gxchatmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.fennora.android.gxchat.push.GxChatNotificationCenter;
import com.fennora.android.gxchat.push.GxChatPushPayload;
import com.fennora.android.gxchat.upload.GxChatUploadForegroundService;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Sending and opening attachments, and opening a chat from a notification's intent. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest {
    /**
     * Assigned by every test; stop() relies on it being set.
     */
    private App app;
    private View screen;

    @After
    public void stop() {
        app.stop();
    }

    private static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Signs in, opens the chats tab, waits for the chat titled title in the list, clicks it and
     * waits until a message text shown in it appears.
     */
    private void open(String title, String shown) throws Exception {
        app = App.signedIn("alice", "alice-pass");
        screen = app.open(MainActivity.NAV_CHATS);
        Ui.waitUntil("list", () -> Ui.shows(screen, title));
        Ui.click(screen, title);
        Ui.waitUntil("chat", () -> Ui.shows(screen, shown));
    }

    /** Picks a file through the attach sheet, then runs the upload service the app started. */
    private ServiceController<GxChatUploadForegroundService> pickAndUpload(String name, String content) throws Exception {
        File file = new File(application().getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        app.activity().findViewById(com.fennora.android.gxchat.R.id.gxChatAttachButton).performClick();
        Ui.clickInDialog("Файлы");
        // The picker is never run: its intent is captured, checked and answered with the file's
        // URI.
        Ui.waitUntil("picker", () -> shadowOf(app.activity()).peekNextStartedActivityForResult() != null);
        Intent picker = shadowOf(app.activity()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(app.activity()).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The upload service the app started is not run automatically; it is built and given one
        // startCommand with the app's intent.
        Intent service = shadowOf(application()).getNextStartedService();
        assertEquals(GxChatUploadForegroundService.class.getName(), service.getComponent().getClassName());
        return Robolectric.buildService(GxChatUploadForegroundService.class, service).create().startCommand(0, 1);
    }

    @Test
    public void aPickedFileUploadsIsSentAndServed() throws Exception {
        open("Борис", "Привет, Алиса!");
        pickAndUpload("notes.txt", "заметки к встрече");
        View send = app.activity().findViewById(com.fennora.android.gxchat.R.id.gxChatSendButton);
        // The upload is done once the send button is enabled and the stub has stored the file.
        Ui.waitUntil("uploaded", () -> send.isEnabled() && app.stub.file("notes.txt") != null);
        NotificationManager notifications = (NotificationManager) application().getSystemService(Context.NOTIFICATION_SERVICE);
        // The upload service must have posted at least one notification.
        assertTrue(shadowOf(notifications).getAllNotifications().size() > 0);
        // A second pick joins the first: the preview shows both files that will go.
        app.stub.uploadGate = new CountDownLatch(1);
        pickAndUpload("plan.csv", "a;b");
        // A text sent while a file still uploads waits for it rather than going without it.
        ((android.widget.EditText) app.activity().findViewById(com.fennora.android.gxchat.R.id.gxChatMessageInput)).setText("план");
        send.performClick();
        Ui.settle();
        // Still three messages: the text must not reach the server while an attachment is
        // uploading.
        assertEquals(3, app.stub.messages("direct-alice-bob").size());
        app.stub.uploadGate.countDown();
        View preview = app.activity().findViewById(com.fennora.android.gxchat.R.id.gxChatAttachmentPreview);
        Ui.waitUntil("both in the preview", () -> Ui.shows(preview, "notes.txt") && Ui.shows(preview, "plan.csv"));

        send.performClick();
        // After the release and a second click, exactly one new message carries both files.
        Ui.waitUntil("sent", () -> app.stub.messages("direct-alice-bob").size() == 4);
        List<JSONObject> sent = app.stub.messages("direct-alice-bob");
        assertEquals(2, sent.get(3).getJSONArray("files").length());
        JSONObject file = app.stub.file("notes.txt");
        // The stored bytes must match what was written, so the upload body is the raw file
        // content.
        assertEquals("заметки к встрече", new String(app.stub.fileBytes(file.getLong("id")), StandardCharsets.UTF_8));
        // Once the server has taken it, the message shows as sent, not as pending.
        Ui.waitUntil("shown as sent", () -> Ui.texts(screen).stream().anyMatch(t -> t.contains("notes"))
                && Ui.texts(screen).stream().noneMatch(t -> t.contains("отправляется")));
    }

    @Test
    public void aCancelledUploadIsNotSent() throws Exception {
        open("Борис", "Привет, Алиса!");
        app.stub.uploadGate = new CountDownLatch(1);
        ServiceController<GxChatUploadForegroundService> service = pickAndUpload("draft.txt", "не отправлять");
        View preview = app.activity().findViewById(com.fennora.android.gxchat.R.id.gxChatAttachmentPreview);
        // Waits until the preview shows its clickable cancel icon.
        Ui.waitUntil("uploading", () -> cancelButton(preview) != null);
        cancelButton(preview).performClick();
        // Cancelling starts the service again, so that new intent is delivered as start id 2.
        service.withIntent(shadowOf(application()).getNextStartedService()).startCommand(0, 2);
        app.stub.uploadGate.countDown();
        // After the latch is released, the preview must be gone and the stub must never have
        // stored the file.
        Ui.waitUntil("cancelled", () -> !preview.isShown() && app.stub.file("draft.txt") == null);
        View send = app.activity().findViewById(com.fennora.android.gxchat.R.id.gxChatSendButton);
        // Nothing is left to send, so the send button stays disabled and no message was added.
        assertTrue(!send.isEnabled());
        assertEquals(3, app.stub.messages("direct-alice-bob").size());
    }

    @Test
    public void fileAndImageAttachmentsOpen() throws Exception {
        open("Борис", "Привет, Алиса!");
        // The file attachment's dialog is opened three times to try copying its link, opening it
        // and downloading it.
        Ui.click(screen, "report.pdf");
        Ui.clickInDialog("Копировать ссылку");
        ClipboardManager clipboard = (ClipboardManager) application().getSystemService(Context.CLIPBOARD_SERVICE);
        String url = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The copied link must point at the stub's file route.
        assertTrue(url, url.startsWith(app.stub.baseUrl() + "/stub/files/"));

        Ui.click(screen, "report.pdf");
        Ui.clickInDialog("Открыть");
        Intent opened = shadowOf(application()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The view intent must carry the same URL that was copied.
        assertEquals(url, opened.getDataString());

        Ui.click(screen, "report.pdf");
        Ui.clickInDialog("Скачать");
        DownloadManager downloads = (DownloadManager) application().getSystemService(Context.DOWNLOAD_SERVICE);
        // Downloading enqueues exactly one DownloadManager request.
        assertEquals(1, shadowOf(downloads).getRequestCount());

        // An image kept on another host is fetched without the chat's token.
        List<String> foreignAuthorization = new java.util.concurrent.CopyOnWriteArrayList<>();
        // A second server on a random loopback port records each request's Authorization header;
        // String.valueOf turns a missing header into "null".
        HttpServer foreign = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        foreign.createContext("/", exchange -> {
            foreignAuthorization.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        foreign.start();
        // The other participant posts an image to the group chat whose URL points at the second
        // server.
        app.stub.postAs("bob", "group-team", "Снимок").put("files", new JSONArray().put(new JSONObject().put("id", 1)
                .put("name", "view.png").put("mime_type", "image/png")
                .put("url", "http://127.0.0.1:" + foreign.getAddress().getPort() + "/view.png")));
        // Going back and opening the group chat makes the loader fetch that image.
        Ui.click(screen, "Назад");
        Ui.click(screen, "Команда");
        Ui.waitUntil("foreign image asked", () -> !foreignAuthorization.isEmpty());
        foreign.stop(0);
        // "null" means the request carried no token, since the image URL is not under the chat
        // base URL.
        assertEquals("null", foreignAuthorization.get(0));
        Ui.waitUntil("photo", () -> Ui.shows(screen, "Фото"));
        // Finds, under the photo label's root, the first image that is clickable itself or has a
        // clickable parent.
        ImageView photo = Ui.all(Ui.find(screen, "Фото").getRootView(), ImageView.class).stream()
                .filter(view -> view.hasOnClickListeners() || ((View) view.getParent()).hasOnClickListeners())
                .findFirst().orElse(null);
        assertNotNull(photo);
        (photo.hasOnClickListeners() ? photo : (View) photo.getParent()).performClick();
        // Passes once the latest dialog is showing and some ImageView in it has a drawable.
        Ui.waitUntil("preview", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && Ui.all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ImageView.class).stream()
                .anyMatch(view -> view.getDrawable() != null));
    }

    @Test
    public void anOpenIntentOpensItsChat() throws Exception {
        app = App.signedIn("alice", "alice-pass");
        screen = app.open(MainActivity.NAV_CONTACTS);
        // A backend push payload is turned into an open intent and delivered to the running
        // activity with newIntent.
        Intent push = GxChatPushPayload.toOpenIntent(
                GxChatPushPayload.createBackendPayload("direct-alice-bob", 0L, "Борис", "Новое сообщение").toString());
        app.controller.newIntent(push);
        View chats = app.screen();
        Ui.waitUntil("chat opened", () -> Ui.shows(chats, "Привет, Алиса!"));

        Intent open = new Intent("GXCHAT_OPEN").putExtra("gxchat_open", true).putExtra("gxchat_session_id", "group-team");
        // The launch intent built from a notification's open intent must target MainActivity.
        Intent launch = GxChatNotificationCenter.buildLaunchIntent(application(), open);
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        app.controller.newIntent(launch);
        Ui.waitUntil("other chat opened", () -> Ui.shows(app.screen(), "Выберите вариант"));

        // A chat the server refuses: its reason alone, not "Нет связи с сервером".
        app.controller.newIntent(new Intent(open).putExtra("gxchat_session_id", "no-such-chat"));
        Ui.waitUntil("refused", () -> Ui.shows(app.screen(), "Чат не найден или нет доступа"));
    }

    /** The upload tile's cancel button: the clickable icon of the preview while it uploads. */
    private static View cancelButton(View preview) {
        // Returns null while the preview is hidden; otherwise returns the first ImageView in it
        // that has a click listener.
        return preview.isShown() ? Ui.all(preview, ImageView.class).stream()
                .filter(View::hasOnClickListeners).findFirst().orElse(null) : null;
    }
}
