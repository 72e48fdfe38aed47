/*
 * Builds the inline keyboard shown under a bot message as a vertical stack of equal-width button
 * rows. Per-button state (busy, enabled, search-link match, label) comes from the Callbacks host
 * and the shared GxChatInteractionGuard, and clicks are handed back through Callbacks. A busy
 * button gets a BusyDecoration, which puts a fading clock icon in the view overlay and pulses the
 * button's alpha. Each decoration is stored in a view tag so it can be replaced or removed later,
 * and it tears itself down when the view leaves the window.
 */
package com.fennora.android.gxchat.ui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fennora.android.gxchat.R;
import com.fennora.android.gxchat.core.GxChatInteractionGuard;
import com.fennora.android.gxchat.model.GxChatKeyboard;
import com.fennora.android.gxchat.model.GxChatKeyboardButton;
import com.fennora.android.gxchat.model.GxChatMessage;

import java.util.List;

final class GxChatKeyboardRenderer {
    /**
     * Host hooks that the renderer asks for every button it draws; busyKey must return non-null,
     * because its result is compared with equals.
     */
    interface Callbacks {
        String busyKey(GxChatMessage message, int rowIndex, int buttonIndex);
        String actionKey(GxChatMessage message, GxChatKeyboardButton button);
        boolean isSearchLinkMatch(GxChatMessage message, GxChatKeyboardButton button);
        boolean isSearchLinkActive(GxChatMessage message, GxChatKeyboardButton button);
        String label(GxChatKeyboardButton button);
        void onButtonClick(GxChatMessage message, GxChatKeyboardButton button, int rowIndex, int buttonIndex, View view);
    }

    private final Context context;
    /**
     * Display density, used only by dp() to turn dp values into rounded pixels.
     */
    private final float density;
    /**
     * Shared busy tracker keyed by the action keys from Callbacks.actionKey; it is only read here,
     * never changed.
     */
    private final GxChatInteractionGuard interactionGuard;
    private final Callbacks callbacks;

    GxChatKeyboardRenderer(Context context,
                           float density,
                           GxChatInteractionGuard interactionGuard,
                           Callbacks callbacks) {
        this.context = context;
        this.density = density;
        this.interactionGuard = interactionGuard;
        this.callbacks = callbacks;
    }

    /** Live inline keyboard — delegates to overload with {@code staticPreview = false}. */
    View createInlineKeyboardView(GxChatMessage message, String busyButtonKey) {
        return createInlineKeyboardView(message, busyButtonKey, false);
    }

    /**
     * Build the nested keyboard block inside a bot bubble. When
     * {@code staticPreview} is true, buttons are disabled and no click
     * listeners are attached.
     */
    View createInlineKeyboardView(final GxChatMessage message, String busyButtonKey, final boolean staticPreview) {
        // busyButtonKey must be non-null: it is compared with equals and its length is read, and
        // an empty string means no button of this message is busy.
        final String busyKey = busyButtonKey;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBaselineAligned(false);
        layout.setPadding(0, 0, 0, 0);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, dp(6), 0, 0);
        layout.setLayoutParams(layoutParams);

        GxChatKeyboard keyboard = message.getKeyboard();
        // A message with no keyboard still gets a view, just hidden, so callers can always add the
        // result.
        if (keyboard == null) {
            layout.setVisibility(View.GONE);
            return layout;
        }

        List<List<GxChatKeyboardButton>> rows = keyboard.getRows();
        int visibleRows = 0;
        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            List<GxChatKeyboardButton> row = rows.get(rowIndex);
            // Null or empty rows are skipped without taking up space.
            if (row == null || row.isEmpty()) {
                continue;
            }

