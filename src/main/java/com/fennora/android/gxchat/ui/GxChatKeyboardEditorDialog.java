/*
 * Edits an inline chat keyboard in a bottom sheet. show creates an EditorSheet, which copies the
 * keyboard's non-empty rows into its own mutable list and renders a preview with add, remove-last
 * and clear actions. Adding goes through two more sheets: a type picker from GxChatActionSheet,
 * then a form with label and value fields whose OK handler validates the input, appends the button
 * and closes the form. Every edit reports the whole new state through Callback at once, with null
 * when no rows remain, so there is no separate save step. The static helpers build the card,
 * wrapper, drawables and window setup shared by all three sheets.
 */
package com.fennora.android.gxchat.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.fennora.android.gxchat.R;
import com.fennora.android.gxchat.model.GxChatKeyboard;
import com.fennora.android.gxchat.model.GxChatKeyboardButton;
import com.fennora.android.gxchat.ui.actions.GxChatActionSheet;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Cannot be instantiated. The only entry point is show, and all editing state lives in the
 * EditorSheet that show creates.
 */
final class GxChatKeyboardEditorDialog {

    /**
     * Called after every single edit, not once at the end. The argument is null when the user has
     * removed every button, so implementations must treat null as "no keyboard".
     */
    interface Callback {
        void onKeyboardChanged(GxChatKeyboard keyboard);
    }

    private GxChatKeyboardEditorDialog() {
    }

    /**
     * Each call builds a fresh sheet with its own copy of the row lists, so edits change only that
     * copy. A null keyboard opens an empty editor.
     */
    static void show(Context context, GxChatKeyboard keyboard, Callback callback) {
        new EditorSheet(context, keyboard, callback).show();
    }

    /**
     * Maps a picker action id to a button factory. Any id other than url, message or copy,
     * including null, falls through to a callback button, which is also what the callback action
     * id expects.
     */
    private static GxChatKeyboardButton createButton(String type, String text, String value) {
        if ("url".equals(type)) {
            return GxChatKeyboardButton.createUrl(text, value);
        }
        if ("message".equals(type)) {
            return GxChatKeyboardButton.createMessage(text, value);
        }
        if ("copy".equals(type)) {
            return GxChatKeyboardButton.createCopy(text, value);
        }
        return GxChatKeyboardButton.createCallback(text, value);
    }

    /**
     * Builds the rounded, padded card used by every sheet: a small centred drag handle, then a
     * title of up to two lines. Callers append their own views after the title. setClickable(true)
     * makes the card consume taps inside it, so they do not reach the views behind it.
     */
    private static LinearLayout sheetCard(Context context, int titleResId) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        int horizontal = dp(context, 18);
        int top = dp(context, 10);
        card.setPadding(horizontal, top, horizontal, horizontal);
        card.setBackground(sheetBackground(context, dp(context, 22)));
        card.setClickable(true);

        View handle = new View(context);
        // The handle is 4dp tall with a 999dp radius; GradientDrawable limits the corners to half
        // the shorter side, which gives a full pill. Stroke width 0 makes rounded skip the
        // outline.
        handle.setBackground(rounded(
                context,
                ContextCompat.getColor(context, R.color.gxchat_theme_handle),
                dp(context, 999),
                0,
                0
        ));
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(
                dp(context, 34),
                dp(context, 4)
        );
        handleParams.gravity = Gravity.CENTER_HORIZONTAL;
        handleParams.setMargins(0, 0, 0, dp(context, 12));
        card.addView(handle, handleParams);

