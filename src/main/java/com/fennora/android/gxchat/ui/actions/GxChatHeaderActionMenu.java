/*
 * Shows a chat header's actions as a dialog built by GxChatActionSheet and reports the chosen
 * action's id to a Listener. Callers build Action entries, usually through the static action
 * factory, which picks a drawable from the id. They then pass the entries to show along with two
 * views that must still be attached to a window. Only one dialog is tracked, in activeDialog: show
 * dismisses any earlier one first, and the dialog's own dismiss listener clears the field, so
 * isShowing stays accurate. The ACTION_ constants are the ids that the icon lookup compares
 * against.
 */
package com.fennora.android.gxchat.ui.actions;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.core.view.ViewCompat;

import com.fennora.android.gxchat.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GxChatHeaderActionMenu {

    public static final String ACTION_INFO = "info";
    public static final String ACTION_BOT_INFO = "bot_info";
    public static final String ACTION_BOT_ACCESS = "bot_access";
    public static final String ACTION_REFRESH = "refresh";
    public static final String ACTION_CREATE_GROUP = "create_group";
    public static final String ACTION_MUTE_NOTIFICATIONS = "mute_notifications";
    public static final String ACTION_UNMUTE_NOTIFICATIONS = "unmute_notifications";
    public static final String ACTION_OPEN_EXTERNAL = "open_external";
    public static final String ACTION_CLEAR_HISTORY = "clear_history";
    public static final String ACTION_LEAVE_GROUP = "leave_group";
    public static final String ACTION_DELETE_BOT_MESSAGES = "delete_bot_messages";
    public static final String ACTION_DELETE_GROUP = "delete_group";

    private final Context context;
    private final Listener listener;
    /**
     * The sheet currently on screen, or null. It is reset both by dismiss and by the dialog's
     * dismiss listener.
     */
    private Dialog activeDialog;

    public interface Listener {
        void onHeaderAction(String actionId);
    }

    /**
     * Immutable description of one menu entry. The six-argument constructor leaves iconResId at 0,
     * while the static action factory resolves it from the id.
     */
    public static final class Action {
        private final String id;
        private final String label;
        private final String icon;
        private final int iconResId;
        private final boolean destructive;
        private final boolean enabled;
        private final boolean separatorBefore;

        public Action(String id, String label, String icon, boolean destructive, boolean enabled, boolean separatorBefore) {
            this(id, label, icon, 0, destructive, enabled, separatorBefore);
        }

        public Action(String id, String label, String icon, int iconResId, boolean destructive, boolean enabled, boolean separatorBefore) {
            this.id = id;
            this.label = label;
            this.icon = icon;
            this.iconResId = iconResId;
            this.destructive = destructive;
            this.enabled = enabled;
            this.separatorBefore = separatorBefore;
        }

        public String getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }

        public String getIcon() {
            return icon;
        }

        public int getIconResId() {
            return iconResId;
        }

        public boolean isDestructive() {
            return destructive;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public boolean hasSeparatorBefore() {
            return separatorBefore;
        }
    }

    public GxChatHeaderActionMenu(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Any earlier sheet is dismissed before the checks run, so a call with an empty list or a
     * detached view still closes what was open and then shows nothing. The actions list must not
     * be null, because isEmpty is called on it.
     */
    public void show(View anchorView, View attachedParentView, String subtitle, List<Action> actions) {
        dismiss();
        if (actions.isEmpty()
                || !ViewCompat.isAttachedToWindow(anchorView)
                || !ViewCompat.isAttachedToWindow(attachedParentView)) {
            return;
        }

        // Each entry is copied in order into the sheet's own Action type, keeping its resource id,
        // flags and separator unchanged.
        List<GxChatActionSheet.Action> sheetActions = new ArrayList<>();
        for (Action action : actions) {
            sheetActions.add(GxChatActionSheet.Action.icon(
                    action.getId(),
                    action.getLabel(),
                    action.getIconResId(),
                    action.isDestructive(),
                    action.isEnabled(),
                    action.hasSeparatorBefore()
            ));
        }

        // The title comes from a fixed string resource, and the subtitle is trimmed to null when
        // blank. Only the chosen action's id reaches the listener. If the sheet returns null,
        // activeDialog stays null and isShowing reports false.
        activeDialog = GxChatActionSheet.show(
                context,
                context.getString(R.string.gxchat_header_actions_title),
                trimToNull(subtitle),
                sheetActions,
                new GxChatActionSheet.Listener() {
                    @Override
                    public void onAction(GxChatActionSheet.Action action) {
                        listener.onHeaderAction(action.getId());
                    }
                }
        );
        if (activeDialog != null) {
            // Clearing the field here keeps isShowing correct when the user closes the sheet
            // directly rather than through dismiss.
            activeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    activeDialog = null;
                }
            });
        }
    }

    /**
     * The field is cleared before dismissing. That makes the dismiss listener's later reset
     * harmless, and a repeated call finds null and does nothing.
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
     * Unlike the constructor, this factory fills iconResId from the id. For example,
     * action(ACTION_REFRESH, ...) gets the refresh drawable, and an unrecognised id gets the
     * vertical-dots drawable.
     */
    public static Action action(String id, String label, String icon, boolean destructive, boolean enabled, boolean separatorBefore) {
        return new Action(id, label, icon, iconResIdForAction(id), destructive, enabled, separatorBefore);
    }

    /**
     * The id must be non-null when it reaches the prefix check below, because startsWith is called
     * on it.
     */
    private static int iconResIdForAction(String id) {
        if (ACTION_INFO.equals(id) || ACTION_BOT_INFO.equals(id)) {
            return R.drawable.ic_gxchat_info_24;
        }
        if (ACTION_BOT_ACCESS.equals(id)) {
            return R.drawable.ic_gxchat_settings_24;
        }
        if (ACTION_REFRESH.equals(id)) {
            return R.drawable.ic_gxchat_refresh_24;
        }
        if (ACTION_CREATE_GROUP.equals(id)) {
            return R.drawable.ic_gxchat_users_24;
        }
        if (ACTION_MUTE_NOTIFICATIONS.equals(id)) {
            return R.drawable.ic_gxchat_bell_off_24;
        }
        if (ACTION_UNMUTE_NOTIFICATIONS.equals(id)) {
            return R.drawable.ic_gxchat_bell_24;
        }
        // This is a prefix match, not equality, so any id that begins with open_external also gets
        // the external icon.
        if (id.startsWith(ACTION_OPEN_EXTERNAL)) {
            return R.drawable.ic_gxchat_external_24;
        }
        if (ACTION_CLEAR_HISTORY.equals(id)) {
            return R.drawable.ic_gxchat_eraser_24;
        }
        if (ACTION_LEAVE_GROUP.equals(id)) {
            return R.drawable.ic_gxchat_logout_24;
        }
        if (ACTION_DELETE_BOT_MESSAGES.equals(id) || ACTION_DELETE_GROUP.equals(id)) {
            return R.drawable.ic_gxchat_trash_24;
        }
        return R.drawable.ic_gxchat_more_vert_24;
    }

    /**
     * Returns a shared immutable empty list. Passing it to show only closes any open sheet.
     */
    public static List<Action> emptyActions() {
        return Collections.emptyList();
    }

    /**
     * Whitespace-only or null input becomes null. For example, "  Bot  " becomes "Bot" and "   "
     * becomes null.
     */
    private static String trimToNull(String text) {
        if (text == null) return null;
        String trimmed = text.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
