/*
 * Builds a bottom sheet in code and shows it. The card holds a bold title, an optional subtitle
 * and one row per `Action`, and it sits inside a transparent padded frame. `Action` is an
 * immutable value made only through its `icon` factory; `show` reads its fields directly. A tap on
 * an enabled row dismisses the sheet and then calls the `Listener`. The shown dialog is returned
 * so the caller can dismiss it later. All sizes are given in dp and turned into pixels by `dp`
 * from the display density.
 */
package com.fennora.android.gxchat.ui.actions;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fennora.android.gxchat.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.List;

/**
 * Bottom sheet with a list of actions: an icon and a label per row, destructive rows in the error
 * colour, disabled rows dimmed; a tap dismisses the sheet, then reports the action.
 */
public final class GxChatActionSheet {

    /**
     * Receives the tapped action. It is called only from an enabled row's click handler, after the
     * sheet has been dismissed.
     */
    public interface Listener {
        void onAction(Action action);
    }

    public static final class Action {
        /**
         * `show` never reads the id; callers get it through `getId` to tell which action was
         * tapped.
         */
        private final String id;
        private final String label;
        private final int iconResId;
        private final boolean destructive;
        private final boolean enabled;
        /**
         * When set, a divider is drawn above the row; on the first action that places it just
         * under the title or subtitle.
         */
        private final boolean separatorBefore;

        /**
         * Private, so `icon` is the only way to create an action.
         */
        private Action(String id, String label, int iconResId, boolean destructive, boolean enabled, boolean separatorBefore) {
            this.id = id;
            this.label = label;
            this.iconResId = iconResId;
            this.destructive = destructive;
            this.enabled = enabled;
            this.separatorBefore = separatorBefore;
        }

        /** An action row; iconResId 0 shows no icon. */
        public static Action icon(String id, String label, int iconResId, boolean destructive, boolean enabled,
                                  boolean separatorBefore) {
            return new Action(id, label, iconResId, destructive, enabled, separatorBefore);
        }

        public String getId() {
            return id;
        }
    }

    private GxChatActionSheet() {
    }

    /**
     * With a bottom padding of 0, the frame's bottom padding falls back to the 12dp side padding.
     */
    public static Dialog show(Context context, String title, String subtitle, List<Action> actions, Listener listener) {
        return show(context, title, subtitle, actions, 0, listener);
    }

    /**
     * `actions` is iterated in order, so rows appear in list order. An empty list yields a sheet
     * with only the title and subtitle.
     */
    public static Dialog show(Context context, String title, String subtitle, List<Action> actions,
                              int bottomPaddingPx, final Listener listener) {
        final BottomSheetDialog dialog = new BottomSheetDialog(context);
        // A tap outside closes the sheet without calling the listener; no cancel callback is set.
        dialog.setCanceledOnTouchOutside(true);
        // Every dp value below is scaled by this density, so at density 2.0 the 14dp top padding
        // becomes 28px.
        float density = context.getResources().getDisplayMetrics().density;

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(density, 8f), dp(density, 14f), dp(density, 8f), dp(density, 10f));
        GradientDrawable background = new GradientDrawable();
        background.setColor(ContextCompat.getColor(context, R.color.gxchat_theme_surface));
        background.setCornerRadius(dp(density, 16f));
        background.setStroke(dp(density, 1f), ContextCompat.getColor(context, R.color.gxchat_theme_card_border));
        content.setBackground(background);

        addText(content, title, R.color.gxchat_text_primary, 17f, true, density);
        // A blank or whitespace-only subtitle adds no line at all.
        if (subtitle != null && !subtitle.trim().isEmpty()) {
            addText(content, subtitle, R.color.gxchat_text_secondary, 13f, false, density);
        }

        for (final Action action : actions) {
            if (action.separatorBefore) {
                View divider = new View(context);
                divider.setBackgroundColor(ContextCompat.getColor(context, R.color.gxchat_sidebar_border));
                LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, dp(density, 1f)));
                dividerParams.setMargins(0, dp(density, 4f), 0, dp(density, 4f));
                content.addView(divider, dividerParams);
            }
            // One colour serves both the icon tint and the label, so a destructive row is in the
            // error colour throughout.
            int color = ContextCompat.getColor(context, action.destructive ? R.color.gxchat_error_text : R.color.gxchat_text_primary);
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(density, 10f), 0, dp(density, 10f), 0);
            // The 48dp minimum height gives each row a full touch target even for one short line
            // of text.
            row.setMinimumHeight(dp(density, 48f));
            row.setEnabled(action.enabled);
            // Disabled rows are dimmed to 45% alpha. They also get no click listener below, so
            // taps on them do nothing.
            row.setAlpha(action.enabled ? 1f : 0.45f);
            // With `iconResId` 0 the icon is skipped and the label starts at the row's padding.
            if (action.iconResId != 0) {
                ImageView icon = new ImageView(context);
                icon.setImageResource(action.iconResId);
                icon.setImageTintList(ColorStateList.valueOf(color));
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(density, 22f), dp(density, 22f));
                iconParams.setMargins(0, 0, dp(density, 14f), 0);
                row.addView(icon, iconParams);
            }
            TextView label = new TextView(context);
            label.setText(action.label);
            label.setTextColor(color);
            label.setTextSize(15f);
            // A width of 0 with weight 1 lets the label take all width left after the icon.
            row.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            if (action.enabled) {
                row.setOnClickListener(view -> {
                    // The sheet is dismissed before the listener runs, so whatever the listener
                    // opens is not covered by this sheet.
                    dialog.dismiss();
                    listener.onAction(action);
                });
            }
            content.addView(row, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        FrameLayout frame = new FrameLayout(context);
        int side = dp(density, 12f);
        // The bottom padding is the larger of 12dp and the caller's value; at density 2 the side
        // is 24px, so 60 stays 60 and 10 becomes 24.
        frame.setPadding(side, 0, side, Math.max(side, bottomPaddingPx));
        frame.setBackgroundColor(Color.TRANSPARENT);
        frame.addView(content, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        dialog.setContentView(frame);
        dialog.show();
        return dialog;
    }

    /**
     * Adds a full-width text line with 10dp side padding and 6dp below it; `setTextSize(float)`
     * takes sp, so the sizes follow the user's font scale.
     */
    private static void addText(LinearLayout content, String text, int colorRes, float size, boolean bold, float density) {
        TextView view = new TextView(content.getContext());
        view.setText(text);
        view.setTextColor(ContextCompat.getColor(content.getContext(), colorRes));
        view.setTextSize(size);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        view.setPadding(dp(density, 10f), 0, dp(density, 10f), dp(density, 6f));
        content.addView(view);
    }

    /**
     * Rounds to the nearest pixel: 16dp at density 2.625 is 42px.
     */
    private static int dp(float density, float value) {
        return Math.round(value * density);
    }
}
