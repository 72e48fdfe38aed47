/*
 * Static entry point for the module. It owns one shared `GxObjectService`, defines the view tag
 * keys that mark views as bound, mode-specific or excluded from scanning, and wraps creation and
 * teardown of `GxObjectListener`. Binding a view here only sets tags; the next scan reads them
 * back through `hasBoundObject`, `objectRef`, `objectViewMode` and `isNoScan`.
 */
package com.fennora.android.gxobject.core;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * Android runtime entrypoint gxobject.
 *
 * <p>Содержит теги View и точки входа для автосканирования.
 */
public final class GxObjectRuntime {
    /**
     * Keys for `View.setTag(int, Object)`; each constant addresses its own tag slot on a view.
     */
    public static final int TAG_OBJECT_REF = 2114650113;
    public static final int TAG_OBJECT_VIEW_MODE = 2114650114;
    public static final int TAG_OBJECT_NO_SCAN = 2114650115;
    public static final int TAG_OBJECT_BOUND = 2114650116;

    private static final GxObjectService SERVICE = new GxObjectService();
    /**
     * Holds only the most recently attached listener. A second `attachListener` call replaces it
     * without detaching the first.
     */
    private static GxObjectListener globalListener;

    private GxObjectRuntime() {}

    public static GxObjectService service() {
        return SERVICE;
    }

    public static void configure(GxObjectEnvironment.Config config) {
        GxObjectEnvironment.configure(config);
    }

    public static void bindObjectView(View view, String objectRef, String viewMode) {
        view.setTag(TAG_OBJECT_REF, objectRef);
        // A null mode is stored as `"compact"`. A null `objectRef` is stored as null, which
        // `hasBoundObject` then treats as unbound.
        view.setTag(TAG_OBJECT_VIEW_MODE, viewMode == null ? "compact" : viewMode);
    }

    public static void markNoScan(View view, boolean enabled) {
        // Storing false on a view does not override true on an ancestor, because `isNoScan` checks
        // the parent chain too.
        view.setTag(TAG_OBJECT_NO_SCAN, Boolean.valueOf(enabled));
    }

    public static boolean isNoScan(View view) {
        if (view == null) return false;
        Object own = view.getTag(TAG_OBJECT_NO_SCAN);
        if (Boolean.TRUE.equals(own)) return true;
        ViewParent parent = view.getParent();
        // Stops at the first parent that is not a `View`, which is the top of the hierarchy.
        while (parent instanceof View) {
            View parentView = (View) parent;
            Object tag = parentView.getTag(TAG_OBJECT_NO_SCAN);
            if (Boolean.TRUE.equals(tag)) return true;
            parent = parentView.getParent();
        }
        return false;
    }

    public static void scan(View root) {
        if (root == null) return;
        GxObjectListener.scanNow(root);
    }

    public static GxObjectListener attachListener(View root) {
        GxObjectListener listener = new GxObjectListener(root);
        globalListener = listener;
        listener.attach();
        return listener;
    }

    public static void detachListener(GxObjectListener listener) {
        if (listener != null) listener.detach();
        // Clears the global reference only when it is this exact instance.
        if (listener == globalListener) globalListener = null;
    }

    public static boolean hasBoundObject(View view) {
        // Null or non-`String` tags count as unbound.
        return view != null && view.getTag(TAG_OBJECT_REF) instanceof String;
    }

    public static String objectRef(View view) {
        if (view == null) return null;
        Object value = view.getTag(TAG_OBJECT_REF);
        return value instanceof String ? (String) value : null;
    }

    public static String objectViewMode(View view) {
        if (view == null) return null;
        Object value = view.getTag(TAG_OBJECT_VIEW_MODE);
        return value instanceof String ? (String) value : null;
    }

    public static boolean isViewGroup(View view) {
        return view instanceof ViewGroup;
    }
}
