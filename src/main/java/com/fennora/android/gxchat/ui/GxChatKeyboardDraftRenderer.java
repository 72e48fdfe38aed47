/*
 * Builds Android view trees that show a keyboard of button rows in two forms. One is a draft card
 * with a header (icon, title, row-count badge, edit and clear chips) above a preview of the rows.
 * The other is a reply panel whose rows are tappable buttons. Both entry points empty the target
 * layout first and hide it when there is nothing to show. Both then share renderKeyboardRows,
 * where the compactPanel flag selects reply sizing and click handling. Beyond the context and
 * density given at construction the renderer keeps no state, so one instance can re-render the
 * same layouts repeatedly.
 */
package com.fennora.android.gxchat.ui;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static android.widget.LinearLayout.HORIZONTAL;
import static android.widget.LinearLayout.VERTICAL;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fennora.android.gxchat.R;
import com.fennora.android.gxchat.model.GxChatKeyboard;
import com.fennora.android.gxchat.model.GxChatKeyboardButton;

import java.util.List;

final class GxChatKeyboardDraftRenderer {
    /**
     * Reply rows shown before scrolling starts; together with the row height and gap below it
     * fixes the reply viewport height through replyRowsHeight.
     */
    private static final int REPLY_VISIBLE_ROWS_LIMIT = 3;
    private static final int REPLY_ROW_HEIGHT_DP = 40;
    private static final int REPLY_ROW_GAP_DP = 5;
    private final Context context;
    /**
     * Pixels per dp, used only by dp(); for example a density of 2.75 turns dp(40) into 110
     * pixels.
     */
    private final float density;

    /**
     * Fired by the edit and clear chips in the draft card header.
     */
    interface DraftCallbacks {
        void onEditKeyboard();

        void onClearKeyboard();
    }

    /**
     * onReplyKeyboardButton receives the tapped button from the reply panel rows.
     */
    interface ReplyCallbacks {
        void onToggleCollapsed();

        void onReplyKeyboardButton(GxChatKeyboardButton button);
    }

    GxChatKeyboardDraftRenderer(Context context, float density) {
        this.context = context;
        this.density = density;
    }

