/*
 * Builds and drives a chat message composer: a rounded input card with icon buttons for bot
 * commands, emoji, attachments, reply keyboard and send, plus panels for an emoji strip, an
 * attachment menu, a bot-command list and a reply keyboard. Construction inflates the layout,
 * caches the child views, builds the attachment rows and emoji chips in code, and applies an
 * initial state. Callers then push state through applyControlsState or applyState, which recompute
 * every button's enabled, selected, tint and visibility values and each panel's visibility from
 * one GxChatComposerState. Clicks are forwarded to three listener interfaces that callers
 * register. Bottom insets and the reply keyboard flag share the captured base padding to decide
 * whether the composer or the reply keyboard panel absorbs the system inset.
 */
package com.fennora.android.gxchat.ui.composer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.fennora.android.gxchat.R;
import com.fennora.android.gxchat.model.GxChatBotCommand;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GxChatComposerView extends LinearLayout {
    /**
     * Sizes in dp for the reply keyboard layout, converted with dp() when applied; with a value of
     * zero, that term adds nothing to the margin or padding it feeds.
     */
    private static final int REPLY_KEYBOARD_TOP_GAP_DP = 4;
    private static final int REPLY_KEYBOARD_NAVIGATION_GAP_DP = 0;
    private static final int REPLY_KEYBOARD_BOTTOM_PADDING_DP = 6;
    private static final int REPLY_KEYBOARD_HORIZONTAL_BLEED_DP = 0;
    private static final int REPLY_KEYBOARD_COMPOSER_SIDE_EXPAND_DP = 0;

    /**
     * Emoji shown as tappable chips by populateEmojiStrip, in this order; each string is also the
     * chip's content description and the value handed to EmojiSelectionListener.
     */
    private static final String[] DEFAULT_EMOJIS = new String[] {
            "\ud83d\udc4d", "\u2764\ufe0f", "\ud83d\ude02", "\ud83d\udd25",
            "\ud83d\udc4f", "\ud83d\ude4f", "\ud83d\udc4c", "\u2705",
            "\ud83d\ude42", "\ud83d\ude0d", "\ud83e\udd1d", "\ud83c\udf89",
            "\ud83d\udcac", "\ud83d\udc40", "\u2b50", "\ud83d\udccc"
    };

    /**
     * Receives the exact emoji string of the chip that was tapped.
     */
    public interface EmojiSelectionListener {
        void onEmojiSelected(String emoji);
    }

    /**
     * One callback per attachment menu row; each row's click listener checks for a registered
     * listener at click time, so a listener set after construction still receives clicks.
     */
    public interface AttachmentMenuListener {
        void onMediaRequested();

        void onFilesRequested();

        void onCameraRequested();

        void onContactRequested();

        void onLocationRequested();

        void onOwnContactRequested();

        void onKeyboardRequested();
    }

    /**
     * The toggle callback fires from the bot commands button; the selection callback receives the
     * command text of the tapped row.
     */
    public interface BotCommandMenuListener {
        void onBotCommandsMenuToggle();

        void onBotCommandSelected(String command);
    }

    private AttachmentMenuListener attachmentMenuListener;
    private BotCommandMenuListener botCommandMenuListener;
    private EmojiSelectionListener emojiSelectionListener;
    private LinearLayout botCommandsMenuPanel;
    private View emojiPanel;
    private LinearLayout emojiStrip;
    private LinearLayout attachmentMenuPanel;
    private LinearLayout replyKeyboardPanel;
    private MaterialCardView composerCard;
    private MaterialButton botCommandsButton;
    private MaterialButton emojiButton;
    private MaterialButton attachButton;
    private MaterialButton keyboardButton;
    private MaterialButton sendButton;
    private EditText messageInput;
    private ProgressBar sendProgress;
    private AttachmentMenuItem attachmentMediaItem;
    private AttachmentMenuItem attachmentFilesItem;
    private AttachmentMenuItem attachmentCameraItem;
    private AttachmentMenuItem attachmentContactItem;
    private AttachmentMenuItem attachmentLocationItem;
    private AttachmentMenuItem attachmentOwnContactItem;
    private AttachmentMenuItem attachmentKeyboardItem;
    /**
     * Set once by captureBasePaddingIfNeeded so the padding read at that moment stays the base for
     * all later inset calculations.
     */
    private boolean basePaddingCaptured;
    private boolean replyKeyboardVisible;
    /**
     * Last system bottom inset given to applySystemBottomInset, clamped to zero or more; reused
     * whenever the reply keyboard flag changes.
     */
    private int appliedSystemBottomInset;
    /**
     * Starts empty and is only replaced with an empty list or an unmodifiable copy, so no null
     * check is needed anywhere it is read.
     */
    private List<GxChatBotCommand> botCommands = Collections.emptyList();
    private int basePaddingLeft;
    private int basePaddingTop;
    private int basePaddingRight;
    private int basePaddingBottom;

    public GxChatComposerView(Context context) {
        super(context);
        init(context);
    }

    public GxChatComposerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GxChatComposerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Base padding is captured before inflation and before any padding change made here, so it
     * reflects the padding applied by the superclass constructor from attributes. The view cache
     * must come first because every later step reads the cached fields. The closing applyState
     * sets only input enabled and leaves the builder's other values at their defaults.
     */
    private void init(Context context) {
        setOrientation(VERTICAL);
        setClipToPadding(false);
        setClipChildren(false);
        captureBasePaddingIfNeeded();
        LayoutInflater.from(context).inflate(R.layout.gxchat_composer_view, this, true);
        cacheViews();
        configureInput();
        populateAttachmentMenu();
        populateEmojiStrip();
        applyState(GxChatComposerState.builder()
                .inputEnabled(true)
                .build());
    }

    /**
     * Each lookup may yield null if the layout lacks that id; the styling helpers and all later
     * users check for null. Chrome is applied once here, and applyState later overrides tints and
     * backgrounds per state.
     */
    private void cacheViews() {
        composerCard = findViewById(R.id.gxChatComposerCard);
        botCommandsButton = findViewById(R.id.gxChatBotCommandsButton);
        emojiButton = findViewById(R.id.gxChatEmojiButton);
        attachButton = findViewById(R.id.gxChatAttachButton);
        keyboardButton = findViewById(R.id.gxChatKeyboardButton);
        sendButton = findViewById(R.id.gxChatSendButton);
        sendProgress = findViewById(R.id.gxChatSendProgress);
        messageInput = findViewById(R.id.gxChatMessageInput);
        emojiPanel = findViewById(R.id.gxChatEmojiPanel);
        emojiStrip = findViewById(R.id.gxChatEmojiStrip);
        botCommandsMenuPanel = findViewById(R.id.gxChatBotCommandsMenuPanel);
        attachmentMenuPanel = findViewById(R.id.gxChatAttachmentMenuPanel);
        replyKeyboardPanel = findViewById(R.id.gxChatReplyKeyboardPanel);
        applyReplyKeyboardPanelMargins();
        applyFlatComposerChrome();
        applyIconButtonChrome(botCommandsButton);
        applyIconButtonChrome(emojiButton);
        applyIconButtonChrome(attachButton);
        applyIconButtonChrome(keyboardButton);
        applyIconButtonChrome(sendButton);
        if (botCommandsButton != null) {
            botCommandsButton.setAllCaps(false);
            botCommandsButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (botCommandMenuListener != null) {
                        botCommandMenuListener.onBotCommandsMenuToggle();
                    }
                }
            });
        }
    }

    /**
     * Lets the input wrap onto several lines and scroll vertically instead of scrolling sideways;
     * does nothing when the layout has no input.
     */
    private void configureInput() {
        if (messageInput == null) {
            return;
        }

        messageInput.setSingleLine(false);
        messageInput.setHorizontallyScrolling(false);
        messageInput.setIncludeFontPadding(false);
        messageInput.setVerticalScrollBarEnabled(true);
        messageInput.setOverScrollMode(OVER_SCROLL_IF_CONTENT_SCROLLS);
    }

    /**
     * Returns early when the panel already has children, so rows are never added twice; in that
     * case the item fields stay null and applyAttachmentMenuItemState skips them. Rows are
     * appended in call order, which fixes their on-screen order.
     */
    private void populateAttachmentMenu() {
        if (attachmentMenuPanel == null || attachmentMenuPanel.getChildCount() > 0) {
            return;
        }

        attachmentMediaItem = addAttachmentMenuItem(
                R.drawable.ic_gxchat_image_24,
                R.string.gxchat_attachment_menu_media,
                R.string.gxchat_attachment_menu_media_hint,
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (attachmentMenuListener != null) {
                            attachmentMenuListener.onMediaRequested();
                        }
                    }
                }
        );
        attachmentFilesItem = addAttachmentMenuItem(
                R.drawable.ic_gxchat_file_24,
                R.string.gxchat_attachment_menu_files,
                R.string.gxchat_attachment_menu_files_hint,
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (attachmentMenuListener != null) {
                            attachmentMenuListener.onFilesRequested();
                        }
                    }
                }
        );
        attachmentCameraItem = addAttachmentMenuItem(
                R.drawable.ic_gxchat_camera_24,
                R.string.gxchat_attachment_menu_camera,
                R.string.gxchat_attachment_menu_camera_hint,
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (attachmentMenuListener != null) {
                            attachmentMenuListener.onCameraRequested();
                        }
                    }
                }
        );
        attachmentContactItem = addAttachmentMenuItem(
                R.drawable.ic_gxchat_users_24,
                R.string.gxchat_attachment_menu_contact,
                R.string.gxchat_attachment_menu_contact_hint,
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (attachmentMenuListener != null) {
                            attachmentMenuListener.onContactRequested();
                        }
                    }
                }
        );
        attachmentLocationItem = addAttachmentMenuItem(
                R.drawable.ic_gxchat_location_24,
                R.string.gxchat_attachment_menu_location,
                R.string.gxchat_attachment_menu_location_hint,
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (attachmentMenuListener != null) {
                            attachmentMenuListener.onLocationRequested();
                        }
                    }
                }
        );
        attachmentOwnContactItem = addAttachmentMenuItem(
                R.drawable.ic_gxchat_users_24,
                R.string.gxchat_attachment_menu_own_contact,
                R.string.gxchat_attachment_menu_own_contact_hint,
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (attachmentMenuListener != null) {
                            attachmentMenuListener.onOwnContactRequested();
                        }
                    }
                }
        );
        attachmentKeyboardItem = addAttachmentMenuItem(
                R.drawable.ic_gxchat_keyboard_24,
                R.string.gxchat_attachment_menu_keyboard,
                R.string.gxchat_attachment_menu_keyboard_hint,
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (attachmentMenuListener != null) {
                            attachmentMenuListener.onKeyboardRequested();
                        }
                    }
                }
        );
    }

    /**
     * Builds one row as an icon followed by a weighted title-and-hint column, adds it to the
     * attachment panel and returns the handles needed to restyle it later. The hint text read here
     * is kept as the default hint so a re-enabled row can restore it.
     */
    private AttachmentMenuItem addAttachmentMenuItem(
            int iconRes,
            int titleRes,
            int hintRes,
            OnClickListener clickListener
    ) {
        final LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(10), dp(7), dp(10), dp(7));
        row.setMinimumHeight(dp(56));
        row.setBackgroundResource(R.drawable.gxchat_attachment_menu_item_background);
        row.setClickable(true);
        row.setFocusable(true);
        row.setOnClickListener(clickListener);

        ImageView icon = new ImageView(getContext());
        icon.setImageResource(iconRes);
        icon.setScaleType(ImageView.ScaleType.CENTER);
        icon.setPadding(dp(7), dp(7), dp(7), dp(7));
        icon.setBackground(menuIconBackground(true));
        icon.setImageTintList(ColorStateList.valueOf(color(R.color.gxchat_theme_accent)));
        // LayoutParams here resolves to LinearLayout.LayoutParams because this class extends
        // LinearLayout; the icon is a fixed 34 dp square.
        row.addView(icon, new LayoutParams(dp(34), dp(34)));

        LinearLayout textColumn = new LinearLayout(getContext());
        textColumn.setOrientation(VERTICAL);
        textColumn.setGravity(Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 lets the text column take all width left after the icon, so
        // long titles ellipsize instead of pushing the row wider.
        LayoutParams textParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        textParams.setMargins(dp(10), 0, 0, 0);
        row.addView(textColumn, textParams);

        TextView title = new TextView(getContext());
        title.setText(getResources().getString(titleRes));
        title.setTextSize(14);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setIncludeFontPadding(false);
        title.setTextColor(color(R.color.gxchat_text_primary));
        textColumn.addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        final String defaultHint = getResources().getString(hintRes);
        TextView hint = new TextView(getContext());
        hint.setText(defaultHint);
        hint.setTextSize(11);
        hint.setSingleLine(true);
        hint.setEllipsize(TextUtils.TruncateAt.END);
        hint.setIncludeFontPadding(false);
        hint.setTextColor(color(R.color.gxchat_text_tertiary));
        LayoutParams hintParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        hintParams.setMargins(0, dp(3), 0, 0);
        textColumn.addView(hint, hintParams);

        LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The first row gets no top margin and later rows get 3 dp, read from the child count
        // before this row is added.
        rowParams.setMargins(0, attachmentMenuPanel.getChildCount() == 0 ? 0 : dp(3), 0, 0);
        attachmentMenuPanel.addView(row, rowParams);
        return new AttachmentMenuItem(row, icon, title, hint, defaultHint);
    }

    /**
     * Like the attachment menu, skips work if the strip already has children; each chip is a fixed
     * 38 by 36 dp cell with a 3 dp right gap.
     */
    private void populateEmojiStrip() {
        if (emojiStrip == null || emojiStrip.getChildCount() > 0) {
            return;
        }

        for (final String emoji : DEFAULT_EMOJIS) {
            TextView emojiView = new TextView(getContext());
            emojiView.setText(emoji);
            emojiView.setGravity(Gravity.CENTER);
            emojiView.setTextSize(22);
            emojiView.setTypeface(Typeface.DEFAULT);
            emojiView.setIncludeFontPadding(false);
            emojiView.setBackgroundResource(R.drawable.gxchat_emoji_chip_background);
            emojiView.setClickable(true);
            emojiView.setFocusable(true);
            emojiView.setContentDescription(emoji);
            LayoutParams params = new LayoutParams(dp(38), dp(36));
            params.setMargins(0, 0, dp(3), 0);
            emojiStrip.addView(emojiView, params);

            // The loop variable is final so each click listener captures its own emoji string.
            emojiView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (emojiSelectionListener != null) {
                        emojiSelectionListener.onEmojiSelected(emoji);
                    }
                }
            });
        }
    }

    public void setEmojiSelectionListener(EmojiSelectionListener emojiSelectionListener) {
        this.emojiSelectionListener = emojiSelectionListener;
    }

    public void setAttachmentMenuListener(AttachmentMenuListener attachmentMenuListener) {
        this.attachmentMenuListener = attachmentMenuListener;
    }

    public void setBotCommandMenuListener(BotCommandMenuListener botCommandMenuListener) {
        this.botCommandMenuListener = botCommandMenuListener;
    }

    /**
     * Null and empty inputs both become the shared empty list; otherwise the list is copied so
     * later changes by the caller do not affect the menu. If the new list matches the current one,
     * nothing is rebuilt and panel visibility is left alone. When the new list is empty the panel
     * is also hidden, because an empty menu must not stay open.
     */
    public void setBotCommands(@Nullable List<GxChatBotCommand> commands) {
        final List<GxChatBotCommand> updatedCommands;
        if (commands == null || commands.isEmpty()) {
            updatedCommands = Collections.emptyList();
        } else {
            updatedCommands = Collections.unmodifiableList(new ArrayList<GxChatBotCommand>(commands));
        }
        if (sameBotCommands(botCommands, updatedCommands)) {
            return;
        }
        botCommands = updatedCommands;
        populateBotCommandsMenu();
        if (botCommands.isEmpty()) {
            setBotCommandsMenuVisible(false);
        }
    }

    /**
     * Compares position by position: identical references match, otherwise both command and
     * description must be equal. Example: two empty lists give true, so repeated empty updates
     * return early in setBotCommands.
     */
    private static boolean sameBotCommands(List<GxChatBotCommand> current,
                                           List<GxChatBotCommand> next) {
        if (current.size() != next.size()) {
            return false;
        }
        for (int index = 0; index < current.size(); index++) {
            GxChatBotCommand currentCommand = current.get(index);
            GxChatBotCommand nextCommand = next.get(index);
            if (currentCommand == nextCommand) {
                continue;
            }
            if (!currentCommand.getCommand().equals(nextCommand.getCommand())
                    || !currentCommand.getDescription().equals(nextCommand.getDescription())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rebuilds all rows from scratch on each change; clearing first also resets the child count
     * that createBotCommandItem uses for spacing.
     */
    private void populateBotCommandsMenu() {
        if (botCommandsMenuPanel == null) {
            return;
        }

        botCommandsMenuPanel.removeAllViews();
        for (GxChatBotCommand botCommand : botCommands) {
            botCommandsMenuPanel.addView(createBotCommandItem(botCommand));
        }
    }

    /**
     * Builds a vertical row with the command above its description and stores its own layout
     * params, so the plain addView in populateBotCommandsMenu uses them. Tapping forwards only the
     * command text.
     */
    private View createBotCommandItem(final GxChatBotCommand botCommand) {
        final LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(VERTICAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(12), dp(8), dp(12), dp(8));
        row.setMinimumHeight(dp(48));
        row.setBackgroundResource(R.drawable.gxchat_attachment_menu_item_background);
        row.setClickable(true);
        row.setFocusable(true);
        // The content description joins command and description with a space so both are read
        // together.
        row.setContentDescription(botCommand.getCommand() + " " + botCommand.getDescription());
        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (botCommandMenuListener != null) {
                    botCommandMenuListener.onBotCommandSelected(botCommand.getCommand());
                }
            }
        });

        TextView commandView = new TextView(getContext());
        commandView.setText(botCommand.getCommand());
        commandView.setTextColor(color(R.color.gxchat_theme_link));
        commandView.setTextSize(14);
        commandView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        commandView.setSingleLine(true);
        commandView.setEllipsize(TextUtils.TruncateAt.END);
        commandView.setIncludeFontPadding(false);
        row.addView(commandView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        TextView descriptionView = new TextView(getContext());
        descriptionView.setText(botCommand.getDescription());
        descriptionView.setTextColor(color(R.color.gxchat_text_secondary));
        descriptionView.setTextSize(12);
        descriptionView.setSingleLine(true);
        descriptionView.setEllipsize(TextUtils.TruncateAt.END);
        descriptionView.setIncludeFontPadding(false);
        LayoutParams descriptionParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        descriptionParams.setMargins(0, dp(3), 0, 0);
        row.addView(descriptionView, descriptionParams);

        LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Reads the panel's child count before this row is added: the first row gets no top margin
        // and every later row gets 2 dp.
        rowParams.setMargins(0, botCommandsMenuPanel != null && botCommandsMenuPanel.getChildCount() != 0 ? dp(2) : 0, 0, 0);
        row.setLayoutParams(rowParams);
        return row;
    }

    public void setEmojiPanelVisible(boolean visible) {
        if (emojiPanel != null) {
            emojiPanel.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    public boolean isEmojiPanelVisible() {
        return emojiPanel != null && emojiPanel.getVisibility() == VISIBLE;
    }

    /**
     * Used by applyControlsState to carry the attachment menu's visibility into the next state.
     */
    public boolean isAttachmentMenuVisible() {
        return false;
    }

    // The attachment menu panel is always kept hidden.
    public void setAttachmentMenuVisible(boolean visible) {
        if (attachmentMenuPanel != null) {
            attachmentMenuPanel.setVisibility(GONE);
        }
    }

    /**
     * Visibility also requires at least one command, so requests to open an empty menu leave the
     * panel hidden.
     */
    public void setBotCommandsMenuVisible(boolean visible) {
        if (botCommandsMenuPanel != null) {
            botCommandsMenuPanel.setVisibility(visible && !botCommands.isEmpty() ? VISIBLE : GONE);
        }
    }

    public boolean isBotCommandsMenuVisible() {
        return botCommandsMenuPanel != null && botCommandsMenuPanel.getVisibility() == VISIBLE;
    }

    /**
     * Stores the flag, keeps the card flat, then recomputes both paddings because the flag decides
     * whether the composer or the reply keyboard panel takes the system inset.
     */
    public void setReplyKeyboardVisible(boolean visible) {
        replyKeyboardVisible = visible;
        if (composerCard != null) {
            composerCard.setCardElevation(0f);
            composerCard.setTranslationZ(0f);
        }
        applyComposerBottomInset();
        applyReplyKeyboardPanelInsets();
    }

    /**
     * Derives a full state from the caller's flags. Example: hasKeyboard true,
     * inlineKeyboardEnabled false, editMode true gives keyboard button shown but disabled, emoji
     * enabled, and bot commands disabled. Current panel visibilities are read back from the views
     * so a state refresh does not close a panel the user opened; the attachment limit flag is
     * always passed as false here.
     */
    public void applyControlsState(
            boolean canSend,
            boolean sending,
            boolean editMode,
            boolean attachEnabled,
            boolean uploadingFiles,
            boolean inlineKeyboardEnabled,
            boolean hasKeyboard
    ) {
        applyState(GxChatComposerState.builder()
                .canSend(canSend)
                .sending(sending)
                .editMode(editMode)
                .attachEnabled(attachEnabled)
                .uploadingFiles(uploadingFiles)
                .attachmentLimitReached(false)
                .keyboardEnabled(hasKeyboard && inlineKeyboardEnabled)
                .hasKeyboard(hasKeyboard)
                .replyKeyboardAvailable(hasKeyboard)
                .emojiEnabled(inlineKeyboardEnabled || editMode)
                .emojiPanelVisible(isEmojiPanelVisible())
                .attachmentMenuVisible(isAttachmentMenuVisible())
                .attachmentMenuEnabled(attachEnabled || inlineKeyboardEnabled)
                .botCommandsAvailable(!botCommands.isEmpty())
                .botCommandsEnabled(!botCommands.isEmpty() && inlineKeyboardEnabled && !sending && !uploadingFiles)
                .botCommandsMenuVisible(isBotCommandsMenuVisible())
                .inlineKeyboardComposerEnabled(inlineKeyboardEnabled)
                .inputEnabled(!sending && !uploadingFiles)
                .build());
    }

    /**
     * Each panel is shown only when the state asks for it and its control is enabled, so disabling
     * a control also closes its panel. The same show flags drive the matching button's selected
     * state, tint and active background.
     */
    public void applyState(GxChatComposerState state) {
        int iconActive = color(R.color.gxchat_text_primary);
        int iconInactive = color(R.color.gxchat_theme_icon_muted);
        int sendButtonColor = color(R.color.gxchat_composer_send_active);
        int sendIconColor = color(R.color.gxchat_composer_send_active_icon);
        if (messageInput != null) {
            messageInput.setEnabled(state.isInputEnabled());
            messageInput.setAlpha(state.isInputEnabled() ? 1f : 0.74f);
        }
        boolean showEmojiPanel = state.isEmojiPanelVisible() && state.isEmojiEnabled();
        boolean showAttachmentMenu = state.isAttachmentMenuVisible() && state.isAttachmentMenuEnabled();
        // The local command list is checked as well as the state flags, so a state built by a
        // caller cannot open an empty menu.
        boolean showBotCommandsMenu = state.isBotCommandsMenuVisible() && state.isBotCommandsEnabled() && !botCommands.isEmpty();
        setEmojiPanelVisible(showEmojiPanel);
        setAttachmentMenuVisible(showAttachmentMenu);
        setBotCommandsMenuVisible(showBotCommandsMenu);
        String attachmentDisabledHint = attachmentDisabledHint(state);
        applyAttachmentMenuItemState(attachmentMediaItem, state.isAttachEnabled(), attachmentDisabledHint);
        applyAttachmentMenuItemState(attachmentFilesItem, state.isAttachEnabled(), attachmentDisabledHint);
        applyAttachmentMenuItemState(attachmentCameraItem, state.isAttachEnabled(), attachmentDisabledHint);
        applyAttachmentMenuItemState(attachmentContactItem, state.isAttachEnabled(), attachmentDisabledHint);
        applyAttachmentMenuItemState(attachmentLocationItem, state.isAttachEnabled(), attachmentDisabledHint);
        applyAttachmentMenuItemState(attachmentOwnContactItem, state.isAttachEnabled(), attachmentDisabledHint);
        // The keyboard row follows the inline keyboard flag rather than the attach flag and uses a
        // generic unavailable hint when disabled.
        applyAttachmentMenuItemState(
                attachmentKeyboardItem,
                state.isInlineKeyboardComposerEnabled(),
                getResources().getString(R.string.gxchat_message_action_unavailable)
        );

        if (botCommandsButton != null) {
            // The button is hidden unless the state reports commands and this view holds at least
            // one.
            boolean botCommandsVisible = state.isBotCommandsAvailable() && !botCommands.isEmpty();
            botCommandsButton.setVisibility(botCommandsVisible ? VISIBLE : GONE);
            botCommandsButton.setEnabled(state.isBotCommandsEnabled());
            botCommandsButton.setSelected(showBotCommandsMenu);
            botCommandsButton.setAlpha(state.isBotCommandsEnabled() ? 1f : 0.55f);
            botCommandsButton.setText("");
            botCommandsButton.setTextColor(showBotCommandsMenu ? iconActive : iconInactive);
            botCommandsButton.setIconResource(R.drawable.ic_gxchat_menu_24);
            botCommandsButton.setIconPadding(0);
            setIconTint(botCommandsButton, showBotCommandsMenu ? iconActive : iconInactive);
            applyIconButtonState(botCommandsButton, showBotCommandsMenu, state.isBotCommandsEnabled());
        }
        if (emojiButton != null) {
            emojiButton.setText("");
            emojiButton.setEnabled(state.isEmojiEnabled());
            emojiButton.setSelected(showEmojiPanel);
            emojiButton.setAlpha(state.isEmojiEnabled() ? 1f : 0.55f);
            setIcon(emojiButton, R.drawable.ic_gxchat_emoji_24);
            setIconTint(emojiButton, showEmojiPanel ? iconActive : iconInactive);
            applyIconButtonState(emojiButton, showEmojiPanel, state.isEmojiEnabled());
        }

        // Sending keeps the button visually active while canSend alone controls whether it accepts
        // clicks. Example: sending true and canSend false gives a disabled button at full alpha
        // with the send background color, no icon, and the progress spinner shown in its place.
        if (sendButton != null) {
            boolean sendBusy = state.isSending();
            sendButton.setText("");
            sendButton.setEnabled(state.canSend());
            boolean sendVisuallyActive = state.canSend() || sendBusy;
            sendButton.setAlpha(sendVisuallyActive ? 1f : 0.82f);
            sendButton.setBackgroundTintList(ColorStateList.valueOf(sendVisuallyActive ? sendButtonColor : Color.TRANSPARENT));
            if (sendBusy) {
                sendButton.setIcon(null);
            } else {
                // Edit mode swaps the send icon for a check icon; the icon uses the active icon
                // color only while sending is allowed.
                setIcon(sendButton, state.isEditMode() ? R.drawable.ic_gxchat_check_24 : R.drawable.ic_gxchat_send_24);
                setIconTint(sendButton, state.canSend() ? sendIconColor : iconInactive);
            }
        }

        if (sendProgress != null) {
            sendProgress.setIndeterminateTintList(ColorStateList.valueOf(sendIconColor));
            sendProgress.setVisibility(state.isSending() ? VISIBLE : GONE);
        }

        if (attachButton != null) {
            attachButton.setText("");
            attachButton.setEnabled(state.isAttachmentMenuEnabled());
            attachButton.setSelected(showAttachmentMenu);
            // Uploading keeps the button at full alpha and swaps in the hourglass icon even when
            // the attachment menu is disabled.
            attachButton.setAlpha(state.isAttachmentMenuEnabled() || state.isUploadingFiles() ? 1f : 0.55f);
            setIcon(attachButton, state.isUploadingFiles() ? R.drawable.ic_gxchat_hourglass_24 : R.drawable.ic_gxchat_attach_24);
            setIconTint(attachButton, showAttachmentMenu || state.isUploadingFiles() ? iconActive : iconInactive);
            applyIconButtonState(attachButton,
                    showAttachmentMenu || state.isUploadingFiles(),
                    state.isAttachmentMenuEnabled());
        }

        // Visibility follows reply keyboard availability and selection follows hasKeyboard, so a
        // present but disabled keyboard still shows as selected at full alpha.
        if (keyboardButton != null) {
            keyboardButton.setText("");
            keyboardButton.setVisibility(state.isReplyKeyboardAvailable() ? VISIBLE : GONE);
            keyboardButton.setEnabled(state.isKeyboardEnabled());
            keyboardButton.setSelected(state.hasKeyboard());
            keyboardButton.setAlpha(state.isKeyboardEnabled() || state.hasKeyboard() ? 1f : 0.55f);
            setIcon(keyboardButton, R.drawable.ic_gxchat_keyboard_24);
            setIconTint(keyboardButton, state.hasKeyboard() ? iconActive : iconInactive);
            applyIconButtonState(keyboardButton, state.hasKeyboard(), state.isKeyboardEnabled());
        }
    }

    /**
     * Disabled rows also stop being clickable and focusable, not only dimmed. Their hint shows the
     * disabled reason, or the default hint when that reason is blank; the content description is
     * rebuilt as title, a period, then the hint.
     */
    private void applyAttachmentMenuItemState(
            AttachmentMenuItem item,
            boolean enabled,
            String disabledHint
    ) {
        if (item == null) {
            return;
        }

        item.row.setEnabled(enabled);
        item.row.setClickable(enabled);
        item.row.setFocusable(enabled);
        item.row.setAlpha(enabled ? 1f : 0.58f);
        item.title.setTextColor(color(enabled ? R.color.gxchat_text_primary : R.color.gxchat_muted));
        String hint = enabled ? item.defaultHint : firstNonEmpty(disabledHint, item.defaultHint);
        item.hint.setText(hint);
        item.hint.setTextColor(color(enabled ? R.color.gxchat_text_tertiary : R.color.gxchat_muted));
        item.icon.setBackground(menuIconBackground(enabled));
        item.icon.setImageTintList(ColorStateList.valueOf(color(enabled ? R.color.gxchat_theme_accent : R.color.gxchat_muted)));
        item.row.setContentDescription(item.title.getText() + ". " + hint);
    }

    /**
     * Picks one reason in priority order: uploading, then attachment limit, then a generic
     * disabled message.
     */
    private String attachmentDisabledHint(GxChatComposerState state) {
        if (state.isUploadingFiles()) {
            return getResources().getString(R.string.gxchat_uploading);
        }
        if (state.isAttachmentLimitReached()) {
            return getResources().getString(R.string.gxchat_attachments_limit);
        }
        return getResources().getString(R.string.gxchat_attachments_disabled);
    }

    /**
     * Negative insets are clamped to zero before both paddings are recomputed.
     */
    public void applySystemBottomInset(int bottomInset) {
        captureBasePaddingIfNeeded();
        appliedSystemBottomInset = Math.max(0, bottomInset);
        applyComposerBottomInset();
        applyReplyKeyboardPanelInsets();
    }

    /**
     * While the reply keyboard is hidden the composer's bottom padding is base bottom plus the
     * inset; while it is shown the composer's bottom padding becomes zero because the panel
     * carries the inset. Example: base bottom 8 px and inset 48 px give 56 px hidden and 0 px
     * shown. Padding is set only when a value changed, avoiding a needless layout request.
     */
    private void applyComposerBottomInset() {
        captureBasePaddingIfNeeded();
        int sideBleed = replyKeyboardVisible ? dp(REPLY_KEYBOARD_COMPOSER_SIDE_EXPAND_DP) : 0;
        int sidePadding = Math.max(0, basePaddingLeft - sideBleed);
        int rightPadding = Math.max(0, basePaddingRight - sideBleed);
        int desiredBottomPadding = replyKeyboardVisible
                ? 0
                : basePaddingBottom + appliedSystemBottomInset;
        if (getPaddingLeft() == sidePadding
                && getPaddingTop() == basePaddingTop
                && getPaddingRight() == rightPadding
                && getPaddingBottom() == desiredBottomPadding) {
            return;
        }
        setPadding(sidePadding, basePaddingTop, rightPadding, desiredBottomPadding);
    }

    private void applyReplyKeyboardPanelMargins() {
        if (replyKeyboardPanel == null) {
            return;
        }

        // The cast requires the panel's layout params to be LinearLayout.LayoutParams. Horizontal
        // margins are the negated bleed size, so a positive bleed would widen the panel past the
        // parent's padding.
        LayoutParams params = (LayoutParams) replyKeyboardPanel.getLayoutParams();
        int horizontalMargin = -dp(REPLY_KEYBOARD_HORIZONTAL_BLEED_DP);
        int topGap = dp(REPLY_KEYBOARD_TOP_GAP_DP);
        if (params.leftMargin == horizontalMargin
                && params.rightMargin == horizontalMargin
                && params.topMargin == topGap) {
            return;
        }

        params.setMargins(horizontalMargin, topGap, horizontalMargin, params.bottomMargin);
        replyKeyboardPanel.setLayoutParams(params);
    }

    /**
     * Bottom padding is the base 6 dp, plus the system inset and navigation gap only while the
     * reply keyboard is shown. Example at density 2 with a 48 px inset: 12 px hidden, 60 px shown.
     * The current left, top and right padding are kept.
     */
    private void applyReplyKeyboardPanelInsets() {
        if (replyKeyboardPanel == null) {
            return;
        }

        applyReplyKeyboardPanelMargins();
        int desiredBottomPadding = dp(REPLY_KEYBOARD_BOTTOM_PADDING_DP)
                + (replyKeyboardVisible
                ? appliedSystemBottomInset
                + dp(REPLY_KEYBOARD_NAVIGATION_GAP_DP)
                : 0);
        if (replyKeyboardPanel.getPaddingBottom() == desiredBottomPadding) {
            return;
        }

        replyKeyboardPanel.setPadding(
                replyKeyboardPanel.getPaddingLeft(),
                replyKeyboardPanel.getPaddingTop(),
                replyKeyboardPanel.getPaddingRight(),
                desiredBottomPadding
        );
    }

    /**
     * Runs its body only once, so padding later set by applyComposerBottomInset is never mistaken
     * for base padding.
     */
    private void captureBasePaddingIfNeeded() {
        if (basePaddingCaptured) {
            return;
        }
        basePaddingCaptured = true;
        basePaddingLeft = getPaddingLeft();
        basePaddingTop = getPaddingTop();
        basePaddingRight = getPaddingRight();
        basePaddingBottom = getPaddingBottom();
    }

    /**
     * Gives the card a flat look: no elevation or Z translation, a 28 dp radius and a 1 dp themed
     * border, and no compat padding.
     */
    private void applyFlatComposerChrome() {
        if (composerCard == null) {
            return;
        }

        composerCard.setCardElevation(0f);
        composerCard.setRadius(dp(28));
        composerCard.setStrokeWidth(dp(1));
        composerCard.setStrokeColor(color(R.color.gxchat_theme_card_border));
        composerCard.setCardBackgroundColor(color(R.color.gxchat_theme_surface));
        composerCard.setUseCompatPadding(false);
        composerCard.setPreventCornerOverlap(false);
        composerCard.setTranslationZ(0f);
    }

    /**
     * Starts each icon button transparent, with no pressed, selected or activated state and no
     * elevation or state animator, so button presses do not raise a shadow.
     */
    private void applyIconButtonChrome(@Nullable MaterialButton button) {
        if (button == null) {
            return;
        }

        button.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
        button.setRippleColor(ColorStateList.valueOf(color(R.color.gxchat_theme_ripple)));
        button.setCornerRadius(dp(18));
        button.setPressed(false);
        button.setSelected(false);
        button.setActivated(false);
        button.setStateListAnimator(null);
        button.setElevation(0f);
        button.setTranslationZ(0f);
    }

    /**
     * Active buttons get the active background tint, others stay transparent. A disabled, inactive
     * button also has its pressed and selected flags cleared so no leftover highlight remains.
     */
    private void applyIconButtonState(
            @Nullable MaterialButton button,
            boolean active,
            boolean enabled
    ) {
        if (button == null) {
            return;
        }

        button.setCornerRadius(dp(18));
        button.setRippleColor(ColorStateList.valueOf(color(R.color.gxchat_theme_ripple)));
        button.setBackgroundTintList(ColorStateList.valueOf(active
                ? color(R.color.gxchat_composer_icon_active_bg)
                : Color.TRANSPARENT));
        if (!enabled && !active) {
            button.setPressed(false);
            button.setSelected(false);
        }
    }

    private int color(int colorResId) {
        return ContextCompat.getColor(getContext(), colorResId);
    }

    private void setIcon(MaterialButton button, int iconResId) {
        button.setIconResource(iconResId);
        button.setIconPadding(0);
    }

    private void setIconTint(MaterialButton button, int color) {
        button.setIconTint(ColorStateList.valueOf(color));
    }

    /**
     * Returns a new oval each call, so rows never share one mutable drawable; disabled rows use
     * the hover background color.
     */
    private GradientDrawable menuIconBackground(boolean enabled) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color(enabled ? R.color.gxchat_theme_control : R.color.gxchat_button_bg_hover));
        drawable.setStroke(dp(1), color(R.color.gxchat_theme_card_border));
        return drawable;
    }

    /**
     * Rounds to the nearest pixel. Example: 34 dp at density 2.625 is 89.25, which rounds to 89
     * px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Holds the views of one attachment row plus its original hint, so state updates can restyle
     * the row and restore the hint when it is enabled again.
     */
    private static final class AttachmentMenuItem {
        private final LinearLayout row;
        private final ImageView icon;
        private final TextView title;
        private final TextView hint;
        private final String defaultHint;

        private AttachmentMenuItem(
                LinearLayout row,
                ImageView icon,
                TextView title,
                TextView hint,
                String defaultHint
        ) {
            this.row = row;
            this.icon = icon;
            this.title = title;
            this.hint = hint;
            this.defaultHint = defaultHint;
        }
    }

    /**
     * Returns the trimmed value when it has any non-space character, otherwise the fallback.
     * Example: "  " trims to empty, becomes null, and the fallback is returned.
     */
    private static String firstNonEmpty(@Nullable String value, String fallback) {
        String normalized = trimToNull(value);
        return normalized == null ? fallback : normalized;
    }

    @Nullable
    private static String trimToNull(@Nullable String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.length() == 0 ? null : trimmed;
    }

}
