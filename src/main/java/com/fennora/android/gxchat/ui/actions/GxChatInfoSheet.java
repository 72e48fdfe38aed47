/*
 * Builds and shows a modal bottom sheet entirely in code, with no layout file. The sheet is a
 * rounded card holding a drag handle, a bold title, an optional scrollable body and a full-width
 * button that dismisses the dialog. The card sits inside a transparent frame padded by the
 * navigation bar height. Once the dialog is showing, the window and the Material sheet container
 * are made transparent so only the card's own background is visible. Every size is given in dp and
 * converted to pixels with the screen density.
 */
package com.fennora.android.gxchat.ui.actions;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fennora.android.gxchat.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;

/**
 * Lightweight modal info sheet with an Oke button.
 */
public final class GxChatInfoSheet {

    /**
     * Private constructor, because the class only offers static helpers.
     */
    private GxChatInfoSheet() {
    }

    /**
     * Builds a fresh view tree on each call and shows it at once. The title and okLabel are set as
     * given. The body is trimmed and left out when null or blank, so the sheet then holds only the
     * handle, title and button. Tapping outside the sheet or pressing the button closes it.
     */
    public static void show(Context context, String title, String body, String okLabel) {
        final BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setCanceledOnTouchOutside(true);

        // Density converts dp to whole pixels through dp(). For example, at density 2.75, 18dp
        // becomes round(49.5) = 50 px.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float density = metrics.density;

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        int horizontalPadding = dp(density, 18f);
        int topPadding = dp(density, 10f);
        int bottomPadding = dp(density, 18f);
        content.setPadding(horizontalPadding, topPadding, horizontalPadding, bottomPadding);
        content.setBackground(cardBackground(context, density));

        // A 38 by 4 dp bar centred above the title, drawn as a pill by handleBackground. No
        // listener is attached to it here.
        View handle = new View(context);
        handle.setBackground(handleBackground(context, density));
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(
                dp(density, 38f),
                dp(density, 4f));
        handleParams.gravity = Gravity.CENTER_HORIZONTAL;
        handleParams.setMargins(0, 0, 0, dp(density, 14f));
        content.addView(handle, handleParams);

        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(ContextCompat.getColor(context, R.color.gxchat_text_primary));
        titleView.setTextSize(17f);
        titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        titleView.setLineSpacing(dp(density, 2f), 1f);
        content.addView(titleView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        String bodyText = trimToNull(body);
        if (bodyText != null) {
            TextView bodyView = new TextView(context);
            bodyView.setText(bodyText);
            bodyView.setTextIsSelectable(true);
            bodyView.setTextColor(ContextCompat.getColor(context, R.color.gxchat_text_secondary));
            bodyView.setTextSize(13f);
            bodyView.setLineSpacing(dp(density, 3f), 1f);
            bodyView.setPadding(0, dp(density, 8f), 0, dp(density, 4f));

            // The body is capped at the smaller of 360dp and 42% of the screen height. On a 2400
            // px tall screen at density 3, 360dp is 1080 px and 0.42 × 2400 is 1008, so the cap is
            // 1008 px.
            final int maxBodyHeight = Math.min(
                    dp(density, 360f),
                    Math.round(context.getResources().getDisplayMetrics().heightPixels * 0.42f));
            // Replaces the parent's height spec with an AT_MOST cap. Short text then wraps to its
            // natural height, while long text scrolls inside the cap instead of pushing the button
            // below the visible sheet.
            ScrollView bodyScroll = new ScrollView(context) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    super.onMeasure(widthMeasureSpec,
                            View.MeasureSpec.makeMeasureSpec(maxBodyHeight, View.MeasureSpec.AT_MOST));
                }
            };
            // With fillViewport off, the body keeps its own measured height instead of stretching
            // to fill the scroll view.
            bodyScroll.setFillViewport(false);
            bodyScroll.setClipToPadding(false);
            bodyScroll.addView(bodyView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));

            LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            scrollParams.setMargins(0, dp(density, 6f), 0, 0);
            content.addView(bodyScroll, scrollParams);
        }

        MaterialButton okButton = new MaterialButton(context);
        okButton.setText(okLabel);
        okButton.setAllCaps(false);
        okButton.setTextSize(15f);
        okButton.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        okButton.setMinWidth(0);
        okButton.setMinHeight(dp(density, 40f));
        okButton.setInsetTop(0);
        okButton.setInsetBottom(0);
        okButton.setBackgroundTintList(ColorStateList.valueOf(
                ContextCompat.getColor(context, R.color.gxchat_theme_accent)));
        okButton.setTextColor(ContextCompat.getColor(context, R.color.gxchat_theme_on_accent));
        okButton.setRippleColor(ColorStateList.valueOf(
                ContextCompat.getColor(context, R.color.gxchat_theme_ripple_inverse)));
        okButton.setCornerRadius(dp(density, 8f));
        // The click only dismisses the dialog. No callback is taken, so the caller is not told
        // when the sheet closes.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The height is fixed at 40dp, matching setMinHeight. The insets zeroed above keep the
        // button's default vertical insets from shrinking the drawn shape inside that height.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(density, 40f));
        buttonParams.setMargins(0, dp(density, 14f), 0, 0);
        content.addView(okButton, buttonParams);

        FrameLayout frame = new FrameLayout(context);
        frame.setClipChildren(false);
        frame.setClipToPadding(false);
        int sidePadding = dp(density, 12f);
        // The bottom padding adds the navigation bar height so the card clears the bar. For
        // example, 12dp at density 3 is 36 px, and with a 126 px bar the bottom padding is 162 px.
        // The frame does not clip its children, so the card's corners and stroke are not cut.
        int bottomSheetPadding = sidePadding + navigationBarInsetPx(context);
        frame.setPadding(sidePadding, 0, sidePadding, bottomSheetPadding);
        frame.setBackgroundColor(Color.TRANSPARENT);
        frame.addView(content, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));

        dialog.setContentView(frame);
        // Runs once the dialog is showing. It clears the window background and the library's sheet
        // container background so only the rounded card shows, and lightens the dim to 0.18. It
        // then opens the sheet fully expanded, sized to its content and skipping the collapsed
        // state.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    window.setDimAmount(0.18f);
                    window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                }
                // If the window or the library's sheet container is not found, that styling step
                // is skipped and the dialog keeps the library defaults.
                FrameLayout sheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
                if (sheet != null) {
                    sheet.setBackgroundColor(Color.TRANSPARENT);
                    sheet.setClipChildren(false);
                    sheet.setClipToPadding(false);
                    BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(sheet);
                    behavior.setFitToContents(true);
                    behavior.setSkipCollapsed(true);
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });
        dialog.show();
    }

    /**
     * The card fill and its 1dp border come from theme colours, with 16dp corners.
     */
    private static GradientDrawable cardBackground(Context context, float density) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(ContextCompat.getColor(context, R.color.gxchat_theme_surface));
        background.setCornerRadius(dp(density, 16f));
        background.setStroke(dp(density, 1f), ContextCompat.getColor(context, R.color.gxchat_theme_card_border));
        return background;
    }

    private static GradientDrawable handleBackground(Context context, float density) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(ContextCompat.getColor(context, R.color.gxchat_theme_handle));
        // A radius of 999dp far exceeds half the 4dp height, so GradientDrawable clamps it and
        // draws fully rounded ends.
        background.setCornerRadius(dp(density, 999f));
        return background;
    }

    /**
     * Rounds to the nearest pixel. For example, a 1dp stroke at density 1.5 becomes round(1.5) = 2
     * px.
     */
    private static int dp(float density, float value) {
        return Math.round(value * density);
    }

    /**
     * Null, empty or whitespace-only text gives null. Any other text is returned with its leading
     * and trailing whitespace removed.
     */
    private static String trimToNull(String text) {
        if (text == null) return null;
        String trimmed = text.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Looks up the platform's navigation_bar_height dimension by name and returns 0 when that
     * resource is not found. When it is found, its pixel size is used as is, with no check here of
     * whether a bar is currently shown.
     */
    private static int navigationBarInsetPx(Context context) {
        int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId <= 0) {
            return 0;
        }
        return context.getResources().getDimensionPixelSize(resourceId);
    }
}
