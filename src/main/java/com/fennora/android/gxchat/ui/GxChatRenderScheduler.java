/*
 * Coalesces render requests into one delayed callback on a Handler. The first request posts the
 * runnable; while it is queued, later requests only merge in the scroll flag and are counted. The
 * runnable clears both flags before calling render, so a request made during render schedules a
 * new pass. flush runs a queued render at once, and cancel drops it and resets every field.
 */
package com.fennora.android.gxchat.ui;

import android.os.Handler;

final class GxChatRenderScheduler {
    interface Callback {
        void render(boolean scrollToBottom);
    }

    private final Handler handler;
    private final Callback callback;
    private final long delayMs;
    private boolean scheduled;
    private boolean pendingScrollToBottom;
    /**
     * Counts requests absorbed into an already scheduled render; only cancel resets it.
     */
    private int coalescedRequests;

    private final Runnable renderRunnable = new Runnable() {
        @Override
        public void run() {
            scheduled = false;
            boolean shouldScroll = pendingScrollToBottom;
            pendingScrollToBottom = false;
            callback.render(shouldScroll);
        }
    };

    GxChatRenderScheduler(Handler handler, Callback callback, long delayMs) {
        this.handler = handler;
        this.callback = callback;
        this.delayMs = Math.max(0L, delayMs);
    }

    void request(boolean scrollToBottom) {
        // The scroll flag is sticky, so if any request in a batch asks to scroll, the single
        // render scrolls.
        pendingScrollToBottom = pendingScrollToBottom || scrollToBottom;
        if (scheduled) {
            coalescedRequests++;
            return;
        }
        scheduled = true;
        handler.postDelayed(renderRunnable, delayMs);
    }

    void flush() {
        if (!scheduled) return;
        handler.removeCallbacks(renderRunnable);
        // The posted copy is removed first so the render does not also run later from the queue.
        renderRunnable.run();
    }

    void cancel() {
        handler.removeCallbacks(renderRunnable);
        scheduled = false;
        pendingScrollToBottom = false;
        coalescedRequests = 0;
    }

    int getCoalescedRequests() {
        return coalescedRequests;
    }
}
