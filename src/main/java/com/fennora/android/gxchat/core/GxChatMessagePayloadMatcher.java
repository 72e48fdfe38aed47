/*
 * Decides whether two messages show the user the same content, for example a copy with local
 * attachment URLs and one with remote URLs. Checks run in a fixed order and the first mismatch
 * returns false: ownership, a non-empty payload on both sides, exact text, preview text for
 * messages that have only structured content, presence of files, attachments pair by pair, inline
 * keyboard presence, and finally the reply target. Attachment checks are lenient: a property
 * counts only when both sides have it.
 */
package com.fennora.android.gxchat.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fennora.android.gxchat.model.GxChatAttachment;
import com.fennora.android.gxchat.model.GxChatMessage;
import com.fennora.android.gxchat.model.GxChatReply;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Compares the user-visible payload of two messages.
 */
public final class GxChatMessagePayloadMatcher {

    private GxChatMessagePayloadMatcher() {}

    /**
     * Text is compared untrimmed, so "hi" and "hi " differ, while null and "" are equal.
     */
    public static boolean hasSameUserVisiblePayload(@NonNull GxChatMessage left, @NonNull GxChatMessage right) {
        if (left.isOwn() != right.isOwn() || !hasComparableUserVisiblePayload(left) || !hasComparableUserVisiblePayload(right)) {
            return false;
        }

        String leftText = emptyIfNull(left.getText());
        String rightText = emptyIfNull(right.getText());
        if (!Objects.equals(leftText, rightText)) {
            return false;
        }
        // The preview text is compared only when the text is blank and either side has rich
        // content, entities or a keyboard.
        if (trimToNull(leftText) == null && containsStructuredOnlyPayload(left, right)
            && !Objects.equals(emptyIfNull(left.getPreviewText()), emptyIfNull(right.getPreviewText()))) {
            return false;
        }

        if (left.hasFiles() != right.hasFiles()) {
            return false;
        }
        if (!attachmentsHaveSameVisiblePayload(left.getAttachments(), right.getAttachments())) {
            return false;
        }
        // Keyboard presence matters only for messages that have neither files nor text.
        if (!left.hasFiles() && trimToNull(leftText) == null && left.hasInlineKeyboard() != right.hasInlineKeyboard()) {
            return false;
        }
        // Two messages with no reply both give 0 and so match.
        return localReplyTargetKey(left.getReplyTo()) == localReplyTargetKey(right.getReplyTo());
    }

    /**
     * A message whose text is only whitespace and that has nothing else never matches, not even
     * itself.
     */
    private static boolean hasComparableUserVisiblePayload(@NonNull GxChatMessage message) {
        return trimToNull(message.getText()) != null
            || message.hasFiles()
            || message.hasRich()
            || message.hasEntities()
            || message.hasInlineKeyboard();
    }

    private static boolean containsStructuredOnlyPayload(
        @NonNull GxChatMessage left,
        @NonNull GxChatMessage right
    ) {
        return left.hasRich()
            || right.hasRich()
            || left.hasEntities()
            || right.hasEntities()
            || left.hasInlineKeyboard()
            || right.hasInlineKeyboard();
    }

