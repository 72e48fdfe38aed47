/*
 * Keeps a chat ScrollView's visible position stable while its content changes. captureAnchor
 * records the first Long-tagged row that reaches below the current scroll offset, plus how far
 * into that row the viewport starts; restoreAnchor later finds the row with the same tag and
 * scrolls back to that offset. The remaining methods post to the view's queue so they run after
 * pending layout: they scroll to the bottom, compensate for rows prepended above by the growth in
 * content height, or scroll to a tagged row. Each method that takes a callback runs it on every
 * path, including null inputs and a missing row.
 */
package com.fennora.android.gxchat.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/** Small scroll anchoring helpers shared by chat screens. */
public final class GxChatScrollHelper {
    private GxChatScrollHelper() {
    }

    /**
     * Tag of the anchored row and the pixel distance from that row's top down to the viewport's
     * top edge.
     */
    static final class Anchor {
        final long tagValue;
        final int offsetPx;

        Anchor(long tagValue, int offsetPx) {
            this.tagValue = tagValue;
            this.offsetPx = offsetPx;
        }
    }

    /**
     * Rows without a Long tag are skipped. Example: scrollY 500 and a row spanning 420 to 600
     * gives an offset of 80. If no tagged row reaches below scrollY, the last tagged row is
     * returned with offset 0; null comes back only when a view is null or no row is tagged.
     */
    public static Anchor captureAnchor(ScrollView scrollView, LinearLayout content) {
        if (scrollView == null || content == null) return null;
        int scrollY = scrollView.getScrollY();
        for (int index = 0; index < content.getChildCount(); index++) {
            View child = content.getChildAt(index);
            Object tag = child.getTag();
            if (!(tag instanceof Long)) continue;
            // Strict comparison, so a row whose bottom equals scrollY lies fully above the
            // viewport and is passed over.
            if (child.getBottom() > scrollY) {
                return new Anchor((Long) tag, Math.max(0, scrollY - child.getTop()));
            }
        }
        for (int index = content.getChildCount() - 1; index >= 0; index--) {
            Object tag = content.getChildAt(index).getTag();
            if (tag instanceof Long) return new Anchor((Long) tag, 0);
        }
        return null;
    }

    public static void restoreAnchor(final ScrollView scrollView, final LinearLayout content,
                                     final Anchor anchor, final Runnable afterRestore) {
        if (scrollView == null || content == null || anchor == null) {
            if (afterRestore != null) afterRestore.run();
            return;
        }
        // Posted so the lookup sees row positions after layout has placed any inserted rows.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                for (int index = 0; index < content.getChildCount(); index++) {
                    View child = content.getChildAt(index);
                    Object tag = child.getTag();
                    if (!(tag instanceof Long) || ((Long) tag).longValue() != anchor.tagValue) continue;
                    // Example: the row's top moved to 1220 and the offset is 80, so scrolling to
                    // 1300 keeps the same slice of the row at the viewport top.
                    int target = Math.max(0, child.getTop() + anchor.offsetPx);
                    scrollView.scrollTo(0, target);
                    if (afterRestore != null) afterRestore.run();
                    return;
                }
                // The row is gone, so the scroll position is left as is, but the callback still
                // runs.
                if (afterRestore != null) afterRestore.run();
            }
        });
    }

    /**
     * The first child's height is the content height; 0 when the ScrollView has no child.
     */
    public static int contentHeight(ScrollView scrollView) {
        if (scrollView == null || scrollView.getChildCount() == 0) return 0;
        return scrollView.getChildAt(0).getHeight();
    }

    /**
     * A null or empty view counts as at the bottom. Example: child bottom 2000, height 800 and
     * scrollY 1150 give a distance of 50, so a threshold of 64 returns true. A negative threshold
     * acts as 0.
     */
    public static boolean isNearBottom(ScrollView scrollView, int thresholdPx) {
        if (scrollView == null || scrollView.getChildCount() == 0) return true;
        View child = scrollView.getChildAt(0);
        int distance = child.getBottom() - (scrollView.getHeight() + scrollView.getScrollY());
        return distance <= Math.max(0, thresholdPx);
    }

    public static void scrollToBottom(final ScrollView scrollView, final Runnable afterScroll) {
        if (scrollView == null) {
            if (afterScroll != null) afterScroll.run();
            return;
        }
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                if (afterScroll != null) afterScroll.run();
            }
        });
    }

    /** Preserve the visible message when older rows are prepended above the viewport. */
    public static void restoreAfterPrepend(final ScrollView scrollView,
                                           final int previousHeight,
                                           final int previousScrollY) {
        restoreAfterPrepend(scrollView, previousHeight, previousScrollY, null);
    }

    /**
     * previousHeight and previousScrollY must be read before the rows are inserted. Example:
     * height 3000 grows to 3600 with scrollY 100, so the view scrolls to 700 and the formerly
     * visible content stays put.
     */
    public static void restoreAfterPrepend(final ScrollView scrollView,
                                           final int previousHeight,
                                           final int previousScrollY,
                                           final Runnable afterRestore) {
        if (scrollView == null) {
            if (afterRestore != null) afterRestore.run();
            return;
        }
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                int heightDelta = contentHeight(scrollView) - previousHeight;
                int target = Math.max(0, heightDelta + previousScrollY);
                scrollView.scrollTo(0, target);
                if (afterRestore != null) afterRestore.run();
            }
        });
    }

    public static void scrollToTaggedChild(final ScrollView scrollView,
                                           final LinearLayout content,
                                           final long tagValue,
                                           final int topOffsetPx,
                                           final boolean animated) {
        // Tag values of 0 or below post nothing.
        if (scrollView == null || content == null || tagValue <= 0L) return;
        // Runs 80 ms later; if no row carries the tag by then, nothing scrolls.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int index = 0; index < content.getChildCount(); index++) {
                    View child = content.getChildAt(index);
                    Object tag = child.getTag();
                    if (!(tag instanceof Long)) continue;
                    if (((Long) tag).longValue() != tagValue) continue;

                    // Example: row top 900 and offset 120 give 780, leaving 120 px above the row.
                    // A negative offset counts as 0.
                    int target = Math.max(0, child.getTop() - Math.max(0, topOffsetPx));
                    if (animated) {
                        scrollView.smoothScrollTo(0, target);
                    } else {
                        scrollView.scrollTo(0, target);
                    }
                    return;
                }
            }
        }, 80L);
    }
}