            LinearLayout rowLayout = new LinearLayout(context);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setBaselineAligned(false);
            rowLayout.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dp(40));
            // visibleRows counts only rows actually added, so the first drawn row has no top gap
            // even if earlier rows were skipped.
            rowParams.setMargins(0, visibleRows == 0 ? 0 : dp(3), 0, 0);
            layout.addView(rowLayout, rowParams);
            visibleRows++;

            for (int buttonIndex = 0; buttonIndex < row.size(); buttonIndex++) {
                final GxChatKeyboardButton button = row.get(buttonIndex);
                final int rowPosition = rowIndex;
                final int buttonPosition = buttonIndex;

                String buttonKey = callbacks.busyKey(message, rowIndex, buttonIndex);
                String actionKey = callbacks.actionKey(message, button);
                // A button is busy when its own key is the pending one, or when the guard reports
                // its action as running elsewhere.
                boolean busy = buttonKey.equals(busyKey) || interactionGuard.isBusy(actionKey);
                // Any non-empty busyKey disables every button of the message, not just the busy
                // one, so a second tap can't start while one request is pending.
                boolean enabled = !staticPreview
                        && button.isEnabled()
                        && busyKey.length() == 0
                        && !interactionGuard.isBusy(actionKey);
                // Mini-app buttons are excluded from search-link styling, even though they may
                // also report isUrl.
                boolean searchLink = button.isUrl() && !button.isMiniApp() && callbacks.isSearchLinkMatch(message, button);
                boolean searchLinkActive = searchLink && callbacks.isSearchLinkActive(message, button);
                String label = callbacks.label(button);
                TextView btn = makeTelegramButton(label, button, enabled, busy, false, searchLink, searchLinkActive);

                // Static previews get no listener, and enabled is already false for them.
                if (!staticPreview) {
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            callbacks.onButtonClick(message, button, rowPosition, buttonPosition, view);
                        }
                    });
                }

                // Zero width with weight 1 shares the row width equally: three buttons split it
                // into thirds, less the 3dp gaps.
                LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        1f);
                if (buttonIndex > 0) {
                    buttonParams.setMargins(dp(3), 0, 0, 0);
                }
                rowLayout.addView(btn, buttonParams);
            }
        }

        // Reached when every row was null or empty.
        if (layout.getChildCount() == 0) {
            layout.setVisibility(View.GONE);
        }

        return layout;
    }

    /**
     * Marks a tapped button busy at once, without rebuilding the keyboard; views that aren't
     * TextViews are ignored.
     */
    static void markButtonBusy(View button) {
        if (!(button instanceof TextView)) {
            return;
        }
        TextView textButton = (TextView) button;
        textButton.setEnabled(false);
        textButton.setClickable(false);
        applyBusyDecoration(textButton, true);
    }

    /**
     * Detach any busy decoration stored on the button and, when
     * {@code busy} is true, attach a fresh one.
     */
    private static void applyBusyDecoration(TextView button, boolean busy) {
        // The tag holds at most one decoration per button; detaching the old one first keeps
        // overlays and infinite animators from stacking up on repeated calls.
        Object current = button.getTag(R.id.gxchat_keyboard_button_busy);
        if (current instanceof BusyDecoration) {
            ((BusyDecoration) current).detach();
        }
        button.setTag(R.id.gxchat_keyboard_button_busy, null);
        if (!busy) {
            return;
        }
        BusyDecoration decoration = new BusyDecoration(button);
        button.setTag(R.id.gxchat_keyboard_button_busy, decoration);
        decoration.attach();
    }

    /**
     * Busy look for one TextView: a clock drawable in the view overlay plus an alpha pulse on the
     * whole button, kept until detach() runs.
     */
    private static final class BusyDecoration {
        private final TextView button;
        private final Drawable clock;
        private final int size;
        private final int inset;
        private View.OnLayoutChangeListener layoutListener;
        private View.OnAttachStateChangeListener attachListener;
        private ValueAnimator appear;
        private ObjectAnimator pulse;

        BusyDecoration(TextView button) {
            this.button = button;
            Context context = button.getContext();
            float density = context.getResources().getDisplayMetrics().density;
            // At density 2 the clock is 30px square and sits 18px from the right edge.
            this.size = Math.round(15f * density);
            this.inset = Math.round(9f * density);
            Drawable raw = ContextCompat.getDrawable(context, R.drawable.ic_gxchat_clock_24);
            Drawable mutable;
            // If the clock resource can't be loaded, an empty GradientDrawable keeps the overlay
            // and animation code working, though no icon is drawn.
            if (raw == null) {
                mutable = new android.graphics.drawable.GradientDrawable();
            } else {
                // mutate() gives this decoration its own drawable state, so the tint and alpha set
                // here don't leak to other users of the same resource.
                mutable = raw.mutate();
            }
            mutable.setTint(button.getCurrentTextColor());
            // Starts invisible; the appear animator fades it in.
            mutable.setAlpha(0);
            this.clock = mutable;
        }

        void attach() {
            // The overlay draws over the button's content without taking part in its layout.
            button.getOverlay().add(clock);
            // The size may still be zero here; the layout listener places the clock once the
            // button is measured.
            positionClock();
            layoutListener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    positionClock();
                }
            };
            button.addOnLayoutChangeListener(layoutListener);
            attachListener = new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View view) {}
                // Leaving the window ends the decoration, so the infinite pulse doesn't outlive
                // the view.
                @Override public void onViewDetachedFromWindow(View view) {
                    detach();
                }
            };
            button.addOnAttachStateChangeListener(attachListener);
            // Fades the clock from alpha 0 to 255 over 140ms; invalidate is needed because overlay
            // drawables are not redrawn on their own.
            appear = ValueAnimator.ofInt(0, 255);
            appear.setDuration(140L);
            appear.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    clock.setAlpha((Integer) animation.getAnimatedValue());
                    button.invalidate();
                }
            });
            appear.start();
            // Pulses the button's own alpha between 1 and 0.55, reversing every 620ms with no end,
            // after a 90ms delay.
            pulse = ObjectAnimator.ofFloat(button, View.ALPHA, 1f, 0.55f);
            pulse.setDuration(620L);
            pulse.setRepeatMode(ValueAnimator.REVERSE);
            pulse.setRepeatCount(ValueAnimator.INFINITE);
            pulse.setInterpolator(new AccelerateDecelerateInterpolator());
            pulse.setStartDelay(90L);
            pulse.start();
        }

        /**
         * Every field is null-checked and cleared, so a second call does no work with the
         * animators and listeners, and the button's alpha is reset to fully opaque.
         */
        void detach() {
            if (appear != null) {
                appear.cancel();
                appear = null;
            }
            if (pulse != null) {
                pulse.cancel();
                pulse = null;
            }
            if (layoutListener != null) {
                button.removeOnLayoutChangeListener(layoutListener);
                layoutListener = null;
            }
            if (attachListener != null) {
                button.removeOnAttachStateChangeListener(attachListener);
                attachListener = null;
            }
            button.getOverlay().remove(clock);
            button.setAlpha(1f);
            button.invalidate();
        }

        private void positionClock() {
            int width = button.getWidth();
            int height = button.getHeight();
            // The view is not measured yet; a later layout change calls this again.
            if (width <= 0 || height <= 0) {
                return;
            }
            // Right-aligns the clock and centres it vertically: width 200, height 80, size 30 and
            // inset 18 give bounds (152, 25, 182, 55).
            int right = width - inset;
            int top = (height - size) / 2;
            clock.setBounds(right - size, top, right, top + size);
            button.invalidate();
        }
    }

    private TextView makeTelegramButton(String label,
                                        GxChatKeyboardButton button,
                                        boolean enabled,
                                        boolean busy,
                                        boolean staticPreview,
                                        boolean searchLink,
                                        boolean searchLinkActive) {
        TextView btn = new TextView(context);
        btn.setText(label);
        btn.setGravity(Gravity.CENTER);
        btn.setSingleLine(true);
        btn.setMaxLines(1);
        btn.setEllipsize(TextUtils.TruncateAt.END);
        btn.setTextSize(14);
        btn.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        btn.setIncludeFontPadding(false);
        btn.setLineSpacing(0f, 1f);
        btn.setPadding(dp(12), 0, dp(12), 0);
        int color = ContextCompat.getColor(context, R.color.gxchat_theme_link);
        int disabledColor = ContextCompat.getColor(context, R.color.gxchat_muted);
        // Busy buttons are disabled yet keep the link colour and full alpha, so they read as in
        // progress rather than unavailable.
        int textColor = enabled || busy ? color : disabledColor;
        btn.setTextColor(textColor);
        // The icon is tinted with the same text colour, so it follows the enabled and busy state.
        applyButtonIcon(btn, button, textColor, busy);
        btn.setMinHeight(dp(36));
        btn.setMaxHeight(dp(40));
        btn.setEnabled(enabled);
        btn.setClickable(enabled);
        btn.setFocusable(enabled);
        // Disabled, non-busy buttons fade to 0.58 alpha on top of the muted text colour.
        btn.setAlpha(enabled || busy ? 1f : 0.58f);
        if (searchLink || searchLinkActive) {
            btn.setBackground(makeSearchButtonBackground(searchLinkActive, enabled || busy));
        } else {
            btn.setBackground(makeButtonBackground(staticPreview, enabled || busy));
        }
        btn.setContentDescription(label);
        // The busy decoration is added only while building; non-busy buttons get no tag at all.
        if (busy) {
            applyBusyDecoration(btn, true);
        }
        return btn;
    }

    private void applyButtonIcon(TextView button,
                                 GxChatKeyboardButton keyboardButton,
                                 int textColor,
                                 boolean busy) {
        // An id of 0 means the button has no icon, and any previous compound drawable is cleared.
        int iconRes = keyboardButtonIconResId(keyboardButton);
        if (iconRes == 0) {
            button.setCompoundDrawables(null, null, null, null);
            button.setCompoundDrawablePadding(0);
            return;
        }
        Drawable raw = ContextCompat.getDrawable(context, iconRes);
        if (raw == null) {
            button.setCompoundDrawables(null, null, null, null);
            button.setCompoundDrawablePadding(0);
            return;
        }
        // setCompoundDrawables needs explicit bounds, hence the 16dp box; mutate keeps the tint
        // private to this button.
        Drawable drawable = raw.mutate();
        drawable.setTint(textColor);
        int size = dp(16);
        drawable.setBounds(0, 0, size, size);
        // The icon goes in the end (right) slot, 6dp after the label.
        button.setCompoundDrawables(null, null, drawable, null);
        button.setCompoundDrawablePadding(dp(6));
    }

    /**
     * The order sets priority: a mini-app button that is also a URL gets the web icon, and a URL
     * that is also a copy button gets the external icon.
     */
    private int keyboardButtonIconResId(GxChatKeyboardButton button) {
        if (button.isMiniApp()) {
            return R.drawable.ic_chat_web;
        }
        if (button.isUrl()) {
            return R.drawable.ic_gxchat_external_24;
        }
        if (button.isCopy()) {
            return R.drawable.ic_gxchat_copy_24;
        }
        return 0;
    }

    /**
     * Search-link look: the active match keeps the highlight colour at rest, and pressed or
     * focused always uses it when enabled.
     */
    private StateListDrawable makeSearchButtonBackground(boolean activeMatch, boolean enabled) {
        int normal = ContextCompat.getColor(context,
                activeMatch ? R.color.gxchat_search_match_active : R.color.gxchat_search_asset_bg);
        int pressed = ContextCompat.getColor(context, R.color.gxchat_search_match_active);
        int border = ContextCompat.getColor(context,
                activeMatch ? R.color.gxchat_search_asset_active_border : R.color.gxchat_search_asset_border);
        // A disabled button gets no pressed feedback, because the pressed colour falls back to the
        // resting colour.
        if (!enabled) {
            pressed = normal;
        }
        // StateListDrawable takes the first state that matches, so the empty catch-all set must be
        // added last.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] { android.R.attr.state_pressed }, rounded(pressed, border));
        drawable.addState(new int[] { android.R.attr.state_focused }, rounded(pressed, border));
        drawable.addState(new int[] {}, rounded(normal, border));
        return drawable;
    }

    /**
     * Default look: filled picks the solid button colour over the surface colour, and the border
     * colour also depends on enabled.
     */
    private StateListDrawable makeButtonBackground(boolean filled, boolean enabled) {
        int normal = ContextCompat.getColor(context, filled ? R.color.gxchat_button_bg : R.color.gxchat_theme_surface);
        int pressed = ContextCompat.getColor(context, R.color.gxchat_theme_accent_soft);
        int border = ContextCompat.getColor(context, enabled ? R.color.gxchat_theme_card_border : R.color.gxchat_theme_control_border);
        if (!enabled) {
            pressed = normal;
        }
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] { android.R.attr.state_pressed }, rounded(pressed, border));
        drawable.addState(new int[] { android.R.attr.state_focused }, rounded(pressed, border));
        drawable.addState(new int[] {}, rounded(normal, border));
        return drawable;
    }

    private GradientDrawable rounded(int fillColor, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(dp(11));
        // The stroke is at least 1px, since dp(1) rounds to 0 when density is under 0.5.
        drawable.setStroke(Math.max(1, dp(1)), strokeColor);
        return drawable;
    }

    /**
     * Rounds instead of truncating: at density 2.625, dp(40) is 105 and dp(3) is 8.
     */
    private int dp(int value) {
        return Math.round(value * density);
    }
}
