/*
 * Runs the chat screen in one fragment: a list of chats and, in its place, one open chat with its
 * messages, keyboards, composer, file uploads and mini-app overlays. Network and store work goes
 * to one worker thread, and results come back through the main handler, where they are dropped if
 * the view is gone or the user has moved to another chat. Every draw rebuilds the open chat's
 * timeline from the server's messages, the local outbox and one visible stream, and drawing goes
 * through the render scheduler. While the fragment is started, socket events are filtered by the
 * ledger, written to the cache store and patched into the in-memory messages. Sending puts an item
 * in the outbox first, so the message shows as pending or failed until the server's copy replaces
 * it.
 */
package com.fennora.android.gxchat.ui;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.fennora.android.gxchat.R;
import com.fennora.android.gxchat.api.GxChatRepository;
import com.fennora.android.gxchat.core.GxChatCallbackPayloadFactory;
import com.fennora.android.gxchat.core.GxChatInteractionGuard;
import com.fennora.android.gxchat.core.GxChatMessageActionResolver;
import com.fennora.android.gxchat.model.GxChatAcl;
import com.fennora.android.gxchat.model.GxChatAttachment;
import com.fennora.android.gxchat.core.GxTime;
import com.fennora.android.gxchat.model.GxChatKeyboard;
import com.fennora.android.gxchat.model.GxChatKeyboardButton;
import com.fennora.android.gxchat.model.GxChatListResult;
import com.fennora.android.gxchat.model.GxChatMessage;
import com.fennora.android.gxchat.model.GxChatMessageDraft;
import com.fennora.android.gxchat.model.GxChatReadState;
import com.fennora.android.gxchat.model.GxChatMessageRenderPlan;
import com.fennora.android.gxchat.model.GxChatMessageWindow;
import com.fennora.android.gxchat.model.GxChatOutboxItem;
import com.fennora.android.gxchat.model.GxChatSession;
import com.fennora.android.gxchat.model.GxChatSessionDetails;
import com.fennora.android.gxchat.model.GxChatTag;
import com.fennora.android.gxchat.model.GxChatUnreadSummary;
import com.fennora.android.gxchat.realtime.GxChatRealtimeClient;
import com.fennora.android.gxchat.realtime.GxChatRealtimeContract;
import com.fennora.android.gxchat.realtime.GxChatRealtimeEvent;
import com.fennora.android.gxchat.miniapp.GxChatMiniAppLaunchSession;
import com.fennora.android.gxchat.miniapp.GxChatMiniAppRuntime;
import com.fennora.android.gxchat.model.GxChatMiniAppButtonInfo;
import com.fennora.android.gxchat.store.GxChatCacheStore;
import com.fennora.android.gxchat.store.GxChatRealtimeLedgerStore;
import com.fennora.android.gxchat.store.GxChatSessionIdentityRegistry;
import com.fennora.android.gxchat.store.GxChatStreamEntry;
import com.fennora.android.gxchat.store.GxChatStreamMessageStore;
import com.fennora.android.gxchat.store.GxChatLocalStoreEvents;
import com.fennora.android.gxchat.ui.actions.GxChatActionSheet;
import com.fennora.android.gxchat.upload.GxChatUploadForegroundService;
import com.fennora.android.gxchat.upload.GxChatUploadJob;
import com.fennora.android.gxchat.upload.GxChatUploadJobStore;
import com.fennora.android.gxchat.ui.actions.GxChatHeaderActionMenu;
import com.fennora.android.gxchat.ui.actions.GxChatInfoSheet;
import com.fennora.android.gxchat.ui.actions.GxChatMessageActionMenu;
import com.fennora.android.gxchat.ui.composer.GxChatComposerState;
import com.fennora.android.gxchat.ui.composer.GxChatComposerView;

import com.fennora.android.gxform.miniapp.GxFormQuickPayloadParser;
import com.fennora.android.gxform.miniapp.GxFormQuickSpec;
import com.fennora.android.gxform.model.GxFormSaveResult;
import com.fennora.android.gxform.ui.GxFormFragment;
import com.fennora.android.gxobject.core.GxObjectText;
import com.fennora.android.gxobject.ui.GxObjectHostView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The chat screen: the chat list, and the open chat with its messages and composer. */
public final class GxChatFragment extends Fragment implements GxChatLocalStoreEvents.Listener {
    /**
     * Bundle key for the open chat's id; onSaveInstanceState writes it, and onCreateView reads it
     * to decide between reopening that chat and showing the list.
     */
    private static final String STATE_OPEN_SESSION = "gxchat_open_session";
    /**
     * Passed as the limit to GxChatMessageRenderPlan.build on every draw of the open chat.
     */
    private static final int MAX_RENDER_MESSAGES = 80;
    /** Fixed so that the quick form's fragment finds its frame. */
    static final int QUICK_FORM_FRAME_ID = 0x00ff0101;

    /**
     * One worker thread, so network calls and store writes run in the order they were submitted: a
     * send, then the reload it triggers, never overlap. It is shut down in onDestroy, which
     * interrupts a running task.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Every worker result comes back through this handler, and it also holds the delayed typing
     * reset and the stream delta flushes.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Holds the keys of mini-app launches and callback presses that are in flight; tryStart
     * refuses a key until finish is called for it on the main thread.
     */
    private final GxChatInteractionGuard interactionGuard = new GxChatInteractionGuard();

    private View listPane;
    private View sessionPane;
    private TextView listTitle;
    private TextView listStatus;
    private LinearLayout listContainer;
    private TextView titleView;
    private TextView subtitleView;
    private ScrollView messagesScroll;
    private LinearLayout messagesContainer;
    private GxChatComposerView composer;
    private EditText input;

    private GxChatMessageTextRenderer textRenderer;
    private GxChatKeyboardRenderer keyboardRenderer;
    private GxChatAttachmentRenderer attachmentRenderer;
    private GxChatRenderScheduler renderScheduler;
    private GxChatKeyboardDraftRenderer draftRenderer;
    private LinearLayout keyboardDraftPreview;
    private LinearLayout replyKeyboardPanel;
    /** The chat's keyboard draft as last drawn, or null. */
    private GxChatKeyboard keyboardDraft;
    /** The reply keyboard the newest incoming message brings, or null. */
    private GxChatKeyboard replyKeyboard;
    private boolean emojiPanelVisible;
    private boolean botCommandsMenuVisible;

