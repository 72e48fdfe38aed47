/*
 * Provides shared static helpers for the card views. They convert dp to pixels, build rounded
 * backgrounds, style single-line ellipsized text and pill chips, and derive the avatar initial.
 */
package com.fennora.android.gxobject.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Locale;

final class GxObjectUi {
    static final int COLOR_CARD_BG = 0xf7ffffff;
    static final int COLOR_BORDER = 0x4da0aec0;
    static final int COLOR_MUTED = 0xff64748b;
    static final int COLOR_TEXT = 0xff26323b;
    static final int COLOR_AVATAR_BG = 0x1a2193b0;
    static final int COLOR_CHIP_BG = 0x102193b0;
    static final int COLOR_CHIP_TEXT = 0xff0f7288;
    static final int COLOR_PRICE_BG = 0x172193b0;
    static final int COLOR_ERROR_BG = 0xfffff2f2;
    static final int COLOR_ERROR_TEXT = 0xffb42318;
    private GxObjectUi() {}
    /**
     * Rounds to whole pixels. At density 2.75, 10dp becomes 27.5 and rounds to 28.
     */
    static int dp(Context ctx, float value) { return Math.round(value * ctx.getResources().getDisplayMetrics().density); }
    static GradientDrawable rounded(int color, int radiusDp, int strokeDp, int strokeColor, Context ctx) {
        // The stroke is applied only when strokeDp > 0, so callers pass 0, 0 for a borderless
        // fill.
        GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(ctx, radiusDp)); if (strokeDp > 0) d.setStroke(dp(ctx, strokeDp), strokeColor); return d;
    }
    static TextView text(Context ctx, String value, float sp, int color, int style) {
        // A null value shows as empty text. Every text view is single-line with end ellipsis and
        // no extra font padding.
        TextView tv = new TextView(ctx); tv.setText(value == null ? "" : value); tv.setTextSize(sp); tv.setTextColor(color); tv.setTypeface(Typeface.DEFAULT, style); tv.setIncludeFontPadding(false); tv.setSingleLine(true); tv.setEllipsize(TextUtils.TruncateAt.END); return tv;
    }
    static TextView chip(Context ctx, String value) {
        // A 999dp radius is far larger than any chip height, so the ends become full semicircles.
        TextView tv = text(ctx, value, 11, COLOR_CHIP_TEXT, Typeface.BOLD); tv.setGravity(Gravity.CENTER); tv.setPadding(dp(ctx,7), dp(ctx,3), dp(ctx,7), dp(ctx,3)); tv.setBackground(rounded(COLOR_CHIP_BG, 999, 0, 0, ctx)); return tv;
    }
    /**
     * Takes a whole code point, so a leading character outside the basic plane stays intact. It is
     * then upper-cased with Locale.US, and a null or blank title yields "GX".
     */
    static String initial(String title) { if (title == null || title.trim().isEmpty()) return "GX"; return new String(Character.toChars(title.trim().codePointAt(0))).toUpperCase(Locale.US); }
}
