/*
 * Shows the actions for one chat message as a GxChatActionSheet dialog and reports the chosen id,
 * together with that message, to a Listener. show turns each GxChatAction into a sheet entry,
 * taking its label and icon from fixed id strings. It inserts a separator before the first
 * destructive entry, provided another entry precedes it. The sheet's subtitle summarises the
 * message from its preview text or attachment count. A single activeDialog field tracks the open
 * sheet and is cleared by dismiss and by the dialog's dismiss listener.
 */
package com.fennora.android.gxchat.ui.actions;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.core.view.ViewCompat;

import com.fennora.android.gxchat.R;
import com.fennora.android.gxchat.model.GxChatAction;
import com.fennora.android.gxchat.model.GxChatMessage;

import java.util.ArrayList;
import java.util.List;

public final class GxChatMessageActionMenu {

    public interface Listener {
        void onMessageAction(GxChatMessage message, String actionId);
    }

    private final Context context;
    private final Listener listener;
    private Dialog activeDialog;

    public GxChatMessageActionMenu(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Any open sheet is closed first, and nothing is shown when actions is empty or either view
     * has left its window. Every entry is passed as enabled, whatever the action.
     */
    public void show(View anchorView, View attachedParentView, final GxChatMessage message, List<GxChatAction> actions) {
        dismiss();
        if (actions.isEmpty()
                || !ViewCompat.isAttachedToWindow(anchorView)
                || !ViewCompat.isAttachedToWindow(attachedParentView)) return;

        List<GxChatActionSheet.Action> sheetActions = new ArrayList<>();
        // Records whether a destructive entry has already been seen, so that at most one separator
        // is added.
        boolean destructiveSectionStarted = false;
        for (GxChatAction action : actions) {
            // Example: for reply, copy, delete, the separator goes before delete. If delete comes
            // first, there is no separator, because nothing precedes it, and later destructive
            // entries get none either.
            boolean separatorBefore = action.isDestructive() && !destructiveSectionStarted && !sheetActions.isEmpty();
            if (action.isDestructive()) {
                destructiveSectionStarted = true;
            }
            sheetActions.add(GxChatActionSheet.Action.icon(
                    action.getId(),
                    actionLabel(action.getId()),
                    actionIconResId(action.getId()),
                    action.isDestructive(),
                    true,
                    separatorBefore
            ));
        }

        // The final message parameter is captured in the callback, so the listener receives the
        // same message the sheet was opened for.
        activeDialog = GxChatActionSheet.show(
                context,
                context.getString(R.string.gxchat_cd_message_actions),
                previewTitle(message),
                sheetActions,
                new GxChatActionSheet.Listener() {
                    @Override
                    public void onAction(GxChatActionSheet.Action action) {
                        listener.onMessageAction(message, action.getId());
                    }
                }
        );
        if (activeDialog != null) {
            // Resetting the field when the user closes the sheet keeps isShowing accurate.
            activeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    activeDialog = null;
                }
            });
        }
    }

    /**
     * The field is cleared before dismissing, so a second call, or the listener firing afterwards,
     * changes nothing.
     */
    public void dismiss() {
        Dialog dialog = activeDialog;
        activeDialog = null;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return activeDialog != null && activeDialog.isShowing();
    }

    /**
     * The subtitle falls back in order. First comes the trimmed preview text. If the message has
     * files, more than one attachment gives the count string (for example, 3 is formatted into it)
     * and any other count gives the single-attachment label. Otherwise the session fallback title
     * is used.
     */
    private String previewTitle(GxChatMessage message) {
        String previewText = trimToNull(message.getPreviewText());
        if (previewText != null) {
            return previewText;
        }
        if (message.hasFiles()) {
            int count = message.getAttachments().size();
            if (count > 1) {
                return context.getString(R.string.gxchat_action_menu_attachments_preview, count);
            }
            return context.getString(R.string.gxchat_attachment);
        }
        return context.getString(R.string.gxchat_session_title_fallback);
    }

    /**
     * Ids other than the nine listed are shown as the raw id text, so a new action still appears
     * in the sheet.
     */
    private String actionLabel(String actionId) {
        if ("retry".equals(actionId)) {
            return context.getString(R.string.gxchat_action_retry);
        }
        if ("reply".equals(actionId)) {
            return context.getString(R.string.gxchat_action_reply);
        }
        if ("forward".equals(actionId)) {
            return context.getString(R.string.gxchat_selection_forward);
        }
        if ("copy".equals(actionId)) {
            return context.getString(R.string.gxchat_action_copy);
        }
        if ("select".equals(actionId)) {
            return context.getString(R.string.gxchat_action_select);
        }
        if ("edit".equals(actionId)) {
            return context.getString(R.string.gxchat_action_edit);
        }
        if ("delete".equals(actionId)) {
            return context.getString(R.string.gxchat_action_delete);
        }
        if ("pin".equals(actionId)) {
            return context.getString(R.string.gxchat_action_pin);
        }
        if ("unpin".equals(actionId)) {
            return context.getString(R.string.gxchat_action_unpin);
        }
        return actionId;
    }

    /**
     * Ids without a match get the vertical-dots drawable, the same fallback the header menu uses.
     */
    private int actionIconResId(String actionId) {
        if ("retry".equals(actionId)) {
            return R.drawable.ic_gxchat_refresh_24;
        }
        if ("reply".equals(actionId)) {
            return R.drawable.ic_gxchat_reply_24;
        }
        if ("forward".equals(actionId)) {
            return R.drawable.ic_gxchat_send_24;
        }
        if ("copy".equals(actionId)) {
            return R.drawable.ic_gxchat_copy_24;
        }
        if ("select".equals(actionId)) {
            return R.drawable.ic_gxchat_check_24;
        }
        if ("edit".equals(actionId)) {
            return R.drawable.ic_gxchat_edit_24;
        }
        if ("delete".equals(actionId)) {
            return R.drawable.ic_gxchat_trash_24;
        }
        if ("pin".equals(actionId)) {
            return R.drawable.ic_gxchat_pin_24;
        }
        if ("unpin".equals(actionId)) {
            return R.drawable.ic_gxchat_pin_off_24;
        }
        return R.drawable.ic_gxchat_more_vert_24;
    }

    private static String trimToNull(String text) {
        if (text == null) return null;
        String trimmed = text.trim();
        // A length of zero is the same test as isEmpty in the header menu's helper, so blank
        // previews also become null here.
        return trimmed.length() == 0 ? null : trimmed;
    }
}
