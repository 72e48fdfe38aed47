/*
 * Checks the Settings destination in two ways. The first proxy switch must keep its checked state
 * across activity recreation, and must be shown off and disabled when the active network reports
 * Wi-Fi. The diagnostics button must open a dialog whose report starts with the smoke summary and
 * marks the token check as passed or failed depending on sign-in. Wi-Fi is faked through
 * Robolectric's shadow network capabilities, and reports are read from the latest AlertDialog's
 * shadow; only the diagnostics tests set app, hence the null check in @After.
 */
package com.fennora.gxchatmobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The Settings destination: the mobile proxy switch and the diagnostics dialog. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private App app;

    @After
    public void stop() {
        if (app != null) {
            app.stop();
        }
    }

    private static SwitchCompat proxySwitch(View screen) {
        // The proxy switch is taken as the first SwitchCompat in drawing order; another switch
        // placed above it would change which one the tests use.
        return Ui.all(screen, SwitchCompat.class).get(0);
    }

    @Test
    public void proxySwitchPersistsAndIsBlockedOnWifi() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().selectDestination(MainActivity.NAV_SETTINGS);
        proxySwitch(controller.get().findViewById(MainActivity.CONTENT_FRAME_ID)).setChecked(true);

        // Recreating the activity and reopening Settings shows that the state was stored, not just
        // held in the old view.
        controller.recreate();
        controller.get().selectDestination(MainActivity.NAV_SETTINGS);
        View again = controller.get().findViewById(MainActivity.CONTENT_FRAME_ID);
        assertTrue("kept after a restart", proxySwitch(again).isChecked());

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Only the capabilities of the current active network are replaced, so code that asks
        // about that network sees Wi-Fi.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        // Leaving for Contacts and coming back shows the Settings screen afresh after the network
        // change.
        controller.get().selectDestination(MainActivity.NAV_CONTACTS);
        controller.get().selectDestination(MainActivity.NAV_SETTINGS);
        View onWifi = controller.get().findViewById(MainActivity.CONTENT_FRAME_ID);
        // On Wi-Fi the switch reads unchecked and disabled even though it was checked before, and
        // a notice that it is unavailable on Wi-Fi is shown.
        assertFalse(proxySwitch(onWifi).isChecked());
        assertFalse(proxySwitch(onWifi).isEnabled());
        assertTrue(Ui.shows(onWifi, "Недоступно при подключении к Wi-Fi"));
    }

    @Test
    public void diagnosticsListEveryCheckPassedAgainstTheStub() throws Exception {
        app = App.signedIn("alice", "alice-pass");
        String report = diagnostics();
        // The report is passed as the failure message, so a failed check prints it in full.
        assertTrue(report, report.startsWith("gxchat smoke: OK"));
        assertTrue(report.contains("✓ Токен авторизации"));
        assertTrue(report.contains("✓ REST /api/Chat/list"));
    }

    @Test
    public void diagnosticsSignedOutShowTheTokenCheckFailed() throws Exception {
        // Connected but not signed in, so the token check must fail while a report is still
        // produced.
        app = App.connected();
        String report = diagnostics();
        assertTrue(report, report.contains("× Токен авторизации"));
    }

    private String diagnostics() {
        View screen = app.open(MainActivity.NAV_SETTINGS);
        Ui.click(screen, "Диагностика");
        // Waits until the newest AlertDialog's message starts with the report prefix; an earlier
        // dialog, or one with another message, does not match.
        Ui.waitUntil("report", () -> {
            android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && shadowOf(dialog).getMessage().toString().startsWith("gxchat smoke");
        });
        // Once the report has arrived, the dialog's own view tree must also show the finished
        // title.
        assertTrue(Ui.shows(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Диагностика завершена"));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
