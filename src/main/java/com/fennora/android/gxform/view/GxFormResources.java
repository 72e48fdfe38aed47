/*
 * Looks up named colours and drawables for the form UI. It prefers a resource defined in the app,
 * then in two fixed library packages, and falls back to hard-coded values when no resource is
 * found or loading one throws. Fallback drawables are rounded rectangles whose colours go through
 * the same colour lookup, so overriding only the colour resources restyles them too. Callers pass
 * resource entry names, not ids.
 */
package com.fennora.android.gxform.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import androidx.core.content.ContextCompat;

public final class GxFormResources {
  private GxFormResources() {}

  /**
   * Loads the colour through identifier. A failed lookup or a RuntimeException while loading falls
   * through to fallbackColor.
   */
  public static int color(Context context, String name) {
    int resource = identifier(context, "color", name);
    if (resource != 0) {
      try {
        return ContextCompat.getColor(context, resource);
      } catch (RuntimeException ignored) {
      }
    }
    return fallbackColor(name);
  }

  /**
   * Returns null only when no resource loads and the name has no fallback shape.
   */
  public static Drawable drawable(Context context, String name) {
    int resource = identifier(context, "drawable", name);
    if (resource != 0) {
      try {
        Drawable drawable = ContextCompat.getDrawable(context, resource);
        if (drawable != null) {
          return drawable;
        }
      } catch (RuntimeException ignored) {
      }
    }
    return fallbackDrawable(context, name);
  }

  // Looks in the app package first, then in the library packages.
  private static int identifier(Context context, String type, String name) {
    Resources resources = context.getResources();
    String packageName = context.getPackageName();
    // getIdentifier returns 0 when nothing matches, and every caller here checks for that.
    int local = resources.getIdentifier(name, type, packageName);
    if (local != 0) {
      return local;
    }
    int gxform = resources.getIdentifier(name, type, "com.fennora.android.gxform");
    if (gxform != 0) {
      return gxform;
    }
    // The last lookup's result is returned as it is, so 0 means no package defines the name.
    return resources.getIdentifier(name, type, "com.fennora.android.gxchat");
  }

  private static int fallbackColor(String name) {
    // Unknown names reach the default branch, so a misspelled name gets the same colour as
    // gxform_text_primary instead of failing.
    switch (name) {
      case "gxform_background":
        return Color.parseColor("#F5F7FA");
      case "gxform_surface":
        return Color.parseColor("#FFFFFF");
      case "gxform_surface_muted":
        return Color.parseColor("#F8FAFC");
      case "gxform_border":
        return Color.parseColor("#DDE5EC");
      case "gxform_text_primary":
        return Color.parseColor("#17212B");
      case "gxform_text_secondary":
        return Color.parseColor("#687583");
      case "gxform_text_muted":
        return Color.parseColor("#8B98A7");
      case "gxform_brand_primary":
        return Color.parseColor("#2193B0");
      case "gxform_brand_primary_soft":
        return Color.parseColor("#E7F6FA");
      case "gxform_error":
        return Color.parseColor("#DC2626");
      case "gxform_error_soft":
        return Color.parseColor("#FEF2F2");
      case "gxform_success":
        return Color.parseColor("#15803D");
      default:
        return Color.parseColor("#17212B");
    }
  }

  /**
   * Input and select share one style. The primary button has a stroke width of 0, so its stroke
   * colour argument is never used.
   */
  private static Drawable fallbackDrawable(Context context, String name) {
    switch (name) {
      case "gxform_panel_background":
        return rounded(context, "gxform_surface", 16, 1, "gxform_border");
      case "gxform_input_background":
      case "gxform_select_background":
        return rounded(context, "gxform_surface", 12, 1, "gxform_border");
      case "gxform_input_error_background":
        return rounded(context, "gxform_error_soft", 12, 1, "gxform_error");
      case "gxform_button_primary_background":
        return rounded(context, "gxform_brand_primary", 12, 0, "gxform_brand_primary");
      case "gxform_button_secondary_background":
        return rounded(context, "gxform_surface", 12, 1, "gxform_border");
      default:
        return null;
    }
  }

  /**
   * Radius and stroke are given in dp and converted with the context's density; for example, a
   * radius of 12 at density 3.0 is 36 px.
   */
  private static GradientDrawable rounded(
      Context context, String colorName, int radiusDp, int strokeDp, String strokeColorName) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setShape(GradientDrawable.RECTANGLE);
    drawable.setColor(color(context, colorName));
    drawable.setCornerRadius(dp(context, radiusDp));
    // A stroke width of zero skips setStroke, leaving no border.
    if (strokeDp > 0) {
      drawable.setStroke(dp(context, strokeDp), color(context, strokeColorName));
    }
    return drawable;
  }

  /**
   * Rounds to the nearest pixel; for example, 1 dp at density 1.5 gives 2 px.
   */
  private static int dp(Context context, int value) {
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }
}