    private View selectionPane;
    private TextView selectionStatus;
    private View replyPreview;
    private TextView replyTitle;
    private TextView replyBody;
    private View header;
    private GxChatMessageActionMenu messageMenu;
    private GxChatHeaderActionMenu headerMenu;
    private final GxChatMessageActionResolver actionResolver = new GxChatMessageActionResolver();
    private final GxChatSessionIdentityRegistry identityRegistry = new GxChatSessionIdentityRegistry();
    /**
     * The ledger and the stream store share one identity registry, which is also handed to agent
     * draft parsing, so all three resolve session identities the same way.
     */
    private final GxChatRealtimeLedgerStore ledger = new GxChatRealtimeLedgerStore(identityRegistry);
    private final GxChatStreamMessageStore streams = new GxChatStreamMessageStore(identityRegistry);
    private final GxChatRealtimeClient realtime = new GxChatRealtimeClient();
    private GxChatMessageDraftRenderer agentDraftRenderer;
    /** The agent draft of the open chat, shown under its messages until it ends. */
    private GxChatMessageDraft agentDraft;
    /**
     * Kept as one instance so applyTyping can remove a pending reset with removeCallbacks before
     * it posts a new one.
     */
    private final Runnable typingEnded = () -> applyTyping(null);
    private GxChatAttachmentOpenController attachmentOpener;
    private LinearLayout attachmentPreview;
    private FrameLayout rootFrame;
    /** The open mini-app (a quick form or a frame) over the chat, or null. */
    private View miniAppOverlay;
    private ActivityResultLauncher<String> filePicker;
    /** The upload of the message being written: its job, and the uploaded group once it is done. */
    private String uploadJobId;
    /**
     * Above zero only once an upload has finished; send and updateComposer treat a positive value
     * as files that are ready to go, even when no text has been typed.
     */
    private int uploadedGroupId;
    private List<GxChatAttachment> uploadedAttachments = Collections.emptyList();
    /**
     * Counter of list loads; each load remembers its own number, and only the load whose number
     * still matches the counter may draw.
     */
    private int listLoads;
    /**
     * Upload broadcasts name their job; only the job of the message being written updates the
     * preview, and nothing happens while the view is gone.
     */
    private final BroadcastReceiver uploadEvents = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String jobId = intent.getStringExtra(GxChatUploadForegroundService.EXTRA_JOB_ID);
            if (jobId != null && jobId.equals(uploadJobId) && getView() != null) {
                renderUpload(GxChatUploadJobStore.getJob(requireContext(), jobId));
            }
        }
    };

    /**
     * Null while the list is shown; every chat-only path checks it, and worker results compare
     * against it to detect a chat switch.
     */
    private String openSessionId;
    private long mePersonId;
    private List<GxChatMessage> serverMessages = Collections.emptyList();
    /**
     * Sessions of the last list drawn; they are the targets offered when messages are forwarded.
     */
    private List<GxChatSession> knownSessions = Collections.emptyList();
    private GxChatSessionDetails details;
    private GxChatAcl acl = GxChatAcl.empty();
    private boolean muted;
    private boolean sending;
    private GxChatMessage replyTo;
    private GxChatMessage editing;
    private boolean selectionMode;
    /**
     * Keys of the selected messages; selectedMessages walks serverMessages, so the result follows
     * the server's order, not the order of tapping.
     */
    private final Set<Long> selected = new LinkedHashSet<>();

    public static GxChatFragment newInstance() {
        return new GxChatFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The picker has to be registered before the fragment is started, so it is done here and
        // not when the attach sheet opens; each pick goes to startUpload.
        filePicker = registerForActivityResult(new ActivityResultContracts.GetMultipleContents(), this::startUpload);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.gxchat_fragment, container, false);
        rootFrame = root.findViewById(R.id.gxChatRoot);
        listPane = root.findViewById(R.id.gxChatListPane);
        sessionPane = root.findViewById(R.id.gxChatSessionPane);
        listTitle = root.findViewById(R.id.gxChatListTopBarTitle);
        listStatus = root.findViewById(R.id.gxChatListSectionTitle);
        listContainer = root.findViewById(R.id.gxChatListContainer);
        titleView = root.findViewById(R.id.gxChatTitle);
        subtitleView = root.findViewById(R.id.gxChatSubtitle);
        messagesScroll = root.findViewById(R.id.gxChatContentFrame);
        messagesContainer = root.findViewById(R.id.gxChatMessagesRecycler);
        composer = root.findViewById(R.id.gxChatComposerPane);
        // The input field lives inside the composer view, so it is looked up there rather than in
        // the root.
        input = composer.findViewById(R.id.gxChatMessageInput);
        root.findViewById(R.id.gxChatBackButton).setOnClickListener(v -> showList());
        header = root.findViewById(R.id.gxChatHeader);
        selectionPane = root.findViewById(R.id.gxChatSelectionPane);
        selectionStatus = root.findViewById(R.id.gxChatSelectionStatus);
        replyPreview = root.findViewById(R.id.gxChatReplyPreview);
        replyTitle = root.findViewById(R.id.gxChatReplyTitle);
        replyBody = root.findViewById(R.id.gxChatReplyBody);
        root.findViewById(R.id.gxChatReplyClose).setOnClickListener(v -> setComposerTarget(null, null));
        root.findViewById(R.id.gxChatHeaderInfoButton).setOnClickListener(this::showHeaderMenu);
        root.findViewById(R.id.gxChatSelectionCancel).setOnClickListener(v -> setSelectionMode(false));
        root.findViewById(R.id.gxChatSelectionCopy).setOnClickListener(v -> copySelected());
        root.findViewById(R.id.gxChatSelectionForward).setOnClickListener(v -> pickForwardTarget(selectedMessages()));
        root.findViewById(R.id.gxChatSelectionDelete).setOnClickListener(v -> deleteMessages(selectedMessages()));
        messageMenu = new GxChatMessageActionMenu(requireContext(), this::onMessageAction);
        keyboardDraftPreview = root.findViewById(R.id.gxChatKeyboardDraftPreview);
        attachmentPreview = root.findViewById(R.id.gxChatAttachmentPreview);
        attachmentOpener = new GxChatAttachmentOpenController(requireContext());
        composer.findViewById(R.id.gxChatAttachButton).setOnClickListener(v -> showAttachmentSheet());
        replyKeyboardPanel = composer.findViewById(R.id.gxChatReplyKeyboardPanel);
        composer.findViewById(R.id.gxChatKeyboardButton).setOnClickListener(v -> onKeyboardButton());
        composer.findViewById(R.id.gxChatEmojiButton).setOnClickListener(v -> {
            emojiPanelVisible = !emojiPanelVisible;
            updateComposer();
        });
        composer.setEmojiSelectionListener(emoji -> {
            // getSelectionStart is -1 when the field has no cursor; clamping to 0 then inserts the
            // emoji at the start, and with the cursor at 5 it goes in at 5.
            int start = Math.max(0, input.getSelectionStart());
            input.getText().insert(start, emoji);
        });
        composer.setBotCommandMenuListener(new GxChatComposerView.BotCommandMenuListener() {
            @Override
            public void onBotCommandsMenuToggle() {
                botCommandsMenuVisible = !botCommandsMenuVisible;
                updateComposer();
            }

            @Override
            public void onBotCommandSelected(String command) {
                // The menu is closed before the command is sent, so the composer draw after the
                // send already shows it hidden.
                botCommandsMenuVisible = false;
                sendText(command);
            }
        });
        headerMenu = new GxChatHeaderActionMenu(requireContext(), this::onHeaderAction);
        composer.findViewById(R.id.gxChatSendButton).setOnClickListener(v -> send());
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit redraws the composer state, so the send button follows the text:
                // enabled as soon as non-blank text is typed, disabled again when it is cleared.
                updateComposer();
            }
        });

        Context context = requireContext();
        float density = getResources().getDisplayMetrics().density;
        // A slash command tapped inside a message text goes out as an ordinary text message
        // through sendText.
        textRenderer = new GxChatMessageTextRenderer(context, density, (message, command) -> sendText(command));
        draftRenderer = new GxChatKeyboardDraftRenderer(context, density);
        agentDraftRenderer = new GxChatMessageDraftRenderer(context, density, getResources().getDisplayMetrics().widthPixels);
        keyboardRenderer = new GxChatKeyboardRenderer(context, density, interactionGuard, new KeyboardCallbacks());
        attachmentRenderer = new GxChatAttachmentRenderer(context, density,
                getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels,
                getString(R.string.gxchat_image_label), getString(R.string.gxchat_attachment),
                getString(R.string.gxchat_attachment_action_open), getString(R.string.gxchat_uploading),
                "Отменить", "Повторить", "Убрать");
        // renderMessages runs only through this scheduler; callers pass true after new content
        // arrives, to end at the bottom, and false for changes in place, to keep the reading
        // position.
        renderScheduler = new GxChatRenderScheduler(main, this::renderMessages, 16L);

        // Without saved state the field may still hold a chat: openSession can be called before
        // the view exists, and then it only records the id, which is opened here.
        String restored = savedInstanceState == null ? openSessionId : savedInstanceState.getString(STATE_OPEN_SESSION);
        if (restored != null) {
            openSession(restored);
        } else {
            showList();
        }
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The store listener, the upload receiver and the socket are all tied to the started state
        // and released in reverse in onStop.
        GxChatLocalStoreEvents.addListener(this);
        IntentFilter uploads = new IntentFilter(GxChatUploadForegroundService.ACTION_UPLOAD_EVENT);
        // From API 33 a receiver registered at runtime must state whether it is exported;
        // RECEIVER_NOT_EXPORTED lets in only broadcasts sent from this app, which is where the
        // upload service sends them.
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            requireContext().registerReceiver(uploadEvents, uploads, Context.RECEIVER_NOT_EXPORTED);
        } else {
            requireContext().registerReceiver(uploadEvents, uploads);
        }
        realtime.start(requireContext(), new GxChatRealtimeClient.Listener() {
            @Override
            public void onConnectionStateChanged(String stateText, boolean online) {
                // What changed before the socket was up came without events: the list is loaded again.
                if (online && getView() != null && openSessionId == null) {
                    loadList();
                }
            }

            @Override
            public void onRealtimeEvent(GxChatRealtimeEvent event) {
                if (getView() != null) {
                    applyRealtime(event);
                }
            }

            @Override
            public void onPollingRefresh() {
                // Without the socket the screen reloads, and the socket is tried again.
                if (getView() == null) {
                    return;
                }
                // An open chat is reloaded in full; with the list shown, the list is reloaded
                // instead.
                if (openSessionId != null) {
                    reloadSession();
                } else {
                    loadList();
                }
                realtime.reconnectNow();
            }
        });
        // Tells the socket client which chat is open, null meaning the list; openSession and
        // showList keep it up to date afterwards.
        realtime.setActiveSessionId(openSessionId);
    }

    @Override
    public void onStop() {
        realtime.stop();
        requireContext().unregisterReceiver(uploadEvents);
        GxChatLocalStoreEvents.removeListener(this);
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null is saved while the list is shown, so a restore goes back to the list.
        outState.putString(STATE_OPEN_SESSION, openSessionId);
    }

    @Override
    public void onDestroyView() {
        // A render that is still queued would draw into views that are being torn down.
        renderScheduler.cancel();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    /** The store changed under the screen: the list or the open chat is drawn again. */
    @Override
    public void onLocalStoreChanged(String kind, String sessionId, String reason) {
        // The change is handled on the main thread, whichever thread reported it, and ignored once
        // the view is gone.
        main.post(() -> {
            if (getView() == null) {
                return;
            }
            // List kinds redraw from the cache only while the list is shown; outbox and message
            // kinds redraw only for the chat that is open; every other combination is ignored.
            if (openSessionId == null && (GxChatLocalStoreEvents.CHAT_LIST.equals(kind)
                    || GxChatLocalStoreEvents.UNREAD_SUMMARY.equals(kind))) {
                renderCachedList();
            } else if (openSessionId != null && openSessionId.equals(sessionId)
                    && (GxChatLocalStoreEvents.OUTBOX.equals(kind) || GxChatLocalStoreEvents.SESSION_MESSAGES.equals(kind))) {
                renderScheduler.request(false);
            }
        });
    }

    // ---- chat list ----

    private void showList() {
        openSessionId = null;
        // Emptied so a later timeline or selection can't pick up the messages of the chat that was
        // just left.
        serverMessages = Collections.emptyList();
        sessionPane.setVisibility(View.GONE);
        listPane.setVisibility(View.VISIBLE);
        realtime.setActiveSessionId(null);
        // The cached list is drawn at once and the network load replaces it when it arrives.
        renderCachedList();
        loadList();
    }

    /** Only the newest load is kept: an older snapshot would undo the events applied since it was taken. */
    private void loadList() {
        final Context app = requireContext().getApplicationContext();
        // Example: loads 1 and 2 start, and load 1 answers after load 2; the counter is then 2, so
        // the older snapshot is neither saved nor drawn.
        final int load = ++listLoads;
        executor.execute(() -> {
            try {
                GxChatListResult result = GxChatRepository.loadChatList(app, null);
                onUi(() -> {
                    if (load != listLoads) {
                        return;
                    }
                    // The fresh list is cached with the same null and false arguments that
                    // renderCachedList loads with, so the next cached draw finds it.
                    GxChatCacheStore.saveChatList(app, null, null, false, result, Collections.<GxChatTag>emptyList());
                    listStatus.setVisibility(View.GONE);
                    renderList(result);
                });
            } catch (Exception e) {
                onUi(() -> {
                    listStatus.setText(errorText(e));
                    listStatus.setVisibility(View.VISIBLE);
                });
            }
        });
    }

    private void renderCachedList() {
        // Null when nothing has been cached yet; then only the plain title is set and the list
        // stays as it is.
        GxChatCacheStore.CachedChatList cached = GxChatCacheStore.loadChatList(requireContext(), null, null, false);
        if (cached != null) {
            renderList(cached.getResult());
        } else {
            listTitle.setText("Чаты");
        }
    }

    private void renderList(GxChatListResult result) {
        // The list result is also where the reader's person id comes from for chats opened
        // afterwards; openSession passes it to the cached details lookup.
        mePersonId = result.getMePersonId();
        knownSessions = result.getSessions();
        GxChatUnreadSummary summary = result.getUnreadSummary();
        // Example: with unread messages and a capped count of 7 the title reads "Чаты · 7";
        // without any unread it is just "Чаты".
        listTitle.setText(summary.hasUnread() ? "Чаты · " + summary.getMessagesCountCapped() : "Чаты");
        listContainer.removeAllViews();
        for (final GxChatSession session : result.getSessions()) {
            LinearLayout row = new LinearLayout(requireContext());
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(dp(16), dp(10), dp(16), dp(10));
            // Each row captures its own session, so a tap opens the chat that row was drawn for.
            row.setOnClickListener(v -> openSession(session.getSessionId()));
            LinearLayout top = new LinearLayout(requireContext());
            TextView title = text(session.getTitle(), R.color.gxchat_text_primary, 16);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            // Weight 1 with zero width lets the title take the free space and pushes the unread
            // badge to the end of the row.
            top.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            if (session.getUnreadCount() > 0) {
                TextView badge = text(String.valueOf(session.getUnreadCount()), R.color.gxchat_theme_accent, 14);
                badge.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                top.addView(badge);
            }
            row.addView(top);
            row.addView(text(session.getLastMessage(), R.color.gxchat_text_secondary, 14));
            listContainer.addView(row);
        }
    }

    // ---- open chat ----

    /** Opens a chat in the screen; the back button returns to the list. */
    public void openSession(String sessionId) {
        // The id is stored before the view check, so a call made before onCreateView still opens
        // this chat once the view exists.
        openSessionId = sessionId;
        if (getView() == null && listPane == null) {
            return;
        }
        listPane.setVisibility(View.GONE);
        sessionPane.setVisibility(View.VISIBLE);
        titleView.setText(getString(R.string.gxchat_session_title_fallback));
        subtitleView.setText("");
        input.setText("");
        // Everything that belongs to the previous chat is reset here, before the cached or loaded
        // details of the new one arrive.
        acl = GxChatAcl.empty();
        agentDraft = null;
        realtime.setActiveSessionId(sessionId);
        replyKeyboard = null;
        keyboardDraft = null;
        clearUpload();
        emojiPanelVisible = false;
        botCommandsMenuVisible = false;
        composer.setBotCommands(null);
        setComposerTarget(null, null);
        setSelectionMode(false);
        // Cached details draw the chat at once; reloadSession then replaces them from the server.
        GxChatSessionDetails cached = GxChatCacheStore.loadSessionDetails(requireContext(), sessionId, mePersonId);
        if (cached != null) {
            applyDetails(cached);
        }
        reloadSession();
    }

    private void reloadSession() {
        // The chat id is captured now; if the user has switched chats by the time the answer
        // comes, the answer is saved to the cache but not shown.
        final String sessionId = openSessionId;
        final Context app = requireContext().getApplicationContext();
        executor.execute(() -> {
            try {
                GxChatSessionDetails details = GxChatRepository.loadSessionDetails(app, sessionId, mePersonId);
                // Details are cached on the worker thread before the ACL is fetched, so they are
                // kept even when the ACL call fails.
                GxChatCacheStore.saveSessionDetails(app, details);
                JSONObject aclJson = GxChatRepository.loadAcl(app, sessionId);
                onUi(() -> {
                    if (sessionId.equals(openSessionId)) {
                        acl = GxChatAcl.fromResponse(aclJson, sessionId);
                        JSONObject me = aclJson.optJSONObject("me");
                        // A missing "me" object counts as not muted; the flag feeds the subtitle,
                        // the header menu and the info text.
                        muted = me != null && me.optBoolean("muted");
                        applyDetails(details);
                        // The chat is marked read only after its messages are drawn from the
                        // loaded details.
                        markRead(details.getSessionId(), details.getMessages());
                    }
                });
            } catch (Exception e) {
                onUi(() -> subtitleView.setText(errorText(e)));
            }
        });
    }

    private void applyDetails(GxChatSessionDetails details) {
        this.details = details;
        // The messages are copied into a fresh list because live events and sends replace
        // serverMessages with edited copies.
        mePersonId = details.getMePersonId();
        serverMessages = new ArrayList<>(details.getMessages());
        titleView.setText(details.getTitle());
        subtitleView.setText(details.getSubtitle() + (muted ? " · без звука" : ""));
        composer.setBotCommands(details.getSessionInfo().getBotCommands());
        // Reconciling before the render request keeps an outbox item from being drawn next to the
        // server message that already delivered it.
        reconcileOutbox();
        renderScheduler.request(true);
    }

    /** The read state is kept locally at once and sent to the server. */
    private void markRead(String sessionId, List<GxChatMessage> messages) {
        // Takes the largest positive key; keys 10, 15 and 12 give 15. When no message has a
        // positive key nothing is marked, locally or on the server.
        long last = 0L;
        for (GxChatMessage message : messages) {
            last = Math.max(last, GxChatMessageWindow.positiveKey(message));
        }
        if (last <= 0L) {
            return;
        }
        final long lastRead = last;
        final Context app = requireContext().getApplicationContext();
        // The local mark comes first, so the unread count in the cache drops without waiting for
        // the network.
        GxChatCacheStore.markSessionReadLocally(app, sessionId, lastRead);
        executor.execute(() -> {
            try {
                GxChatRepository.markRead(app, sessionId, lastRead);
            } catch (Exception ignored) {
                // Sent again with the next read.
            }
        });
    }

    /** Outbox items that the server's messages already show are done. */
    private void reconcileOutbox() {
        Context context = requireContext();
        for (GxChatOutboxItem item : GxChatCacheStore.loadOutboxItems(context, openSessionId)) {
            // The policy compares the item as a message against the server's messages; a delivered
            // item leaves the outbox so it isn't shown twice.
            if (GxChatOutboxReconcilePolicy.serverAlreadyDelivered(serverMessages, item.toMessage())) {
                GxChatCacheStore.removeOutboxItem(context, openSessionId, item.getKey());
            }
        }
    }

    /** The server's messages, then what waits in the outbox: pending, or failed with its error. */
    private List<GxChatMessage> timeline() {
        List<GxChatMessage> timeline = new ArrayList<>(serverMessages);
        for (GxChatOutboxItem item : GxChatCacheStore.loadOutboxItems(requireContext(), openSessionId)) {
            timeline.add(outboxMessage(item));
        }
        // At most one stream is appended, after the outbox items, so a message still being
        // streamed shows below everything else.
        GxChatStreamEntry stream = streams.getVisibleStream(openSessionId, false);
        if (stream != null && stream.getMessage() != null) {
            timeline.add(stream.getMessage());
        }
        return timeline;
    }

    private static GxChatMessage outboxMessage(GxChatOutboxItem item) {
        GxChatMessage message = item.toMessage();
        // An item without an error, or with a blank one, is shown as the outbox builds it; one
        // with an error goes through a JSON copy with local_status set to failed.
        if (item.getError() == null || item.getError().trim().isEmpty()) {
            return message;
        }
        JSONObject json = message.toCacheJson();
        try {
            json.put("local_status", "failed");
        } catch (Exception ignored) {
        }
        return GxChatMessage.fromJson(json, 0L);
    }

    private void renderMessages(boolean scrollToBottom) {
        if (getView() == null || openSessionId == null) {
            return;
        }
        // The anchor is taken before the views are removed, since it is measured against the
        // current children; a scroll to the bottom needs none.
        GxChatScrollHelper.Anchor anchor = scrollToBottom ? null
                : GxChatScrollHelper.captureAnchor(messagesScroll, messagesContainer);
        messagesContainer.removeAllViews();
        // The whole list is rebuilt on each draw from a fresh timeline, so outbox and stream
        // changes show up without separate bookkeeping.
        GxChatMessageRenderPlan plan = GxChatMessageRenderPlan.build(timeline(), MAX_RENDER_MESSAGES, 0L, 0L);
        for (GxChatMessage message : plan.getVisibleMessages()) {
            messagesContainer.addView(bubble(message));
        }
        // The agent draft is drawn after every message, so it sits at the bottom until a live
        // event clears it.
        if (agentDraft != null) {
            messagesContainer.addView(agentDraftRenderer.create(agentDraft));
        }
        if (scrollToBottom) {
            GxChatScrollHelper.scrollToBottom(messagesScroll, null);
        } else {
            GxChatScrollHelper.restoreAnchor(messagesScroll, messagesContainer, anchor, null);
        }
        // Keyboards and the composer depend on serverMessages and on the sending flag, so they are
        // refreshed with every draw.
        renderKeyboards();
        updateComposer();
    }

    /** The chat's keyboard draft above the composer, and the reply keyboard of the newest incoming message. */
    private void renderKeyboards() {
        // The draft is read back from the cache on each draw, so changes saved by the editor or by
        // send show up without extra state.
        keyboardDraft = GxChatCacheStore.loadKeyboardDraft(requireContext(), openSessionId);
        draftRenderer.renderDraft(keyboardDraftPreview, keyboardDraft,
                sending, new GxChatKeyboardDraftRenderer.DraftCallbacks() {
                    @Override
                    public void onEditKeyboard() {
                        openKeyboardEditor();
                    }

                    @Override
                    public void onClearKeyboard() {
                        GxChatCacheStore.clearKeyboardDraft(requireContext(), openSessionId);
                        renderScheduler.request(false);
                    }
                });
        replyKeyboard = null;
        // Each message not sent by the reader overwrites the result, so the last such message
        // decides: if it has no reply keyboard, or an inline or empty one, there is none, even
        // when an earlier message had one.
        for (GxChatMessage message : serverMessages) {
            if (!message.isOwn()) {
                GxChatKeyboard keyboard = message.getKeyboard();
                replyKeyboard = keyboard != null && !keyboard.isInline() && !keyboard.isEmpty() ? keyboard : null;
            }
        }
        Boolean saved = GxChatCacheStore.loadReplyKeyboardCollapsed(requireContext(), openSessionId, mePersonId);
        // A missing saved value counts as expanded; the policy then decides the collapsed state
        // from it and from whether a reply keyboard exists.
        boolean collapsed = GxChatReplyKeyboardImePolicy.effectiveCollapsed(Boolean.TRUE.equals(saved), false, replyKeyboard != null);
        draftRenderer.renderReply(replyKeyboardPanel, replyKeyboard, collapsed, sending, new GxChatKeyboardDraftRenderer.ReplyCallbacks() {
            @Override
            public void onToggleCollapsed() {
                toggleReplyKeyboard();
            }

            @Override
            public void onReplyKeyboardButton(GxChatKeyboardButton button) {
                // A button with its own message text sends that text; otherwise its label is sent.
                sendText(button.getMessageText() != null ? button.getMessageText() : button.getText());
            }
        });
        composer.setReplyKeyboardVisible(replyKeyboard != null && !collapsed);
    }

    /** The keyboard button folds an incoming reply keyboard; without one it opens the keyboard editor. */
    private void onKeyboardButton() {
        if (replyKeyboard != null) {
            toggleReplyKeyboard();
        } else {
            openKeyboardEditor();
        }
    }

    private void toggleReplyKeyboard() {
        // A missing saved value counts as expanded, so the first toggle saves collapsed; each
        // later toggle flips the saved value.
        Boolean saved = GxChatCacheStore.loadReplyKeyboardCollapsed(requireContext(), openSessionId, mePersonId);
        GxChatCacheStore.saveReplyKeyboardCollapsed(requireContext(), openSessionId, mePersonId, !Boolean.TRUE.equals(saved));
        renderScheduler.request(false);
    }

    private void openKeyboardEditor() {
        // The chat is captured before the dialog opens, so its result goes to that chat even if
        // another one is open by then.
        final String sessionId = openSessionId;
        GxChatKeyboardEditorDialog.show(requireContext(), keyboardDraft, keyboard -> {
            // An editor that returns no keyboard, or an empty one, removes the chat's draft
            // instead of saving it.
            if (keyboard == null || keyboard.isEmpty()) {
                GxChatCacheStore.clearKeyboardDraft(requireContext(), sessionId);
            } else {
                GxChatCacheStore.saveKeyboardDraft(requireContext(), sessionId, keyboard);
            }
            renderScheduler.request(false);
        });
    }

    private View bubble(GxChatMessage message) {
        Context context = requireContext();
        LinearLayout bubble = new LinearLayout(context);
        bubble.setOrientation(LinearLayout.VERTICAL);
        bubble.setPadding(dp(10), dp(6), dp(10), dp(6));
        bubble.setGravity(message.isOwn() ? Gravity.END : Gravity.START);
        // The key is the message's id for selection and actions, and it is also set as the view's
        // tag.
        final long key = GxChatMessageRenderPlan.messageKey(message);
        bubble.setTag(key);
        // In selection mode a long press does nothing, but it still returns true so the press is
        // consumed.
        bubble.setOnLongClickListener(v -> {
            if (!selectionMode) {
                messageMenu.show(v, messagesContainer, message,
                        actionResolver.resolve(message, acl, message.isPinned(), message.isFailed()));
            }
            return true;
        });
        // Only messages with a positive key can be tapped into or out of the selection.
        if (selectionMode && key > 0L) {
            bubble.setOnClickListener(v -> {
                // remove returns false when the key was not selected, so one tap adds it and the
                // next tap removes it.
                if (!selected.remove(key)) {
                    selected.add(key);
                }
                updateSelection();
                // The screen is redrawn so the highlight follows the new selection while the
                // scroll position is kept.
                renderScheduler.request(false);
            });
            if (selected.contains(key)) {
                bubble.setBackgroundColor(ContextCompat.getColor(context, R.color.gxchat_theme_accent_soft));
            }
        }
        if (message.isPinned()) {
            bubble.addView(text("📌 закреплено", R.color.gxchat_muted, 11));
        }
        if (!message.isOwn() && message.getAuthorName() != null) {
            bubble.addView(text(message.getAuthorName(), R.color.gxchat_theme_accent, 12));
        }
        String text = message.getText();
        // Text bubbles are capped at 80% of the screen width; on a 1080 pixel screen that is 864.
        int maxWidth = Math.round(getResources().getDisplayMetrics().widthPixels * 0.8f);
        // A text that is only an object reference is drawn as the object's compact card, and its
        // raw text is not shown.
        if (GxObjectText.isObjectRef(text.trim())) {
            // A message that carries an object ref shows the object's card.
            GxObjectHostView.ensureInto(bubble, text.trim(), "compact").refreshFromRuntime();
        } else if (!text.trim().isEmpty() && !message.shouldHideTextBecauseObjectRich()) {
            // The timeline policy's structure kind tells whether the text is drawn in the emoji
            // style.
            boolean emoji = "emoji".equals(GxChatTimelineParityPolicy.messageTextStructureKind(message));
            bubble.addView(textRenderer.createTextView(message, text, emoji, false, false, null, maxWidth));
        }
        if (message.hasFiles()) {
            bubble.addView(attachmentRenderer.createMessageAttachmentsView(message.getAttachments(), attachmentOpener::open));
        }
        if (message.hasInlineKeyboard()) {
            bubble.addView(keyboardRenderer.createInlineKeyboardView(message, ""));
        }
        // The status line is always added, in the error colour for failed messages and the muted
        // colour otherwise.
        bubble.addView(text(status(message), message.isFailed() ? R.color.gxchat_error_text : R.color.gxchat_muted, 11));
        return bubble;
    }

    private String status(GxChatMessage message) {
        // Failed wins over pending; only a message that is neither can get the delivery tick, and
        // only if it is the reader's own and the policy allows it at the current time.
        String time = GxTime.formatClock(message.getDate());
        if (message.isFailed()) {
            return time + " · не отправлено";
        }
        if (message.isPending()) {
            return time + " · отправляется";
        }
        boolean delivered = message.isOwn()
                && GxChatPendingDeliveryVisualPolicy.shouldShowDeliveryStatusIcon(message, System.currentTimeMillis());
        return delivered ? time + " · ✓" : time;
    }

    // ---- attachments ----

    private void showAttachmentSheet() {
        List<GxChatActionSheet.Action> actions = new ArrayList<>();
        actions.add(GxChatActionSheet.Action.icon("media", getString(R.string.gxchat_attachment_menu_media),
                R.drawable.ic_gxchat_image_24, false, true, false));
        actions.add(GxChatActionSheet.Action.icon("files", getString(R.string.gxchat_attachment_menu_files),
                R.drawable.ic_gxchat_file_24, false, true, false));
        GxChatActionSheet.show(requireContext(), getString(R.string.gxchat_attachment_sheet_title),
                getString(R.string.gxchat_attachment_sheet_subtitle_files), actions,
                action -> filePicker.launch("media".equals(action.getId()) ? "image/*" : "*/*"));
    }

    /** The picked files go to the upload service; its events drive the preview above the composer. */
    private void startUpload(List<Uri> uris) {
        // The picker hands over an empty list when nothing is picked; that, or a closed chat,
        // starts no job.
        if (uris == null || uris.isEmpty() || openSessionId == null) {
            return;
        }
        List<GxChatAttachment> previews = new ArrayList<>();
        for (Uri uri : uris) {
            String name = GxChatRepository.nameOf(requireContext().getContentResolver(), uri);
            previews.add(GxChatAttachment.localPreview(name, requireContext().getContentResolver().getType(uri), uri.toString(), 0L));
        }
        // The current group id goes with the job: 0 for the first pick, the finished group's id
        // for later picks, so new files join the same group.
        uploadJobId = GxChatUploadForegroundService.enqueue(requireContext(), openSessionId, uploadedGroupId, uris, previews);
        renderUpload(GxChatUploadJobStore.getJob(requireContext(), uploadJobId));
    }

    /**
     * A missing or canceled job clears the upload, a finished one shows the uploaded files, and
     * any other state shows progress with cancel and retry.
     */
    private void renderUpload(GxChatUploadJob job) {
        if (job == null || job.isCanceled()) {
            clearUpload();
        } else if (job.isSucceeded()) {
            uploadedGroupId = job.getResultGroupId();
            // The job uploads into the group of the earlier picks: their files go with the message too.
            List<GxChatAttachment> all = new ArrayList<>(uploadedAttachments);
            for (GxChatAttachment attachment : job.getResultAttachments()) {
                // Files are matched by id: with 4 and 5 kept and a job that returns 5 and 6, only
                // 6 is added.
                if (all.stream().noneMatch(kept -> kept.getId() == attachment.getId())) {
                    all.add(attachment);
                }
            }
            uploadedAttachments = all;
            attachmentRenderer.renderComposerPreview(attachmentPreview, uploadedAttachments, (index, attachment) -> removeUploaded(attachment));
        } else {
            final String jobId = job.getJobId();
            // A failed job shows the short failure text, a known percent shows as "42%", and a
            // negative percent falls back to the uploading label.
            String status = job.isFailed() ? getString(R.string.gxchat_upload_failed_short)
                    : job.getProgressPercent() >= 0 ? job.getProgressPercent() + "%" : getString(R.string.gxchat_uploading);
            attachmentRenderer.renderComposerUploadPreview(attachmentPreview, job.getPreviewAttachments(), status,
                    job.getProgressPercent(), job.isFailed(), job.isCancelRequested(), new GxChatAttachmentRenderer.UploadActionListener() {
                        @Override
                        public void onCancelUpload() {
                            GxChatUploadForegroundService.cancelUpload(requireContext(), jobId);
                        }

                        @Override
                        public void onRetryUpload() {
                            // Retry marks the old job consumed and enqueues its files again; the
                            // new job's id replaces uploadJobId inside startUpload.
                            GxChatUploadJobStore.markConsumed(requireContext(), jobId);
                            startUpload(job.getUris());
                        }
                    });
        }
        updateComposer();
    }

    private void removeUploaded(GxChatAttachment attachment) {
        // The group id is captured now because clearUpload may reset the field before the deletion
        // runs on the worker.
        final int groupId = uploadedGroupId;
        final Context app = requireContext().getApplicationContext();
        List<GxChatAttachment> left = new ArrayList<>(uploadedAttachments);
        left.remove(attachment);
        uploadedAttachments = left;
        executor.execute(() -> {
            try {
                GxChatRepository.deleteFile(app, groupId, attachment);
            } catch (Exception ignored) {
                // The group is not sent without it anyway.
            }
        });
        // When the last file is removed, the whole upload is cleared and the group id goes back to
        // 0, so sending needs text again.
        if (left.isEmpty()) {
            clearUpload();
        } else {
            attachmentRenderer.renderComposerPreview(attachmentPreview, left, (index, next) -> removeUploaded(next));
        }
        updateComposer();
    }

    private void clearUpload() {
        uploadJobId = null;
        uploadedGroupId = 0;
        uploadedAttachments = Collections.emptyList();
        // The preview container may not exist yet when this runs before onCreateView has looked it
        // up.
        if (attachmentPreview != null) {
            attachmentRenderer.renderComposerPreview(attachmentPreview, uploadedAttachments, null);
        }
    }

    // ---- mini-apps ----

    /** Launches the button's mini-app through the server: a quick form opens as a form, any other in a WebView. */
    private void launchMiniApp(GxChatMessage message, GxChatKeyboardButton button, final String key) {
        // The key is built from the message and the button label; while a launch with that key is
        // in flight, further taps are ignored.
        if (!interactionGuard.tryStart(key)) {
            return;
        }
        final GxChatMiniAppButtonInfo info = button.getMiniAppInfo();
        final Context app = requireContext().getApplicationContext();
        final String sessionId = openSessionId;
        final long originMessageId = GxChatMessageRenderPlan.messageKey(message);
        final String clientInstanceId = GxChatMiniAppRuntime.clientInstanceId(app);
        // The launch request carries the button's launch key and code, the message it came from,
        // this install's client instance id and the current theme parameters.
        final JSONObject request = put(put(put(put(put(new JSONObject(), "launch_key", info.getLaunchKey()), "code", info.getCode()),
                "origin_message_id", originMessageId), "client_instance_id", clientInstanceId),
                "theme_params", GxChatMiniAppRuntime.themeParams(app));
        executor.execute(() -> {
            GxChatMiniAppLaunchSession launched = null;
            String error = null;
            try {
                JSONObject response = GxChatRepository.chatAction(app, "miniapp/launch", sessionId, request);
                launched = GxChatMiniAppLaunchSession.fromLaunchResponse(response, sessionId, info, button.getText(),
                        originMessageId, clientInstanceId);
            } catch (Exception e) {
                error = e.getMessage();
            }
            final GxChatMiniAppLaunchSession session = launched;
            final String failure = error;
            main.post(() -> {
                // The guard key is released before the view check, so a launch that ends after the
                // view is gone doesn't keep the button blocked.
                interactionGuard.finish(key);
                if (getView() == null) {
                    return;
                }
                if (session == null) {
                    Toast.makeText(requireContext(), failure == null ? "Мини-приложение не запустилось" : failure, Toast.LENGTH_SHORT).show();
                    return;
                }
                // A launch whose payload parses as a quick form opens as a native form; when
                // parsing yields null the mini-app opens in a WebView.
                GxFormQuickSpec spec = GxFormQuickPayloadParser.parse(session.quickFormPayload(), info.getCode(), info.getTitle());
                if (spec != null) {
                    showQuickForm(spec, session);
                } else {
                    showFrameMiniApp(session);
                }
            });
        });
    }

    /** A quick form over the chat: submitting validates it and sends its values back to the chat. */
    private void showQuickForm(final GxFormQuickSpec spec, final GxChatMiniAppLaunchSession session) {
        // Any open mini-app is closed first, so at most one overlay covers the chat.
        closeMiniApp();
        Context context = requireContext();
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(ContextCompat.getColor(context, R.color.gxchat_surface));
        // A clickable panel takes every touch, so taps on the form's background never reach the
        // chat underneath.
        panel.setClickable(true);
        TextView title = text(spec.getTitle(), R.color.gxchat_text_primary, 18);
        title.setPadding(dp(16), dp(16), dp(16), 0);
        panel.addView(title);
        FrameLayout formFrame = new FrameLayout(context);
        // The frame gets the fixed id before the overlay is added, and the form is committed right
        // after, so the frame is in the hierarchy when the transaction looks it up.
        formFrame.setId(QUICK_FORM_FRAME_ID);
        panel.addView(formFrame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout buttons = new LinearLayout(context);
        Button cancel = new Button(context);
        cancel.setText(spec.getCancelText());
        cancel.setOnClickListener(v -> closeMiniApp());
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button submit = new Button(context);
        submit.setText(spec.getSubmitText());
        buttons.addView(submit, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        panel.addView(buttons);
        showMiniAppOverlay(panel);

        final GxFormFragment form = GxFormFragment.newInstance(spec.getSchema().toJson(), spec.getInitialValues());
        getChildFragmentManager().beginTransaction().replace(QUICK_FORM_FRAME_ID, form).commitNow();
        submit.setOnClickListener(v -> {
            // A form that doesn't pass its own checks stays open, and nothing is sent.
            GxFormSaveResult result = form.getFormView().prepareSave();
            if (!result.isOk()) {
                return;
            }
            sendMiniAppEvent(session, spec.buildSubmitEventPayload(result.getPayload(), session.getOriginMessageId(),
                    session.getButtonText()));
            // Whether the form closes after a successful submit is decided by the spec; otherwise
            // it stays open for further submits.
            if (spec.shouldCloseAfterSubmit()) {
                closeMiniApp();
            }
        });
    }

    /** Any other mini-app: its frame URL in a WebView, with the GxMiniAppAndroid bridge it is told about. */
    private void showFrameMiniApp(final GxChatMiniAppLaunchSession session) {
        closeMiniApp();
        final WebView webView = new WebView(requireContext());
        webView.getSettings().setJavaScriptEnabled(true);
        // The page reaches the bridge below under the name GxMiniAppAndroid, which needs
        // JavaScript to be enabled first.
        webView.addJavascriptInterface(new MiniAppBridge(session, webView), "GxMiniAppAndroid");
        showMiniAppOverlay(webView);
        // The page loads only after the WebView is in the overlay.
        webView.loadUrl(session.getFrameUrl());
    }

    /** What the mini-app's page calls: ready, event, sendData, close. */
    public final class MiniAppBridge {
        private final GxChatMiniAppLaunchSession session;
        private final WebView webView;

        MiniAppBridge(GxChatMiniAppLaunchSession session, WebView webView) {
            this.session = session;
            this.webView = webView;
        }

        @JavascriptInterface
        public void ready() {
            final String init = session.initMessagePayload().toString();
            // The init payload is posted into the page as a window message once the page reports
            // that it is ready.
            main.post(() -> webView.evaluateJavascript("window.postMessage(" + init + ", '*');", null));
        }

        @JavascriptInterface
        public void event(String json) {
            sendData(json);
        }

        @JavascriptInterface
        public void sendData(String json) {
            JSONObject payload;
            // A string that isn't JSON is wrapped rather than refused: "hello" becomes
            // {"data":"hello"}.
            try {
                payload = new JSONObject(json);
            } catch (Exception e) {
                payload = put(new JSONObject(), "data", json);
            }
            final JSONObject event = payload;
            main.post(() -> sendMiniAppEvent(session, event));
        }

        @JavascriptInterface
        public void close(String reason) {
            main.post(GxChatFragment.this::closeMiniApp);
        }
    }

    private void sendMiniAppEvent(GxChatMiniAppLaunchSession session, JSONObject payload) {
        // Each event gets a fresh event uuid and carries the launch session's uuid; it goes out
        // through runChatAction, so the chat is reloaded after it.
        JSONObject body = put(put(put(new JSONObject(), "session_uuid", session.getSessionUuid()),
                "event_uuid", GxChatMiniAppRuntime.eventUuid()), "payload", payload);
        runChatAction("miniapp/event", body);
    }

    private void showMiniAppOverlay(View content) {
        // The overlay is remembered so closeMiniApp can remove it; while it is null, closing does
        // nothing.
        miniAppOverlay = content;
        rootFrame.addView(content, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private void closeMiniApp() {
        if (miniAppOverlay == null) {
            return;
        }
        // The quick form's fragment is removed before its frame leaves the view tree, so the
        // fragment manager doesn't keep a fragment whose container is gone.
        Fragment form = getChildFragmentManager().findFragmentById(QUICK_FORM_FRAME_ID);
        if (form != null) {
            getChildFragmentManager().beginTransaction().remove(form).commitNow();
        }
        rootFrame.removeView(miniAppOverlay);
        miniAppOverlay = null;
    }

    // ---- live updates ----

    /** One event from the socket: applied once (the ledger), kept in the store, and shown. */
    private void applyRealtime(GxChatRealtimeEvent event) {
        // Events the ledger turns down are dropped before anything is stored or drawn.
        if (!ledger.shouldAccept(event)) {
            return;
        }
        Context context = requireContext();
        String type = event.getType();
        String sessionId = event.getSessionId();
        // True when the event belongs to the open chat; only then are the in-memory messages
        // patched and a redraw requested.
        boolean viewing = sessionId != null && sessionId.equals(openSessionId);
        if (GxChatRealtimeContract.isFinalMessageEvent(type) && event.getMessage() != null) {
            GxChatMessage message = GxChatMessage.fromJson(event.getMessage(), mePersonId);
            streams.removeIfFinalMessageMatches(event);
            // The message is stored whether or not its chat is open; the last argument is true for
            // the reader's own messages and for the chat being viewed.
            GxChatCacheStore.applyRealtimeMessage(context, sessionId, message, mePersonId, message.isOwn() || viewing);
            if (openSessionId == null) {
                loadList(); // the server's counts replace the local guess, whichever came first
            }
            if (viewing) {
                List<GxChatMessage> next = new ArrayList<>();
                // The new message replaces any message with the same positive key: with 40, 41 and
                // 42 held and 42 arriving, the old 42 is dropped, the new one is appended, and the
                // list is normalized.
                for (GxChatMessage current : serverMessages) {
                    if (GxChatMessageWindow.positiveKey(current) != GxChatMessageWindow.positiveKey(message)) {
                        next.add(current);
                    }
                }
                next.add(message);
                serverMessages = GxChatMessageWindow.normalizeServerMessages(next, null);
                // A message that arrives while the chat is open is read at once, and outbox items
                // it delivers are removed.
                markRead(sessionId, serverMessages);
                reconcileOutbox();
                // A message from someone else ends the agent draft that was shown under the
                // messages.
                if (agentDraft != null && !message.isOwn()) {
                    agentDraft = null;
                }
                renderScheduler.request(true);
            }
        } else if (GxChatRealtimeContract.isDeleteMessageEvent(type)) {
            long messageId = event.getMessageId();
            GxChatCacheStore.applyRealtimeDelete(context, sessionId, messageId);
            if (viewing) {
                List<GxChatMessage> next = new ArrayList<>(serverMessages);
                // Only the in-memory copy of the open chat is filtered here; the cache was updated
                // just before for any chat.
                next.removeIf(message -> GxChatMessageWindow.positiveKey(message) == messageId);
                serverMessages = next;
                renderScheduler.request(false);
            }
        } else if (GxChatRealtimeContract.TYPE_CHAT_READ_STATE_UPDATE.equals(type)) {
            JSONObject state = event.getRaw().optJSONObject("read_state");
            // Only the reader's own read state is stored; when person_id is absent, optLong gives
            // 0.
            if (state != null && state.optLong("person_id") == mePersonId) {
                GxChatCacheStore.applyReadState(context, sessionId, GxChatReadState.fromResponse(event.getRaw()));
            }
        } else if (GxChatRealtimeContract.TYPE_CHAT_NEW_STREAM_MESSAGE.equals(type)) {
            // The store's second argument reaches GxChatMessage.fromJson as the reader's person id.
            if (streams.applyNewStreamMessage(event, mePersonId) && viewing) {
                renderScheduler.request(true);
            }
        } else if (GxChatRealtimeContract.TYPE_CHAT_STREAM_START.equals(type)) {
            if (streams.applyStreamStart(event) && viewing) {
                renderScheduler.request(true);
            }
        } else if (GxChatRealtimeContract.TYPE_CHAT_STREAM_DELTA.equals(type)) {
            // Each delta is buffered and schedules its own flush; a redraw is requested only when
            // the flush reports a change, the view exists and the stream's chat is still open.
            streams.bufferDelta(event);
            main.postDelayed(() -> {
                if (getView() != null && streams.flushBufferedDelta(sessionId) && sessionId.equals(openSessionId)) {
                    renderScheduler.request(true);
                }
            }, GxChatRealtimeContract.STREAM_DELTA_FLUSH_MS);
        } else if (GxChatRealtimeContract.isAgentDraftEvent(type)) {
            GxChatMessageDraft draft = GxChatMessageDraft.fromJson(event.getDraftPayload(), event.getRaw(), identityRegistry);
            // A draft for a chat that isn't open is ignored; an inactive draft clears the one
            // shown.
            if (draft != null && openSessionId != null && openSessionId.equals(draft.getSessionId())) {
                agentDraft = draft.isActive() ? draft : null;
                renderScheduler.request(true);
            }
        } else if (viewing && (GxChatRealtimeContract.TYPE_CHAT_TYPING.equals(type)
                || GxChatRealtimeContract.TYPE_CHAT_TYPING_START.equals(type))) {
            JSONObject user = event.getRaw().optJSONObject("user");
            // Without a user object, or without a name in it, the fallback name is shown.
            applyTyping((user == null ? "Собеседник" : user.optString("name", "Собеседник")) + " печатает…");
        } else if (viewing && GxChatRealtimeContract.TYPE_CHAT_TYPING_STOP.equals(type)) {
            applyTyping(null);
        }
    }

    /** "… печатает" in the header for a few seconds; null puts the chat's subtitle back. */
    private void applyTyping(String text) {
        // Any pending reset is removed first, so each typing event restarts the 5 second window:
        // events at 0 s and 3 s put the subtitle back at 8 s.
        main.removeCallbacks(typingEnded);
        if (text != null) {
            subtitleView.setText(text);
            main.postDelayed(typingEnded, 5000L);
        } else if (details != null) {
            subtitleView.setText(details.getSubtitle() + (muted ? " · без звука" : ""));
        }
    }

    // ---- send ----

    private void send() {
        final String text = input.getText().toString().trim();
        // Blank text is enough only with an uploaded group; no open chat, or a send already in
        // flight, stops it too.
        if ((text.isEmpty() && uploadedGroupId <= 0) || openSessionId == null || sending) {
            return;
        }
        if (uploadJobId != null) {
            GxChatUploadJob job = GxChatUploadJobStore.getJob(requireContext(), uploadJobId);
            // While the upload job is still active, send does nothing, so a message can't go out
            // without its files.
            if (job != null && job.isActive()) {
                return;
            }
        }
        // An edit goes to the server directly rather than through the outbox, and the chat is
        // reloaded after it.
        if (editing != null) {
            final long messageId = GxChatMessageRenderPlan.messageKey(editing);
            setComposerTarget(null, null);
            input.setText("");
            runChatAction("messages/edit", put(put(new JSONObject(), "message_id", messageId), "text", text));
            return;
        }
        // The reply id is read before setComposerTarget clears replyTo; in the other order every
        // message would go without its reply.
        long replyToId = replyTo == null ? 0L : GxChatMessageRenderPlan.messageKey(replyTo);
        setComposerTarget(null, null);
        // The keyboard draft is taken before it is cleared from the cache and the field, and it
        // goes with this message as JSON.
        GxChatKeyboard draft = keyboardDraft;
        if (draft != null) {
            GxChatCacheStore.clearKeyboardDraft(requireContext(), openSessionId);
            keyboardDraft = null;
        }
        input.setText("");
        // The group id is read before clearUpload resets it to 0.
        int fileGroupId = uploadedGroupId;
        if (uploadJobId != null) {
            GxChatUploadJobStore.markConsumed(requireContext(), uploadJobId);
        }
        clearUpload();
        // Each send gets a new random outbox key, which stays the key of the item through failures
        // and retries.
        sendItem(new GxChatOutboxItem("out:" + UUID.randomUUID(), openSessionId, text, fileGroupId, replyToId,
                draft == null ? null : draft.toJson(), null, GxTime.nowIsoUtc(), null));
    }

    /** Sends a text as it is: a bot command, a reply keyboard button, a slash command tapped in a message. */
    private void sendText(String text) {
        // Text is trimmed, and blank or null text is ignored; these messages carry no files, no
        // reply and no keyboard.
        if (openSessionId != null && text != null && !text.trim().isEmpty()) {
            sendItem(new GxChatOutboxItem("out:" + UUID.randomUUID(), openSessionId, text.trim(), 0, 0L,
                    null, null, GxTime.nowIsoUtc(), null));
        }
    }

    /** Puts the item into the outbox, shows it pending and sends it; a refused send stays there, failed. */
    private void sendItem(final GxChatOutboxItem item) {
        final Context app = requireContext().getApplicationContext();
        final String sessionId = item.getSessionId();
        final String text = item.getText();
        List<GxChatOutboxItem> outbox = new ArrayList<>(GxChatCacheStore.loadOutboxItems(app, sessionId));
        // An item with the same key is replaced rather than added, so a retry takes the place of
        // the failed entry instead of duplicating it.
        outbox.removeIf(queued -> queued.getKey().equals(item.getKey()));
        outbox.add(item);
        GxChatCacheStore.saveOutboxItems(app, sessionId, outbox);
        // The sending flag disables the send button, the input and the keyboards until either path
        // below clears it on the main thread.
        sending = true;
        renderScheduler.request(true);
        executor.execute(() -> {
            try {
                GxChatMessage delivered = GxChatRepository.sendMessage(app, item, mePersonId);
                // The outbox item is removed on the worker, before the main thread appends the
                // delivered copy, so the message isn't drawn twice.
                GxChatCacheStore.removeOutboxItem(app, sessionId, item.getKey());
                main.post(() -> {
                    sending = false;
                    // The delivered message is merged only when its chat is still open; the reload
                    // after it brings the server's full view.
                    if (getView() != null && sessionId.equals(openSessionId)) {
                        List<GxChatMessage> next = new ArrayList<>(serverMessages);
                        next.add(delivered);
                        serverMessages = GxChatMessageWindow.normalizeServerMessages(next, null);
                        reconcileOutbox();
                        renderScheduler.request(true);
                        reloadSession();
                    }
                });
            } catch (Exception e) {
                // A failed send stays in the outbox, marked failed with its error.
                replaceOutboxItem(app, sessionId, new GxChatOutboxItem(item.getKey(), sessionId, text,
                        item.getFileGroupId(), item.getReplyTo(), item.getKeyboardPayload(), item.getSendOverrides(),
                        item.getCreatedAt(), String.valueOf(e.getMessage())));
                main.post(() -> {
                    // The flag is cleared even when the user has left the chat, so the next chat's
                    // composer isn't left blocked.
                    sending = false;
                    if (getView() != null) {
                        renderScheduler.request(true);
                    }
                });
            }
        });
    }

    /**
     * Keeps the outbox order and swaps in the item with the matching key; if no item has that key,
     * the outbox is saved unchanged.
     */
    private static void replaceOutboxItem(Context context, String sessionId, GxChatOutboxItem replacement) {
        List<GxChatOutboxItem> items = new ArrayList<>();
        for (GxChatOutboxItem item : GxChatCacheStore.loadOutboxItems(context, sessionId)) {
            items.add(item.getKey().equals(replacement.getKey()) ? replacement : item);
        }
        GxChatCacheStore.saveOutboxItems(context, sessionId, items);
    }

    private void updateComposer() {
        // Sending is allowed when no send is in flight and there is non-blank text or an uploaded
        // group: "  " with no files can't be sent, "hi" can.
        boolean canSend = !sending && (!input.getText().toString().trim().isEmpty() || uploadedGroupId > 0);
        boolean hasKeyboard = replyKeyboard != null || keyboardDraft != null;
        boolean hasBotCommands = details != null && !details.getSessionInfo().getBotCommands().isEmpty();
        composer.applyState(GxChatComposerState.builder()
                .canSend(canSend)
                .sending(sending)
                .editMode(editing != null)
                .attachEnabled(uploadJobId == null || uploadedGroupId > 0)
                .attachmentMenuEnabled(uploadJobId == null || uploadedGroupId > 0)
                .uploadingFiles(uploadJobId != null && uploadedGroupId <= 0)
                .keyboardEnabled(!sending)
                .hasKeyboard(hasKeyboard)
                .replyKeyboardAvailable(true)
                .emojiEnabled(true)
                .emojiPanelVisible(emojiPanelVisible)
                .botCommandsAvailable(hasBotCommands)
                .botCommandsEnabled(hasBotCommands && !sending)
                .botCommandsMenuVisible(botCommandsMenuVisible)
                .inlineKeyboardComposerEnabled(true)
                .inputEnabled(!sending)
                .build());
    }

    // ---- message actions ----

    private void onMessageAction(GxChatMessage message, String actionId) {
        switch (actionId) {
            case "retry":
                // The failed message is matched to its outbox item by the local outbox key and
                // resent with the error cleared.
                for (GxChatOutboxItem item : GxChatCacheStore.loadOutboxItems(requireContext(), openSessionId)) {
                    if (item.getKey().equals(message.getLocalOutboxKey())) {
                        sendItem(new GxChatOutboxItem(item.getKey(), item.getSessionId(), item.getText(), item.getFileGroupId(),
                                item.getReplyTo(), item.getKeyboardPayload(), item.getSendOverrides(), item.getCreatedAt(), null));
                    }
                }
                break;
            case "reply":
                setComposerTarget(message, null);
                break;
            case "edit":
                setComposerTarget(null, message);
                // Editing fills the input with the current text; send then takes the edit path
                // because editing is set.
                input.setText(message.getText());
                break;
            case "forward":
                pickForwardTarget(Collections.singletonList(message));
                break;
            case "copy":
                copyText(message.getText());
                break;
            case "select":
                setSelectionMode(true);
                // setSelectionMode clears the selection, so the message that was long-pressed is
                // added after it.
                selected.add(GxChatMessageRenderPlan.messageKey(message));
                updateSelection();
                break;
            case "pin":
            case "unpin":
                // One action serves both: pinned is true for "pin" and false for "unpin".
                runChatAction("messages/pin", put(put(new JSONObject(), "message_id",
                        GxChatMessageRenderPlan.messageKey(message)), "pinned", "pin".equals(actionId)));
                break;
            case "delete":
                deleteMessages(Collections.singletonList(message));
                break;
            default:
                break;
        }
    }

    /** Reply to one message, or edit one of mine; both null: plain composing. */
    private void setComposerTarget(GxChatMessage reply, GxChatMessage edit) {
        replyTo = reply;
        editing = edit;
        GxChatMessage target = reply != null ? reply : edit;
        // Reply and edit share one preview; it is hidden when both are null.
        replyPreview.setVisibility(target == null ? View.GONE : View.VISIBLE);
        if (target != null) {
            replyTitle.setText(reply != null ? "Ответ: " + (reply.getAuthorName() == null ? "" : reply.getAuthorName()) : "Изменение");
            replyBody.setText(target.getPreviewText());
        } else if (input != null) {
            updateComposer();
        }
    }

    private void setSelectionMode(boolean enabled) {
        selectionMode = enabled;
        // The selection is cleared when the mode is turned on and when it is turned off.
        selected.clear();
        updateSelection();
        renderScheduler.request(false);
    }

    private void updateSelection() {
        selectionPane.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        selectionStatus.setText("Выбрано: " + selected.size());
    }

    private List<GxChatMessage> selectedMessages() {
        List<GxChatMessage> messages = new ArrayList<>();
        // Only server messages can be returned; a selected key that matches none of them is
        // skipped.
        for (GxChatMessage message : serverMessages) {
            if (selected.contains(GxChatMessageRenderPlan.messageKey(message))) {
                messages.add(message);
            }
        }
        return messages;
    }

    private void copySelected() {
        StringBuilder text = new StringBuilder();
        for (GxChatMessage message : selectedMessages()) {
            if (message.getText() != null) {
                // Texts are joined by newlines with none at the start: "a" and "b" become "a\nb".
                text.append(text.length() == 0 ? "" : "\n").append(message.getText());
            }
        }
        copyText(text.toString());
        setSelectionMode(false);
    }

    private void copyText(String text) {
        ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // A null text is copied as an empty string.
        clipboard.setPrimaryClip(ClipData.newPlainText("message", text == null ? "" : text));
    }

    private void deleteMessages(List<GxChatMessage> messages) {
        org.json.JSONArray ids = new org.json.JSONArray();
        for (GxChatMessage message : messages) {
            ids.put(GxChatMessageRenderPlan.messageKey(message));
        }
        // Selection mode ends before the call goes out; the reload after the deletion redraws
        // without it.
        setSelectionMode(false);
        runChatAction("messages/delete", put(new JSONObject(), "message_ids", ids));
    }

    /** Forwards the messages into a chat the user picks. */
    private void pickForwardTarget(final List<GxChatMessage> messages) {
        List<GxChatActionSheet.Action> targets = new ArrayList<>();
        // Targets are the sessions of the last list drawn, which can include the open chat itself.
        for (GxChatSession session : knownSessions) {
            targets.add(GxChatActionSheet.Action.icon(session.getSessionId(), session.getTitle(), 0, false, true, false));
        }
        GxChatActionSheet.show(requireContext(), getString(R.string.gxchat_selection_forward), null, targets, action -> {
            setSelectionMode(false);
            for (GxChatMessage message : messages) {
                // One forward call per message; each one reloads the open chat when it succeeds.
                runChatAction("messages/forward", put(put(new JSONObject(), "message_id",
                        GxChatMessageRenderPlan.messageKey(message)), "target_session_id", action.getId()));
            }
        });
    }

    // ---- chat actions ----

    private void showHeaderMenu(View anchor) {
        // Without loaded details the chat counts as not a group, so the leave and delete actions
        // are left out.
        boolean group = details != null && details.getSessionInfo().isGroup();
        List<GxChatHeaderActionMenu.Action> actions = new ArrayList<>();
        actions.add(GxChatHeaderActionMenu.action(GxChatHeaderActionMenu.ACTION_INFO, "Информация", null, false, true, false));
        actions.add(GxChatHeaderActionMenu.action(GxChatHeaderActionMenu.ACTION_REFRESH, "Обновить", null, false, true, false));
        // The mute item shows whichever of mute or unmute fits the current state, enabled only
        // when the ACL allows soft writing.
        actions.add(GxChatHeaderActionMenu.action(muted ? GxChatHeaderActionMenu.ACTION_UNMUTE_NOTIFICATIONS
                : GxChatHeaderActionMenu.ACTION_MUTE_NOTIFICATIONS, muted ? "Включить уведомления" : "Выключить уведомления",
                null, false, acl.canWriteSoft(), false));
        if (acl.canManageChat()) {
            actions.add(GxChatHeaderActionMenu.action(GxChatHeaderActionMenu.ACTION_CLEAR_HISTORY, "Очистить историю", null, true, true, true));
        }
        if (group && acl.isMeActive() && !acl.isMeOwner()) {
            actions.add(GxChatHeaderActionMenu.action(GxChatHeaderActionMenu.ACTION_LEAVE_GROUP, "Покинуть группу", null, true, true, !acl.canManageChat()));
        }
        if (group && acl.isMeOwner()) {
            actions.add(GxChatHeaderActionMenu.action(GxChatHeaderActionMenu.ACTION_DELETE_GROUP, "Удалить группу", null, true, true, false));
        }
        headerMenu.show(anchor, header, titleView.getText().toString(), actions);
    }

    private void onHeaderAction(String actionId) {
        switch (actionId) {
            case GxChatHeaderActionMenu.ACTION_INFO:
                GxChatInfoSheet.show(requireContext(), titleView.getText().toString(), chatInfo(), "Ок");
                break;
            case GxChatHeaderActionMenu.ACTION_REFRESH:
                reloadSession();
                break;
            case GxChatHeaderActionMenu.ACTION_MUTE_NOTIFICATIONS:
            case GxChatHeaderActionMenu.ACTION_UNMUTE_NOTIFICATIONS:
                runChatAction("mute", put(new JSONObject(), "muted",
                        GxChatHeaderActionMenu.ACTION_MUTE_NOTIFICATIONS.equals(actionId)));
                break;
            case GxChatHeaderActionMenu.ACTION_CLEAR_HISTORY:
                confirm("Очистить историю чата?", () -> runChatAction("clear_history", new JSONObject()));
                break;
            case GxChatHeaderActionMenu.ACTION_LEAVE_GROUP:
                // Leaving or deleting a group ends with the list shown instead of a reload, since
                // the chat is no longer available.
                confirm("Покинуть группу?", () -> runChatAction("leave", new JSONObject(), this::showList));
                break;
            case GxChatHeaderActionMenu.ACTION_DELETE_GROUP:
                confirm("Удалить группу для всех?", () -> runChatAction("delete", new JSONObject(), this::showList));
                break;
            default:
                break;
        }
    }

    private String chatInfo() {
        // The info text starts from the subtitle as it is shown, which may be the typing text at
        // that moment.
        StringBuilder body = new StringBuilder(subtitleView.getText());
        if (details != null) {
            for (com.fennora.android.gxchat.model.GxChatParticipant participant : details.getParticipants()) {
                body.append("\n").append(participant.getUserName());
            }
        }
        return body.append(muted ? "\nУведомления выключены" : "").toString();
    }

    private void confirm(String question, Runnable action) {
        new AlertDialog.Builder(requireContext())
                .setMessage(question)
                .setPositiveButton("Да", (dialog, which) -> action.run())
                .setNegativeButton("Отмена", null)
                .show();
    }

    /** Runs a chat call off the main thread, then loads the chat again; a refusal is shown in the header. */
    private void runChatAction(final String action, final JSONObject body) {
        runChatAction(action, body, this::reloadSession);
    }

    private void runChatAction(final String action, final JSONObject body, final Runnable then) {
        final Context app = requireContext().getApplicationContext();
        // The chat id is captured when the call is made, so the call goes to that chat even if the
        // user switches before the worker runs it.
        final String sessionId = openSessionId;
        executor.execute(() -> {
            try {
                GxChatRepository.chatAction(app, action, sessionId, body);
                // The follow-up runs through onUi, so it is dropped if the view is gone by then.
                onUi(then);
            } catch (Exception e) {
                onUi(() -> subtitleView.setText(e.getMessage()));
            }
        });
    }

    /** A callback button: busy until the bot answers, then the answer is shown; it can't be pressed twice meanwhile. */
    private void sendCallback(GxChatMessage message, GxChatKeyboardButton button, View view, final String key) {
        if (!interactionGuard.tryStart(key)) {
            return;
        }
        // The pressed button is marked busy at once; the reload after the answer redraws the
        // messages.
        GxChatKeyboardRenderer.markButtonBusy(view);
        final Context app = requireContext().getApplicationContext();
        final String sessionId = openSessionId;
        executor.execute(() -> {
            String answer;
            try {
                JSONObject payload = GxChatCallbackPayloadFactory.buildInlineCallbackPayload(
                        sessionId, message, button, UUID.randomUUID().toString());
                // A missing "text" field gives an empty answer, which shows no toast; a failure
                // shows the exception's message.
                answer = GxChatRepository.chatAction(app, "callback", sessionId, payload).optString("text", "");
            } catch (Exception e) {
                answer = e.getMessage();
            }
            final String shown = answer;
            main.post(() -> {
                interactionGuard.finish(key);
                if (getView() == null) {
                    return;
                }
                if (shown != null && !shown.isEmpty()) {
                    Toast.makeText(requireContext(), shown, Toast.LENGTH_SHORT).show();
                }
                reloadSession();
            });
        });
    }

    /**
     * Turns the checked JSON exception into an unchecked one, so calls can be nested inside
     * expressions.
     */
    private static JSONObject put(JSONObject json, String key, Object value) {
        try {
            return json.put(key, value);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    // ---- helpers ----

    private final class KeyboardCallbacks implements GxChatKeyboardRenderer.Callbacks {
        @Override
        public String busyKey(GxChatMessage message, int rowIndex, int buttonIndex) {
            // Example: row 1, button 0 on message 42 gives "42:1:0".
            return GxChatMessageRenderPlan.messageKey(message) + ":" + rowIndex + ":" + buttonIndex;
        }

        @Override
        public String actionKey(GxChatMessage message, GxChatKeyboardButton button) {
            // Example: a button labelled "Open" on message 42 gives "42:Open"; buttons with the
            // same label on one message share the key, so one in flight blocks the other.
            return GxChatMessageRenderPlan.messageKey(message) + ":" + button.getText();
        }

        @Override
        public boolean isSearchLinkMatch(GxChatMessage message, GxChatKeyboardButton button) {
            return false;
        }

        @Override
        public boolean isSearchLinkActive(GxChatMessage message, GxChatKeyboardButton button) {
            return false;
        }

        @Override
        public String label(GxChatKeyboardButton button) {
            return button.getText();
        }

        @Override
        public void onButtonClick(GxChatMessage message, GxChatKeyboardButton button, int rowIndex, int buttonIndex, View view) {
            // The first kind that matches wins: mini-app, then URL, copy, callback and message; a
            // button of no known kind does nothing.
            if (button.isMiniApp()) {
                launchMiniApp(message, button, actionKey(message, button));
            } else if (button.isUrl()) {
                try {
                    // If no app can open the URL, the exception's message is shown as a toast and
                    // the screen stays as it is.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(button.getOpenUrl())));
                } catch (Exception e) {
                    Toast.makeText(requireContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            } else if (button.isCopy()) {
                copyText(button.getCopyText());
                Toast.makeText(requireContext(), "Скопировано", Toast.LENGTH_SHORT).show();
            } else if (button.isCallback()) {
                sendCallback(message, button, view, actionKey(message, button));
            } else if (button.isMessage()) {
                sendText(button.getMessageText());
            }
        }
    }

    private TextView text(String value, int colorRes, int sizeSp) {
        TextView view = new TextView(requireContext());
        // Null becomes an empty string, so callers can pass optional names and previews directly.
        view.setText(value == null ? "" : value);
        view.setTextColor(ContextCompat.getColor(requireContext(), colorRes));
        // setTextSize with one argument uses scaled pixels, so sizes follow the user's font scale.
        view.setTextSize(sizeSp);
        return view;
    }

    /** A server's refusal shows its reason alone; "Нет связи" only says that the server was not reached. */
    private static String errorText(Exception e) {
        // A timeout or unknown host gives "Нет связи с сервером: " followed by the message; any
        // other exception shows only its own message.
        boolean unreachable = e instanceof java.net.SocketException || e instanceof java.net.SocketTimeoutException
                || e instanceof java.net.UnknownHostException;
        return unreachable ? "Нет связи с сервером: " + e.getMessage() : e.getMessage();
    }

    private void onUi(Runnable action) {
        // The action runs on the main thread and is dropped if the view has gone in the meantime.
        main.post(() -> {
            if (getView() != null) {
                action.run();
            }
        });
    }

    private int dp(int value) {
        // Example: with density 2.75, dp(16) is 16 × 2.75 = 44 pixels, and dp(10) rounds 27.5 up
        // to 28.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
