package com.fennora.gxchatmobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helpers: waiting on the main looper and reading what a view tree shows. */
final class Ui {
    private Ui() {
    }

    /**
     * Waits up to 20 seconds.
     */
    static void waitUntil(String what, BooleanSupplier condition) {
        waitUntil(what, 20, condition);
    }

    /**
     * The condition is checked before the deadline, so it is always tried at least once, even with
     * zero seconds. A timeout or an interrupt fails the test with an AssertionError.
     */
    static void waitUntil(String what, int seconds, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            // The main looper's clock moves on as real time does, so delayed posts run too.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                // Real time passes as well, so work on other threads can finish between checks.
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the main looper run what is due in the next moments: scheduled renders, posts. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
    }

    /** Every shown text of the tree, in drawing order. */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    static boolean shows(View root, String text) {
        return texts(root).contains(text);
    }

    /** The first shown TextView (or button) with the text. */
    static TextView find(View root, String text) {
        // Hidden or gone views are skipped with their whole subtree. The search goes depth first
        // in child order, so the first match wins.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares characters, so styled text still matches a plain string.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the shown text, or the nearest view around it that takes clicks. */
    static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("not shown: " + text + " in " + texts(root));
        }
        // Climbs to the nearest ancestor with a click listener. If there is none, the topmost view
        // reached is clicked.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Long-presses the shown text: the first view around it that takes the long press. */
    static void longClick(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("not shown: " + text + " in " + texts(root));
        }
        // performLongClick returns false when nothing handles it, so the press moves outward. If
        // no view takes it, the loop stops quietly at the top.
        while (!view.performLongClick() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
    }

    /** Clicks the labelled row of the sheet or dialog shown last. */
    static void clickInDialog(String label) {
        waitUntil("dialog with " + label, () -> {
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && shows(dialog.getWindow().getDecorView(), label);
        });
        click(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
    }

    /** Whether the sheet or dialog shown last offers the label. */
    static boolean dialogShows(String label) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && shows(dialog.getWindow().getDecorView(), label);
    }

    /** Every view of the given type in the tree, in drawing order. */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        collectViews(root, type, out);
        return out;
    }

    /** Types the text into the field and clicks the button with the given label. */
    static void typeAndClick(View root, int field, String text, String button) {
        // The field index counts every EditText in tree order, hidden ones included. A button that
        // is not shown gives a NullPointerException.
        all(root, android.widget.EditText.class).get(field).setText(text);
        find(root, button).performClick();
    }

    private static <T extends View> void collectViews(View view, Class<T> type, List<T> out) {
        // Unlike collect and find, this keeps views that are not visible.
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectViews(group.getChildAt(i), type, out);
            }
        }
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            // Each text is stored as a plain String, so shows compares by characters.
            out.add(String.valueOf(((TextView) view).getText()));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