    /**
     * Attachments are paired by index, so the same files in a different order do not match.
     */
    private static boolean attachmentsHaveSameVisiblePayload(
        @NonNull List<GxChatAttachment> left,
        @NonNull List<GxChatAttachment> right
    ) {
        if (left.size() != right.size()) {
            return false;
        }
        for (int i = 0; i < left.size(); i++) {
            if (!attachmentsLookSame(left.get(i), right.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Positive ids on both sides decide the result alone. Otherwise the URL, name, size and type
     * are each compared only when both sides have a value. For example, ids 0 and 55 with the
     * names "a.png" and "A.PNG" still match.
     */
    private static boolean attachmentsLookSame(GxChatAttachment left, GxChatAttachment right) {
        if (left == null || right == null) {
            return left == right;
        }
        long leftId = left.getId();
        long rightId = right.getId();
        if (leftId > 0L && rightId > 0L) {
            return leftId == rightId;
        }

        String leftUrl = trimToNull(left.getOpenUrl());
        String rightUrl = trimToNull(right.getOpenUrl());
        boolean localRemoteTransition = isLocalToRemoteAttachmentTransition(leftUrl, rightUrl);
        if (localRemoteTransition && hasStrongAttachmentIdentity(left, right)) {
            // A local and a remote URL of the same file differ; name, size and
            // MIME type already identify the attachment here.
        } else if (leftUrl != null && rightUrl != null && !Objects.equals(leftUrl, rightUrl)) {
            return false;
        }

        String leftName = normalizeAttachmentComparable(left.getName());
        String rightName = normalizeAttachmentComparable(right.getName());
        if (leftName != null && rightName != null && !Objects.equals(leftName, rightName)) {
            return false;
        }

        long leftSize = left.getSize();
        long rightSize = right.getSize();
        if (leftSize > 0L && rightSize > 0L && leftSize != rightSize) {
            return false;
        }

        String leftType = normalizeAttachmentComparable(firstNonEmpty(left.getMimeType(), left.getType()));
        String rightType = normalizeAttachmentComparable(firstNonEmpty(right.getMimeType(), right.getType()));
        return leftType == null || rightType == null || Objects.equals(leftType, rightType);
    }

    /**
     * Strong identity needs equal non-blank names ignoring case and equal positive sizes. A type
     * missing on either side is tolerated.
     */
    private static boolean hasStrongAttachmentIdentity(GxChatAttachment left, GxChatAttachment right) {
        String leftName = normalizeAttachmentComparable(left.getName());
        String rightName = normalizeAttachmentComparable(right.getName());
        if (leftName == null || rightName == null || !Objects.equals(leftName, rightName)) {
            return false;
        }
        long leftSize = left.getSize();
        long rightSize = right.getSize();
        if (leftSize <= 0L || rightSize <= 0L || leftSize != rightSize) {
            return false;
        }
        String leftType = normalizeAttachmentComparable(firstNonEmpty(left.getMimeType(), left.getType()));
        String rightType = normalizeAttachmentComparable(firstNonEmpty(right.getMimeType(), right.getType()));
        return leftType == null || rightType == null || Objects.equals(leftType, rightType);
    }

    private static boolean isLocalToRemoteAttachmentTransition(String leftUrl, String rightUrl) {
        return isLocalAttachmentUrl(leftUrl) != isLocalAttachmentUrl(rightUrl);
    }

    private static boolean isLocalAttachmentUrl(String url) {
        String value = trimToNull(url);
        return value != null && (
            value.startsWith("content://")
                || value.startsWith("file://")
                || value.startsWith("android.resource://")
        );
    }

    /**
     * Lowercasing with Locale.ROOT keeps the result from depending on the device language.
     */
    private static String normalizeAttachmentComparable(String value) {
        String trimmed = trimToNull(value);
        return trimmed == null ? null : trimmed.toLowerCase(Locale.ROOT);
    }

    /**
     * Prefers the chat message id and falls back to the id, clamped at 0. A reply with chat id 0
     * and id 12 gives 12, and 0 stands for no target.
     */
    private static long localReplyTargetKey(@Nullable GxChatReply reply) {
        if (reply == null) {
            return 0L;
        }
        return reply.getChatMessageId() > 0L
            ? reply.getChatMessageId()
            : Math.max(0L, reply.getId());
    }

    @NonNull
    private static String emptyIfNull(@Nullable String value) {
        return value == null ? "" : value;
    }

    /**
     * Returns null, not "", when nothing is found; the MIME type takes precedence over the generic
     * type.
     */
    @Nullable
    private static String firstNonEmpty(@Nullable String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            String trimmed = trimToNull(value);
            if (trimmed != null) {
                return trimmed;
            }
        }
        return null;
    }

    @Nullable
    private static String trimToNull(@Nullable String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.length() == 0 || "null".equalsIgnoreCase(trimmed) ? null : trimmed;
    }
}
