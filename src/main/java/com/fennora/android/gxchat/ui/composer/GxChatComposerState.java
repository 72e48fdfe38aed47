/*
 * Holds a fixed snapshot of eighteen boolean flags for the chat composer bar. A caller gets a
 * Builder from builder(), sets whichever flags apply through chained setters, and calls build(),
 * which copies the builder's current values into a new instance. Every flag starts false except
 * inputEnabled, which starts true. No combination of flags is checked or adjusted, so each getter
 * returns exactly what was last set on the builder before build().
 */
package com.fennora.android.gxchat.ui.composer;

/**
 * Immutable state object for the chat composer bar, created through {@link Builder}.
 */
public final class GxChatComposerState {
    /**
     * All fields are final primitives and the class is final, so a built state never changes;
     * showing a different composer state means building a new instance.
     */
    private final boolean canSend;
    private final boolean sending;
    private final boolean editMode;
    private final boolean attachEnabled;
    private final boolean uploadingFiles;
    private final boolean attachmentLimitReached;
    private final boolean keyboardEnabled;
    private final boolean hasKeyboard;
    private final boolean replyKeyboardAvailable;
    private final boolean emojiEnabled;
    private final boolean emojiPanelVisible;
    private final boolean attachmentMenuVisible;
    private final boolean attachmentMenuEnabled;
    private final boolean botCommandsAvailable;
    private final boolean botCommandsEnabled;
    private final boolean botCommandsMenuVisible;
    private final boolean inlineKeyboardComposerEnabled;
    /**
     * Unlike the other flags, this one is true unless the builder was told otherwise, because its
     * Builder field starts true.
     */
    private final boolean inputEnabled;

    /**
     * Copies each flag from the builder at construction time, so changing the builder afterwards
     * leaves this instance unchanged.
     */
    private GxChatComposerState(Builder builder) {
        this.canSend = builder.canSend;
        this.sending = builder.sending;
        this.editMode = builder.editMode;
        this.attachEnabled = builder.attachEnabled;
        this.uploadingFiles = builder.uploadingFiles;
        this.attachmentLimitReached = builder.attachmentLimitReached;
        this.keyboardEnabled = builder.keyboardEnabled;
        this.hasKeyboard = builder.hasKeyboard;
        this.replyKeyboardAvailable = builder.replyKeyboardAvailable;
        this.emojiEnabled = builder.emojiEnabled;
        this.emojiPanelVisible = builder.emojiPanelVisible;
        this.attachmentMenuVisible = builder.attachmentMenuVisible;
        this.attachmentMenuEnabled = builder.attachmentMenuEnabled;
        this.botCommandsAvailable = builder.botCommandsAvailable;
        this.botCommandsEnabled = builder.botCommandsEnabled;
        this.botCommandsMenuVisible = builder.botCommandsMenuVisible;
        this.inlineKeyboardComposerEnabled = builder.inlineKeyboardComposerEnabled;
        this.inputEnabled = builder.inputEnabled;
    }

    /**
     * Each call returns a fresh Builder holding the default values; this is the only way to get
     * one, since the Builder constructor is private.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * The getters do no computation and just return the stored flag.
     */
    public boolean canSend() { return canSend; }

    public boolean isSending() { return sending; }

    public boolean isEditMode() { return editMode; }

    public boolean isAttachEnabled() { return attachEnabled; }

    public boolean isUploadingFiles() { return uploadingFiles; }

    public boolean isAttachmentLimitReached() { return attachmentLimitReached; }

    public boolean isKeyboardEnabled() { return keyboardEnabled; }

    public boolean hasKeyboard() { return hasKeyboard; }

    public boolean isReplyKeyboardAvailable() { return replyKeyboardAvailable; }

    public boolean isEmojiEnabled() { return emojiEnabled; }

    public boolean isEmojiPanelVisible() { return emojiPanelVisible; }

    public boolean isAttachmentMenuVisible() { return attachmentMenuVisible; }

    public boolean isAttachmentMenuEnabled() { return attachmentMenuEnabled; }

    public boolean isBotCommandsAvailable() { return botCommandsAvailable; }

    public boolean isBotCommandsEnabled() { return botCommandsEnabled; }

    public boolean isBotCommandsMenuVisible() { return botCommandsMenuVisible; }

    public boolean isInlineKeyboardComposerEnabled() { return inlineKeyboardComposerEnabled; }

    public boolean isInputEnabled() { return inputEnabled; }

    /**
     * Mutable holder for the flags that keeps no reference to any state it has built, so build()
     * can be called repeatedly and each call gives an independent instance reflecting the values
     * at that moment.
     */
    public static final class Builder {
        private boolean canSend;
        private boolean sending;
        private boolean editMode;
        private boolean attachEnabled;
        private boolean uploadingFiles;
        private boolean attachmentLimitReached;
        private boolean keyboardEnabled;
        private boolean hasKeyboard;
        private boolean replyKeyboardAvailable;
        private boolean emojiEnabled;
        private boolean emojiPanelVisible;
        private boolean attachmentMenuVisible;
        private boolean attachmentMenuEnabled;
        private boolean botCommandsAvailable;
        private boolean botCommandsEnabled;
        private boolean botCommandsMenuVisible;
        private boolean inlineKeyboardComposerEnabled;
        /**
         * Defaults to true so a builder that never calls inputEnabled(...) yields a state with
         * input enabled, while every other unset flag stays false.
         */
        private boolean inputEnabled = true;

        private Builder() { }

        /**
         * Each setter overwrites its field and returns this so calls can be chained; setting the
         * same flag twice keeps the last value, e.g. canSend(true).canSend(false) builds with
         * canSend false.
         */
        public Builder canSend(boolean v) { this.canSend = v; return this; }

        public Builder sending(boolean v) { this.sending = v; return this; }

        public Builder editMode(boolean v) { this.editMode = v; return this; }

        public Builder attachEnabled(boolean v) { this.attachEnabled = v; return this; }

        public Builder uploadingFiles(boolean v) { this.uploadingFiles = v; return this; }

        public Builder attachmentLimitReached(boolean v) { this.attachmentLimitReached = v; return this; }

        public Builder keyboardEnabled(boolean v) { this.keyboardEnabled = v; return this; }

        public Builder hasKeyboard(boolean v) { this.hasKeyboard = v; return this; }

        public Builder replyKeyboardAvailable(boolean v) { this.replyKeyboardAvailable = v; return this; }

        public Builder emojiEnabled(boolean v) { this.emojiEnabled = v; return this; }

        public Builder emojiPanelVisible(boolean v) { this.emojiPanelVisible = v; return this; }

        public Builder attachmentMenuVisible(boolean v) { this.attachmentMenuVisible = v; return this; }

        public Builder attachmentMenuEnabled(boolean v) { this.attachmentMenuEnabled = v; return this; }

        public Builder botCommandsAvailable(boolean v) { this.botCommandsAvailable = v; return this; }

        public Builder botCommandsEnabled(boolean v) { this.botCommandsEnabled = v; return this; }

        public Builder botCommandsMenuVisible(boolean v) { this.botCommandsMenuVisible = v; return this; }

        public Builder inlineKeyboardComposerEnabled(boolean v) { this.inlineKeyboardComposerEnabled = v; return this; }

        /**
         * Passing false here is the only way to turn input off, since its default is true.
         */
        public Builder inputEnabled(boolean v) { this.inputEnabled = v; return this; }

        /**
         * Performs no validation, so any combination, such as sending(true) together with
         * canSend(true), is stored as given.
         */
        public GxChatComposerState build() {
            return new GxChatComposerState(this);
        }
    }
}
