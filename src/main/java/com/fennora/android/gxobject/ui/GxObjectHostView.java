/*
 * Hosts one GxObjectCardView and decides what it shows for an object reference. setObjectRef and
 * setViewMode register the reference and mode with GxObjectRuntime and then call
 * refreshFromRuntime. That method may take both back from the runtime and hides the host when no
 * reference remains. Otherwise it binds a cached resolution from the service, or shows the initial
 * model, a loading state or an error, and with autoResolve it starts an async resolve whose result
 * is bound only if the reference is still current. ensureInto reuses a host stored in a parent's
 * tag.
 */
package com.fennora.android.gxobject.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fennora.android.gxobject.R;
import com.fennora.android.gxobject.core.GxObjectRuntime;
import com.fennora.android.gxobject.core.GxObjectService;
import com.fennora.android.gxobject.model.GxObjectCardModel;
import com.fennora.android.gxobject.model.GxObjectResolved;

/**
 * Host for explicit GxObject placeholders.
 */
public class GxObjectHostView extends FrameLayout {
    private final GxObjectCardView cardView;
    private String objectRef;
    private String viewMode = "compact";
    /**
     * When false, refreshFromRuntime never starts a network resolve and shows only a cached
     * result, the initial model or an error placeholder.
     */
    private boolean autoResolve = true;
    /**
     * Shown instead of the loading or error placeholder while nothing is cached. It also stops
     * async errors from replacing it.
     */
    private GxObjectCardModel initialModel;

    public GxObjectHostView(Context context) { this(context, null); }
    public GxObjectHostView(Context context, AttributeSet attrs) { this(context, attrs, 0); }
    public GxObjectHostView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        GxObjectRuntime.markNoScan(this, true);
        cardView = new GxObjectCardView(context);
        addView(cardView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setObjectRef(String objectRef) {
        this.objectRef = objectRef == null ? null : objectRef.trim();
        // The runtime gets an empty string rather than null when the reference is cleared.
        GxObjectRuntime.bindObjectView(this, this.objectRef == null ? "" : this.objectRef, viewMode);
        refreshFromRuntime();
    }

    public void setViewMode(String mode) {
        this.viewMode = mode == null || mode.trim().isEmpty() ? "compact" : mode.trim();
        // Registration happens only when a reference exists. Otherwise the new mode just waits for
        // the next refresh.
        if (objectRef != null) GxObjectRuntime.bindObjectView(this, objectRef, viewMode);
        refreshFromRuntime();
    }

    public void setAutoResolve(boolean enabled) { autoResolve = enabled; }
    public void setInitialCardModel(GxObjectCardModel model) { initialModel = model; }
    public String getObjectRef() { return objectRef; }
    public String getViewMode() { return viewMode; }

    public void refreshFromRuntime() {
        String ref = objectRef;
        // A blank local reference falls back to whatever the runtime has stored for this view.
        if (ref == null || ref.trim().isEmpty()) ref = GxObjectRuntime.objectRef(this);
        String mode = GxObjectRuntime.objectViewMode(this);
        // A non-blank mode stored in the runtime overrides the local one.
        if (mode != null && !mode.trim().isEmpty()) viewMode = mode;
        if (ref == null || ref.trim().isEmpty()) {
            setVisibility(GONE);
            return;
        }
        objectRef = ref.trim();
        setVisibility(VISIBLE);
        GxObjectResolved cached = GxObjectRuntime.service().get(objectRef);
        if (cached != null) {
            cardView.bindResolved(cached, viewMode);
            return;
        }
        // Returns without a request, so the card stays on the initial model or error until a later
        // refresh finds a cached value.
        if (!autoResolve) {
            if (initialModel != null) cardView.bindCardModel(initialModel, viewMode);
            else cardView.bindError(objectRef, "Объект ещё не загружен");
            return;
        }
        if (initialModel != null) cardView.bindCardModel(initialModel, viewMode);
        else cardView.bindLoading(objectRef);
        // Captured so the callbacks can detect a reference change. If A is requested and the host
        // is then set to B, A's result fails the equals check and is dropped.
        final String requestedRef = objectRef;
        GxObjectRuntime.service().resolveOneAsync(getContext().getApplicationContext(), requestedRef, viewMode, "android.host_view", "gxobject", new GxObjectService.ObjectCallback() {
            public void onResolved(GxObjectResolved resolved) { if (requestedRef.equals(objectRef)) cardView.bindResolved(resolved, viewMode); }
            // Errors are shown only when there is no initial model to keep on screen.
            public void onError(Exception error) { if (requestedRef.equals(objectRef) && initialModel == null) cardView.bindError(requestedRef, error.getMessage()); }
        });
    }

    public static GxObjectHostView ensureInto(ViewGroup parent, String objectRef, String viewMode) {
        // The parent's tag remembers the host it received, so repeated calls update that view
        // instead of adding duplicates.
        Object existing = parent.getTag(R.id.gxobject_host_view_tag);
        if (existing instanceof GxObjectHostView) {
            GxObjectHostView view = (GxObjectHostView) existing;
            view.setObjectRef(objectRef);
            view.setViewMode(viewMode);
            return view;
        }
        GxObjectHostView view = new GxObjectHostView(parent.getContext());
        view.setObjectRef(objectRef);
        view.setViewMode(viewMode);
        parent.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        parent.setTag(R.id.gxobject_host_view_tag, view);
        return view;
    }
}
