/*
 * Chooses which message actions to offer for a message under an ACL. The shorter overloads default
 * the ACL to null, which is treated as GxChatAcl.empty(), the pinned flag to message.isPinned()
 * and localRetry to false. The result order is fixed: retry, reply, forward, copy, select, pin or
 * unpin, edit, delete. Only delete is built with true as the second argument.
 */
package com.fennora.android.gxchat.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fennora.android.gxchat.model.GxChatAcl;
import com.fennora.android.gxchat.model.GxChatAction;
import com.fennora.android.gxchat.model.GxChatMessage;

import java.util.ArrayList;
import java.util.List;

public final class GxChatMessageActionResolver {

    @NonNull
    public List<GxChatAction> resolve(@NonNull GxChatMessage message) {
        return resolve(message, null);
    }

    @NonNull
    public List<GxChatAction> resolve(@NonNull GxChatMessage message, @Nullable GxChatAcl acl) {
        return resolve(message, acl, message.isPinned());
    }

    @NonNull
    public List<GxChatAction> resolve(@NonNull GxChatMessage message, @Nullable GxChatAcl acl, boolean activePinnedThreadMessage) {
        return resolve(message, acl, activePinnedThreadMessage, false);
    }

    @NonNull
    public List<GxChatAction> resolve(@NonNull GxChatMessage message, @Nullable GxChatAcl acl, boolean activePinnedThreadMessage, boolean localRetry) {
        ArrayList<GxChatAction> result = new ArrayList<>();
        // System messages get an empty list.
        if (message.isSystem()) {
            return result;
        }
        GxChatAcl safeAcl = acl != null ? acl : GxChatAcl.empty();
        // localRetry grants write access on its own. Reply also needs the replyEnabled feature, so
        // localRetry alone does not enable reply.
        boolean canWrite = localRetry || safeAcl.canWriteSoft();
        boolean canReply = canWrite && safeAcl.getFeatures().replyEnabled();

        // Retry needs a failed message that still has a local outbox key.
        if (message.isFailed() && message.getLocalOutboxKey() != null && canWrite) {
            result.add(new GxChatAction("retry", false));
        }
        // Reply, forward and pin are all withheld from pending and failed messages.
        if (!message.isPending() && !message.isFailed() && canReply) {
            result.add(new GxChatAction("reply", false));
        }
        if (!message.isPending() && !message.isFailed() && hasForwardablePayload(message)) {
            result.add(new GxChatAction("forward", false));
        }
        if (trimToNull(message.getText()) != null) {
            result.add(new GxChatAction("copy", false));
        }
        // Select is offered for every non-system message.
        result.add(new GxChatAction("select", false));
        // Pinning needs a positive id or chat message id. Whether the label is unpin or pin comes
        // from the caller's flag, not from this check.
        if (!message.isPending() && !message.isFailed() && safeAcl.canManageMessagePins() &&
            (message.getId() > 0L || message.getChatMessageId() > 0L)) {
            result.add(new GxChatAction(activePinnedThreadMessage ? "unpin" : "pin", false));
        }
        if (message.canEdit() && safeAcl.canEditMessagesSoft()) {
            result.add(new GxChatAction("edit", false));
        }
        if (message.canDelete() && safeAcl.canDeleteMessagesSoft()) {
            result.add(new GxChatAction("delete", true));
        }
        return result;
    }

    private static boolean hasForwardablePayload(@NonNull GxChatMessage message) {
        return trimToNull(message.getText()) != null ||
            message.hasRich() ||
            message.hasFiles();
    }

    /**
     * Unlike the other trimToNull helpers in this package, this one keeps the text "null", so such
     * a message still gets copy.
     */
    @Nullable
    private static String trimToNull(@Nullable String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        return trimmed.length() == 0 ? null : trimmed;
    }
}