    void renderDraft(LinearLayout layout, GxChatKeyboard keyboard, boolean sendBusy, DraftCallbacks callbacks) {
        if (layout == null) {
            return;
        }
        // Views are removed before the early return below, so a previously rendered keyboard
        // disappears even when the layout is only being hidden.
        layout.removeAllViews();
        if (keyboard == null || keyboard.isEmpty()) {
            layout.setVisibility(GONE);
            return;
        }
        layout.setVisibility(VISIBLE);

        LinearLayout card = card(true);
        layout.addView(card, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout header = header();
        card.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, dp(34)));
        // Passing collapsed as false selects the keyboard icon and shows a badge with the number
        // of rows; the weight of 1 lets the title take all width left over by the chips.
        header.addView(titleGroup(R.string.gxchat_keyboard_draft_title, keyboard.getRows().size(), false), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));

        // The chips are disabled while a send is in progress. The click listener set below makes
        // the view clickable again, but Android does not perform clicks on a disabled view, so the
        // callback is not reached then.
        TextView edit = smallChip(R.string.gxchat_keyboard_edit, false, !sendBusy);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbacks.onEditKeyboard();
            }
        });
        header.addView(edit, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(30)));

        TextView clear = smallChip(R.string.gxchat_keyboard_clear, true, !sendBusy);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbacks.onClearKeyboard();
            }
        });
        LinearLayout.LayoutParams clearLp = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(30));
        clearLp.setMargins(dp(6), 0, 0, 0);
        header.addView(clear, clearLp);

        // compactPanel is false and no callbacks are passed, so the draft rows are a visual
        // preview without click listeners.
        addKeyboardRowsBody(card, keyboard, false, sendBusy, null);
    }

    void renderReply(LinearLayout layout, GxChatKeyboard keyboard, boolean hidden, boolean sendBusy, ReplyCallbacks callbacks) {
        if (layout == null) {
            return;
        }
        layout.removeAllViews();
        // An explicit hidden flag hides the panel exactly like an empty keyboard, and it also
        // drops the old row views.
        if (keyboard == null || keyboard.isEmpty() || hidden) {
            layout.setVisibility(GONE);
            return;
        }
        layout.setVisibility(VISIBLE);
        // Clipping, zero elevation and an opaque background keep the panel flat and stop scrolled
        // buttons from drawing outside it.
        layout.setClipToPadding(true);
        layout.setClipChildren(true);
        layout.setElevation(0f);
        layout.setTranslationZ(0f);
        layout.setBackgroundColor(ContextCompat.getColor(context, R.color.gxchat_background));
        layout.setPadding(dp(12), dp(3), dp(12), dp(7));
        addReplyKeyboardRowsBody(layout, keyboard, sendBusy, callbacks);
    }

    private void addReplyKeyboardRowsBody(LinearLayout card, GxChatKeyboard keyboard, boolean sendBusy, ReplyCallbacks callbacks) {
        LinearLayout rows = new LinearLayout(context);
        rows.setOrientation(VERTICAL);
        rows.setClipToPadding(true);
        rows.setClipChildren(true);
        renderKeyboardRows(rows, keyboard, true, sendBusy, callbacks);

        // With more than three rows the list goes into a ScrollView whose height fits exactly
        // three rows: replyRowsHeight(3) = dp(3*40 + 2*5) = dp(130).
        if (keyboard.getRows().size() > REPLY_VISIBLE_ROWS_LIMIT) {
            ScrollView scroll = new ScrollView(context);
            scroll.setFillViewport(false);
            scroll.setClipToPadding(true);
            scroll.setClipChildren(true);
            scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
            scroll.setVerticalScrollBarEnabled(true);
            scroll.setScrollbarFadingEnabled(true);
            scroll.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            // The 6dp right padding keeps the overlay scrollbar, drawn inside the content area,
            // off the button edges.
            rows.setPadding(0, 0, dp(6), 0);
            scroll.addView(rows, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(MATCH_PARENT, replyRowsHeight(REPLY_VISIBLE_ROWS_LIMIT));
            scrollLp.setMargins(0, 0, 0, 0);
            card.addView(scroll, scrollLp);
        } else {
            LinearLayout.LayoutParams rowsLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            rowsLp.setMargins(0, 0, 0, 0);
            card.addView(rows, rowsLp);
        }
    }

    private void addKeyboardRowsBody(LinearLayout card, GxChatKeyboard keyboard, boolean compactPanel, boolean sendBusy, ReplyCallbacks callbacks) {
        LinearLayout rows = new LinearLayout(context);
        rows.setOrientation(VERTICAL);
        rows.setPadding(0, dp(4), 0, 0);
        renderKeyboardRows(rows, keyboard, compactPanel, sendBusy, callbacks);
        // The draft preview scrolls only above four rows. The 116dp viewport equals the 4dp top
        // padding plus three 34dp rows and two 5dp gaps (4 + 102 + 10). A four-row draft therefore
        // stays unscrolled at 155dp.
        if (keyboard.getRows().size() > 4) {
            ScrollView scroll = new ScrollView(context);
            scroll.setFillViewport(false);
            scroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
            scroll.addView(rows, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(116));
            scrollLp.setMargins(0, dp(3), 0, 0);
            card.addView(scroll, scrollLp);
        } else {
            LinearLayout.LayoutParams rowsLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            rowsLp.setMargins(0, dp(3), 0, 0);
            card.addView(rows, rowsLp);
        }
    }

    /**
     * Height in pixels of n reply rows including the gaps between them; zero or negative counts
     * give 0, and the dp conversion is applied once to the total.
     */
    private int replyRowsHeight(int rows) {
        if (rows <= 0) return 0;
        return dp(rows * REPLY_ROW_HEIGHT_DP + (rows - 1) * REPLY_ROW_GAP_DP);
    }

    private void renderKeyboardRows(LinearLayout container, GxChatKeyboard keyboard, boolean compactPanel, boolean sendBusy, ReplyCallbacks replyCallbacks) {
        List<List<GxChatKeyboardButton>> rows = keyboard.getRows();
        for (int r = 0; r < rows.size(); r++) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // Reply rows are 40dp tall and draft rows 34dp. Only rows after the first get the 5dp
            // top gap, which matches the arithmetic in replyRowsHeight.
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(compactPanel ? REPLY_ROW_HEIGHT_DP : 34));
            rowLp.setMargins(0, r == 0 ? 0 : dp(REPLY_ROW_GAP_DP), 0, 0);
            container.addView(row, rowLp);

            List<GxChatKeyboardButton> buttons = rows.get(r);
            for (int c = 0; c < buttons.size(); c++) {
                final GxChatKeyboardButton button = buttons.get(c);
                // Buttons are only interactive in the reply panel, when no send is running and the
                // button itself is enabled; draft previews are never interactive.
                boolean enabled = compactPanel && !sendBusy && button.isEnabled();
                // The label is muted when sending is busy or the button is disabled, and the draft
                // preview is flagged as a panel preview.
                TextView view = telegramButton(button, enabled, sendBusy || !button.isEnabled(), !compactPanel);
                // The final local button is captured so each listener reports the exact button it
                // was built for; without callbacks the buttons stay inert.
                if (compactPanel && replyCallbacks != null) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            replyCallbacks.onReplyKeyboardButton(button);
                        }
                    });
                }
                // Zero width with weight 1 splits the row width evenly among its buttons, whatever
                // their label lengths.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f);
                if (c > 0) {
                    lp.setMargins(dp(compactPanel ? 6 : 5), 0, 0, 0);
                }
                row.addView(view, lp);
            }
        }
    }

    /**
     * draftMode picks the fill colour; renderDraft passes true, giving the info-style background,
     * and every card gets an 18dp radius and a 1dp border.
     */
    private LinearLayout card(boolean draftMode) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(VERTICAL);
        card.setPadding(dp(8), dp(7), dp(8), dp(8));
        card.setBackground(makeRoundedDrawable(ContextCompat.getColor(context, draftMode ? R.color.gxchat_status_info_bg : R.color.gxchat_search_field), dp(18), dp(1), ContextCompat.getColor(context, R.color.gxchat_header_border)));
        return card;
    }

    private LinearLayout header() {
        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setOrientation(HORIZONTAL);
        return header;
    }

    private LinearLayout titleGroup(int title, int rowCount, boolean collapsed) {
        LinearLayout group = new LinearLayout(context);
        group.setGravity(Gravity.CENTER_VERTICAL);
        group.setOrientation(HORIZONTAL);
        TextView icon = new TextView(context);
        icon.setText(collapsed ? "▦" : "⌨");
        icon.setTextSize(14f);
        icon.setGravity(Gravity.CENTER);
        icon.setTextColor(ContextCompat.getColor(context, R.color.gxchat_muted));
        icon.setText("");
        // The visible icon is a compound drawable, a chevron when collapsed and a keyboard
        // otherwise, tinted with the muted colour; the cleared text leaves only the drawable.
        icon.setCompoundDrawablesWithIntrinsicBounds(collapsed ? R.drawable.ic_gxchat_chevron_down_24 : R.drawable.ic_gxchat_keyboard_24, 0, 0, 0);
        icon.setCompoundDrawableTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.gxchat_muted)));
        group.addView(icon, new LinearLayout.LayoutParams(dp(22), dp(22)));
        TextView label = title(title);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lp.setMargins(dp(3), 0, 0, 0);
        group.addView(label, lp);
        // The badge appears only for an expanded group with at least one row, so a zero count
        // never shows as "0".
        if (!collapsed && rowCount > 0) {
            TextView badge = new TextView(context);
            badge.setText(String.valueOf(rowCount));
            badge.setGravity(Gravity.CENTER);
            badge.setTextSize(11f);
            badge.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            badge.setTextColor(ContextCompat.getColor(context, R.color.gxchat_muted));
            badge.setBackground(makeRoundedDrawable(ContextCompat.getColor(context, R.color.gxchat_theme_surface), dp(9), dp(1), ContextCompat.getColor(context, R.color.gxchat_header_border)));
            LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(dp(24), dp(20));
            badgeLp.setMargins(dp(7), 0, 0, 0);
            group.addView(badge, badgeLp);
        }
        return group;
    }

    private TextView title(int title) {
        TextView view = new TextView(context);
        view.setText(title);
        view.setTextColor(ContextCompat.getColor(context, R.color.gxchat_text_primary));
        view.setTextSize(13f);
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setIncludeFontPadding(false);
        return view;
    }

    /**
     * danger switches the text to the error colour. A disabled chip is faded to 55% alpha and gets
     * a background with no pressed highlight. The content description repeats the resolved label
     * text for accessibility.
     */
    private TextView smallChip(int label, boolean danger, boolean enabled) {
        TextView chip = new TextView(context);
        chip.setText(label);
        chip.setGravity(Gravity.CENTER);
        chip.setSingleLine(true);
        chip.setEllipsize(TextUtils.TruncateAt.END);
        chip.setTextSize(12f);
        chip.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        chip.setIncludeFontPadding(false);
        chip.setEnabled(enabled);
        chip.setClickable(enabled);
        chip.setPadding(dp(8), 0, dp(8), 0);
        chip.setTextColor(ContextCompat.getColor(context, danger ? R.color.gxchat_error_text : R.color.gxchat_theme_link));
        chip.setBackground(makeChipBackground(enabled));
        chip.setAlpha(enabled ? 1.0f : 0.55f);
        chip.setContentDescription(chip.getText());
        return chip;
    }

    /**
     * panelPreview keeps draft buttons in the enabled state at full opacity even though they are
     * neither clickable nor focusable. In the reply panel, unusable buttons are dimmed to 58%.
     */
    private TextView telegramButton(GxChatKeyboardButton item, boolean enabled, boolean muted, boolean panelPreview) {
        String label = item.getText();
        TextView button = new TextView(context);
        button.setText(label);
        button.setGravity(Gravity.CENTER);
        button.setSingleLine(true);
        button.setMaxLines(1);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setTextSize(13f);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setIncludeFontPadding(false);
        button.setLineSpacing(0f, 1.0f);
        // Request buttons use 8dp side padding instead of 9dp to leave room for their leading
        // icon.
        button.setPadding(dp(item.isRequestButton() ? 8 : 9), 0, dp(item.isRequestButton() ? 8 : 9), 0);
        // Height is bounded to 34–36dp in previews and 38–40dp in the reply panel, just under the
        // 34dp and 40dp row heights set in renderKeyboardRows.
        button.setMinHeight(dp(panelPreview ? 34 : 38));
        button.setMaxHeight(dp(panelPreview ? 36 : 40));
        button.setTextColor(ContextCompat.getColor(context, muted ? R.color.gxchat_muted : R.color.gxchat_text_primary));
        button.setEnabled(enabled || panelPreview);
        button.setClickable(enabled);
        button.setFocusable(enabled);
        button.setAlpha(enabled || panelPreview ? 1.0f : 0.58f);
        button.setBackground(makeButtonBackground(enabled));
        button.setContentDescription(label);
        int icon = requestIconRes(item);
        if (icon != 0) {
            button.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
            button.setCompoundDrawablePadding(dp(5));
            button.setCompoundDrawableTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.gxchat_theme_accent)));
        } else {
            button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            button.setCompoundDrawablePadding(0);
        }
        return button;
    }

    /**
     * Checks run in the order location, phone, contact, so a button with several request flags
     * gets the first matching icon; 0 means no icon, and telegramButton then clears any drawable.
     */
    private int requestIconRes(GxChatKeyboardButton button) {
        if (button.isRequestLocation()) {
            return R.drawable.ic_gxchat_location_24;
        }
        if (button.isRequestPhone()) {
            return R.drawable.ic_gxcontacts_phone_24;
        }
        if (button.isRequestContact()) {
            return R.drawable.ic_gxchat_users_24;
        }
        return 0;
    }

    /**
     * Pressed and focused share one highlight colour. For a disabled button that colour equals the
     * normal fill, so there is no visual feedback. The empty state set must come last, because
     * StateListDrawable uses the first entry that matches and an empty set matches every state.
     */
    private StateListDrawable makeButtonBackground(boolean enabled) {
        int cream = ContextCompat.getColor(context, R.color.gxchat_theme_control);
        int pressed = enabled ? ContextCompat.getColor(context, R.color.gxchat_composer_icon_active_bg) : cream;
        int panelBackground = ContextCompat.getColor(context, R.color.gxchat_theme_control_border);
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, makeRoundedDrawable(pressed, dp(18), dp(1), panelBackground));
        drawable.addState(new int[]{android.R.attr.state_focused}, makeRoundedDrawable(pressed, dp(18), dp(1), panelBackground));
        drawable.addState(new int[]{}, makeRoundedDrawable(cream, dp(18), dp(1), panelBackground));
        return drawable;
    }

    /**
     * As with button backgrounds, the catch-all state is added after the pressed state, and a
     * disabled chip reuses the normal fill for pressing.
     */
    private StateListDrawable makeChipBackground(boolean enabled) {
        int normal = ContextCompat.getColor(context, R.color.gxchat_theme_surface);
        int pressed = enabled ? ContextCompat.getColor(context, R.color.gxchat_button_bg) : normal;
        int panelBackground = ContextCompat.getColor(context, R.color.gxchat_header_border);
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, makeRoundedDrawable(pressed, dp(15), dp(1), panelBackground));
        drawable.addState(new int[]{}, makeRoundedDrawable(normal, dp(15), dp(1), panelBackground));
        return drawable;
    }

    /**
     * The stroke is applied only for a positive width, so a zero width yields a borderless fill.
     */
    private GradientDrawable makeRoundedDrawable(int fillColor, int radiusPx, int strokeWidthPx, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(radiusPx);
        if (strokeWidthPx > 0) {
            drawable.setStroke(strokeWidthPx, strokeColor);
        }
        return drawable;
    }

    /**
     * Corner radii are given as x/y pairs for top-left, top-right, bottom-right and bottom-left,
     * so only the top two corners are rounded.
     */
    private GradientDrawable makeTopRoundedDrawable(int fillColor, int radiusPx, int strokeWidthPx, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadii(new float[]{
                radiusPx, radiusPx,
                radiusPx, radiusPx,
                0, 0,
                0, 0
        });
        if (strokeWidthPx > 0) {
            drawable.setStroke(strokeWidthPx, strokeColor);
        }
        return drawable;
    }

    /**
     * Rounds to the nearest pixel; with density 1.5, dp(5) = round(7.5) = 8 and dp(34) = 51.
     */
    private int dp(int value) {
        return Math.round(value * density);
    }
}
