/*
 * Holds an upload's result as a group id and an attachment list. The constructor normalizes both
 * once, so readers never see a negative id or a null list.
 */
package com.fennora.android.gxchat.model;

import java.util.Collections;
import java.util.List;

/** What an upload gave back: the file group and its attachments. */
public final class GxChatUploadResult {
    private final int groupId;
    private final List<GxChatAttachment> attachments;

    public GxChatUploadResult(int groupId, List<GxChatAttachment> attachments) {
        // Negative ids become 0, e.g. -5 gives 0.
        this.groupId = Math.max(0, groupId);
        // A null list becomes an empty one. Otherwise callers get a read-only view over the list
        // passed in, so later changes to that list still show through.
        this.attachments = attachments == null
                ? Collections.<GxChatAttachment>emptyList()
                : Collections.unmodifiableList(attachments);
    }

    public int getGroupId() {
        return groupId;
    }

    public List<GxChatAttachment> getAttachments() {
        return attachments;
    }
}
