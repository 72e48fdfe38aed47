/*
 * Watches a root view's global layout events and, after a 120 ms quiet period on the main looper,
 * walks the view tree to call `GxObjectHostView.ensureInto` on every bound `ViewGroup`. `attach`
 * and `detach` add and remove the layout hook. `scanNow` can also be called directly without
 * attaching.
 */
package com.fennora.android.gxobject.core;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.fennora.android.gxobject.ui.GxObjectHostView;

/**
 * Автосканер дерева View gxobject. По событиям layout планирует обход дерева и
 * встраивает карточки объектов в ViewGroup, помеченные ссылкой на объект.
 */
public final class GxObjectListener {

    private final View root;
    /**
     * Scans are posted to the main looper, so the tree walk runs on the UI thread even when
     * `scheduleScan` is called from elsewhere.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Prevents the same layout listener from being registered twice when `attach` is called
     * repeatedly.
     */
    private boolean attached;

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override public void onGlobalLayout() { scheduleScan(); }
    };

    private final Runnable scanRunnable = new Runnable() {
        @Override public void run() { scanNow(root); }
    };

    public GxObjectListener(View root) {
        this.root = root;
    }

    public void attach() {
        if (attached) return;
        attached = true;
        // Any failure to register is swallowed, and the initial scan below is still scheduled.
        try { root.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener); }
        catch (Exception ignored) {}
        scheduleScan();
    }

    public void detach() {
        // Cancels a pending scan even when the listener was never attached, because `scheduleScan`
        // is public and can post on its own.
        handler.removeCallbacks(scanRunnable);
        if (!attached) return;
        attached = false;
        try {
            ViewTreeObserver observer = root.getViewTreeObserver();
            // Removing a listener from an observer that is no longer alive would throw, so a dead
            // observer is left alone.
            if (observer.isAlive()) observer.removeOnGlobalLayoutListener(layoutListener);
        } catch (Exception ignored) {}
    }

    public void scheduleScan() {
        // Debounces scans: each call resets the timer. A burst of layouts at 0, 50 and 100 ms
        // therefore yields one scan, at 220 ms.
        handler.removeCallbacks(scanRunnable);
        handler.postDelayed(scanRunnable, 120L);
    }

    public static void scanNow(View view) {
        scanView(view, 0);
    }

    private static void scanView(View view, int depth) {
        // The root is depth 0, so views down to depth 48 are visited and anything deeper is
        // skipped.
        if (view == null || depth > 48) return;
        // Host views are refreshed but their children are not scanned.
        if (view instanceof GxObjectHostView) {
            ((GxObjectHostView) view).refreshFromRuntime();
            return;
        }
        // `isNoScan` also checks ancestors, so the whole subtree under a no-scan view is skipped.
        if (GxObjectRuntime.isNoScan(view)) return;

        // Only bound `ViewGroup`s receive `ensureInto`. A bound plain `View` gets nothing, but
        // scanning still continues into the group's children afterwards.
        if (GxObjectRuntime.hasBoundObject(view) && view instanceof ViewGroup) {
            GxObjectHostView.ensureInto(
                    (ViewGroup) view,
                    GxObjectRuntime.objectRef(view),
                    GxObjectRuntime.objectViewMode(view)
            );
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) scanView(group.getChildAt(i), depth + 1);
        }
    }
}
