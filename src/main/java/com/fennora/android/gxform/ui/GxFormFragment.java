/*
 * Fragment that shows a GxFormView inside a padded ScrollView. newInstance stores the schema and
 * the optional record as JSON strings in the arguments Bundle. onCreateView parses them back, sets
 * the schema and only then hydrates the record. Any exception during that step makes it call
 * setSchema(null) instead. The view reference is held only between onCreateView and onDestroyView.
 */
package com.fennora.android.gxform.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.fennora.android.gxform.model.GxFormJson;
import com.fennora.android.gxform.model.GxFormSchema;
import com.fennora.android.gxform.view.GxFormResources;
import com.fennora.android.gxform.view.GxFormView;

import org.json.JSONObject;

public final class GxFormFragment extends Fragment {
  private static final String ARG_SCHEMA = "gxform_schema_json";
  private static final String ARG_RECORD = "gxform_record_json";

  private GxFormView formView;

  /**
   * Overload for a form with no record to prefill.
   */
  public static GxFormFragment newInstance(JSONObject schema) {
    return newInstance(schema, null);
  }

  public static GxFormFragment newInstance(JSONObject schema, JSONObject record) {
    GxFormFragment fragment = new GxFormFragment();
    Bundle args = new Bundle();
    // schema must be non-null. It is stored as a string because a Bundle cannot hold a JSONObject
    // directly.
    args.putString(ARG_SCHEMA, schema.toString());
    if (record != null) {
      args.putString(ARG_RECORD, record.toString());
    }
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Builds the whole view tree in code, with no layout inflation.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
    Context context = requireContext();
    ScrollView scrollView = new ScrollView(context);
    // fillViewport stretches the child to at least the viewport height when the form is short.
    scrollView.setFillViewport(true);
    scrollView.setClipToPadding(false);
    scrollView.setBackgroundColor(GxFormResources.color(context, "gxform_background"));
    int padding = dp(16);
    // The extra 24 dp at the bottom, together with clipToPadding set to false, lets the last
    // fields scroll clear of the edge. At density 2.0 that is 32 px on the sides and top and 80 px
    // at the bottom.
    scrollView.setPadding(padding, padding, padding, padding + dp(24));

    GxFormView view = new GxFormView(context);
    scrollView.addView(
        view,
        new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT));
    formView = view;

    Bundle args = getArguments();
    if (args != null) {
      try {
        String schemaJson = args.getString(ARG_SCHEMA);
        // A JSON parse error in either string, or an exception thrown by the view, is caught
        // below.
        view.setSchema(GxFormSchema.fromJson(new JSONObject(GxFormJson.nullToEmpty(schemaJson))));
        String recordJson = args.getString(ARG_RECORD);
        // A record is hydrated only when newInstance was given one.
        if (recordJson != null) {
          view.hydrateFromRecord(new JSONObject(recordJson));
        }
      } catch (Exception ignored) {
        view.setSchema(null);
      }
    }
    return scrollView;
  }

  @Override
  public void onDestroyView() {
    // Clears the reference so that getFormView returns null once the view hierarchy is destroyed
    // and the old view is not kept alive.
    formView = null;
    super.onDestroyView();
  }

  /**
   * Returns null before onCreateView and after onDestroyView.
   */
  public GxFormView getFormView() {
    return formView;
  }

  /**
   * Converts dp to pixels with rounding; for example, 16 dp at density 2.75 gives 44 px. It needs
   * the fragment to be attached.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
