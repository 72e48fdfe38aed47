/*
 * Builds the Settings screen in code: a mobile proxy switch with a status note under it, and a
 * diagnostics button. The switch writes its state to WlProxyPreferences, and renderProxy then
 * re-reads the stored mode and the Wi-Fi block, so the view follows the preferences rather than
 * the raw toggle. onResume syncs the preferences with the network policy before rendering.
 * Diagnostics run on a background thread and post their report back to the main thread through the
 * note view.
 */
package com.fennora.gxchatmobile;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.fennora.android.gxchat.diagnostics.GxChatDiagnosticReport;
import com.fennora.android.gxchat.diagnostics.GxChatSmokeRunner;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import wlproxy.WlProxyPreferences;

/** The Settings destination: the mobile proxy switch and the connection diagnostics. */
public final class SettingsFragment extends Fragment {

    /**
     * A single thread, so repeated diagnostics runs queue one after another; it lives as long as
     * the fragment, not its view.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private SwitchCompat proxySwitch;
    private TextView proxyNote;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels, e.g. density 2.0 gives 32 px of padding on every side.
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        proxySwitch = new SwitchCompat(context);
        proxySwitch.setText("Мобильный режим прокси");
        root.addView(proxySwitch);
        proxyNote = new TextView(context);
        root.addView(proxyNote);

        Button diagnostics = new Button(context);
        diagnostics.setText("Диагностика");
        diagnostics.setOnClickListener(v -> runDiagnostics());
        root.addView(diagnostics);

        // Rendered before the listener is attached, so the first setChecked does not write back to
        // the preferences.
        renderProxy();
        // If the stored value ends up differing from the toggled one, renderProxy's setChecked
        // fires this listener once more with the stored value, which then matches and stops.
        proxySwitch.setOnCheckedChangeListener((button, checked) -> {
            WlProxyPreferences.setEnabled(requireContext(), checked);
            renderProxy();
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Syncing first lets network changes made while the screen was paused show in the switch.
        WlProxyPreferences.syncWithNetworkPolicy(requireContext());
        renderProxy();
    }

    @Override
    public void onDestroy() {
        // Interrupts a diagnostics run still in progress.
        executor.shutdownNow();
        super.onDestroy();
    }

    /** The switch shows the stored mode; on Wi-Fi it is off and blocked. */
    private void renderProxy() {
        Context context = requireContext();
        boolean blocked = WlProxyPreferences.isBlockedByWifi(context);
        proxySwitch.setEnabled(!blocked);
        // Only differing states are pushed, which stops renderProxy and the change listener from
        // re-triggering each other.
        if (proxySwitch.isChecked() != WlProxyPreferences.isEnabled(context)) {
            proxySwitch.setChecked(WlProxyPreferences.isEnabled(context));
        }
        proxyNote.setText(blocked ? "Недоступно при подключении к Wi-Fi" : "Работает через мобильную сеть");
    }

    private void runDiagnostics() {
        // Shown at once with the running message; the close button only dismisses, and the same
        // dialog is filled in later.
        final AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(com.fennora.android.gxchat.R.string.gxchat_smoke_dialog_title)
                .setMessage(com.fennora.android.gxchat.R.string.gxchat_smoke_running)
                .setPositiveButton("Закрыть", null)
                .show();
        // The background task keeps only the application context, which outlives the fragment's
        // activity.
        final Context app = requireContext().getApplicationContext();
        executor.execute(() -> {
            GxChatDiagnosticReport report = GxChatSmokeRunner.runReadOnly(app);
            // Posting to a view runs the update on the main thread; a dialog closed meanwhile is
            // left untouched.
            proxyNote.post(() -> {
                if (dialog.isShowing()) {
                    dialog.setTitle(getString(com.fennora.android.gxchat.R.string.gxchat_smoke_done));
                    dialog.setMessage(report.toHumanText());
                }
            });
        });
    }
}
