/*
 * Builds the Servers screen in code: an address field, a connect button, a status line and a
 * scrolling list of saved servers. Connecting turns the address into a manifest URL and fetches
 * the manifest on a background thread. It then saves the resulting config and makes it active, and
 * back on the main thread it points the app's modules at it with ActiveServer.apply and redraws
 * the list. Tapping a row makes the same switch without a network call.
 */
package com.fennora.gxchatmobile;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.fennora.android.gxserver.GxServerConfig;
import com.fennora.android.gxserver.GxServerStore;
import com.jalmenix.core.network.ServerApi;

import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The Servers destination: connect to a server by its address, and choose the active one. */
public final class ServersFragment extends Fragment {

    /**
     * A single thread runs connects one at a time, in the order they were requested.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private EditText addressInput;
    private Button connectButton;
    private TextView statusView;
    private LinearLayout listContainer;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        root.setPadding(pad, pad, pad, pad);

        addressInput = new EditText(context);
        addressInput.setHint("Адрес сервера");
        addressInput.setSingleLine(true);
        root.addView(addressInput);

        connectButton = new Button(context);
        connectButton.setText("Подключить");
        connectButton.setOnClickListener(v -> connect(addressInput.getText().toString()));
        root.addView(connectButton);

        statusView = new TextView(context);
        statusView.setPadding(0, dp(8), 0, dp(8));
        root.addView(statusView);

        ScrollView scroll = new ScrollView(context);
        listContainer = new LinearLayout(context);
        listContainer.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(listContainer);
        // Height 0 with weight 1 lets the list fill whatever space the field, button and status
        // line leave.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        // Saved servers show as soon as the view is built.
        renderServers();
        return root;
    }

    @Override
    public void onDestroy() {
        // shutdownNow drops queued connects and interrupts one that is running.
        executor.shutdownNow();
        super.onDestroy();
    }

    private void connect(String input) {
        final String manifestUrl;
        try {
            manifestUrl = GxServerConfig.normalizeServerManifestUrl(input);
        } catch (IllegalArgumentException e) {
            // Bad input shows the parser's message, and nothing is sent.
            showError(e.getMessage());
            return;
        }
        final Context appContext = requireContext().getApplicationContext();
        // The button stays disabled until onConnected, so repeated taps do not queue extra
        // connects.
        connectButton.setEnabled(false);
        statusView.setTextColor(ContextCompat.getColor(appContext, R.color.app_icon));
        statusView.setText("Подключаемся к " + manifestUrl + "…");
        executor.execute(() -> {
            String error = null;
            try {
                JSONObject root = ServerApi.requestJson(appContext, manifestUrl, new ServerApi.Options());
                // This first config exists only to find a saved server at the same endpoint,
                // because that comparison needs a parsed config.
                GxServerConfig fetched = GxServerConfig.fromServerManifest(
                        root, manifestUrl, GxServerConfig.SOURCE_MANUAL, null);
                // A server connected before keeps its id and tokens.
                GxServerConfig server = GxServerConfig.fromServerManifest(root, manifestUrl,
                        GxServerConfig.SOURCE_MANUAL, GxServerStore.findSameEndpoint(appContext, fetched));
                GxServerStore.save(appContext, server);
                // Both writes happen on the background thread before the result is posted, so the
                // store is already updated when onConnected runs.
                GxServerStore.setActive(appContext, server.getId());
            } catch (IOException e) {
                error = "Сервер недоступен: " + e.getMessage();
            } catch (Exception e) {
                error = e.getMessage();
            }
            final String failure = error;
            // Once the view is gone the result is not shown. The server is still saved and set
            // active, but ActiveServer.apply is not run.
            View view = getView();
            if (view != null) {
                // post runs onConnected on the main thread, where the views may be touched.
                view.post(() -> onConnected(failure));
            }
        });
    }

    private void onConnected(String error) {
        if (listContainer == null) {
            return;
        }
        connectButton.setEnabled(true);
        if (error != null) {
            showError(error);
            return;
        }
        statusView.setText("Сервер подключён");
        addressInput.setText("");
        // Without this call the modules keep using the previous server until apply runs again.
        ActiveServer.apply(requireContext());
        renderServers();
    }

    private void showError(String message) {
        statusView.setTextColor(ContextCompat.getColor(requireContext(), R.color.app_primary_variant));
        statusView.setText(message);
    }

    private void renderServers() {
        Context context = requireContext();
        // The list is rebuilt in full on each call.
        listContainer.removeAllViews();
        GxServerConfig active = GxServerStore.getActive(context);
        for (final GxServerConfig server : GxServerStore.list(context)) {
            // The active server is matched by id; with no server active, no row is marked.
            boolean isActive = active != null && active.getId().equals(server.getId());
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(0, dp(10), 0, dp(10));
            TextView title = new TextView(context);
            title.setText(server.getDisplayTitle() + (isActive ? " — активный" : ""));
            title.setTypeface(Typeface.DEFAULT, isActive ? Typeface.BOLD : Typeface.NORMAL);
            title.setTextColor(ContextCompat.getColor(context, R.color.app_on_surface));
            row.addView(title);
            TextView address = new TextView(context);
            address.setText(server.getServerHost());
            address.setTextColor(ContextCompat.getColor(context, R.color.app_icon));
            row.addView(address);
            // The handler runs on the main thread, so the store write, apply and redraw all happen
            // there.
            row.setOnClickListener(v -> {
                GxServerStore.setActive(context, server.getId());
                ActiveServer.apply(context);
                renderServers();
            });
            listContainer.addView(row);
        }
    }

    private int dp(int value) {
        // Converts dp to pixels, e.g. 16 at density 2.75 gives 44.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