        TextView title = new TextView(context);
        title.setText(titleResId);
        title.setTextColor(ContextCompat.getColor(context, R.color.gxchat_text_primary));
        title.setTextSize(17);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setSingleLine(false);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setLineSpacing(dp(context, 2), 1f);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        titleParams.setMargins(0, 0, 0, dp(context, 10));
        card.addView(title, titleParams);
        return card;
    }

    /**
     * Puts the card in a transparent frame with 12dp side insets and the given bottom padding, so
     * the card floats clear of the screen edges. Clipping is off so nothing the card draws is cut
     * at the padded edges. Gravity.BOTTOM pins the card to the bottom if the frame is taller than
     * the card.
     */
    private static FrameLayout sheetWrapper(Context context, View card, int bottomPadding) {
        FrameLayout wrapper = new FrameLayout(context);
        wrapper.setClipChildren(false);
        wrapper.setClipToPadding(false);
        wrapper.setPadding(
                dp(context, 12),
                0,
                dp(context, 12),
                bottomPadding
        );
        wrapper.setBackgroundColor(Color.TRANSPARENT);
        wrapper.addView(card, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
        return wrapper;
    }

    /**
     * All setup runs in the show listener, so it applies to the window and the design_bottom_sheet
     * container the dialog actually has when it appears. Setting the listener replaces any show
     * listener set on this dialog earlier.
     */
    private static void configureSheetDialog(
            Context context,
            BottomSheetDialog dialog,
            View focusTarget
    ) {
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface ignored) {
                Window window = dialog.getWindow();
                if (window != null) {
                    // With transparent window and container backgrounds, only the rounded card is
                    // visible. The dim behind the sheet is kept light at 0.18.
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    window.setDimAmount(0.18f);
                    // ADJUST_RESIZE shrinks the window when the soft keyboard opens, so the fields
                    // and the OK button can still be reached by scrolling inside the ScrollView.
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                }
                FrameLayout sheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
                if (sheet != null) {
                    sheet.setBackgroundColor(Color.TRANSPARENT);
                    sheet.setClipChildren(false);
                    sheet.setClipToPadding(false);
                    BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(sheet);
                    // Fit-to-contents, skip-collapsed and the EXPANDED state open the sheet at its
                    // full content height in one step. The maximum height is 88% of the display: a
                    // 2000px display gives 1760px, and content taller than that scrolls in the
                    // inner ScrollView.
                    behavior.setFitToContents(true);
                    behavior.setSkipCollapsed(true);
                    behavior.setMaxHeight(Math.round(context.getResources()
                            .getDisplayMetrics().heightPixels * 0.88f));
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
                // The 180ms delay gives the sheet time to lay out before focus and the soft
                // keyboard are requested. SHOW_IMPLICIT lets the system decline to show the
                // keyboard. The editor passes null and never raises the keyboard; only the form
                // sheet passes its label field.
                if (focusTarget != null) {
                    focusTarget.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            focusTarget.requestFocus();
                            InputMethodManager imm = (InputMethodManager) context
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.showSoftInput(focusTarget, InputMethodManager.SHOW_IMPLICIT);
                            }
                        }
                    }, 180);
                }
            }
        });
    }

    /**
     * Draws a read-only miniature of the keyboard. With no rows it shows an empty-state message.
     * Otherwise it shows at most the first four rows, plus an ellipsis line when there are more: 6
     * rows show rows 0 to 3 and then "…".
     */
    private static LinearLayout previewBlock(
            Context context,
            List<List<GxChatKeyboardButton>> rows
    ) {
        LinearLayout preview = new LinearLayout(context);
        preview.setOrientation(LinearLayout.VERTICAL);
        preview.setPadding(dp(context, 7), dp(context, 7), dp(context, 7), dp(context, 7));
        preview.setBackground(rounded(
                context,
                ContextCompat.getColor(context, R.color.gxchat_status_info_bg),
                dp(context, 20),
                dp(context, 1),
                ContextCompat.getColor(context, R.color.gxchat_theme_control_border)
        ));
        if (rows.isEmpty()) {
            TextView empty = new TextView(context);
            empty.setText(R.string.gxchat_keyboard_current_empty);
            empty.setGravity(Gravity.CENTER);
            empty.setTextSize(13);
            empty.setTextColor(ContextCompat.getColor(context, R.color.gxchat_muted));
            preview.addView(empty, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dp(context, 42)
            ));
            return preview;
        }
        int shownRows = Math.min(rows.size(), 4);
        for (int rowIndex = 0; rowIndex < shownRows; rowIndex++) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // Rows after the first get a 5dp top gap. The first row sits directly against the
            // block's 7dp padding.
            if (rowIndex > 0) {
                rowParams.setMargins(0, dp(context, 5), 0, 0);
            }
            preview.addView(row, rowParams);

            List<GxChatKeyboardButton> rowButtons = rows.get(rowIndex);
            for (int i = 0; i < rowButtons.size(); i++) {
                GxChatKeyboardButton button = rowButtons.get(i);
                // firstNonEmpty trims the label. A null, blank or "null" label shows the fixed
                // fallback caption, so no cell is ever blank.
                TextView cell = previewButton(context, firstNonEmpty(button.getText(), "Кнопка"));
                // Zero width with weight 1 splits the row evenly: three buttons each get a third
                // of the width, less the 5dp gaps before the second and third.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(context, 36), 1f);
                if (i > 0) {
                    params.setMargins(dp(context, 5), 0, 0, 0);
                }
                row.addView(cell, params);
            }
        }
        // The ellipsis depends only on the number of rows. Extra buttons inside a shown row are
        // squeezed into it rather than hidden.
        if (rows.size() > shownRows) {
            TextView more = new TextView(context);
            more.setText("…");
            more.setGravity(Gravity.CENTER);
            more.setTextSize(16);
            more.setTextColor(ContextCompat.getColor(context, R.color.gxchat_muted));
            preview.addView(more, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dp(context, 22)
            ));
        }
        return preview;
    }

    private static TextView previewButton(Context context, String text) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setTextSize(13);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setIncludeFontPadding(false);
        button.setPadding(dp(context, 8), 0, dp(context, 8), 0);
        button.setTextColor(ContextCompat.getColor(context, R.color.gxchat_text_primary));
        button.setBackground(rounded(
                context,
                ContextCompat.getColor(context, R.color.gxchat_theme_control),
                dp(context, 18),
                dp(context, 1),
                ContextCompat.getColor(context, R.color.gxchat_theme_control_border)
        ));
        return button;
    }

    /**
     * A full-width tappable text row for editor actions. A disabled row is neither clickable nor
     * focusable and is drawn at 55% opacity. Destructive rows use the error text colour. The
     * background highlights on press and focus through actionBackground.
     */
    private static TextView actionRow(
            Context context,
            int textResId,
            boolean destructive,
            boolean enabled
    ) {
        TextView row = new TextView(context);
        row.setText(textResId);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setSingleLine(true);
        row.setEllipsize(TextUtils.TruncateAt.END);
        row.setTextSize(14);
        row.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        row.setPadding(dp(context, 16), 0, dp(context, 16), 0);
        row.setEnabled(enabled);
        row.setClickable(enabled);
        row.setFocusable(enabled);
        row.setTextColor(ContextCompat.getColor(
                context,
                destructive
                        ? R.color.gxchat_error_text
                        : R.color.gxchat_text_primary
        ));
        row.setBackground(actionBackground(context));
        row.setAlpha(enabled ? 1f : 0.55f);
        return row;
    }

    /**
     * Multi-line by default. showButtonSheet changes the value field's input type and line limits
     * per button type after creating it.
     */
    private static EditText input(Context context, int hintResId) {
        EditText input = new EditText(context);
        input.setHint(hintResId);
        input.setSingleLine(false);
        input.setTextColor(ContextCompat.getColor(context, R.color.gxchat_text_primary));
        input.setHintTextColor(ContextCompat.getColor(context, R.color.gxchat_muted));
        input.setTextSize(15);
        input.setTypeface(Typeface.DEFAULT);
        input.setPadding(dp(context, 14), dp(context, 9), dp(context, 14), dp(context, 9));
        input.setMinHeight(dp(context, 46));
        input.setBackground(rounded(
                context,
                ContextCompat.getColor(context, R.color.gxchat_search_field),
                dp(context, 16),
                dp(context, 1),
                ContextCompat.getColor(context, R.color.gxchat_theme_control_border)
        ));
        return input;
    }

    /**
     * Top and bottom insets are set to zero, so the 40dp minimum height is the visible height
     * rather than including MaterialButton's default vertical inset.
     */
    private static MaterialButton sheetButton(
            Context context,
            int textResId,
            boolean destructive,
            boolean primary
    ) {
        MaterialButton button = new MaterialButton(context);
        button.setText(textResId);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setMinWidth(0);
        button.setMinHeight(dp(context, 40));
        button.setInsetTop(0);
        button.setInsetBottom(0);
        button.setCornerRadius(dp(context, 20));

        // There are four colour pairs. Primary buttons are filled with the accent colour, or the
        // error colour when destructive, and use a contrasting text colour. Secondary buttons use
        // the neutral button background with primary or error text. The ripple colour is inverted
        // for primary buttons so it shows on the darker fill.
        int background = primary
                ? ContextCompat.getColor(context, destructive
                ? R.color.gxchat_error_text
                : R.color.gxchat_theme_accent)
                : ContextCompat.getColor(context, R.color.gxchat_button_bg);
        int text = primary
                ? ContextCompat.getColor(
                context,
                destructive
                        ? R.color.gxchat_theme_on_dark_chip
                        : R.color.gxchat_theme_on_accent
        )
                : ContextCompat.getColor(
                context,
                destructive
                        ? R.color.gxchat_error_text
                        : R.color.gxchat_text_primary
        );
        button.setBackgroundTintList(ColorStateList.valueOf(background));
        button.setTextColor(text);
        button.setRippleColor(ColorStateList.valueOf(ContextCompat.getColor(
                context,
                primary
                        ? R.color.gxchat_theme_ripple_inverse
                        : R.color.gxchat_theme_ripple
        )));
        return button;
    }

    /**
     * titleRes, valueHintRes and descriptionRes use the same mapping as createButton. An unknown
     * type therefore gets callback texts and also a callback button.
     */
    private static int titleRes(String type) {
        if ("url".equals(type)) {
            return R.string.gxchat_keyboard_add_url;
        }
        if ("message".equals(type)) {
            return R.string.gxchat_keyboard_add_message;
        }
        if ("copy".equals(type)) {
            return R.string.gxchat_keyboard_add_copy;
        }
        return R.string.gxchat_keyboard_add_callback;
    }

    private static int valueHintRes(String type) {
        if ("url".equals(type)) {
            return R.string.gxchat_keyboard_url_hint;
        }
        if ("message".equals(type)) {
            return R.string.gxchat_keyboard_message_hint;
        }
        if ("copy".equals(type)) {
            return R.string.gxchat_keyboard_copy_hint;
        }
        return R.string.gxchat_keyboard_callback_hint;
    }

    private static int descriptionRes(String type) {
        if ("url".equals(type)) {
            return R.string.gxchat_keyboard_url_description;
        }
        if ("message".equals(type)) {
            return R.string.gxchat_keyboard_message_description;
        }
        if ("copy".equals(type)) {
            return R.string.gxchat_keyboard_copy_description;
        }
        return R.string.gxchat_keyboard_callback_description;
    }

    /**
     * Appends the button to the last row unless a new row is requested, there are no rows, or the
     * last row already holds three buttons. For example, [A,B] plus C gives [A,B,C], while [A,B,C]
     * plus D starts a new row [D].
     */
    private static void addButton(
            List<List<GxChatKeyboardButton>> rows,
            GxChatKeyboardButton button,
            boolean newRow
    ) {
        if (newRow || rows.isEmpty()) {
            List<GxChatKeyboardButton> row = new ArrayList<GxChatKeyboardButton>();
            row.add(button);
            rows.add(row);
            return;
        }
        List<GxChatKeyboardButton> last = rows.get(rows.size() - 1);
        // This check keeps rows built here at three buttons or fewer. A longer row copied from the
        // incoming keyboard is never extended; the next button starts a new row.
        if (last.size() >= 3) {
            List<GxChatKeyboardButton> row = new ArrayList<GxChatKeyboardButton>();
            row.add(button);
            rows.add(row);
        } else {
            last.add(button);
        }
    }

    /**
     * Removes the last button of the last row, and drops that row if it becomes empty. Empty
     * trailing rows are discarded first, so one call removes a real button whenever one exists. An
     * empty list is left unchanged.
     */
    private static void removeLast(List<List<GxChatKeyboardButton>> rows) {
        while (!rows.isEmpty()) {
            List<GxChatKeyboardButton> last = rows.get(rows.size() - 1);
            if (last.isEmpty()) {
                rows.remove(rows.size() - 1);
                continue;
            }
            last.remove(last.size() - 1);
            if (last.isEmpty()) {
                rows.remove(rows.size() - 1);
            }
            return;
        }
    }

    /**
     * Copies each non-null, non-empty row into a new ArrayList, so the editor can add and remove
     * buttons without changing the keyboard's own lists. Null and empty rows are dropped. A null
     * keyboard yields an empty list.
     */
    private static List<List<GxChatKeyboardButton>> mutableRows(GxChatKeyboard keyboard) {
        List<List<GxChatKeyboardButton>> rows = new ArrayList<List<GxChatKeyboardButton>>();
        if (keyboard == null) {
            return rows;
        }
        for (List<GxChatKeyboardButton> row : keyboard.getRows()) {
            if (row != null && !row.isEmpty()) {
                rows.add(new ArrayList<GxChatKeyboardButton>(row));
            }
        }
        return rows;
    }

    private static String normalizeValue(String type, String value) {
        String trimmed = trimToNull(value);
        if (trimmed == null) {
            return null;
        }
        if ("url".equals(type)) {
            // The value is already trimmed, so this matches only whitespace inside it, such as "a
            // b.com".
            if (trimmed.matches(".*\\s+.*")) {
                return null;
            }
            // A scheme here is a letter, followed by any letters, digits, '+', '.' or '-', and
            // then "://".
            if (!trimmed.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*")) {
                return "https://" + trimmed;
            }
        }
        return trimmed;
    }

    /**
     * Trims the value and returns null when nothing meaningful is left.
     */
    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        // The literal text "null", in any letter case, counts as empty. This also catches
        // String.valueOf applied to a null object, which yields "null".
        if (trimmed.isEmpty() || "null".equalsIgnoreCase(trimmed)) {
            return null;
        }
        return trimmed;
    }

    /**
     * Returns the first argument that survives trimToNull, already trimmed. If none does, or no
     * array is passed, it returns the empty string.
     */
    private static String firstNonEmpty(String... values) {
        if (values != null) {
            for (String value : values) {
                String trimmed = trimToNull(value);
                if (trimmed != null) {
                    return trimmed;
                }
            }
        }
        return "";
    }

    /**
     * Pressed and focused states share the highlight fill. The empty state set comes last because
     * StateListDrawable uses the first matching entry, and an empty set matches every state.
     */
    private static StateListDrawable actionBackground(Context context) {
        int bg = ContextCompat.getColor(context, R.color.gxchat_theme_control);
        int pressed = ContextCompat.getColor(context, R.color.gxchat_composer_icon_active_bg);
        int stroke = ContextCompat.getColor(context, R.color.gxchat_theme_control_border);
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed},
                rounded(context, pressed, dp(context, 18), dp(context, 1), stroke));
        drawable.addState(new int[]{android.R.attr.state_focused},
                rounded(context, pressed, dp(context, 18), dp(context, 1), stroke));
        drawable.addState(new int[]{}, rounded(context, bg, dp(context, 18), dp(context, 1), stroke));
        return drawable;
    }

    private static GradientDrawable sheetBackground(Context context, int radius) {
        return rounded(
                context,
                ContextCompat.getColor(context, R.color.gxchat_surface),
                radius,
                dp(context, 1),
                ContextCompat.getColor(context, R.color.gxchat_sidebar_border)
        );
    }

    /**
     * A stroke is added only when the width is positive, so width 0 gives a plain filled shape
     * with rounded corners.
     */
    private static GradientDrawable rounded(
            Context context,
            int color,
            int radius,
            int strokeWidth,
            int strokeColor
    ) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, strokeColor);
        }
        return drawable;
    }

    /**
     * Looks up the platform's navigation_bar_height dimension by name and returns 0 when that
     * resource is missing. The value is a fixed resource size, so it does not follow the window's
     * current insets.
     */
    private static int navigationBarInsetPx(Context context) {
        int resourceId = context.getResources().getIdentifier(
                "navigation_bar_height",
                "dimen",
                "android"
        );
        if (resourceId <= 0) {
            return 0;
        }
        return context.getResources().getDimensionPixelSize(resourceId);
    }

    /**
     * Converts dp to pixels and rounds the result. For example, 12dp at density 2.75 gives 33px.
     */
    private static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Holds the editor's state. rows is the one working copy that every action changes. content is
     * cleared and rebuilt from rows after each change, while dialog and the card around content
     * are built once in show.
     */
    private static final class EditorSheet {
        private final Context context;
        private final Callback callback;
        private final List<List<GxChatKeyboardButton>> rows;
        private final BottomSheetDialog dialog;
        private final LinearLayout content;

        EditorSheet(Context context, GxChatKeyboard keyboard, Callback callback) {
            this.context = context;
            this.callback = callback;
            this.rows = mutableRows(keyboard);
            this.dialog = new BottomSheetDialog(context);
            this.content = new LinearLayout(context);
            this.content.setOrientation(LinearLayout.VERTICAL);
        }

        /**
         * Builds the outer card, scroll view and dialog once. Later updates only replace the
         * children of content, so the dialog itself stays open across edits.
         */
        void show() {
            dialog.setCanceledOnTouchOutside(true);
            LinearLayout card = sheetCard(context, R.string.gxchat_keyboard_editor_title);
            card.addView(content, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            // content is filled before the card goes into the dialog, so the first layout already
            // has the preview and the actions.
            refreshContent();

            ScrollView scrollView = new ScrollView(context);
            scrollView.setFillViewport(false);
            scrollView.setClipToPadding(false);
            scrollView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
            scrollView.addView(card, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            ));
            // The bottom padding is 12dp plus the navigation bar height, which keeps the card
            // above the bar.
            dialog.setContentView(sheetWrapper(
                    context,
                    scrollView,
                    dp(context, 12) + navigationBarInsetPx(context)
            ));
            // The null focus target means the editor opens without raising the soft keyboard.
            configureSheetDialog(context, dialog, null);
            dialog.show();
        }

        /**
         * Rebuilds all of content from rows: the note, the preview, the two add actions and, only
         * when rows is not empty, remove-last and clear. Each handler changes rows, notifies the
         * callback and then calls this method, so the preview and the presence of the remove
         * actions follow the list.
         */
        private void refreshContent() {
            content.removeAllViews();

            TextView hint = new TextView(context);
            hint.setText(R.string.gxchat_keyboard_editor_note);
            hint.setTextColor(ContextCompat.getColor(context, R.color.gxchat_text_secondary));
            hint.setTextSize(13);
            hint.setLineSpacing(dp(context, 1), 1f);
            content.addView(hint, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));

            LinearLayout preview = previewBlock(context, rows);
            LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            previewParams.setMargins(0, dp(context, 12), 0, 0);
            content.addView(preview, previewParams);

            TextView addButton = actionRow(context, R.string.gxchat_keyboard_add_button, false, true);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTypeSheet(false);
                }
            });
            LinearLayout.LayoutParams addButtonParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dp(context, 42)
            );
            addButtonParams.setMargins(0, dp(context, 12), 0, 0);
            content.addView(addButton, addButtonParams);

            TextView addRow = actionRow(context, R.string.gxchat_keyboard_add_row, false, true);
            addRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTypeSheet(true);
                }
            });
            LinearLayout.LayoutParams addRowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dp(context, 42)
            );
            addRowParams.setMargins(0, dp(context, 7), 0, 0);
            content.addView(addRow, addRowParams);

            if (!rows.isEmpty()) {
                TextView removeLast = actionRow(context, R.string.gxchat_keyboard_remove_last, false, true);
                removeLast.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The callback sees the new rows before the views are rebuilt; both read
                        // the same list.
                        removeLast(rows);
                        notifyChanged();
                        refreshContent();
                    }
                });
                LinearLayout.LayoutParams removeParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        dp(context, 42)
                );
                removeParams.setMargins(0, dp(context, 7), 0, 0);
                content.addView(removeLast, removeParams);

                TextView clear = actionRow(context, R.string.gxchat_keyboard_clear, true, true);
                clear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing makes notifyChanged send null, and the refresh that follows
                        // drops the remove-last and clear rows.
                        rows.clear();
                        notifyChanged();
                        refreshContent();
                    }
                });
                LinearLayout.LayoutParams clearParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        dp(context, 42)
                );
                clearParams.setMargins(0, dp(context, 7), 0, 0);
                content.addView(clear, clearParams);
            }
        }

        /**
         * Offers the four button types. Each action id is the type string that createButton and
         * the resource helpers read. newRow changes only the wording here and is passed on to
         * showButtonSheet, where addButton uses it.
         */
        private void showTypeSheet(final boolean newRow) {
            List<GxChatActionSheet.Action> actions = new ArrayList<GxChatActionSheet.Action>();
            actions.add(GxChatActionSheet.Action.icon(
                    "callback",
                    context.getString(newRow ? R.string.gxchat_keyboard_add_callback_new_row : R.string.gxchat_keyboard_add_callback),
                    R.drawable.ic_gxchat_keyboard_24,
                    false,
                    true,
                    false
            ));
            actions.add(GxChatActionSheet.Action.icon(
                    "url",
                    context.getString(newRow ? R.string.gxchat_keyboard_add_url_new_row : R.string.gxchat_keyboard_add_url),
                    R.drawable.ic_gxchat_open_24,
                    false,
                    true,
                    false
            ));
            actions.add(GxChatActionSheet.Action.icon(
                    "message",
                    context.getString(newRow ? R.string.gxchat_keyboard_add_message_new_row : R.string.gxchat_keyboard_add_message),
                    R.drawable.ic_gxchat_send_24,
                    false,
                    true,
                    false
            ));
            actions.add(GxChatActionSheet.Action.icon(
                    "copy",
                    context.getString(newRow ? R.string.gxchat_keyboard_add_copy_new_row : R.string.gxchat_keyboard_add_copy),
                    R.drawable.ic_gxchat_copy_24,
                    false,
                    true,
                    false
            ));
            GxChatActionSheet.show(
                    context,
                    context.getString(newRow ? R.string.gxchat_keyboard_pick_type_new_row : R.string.gxchat_keyboard_pick_type),
                    null,
                    actions,
                    navigationBarInsetPx(context) + dp(context, 12),
                    new GxChatActionSheet.Listener() {
                        @Override
                        public void onAction(GxChatActionSheet.Action action) {
                            // The chosen id goes on unchanged as the type, so ids and type strings
                            // must stay identical.
                            showButtonSheet(action.getId(), newRow);
                        }
                    }
            );
        }

        /**
         * Opens a separate form dialog for one button of the given type. The editor dialog stays
         * open underneath and is refreshed when the button is added.
         */
        private void showButtonSheet(final String type, final boolean newRow) {
            final BottomSheetDialog bottomSheet = new BottomSheetDialog(context);
            bottomSheet.setCanceledOnTouchOutside(true);
            LinearLayout card = sheetCard(context, titleRes(type));

            TextView description = new TextView(context);
            description.setText(descriptionRes(type));
            description.setTextColor(ContextCompat.getColor(context, R.color.gxchat_text_secondary));
            description.setTextSize(13);
            description.setLineSpacing(dp(context, 1), 1f);
            card.addView(description, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));

            final EditText labelInput = input(context, R.string.gxchat_keyboard_label_hint);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            labelParams.setMargins(0, dp(context, 12), 0, 0);
            card.addView(labelInput, labelParams);

            final EditText valueInput = input(context, valueHintRes(type));
            // URL values use a single line and the URI keyboard. Other types show two to three
            // lines and capitalise the first letter of sentences.
            if ("url".equals(type)) {
                valueInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                valueInput.setSingleLine(true);
            } else {
                valueInput.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                valueInput.setSingleLine(false);
                valueInput.setMinLines(2);
                valueInput.setMaxLines(3);
            }
            LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            valueParams.setMargins(0, dp(context, 8), 0, 0);
            card.addView(valueInput, valueParams);

            LinearLayout actions = new LinearLayout(context);
            actions.setOrientation(LinearLayout.HORIZONTAL);
            actions.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            actionsParams.setMargins(0, dp(context, 14), 0, 0);
            card.addView(actions, actionsParams);

            MaterialButton cancel = sheetButton(context, android.R.string.cancel, false, false);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bottomSheet.dismiss();
                }
            });
            actions.addView(cancel, new LinearLayout.LayoutParams(
                    0,
                    dp(context, 40),
                    1f
            ));

            MaterialButton ok = sheetButton(context, android.R.string.ok, false, true);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both fields must be non-blank after trimming, and a url must also pass
                    // normalizeValue. If either check fails, a toast is shown and the form stays
                    // open with the input kept, so the user can correct it.
                    String text = trimToNull(String.valueOf(labelInput.getText()));
                    String value = normalizeValue(type, String.valueOf(valueInput.getText()));
                    if (text == null || value == null) {
                        Toast.makeText(context, R.string.gxchat_keyboard_fill_fields, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The rows change, the callback fires and the editor is rebuilt, all before
                    // this form is dismissed.
                    addButton(rows, createButton(type, text, value), newRow);
                    notifyChanged();
                    refreshContent();
                    bottomSheet.dismiss();
                }
            });
            LinearLayout.LayoutParams okParams = new LinearLayout.LayoutParams(
                    0,
                    dp(context, 40),
                    1f
            );
            okParams.setMargins(dp(context, 8), 0, 0, 0);
            actions.addView(ok, okParams);

            ScrollView scrollView = new ScrollView(context);
            scrollView.setFillViewport(false);
            scrollView.setClipToPadding(false);
            scrollView.addView(card, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            ));
            bottomSheet.setContentView(sheetWrapper(
                    context,
                    scrollView,
                    dp(context, 12) + navigationBarInsetPx(context)
            ));
            // Passing labelInput focuses the label field and shows the soft keyboard shortly after
            // the form appears.
            configureSheetDialog(context, bottomSheet, labelInput);
            bottomSheet.show();
        }

        /**
         * Sends a keyboard built from the current rows, or null when none remain. inlineFromRows
         * receives the live rows list itself, not a copy made here.
         */
        private void notifyChanged() {
            callback.onKeyboardChanged(rows.isEmpty() ? null : GxChatKeyboard.inlineFromRows(rows));
        }
    }
}
