/*
 * Stores the user's on/off choice for the proxy in private shared preferences and pushes a
 * matching WlProxyConfig into WlProxyRuntime whenever the choice is changed or re-checked. The
 * effective state combines the stored flag with the network policy. getApplicationContext returns
 * null until initialize or syncWithNetworkPolicy has run.
 */
package wlproxy;

import android.content.Context;
import android.content.SharedPreferences;

public final class WlProxyPreferences {

    private static final String PREFS_NAME = "wlproxy_settings";
    private static final String KEY_ENABLED = "mobile_mode_enabled";
    private static volatile Context applicationContext;

    private WlProxyPreferences() {
    }

    public static void initialize(Context context) {
        if (context == null) {
            return;
        }
        applicationContext = context.getApplicationContext();
        syncWithNetworkPolicy(applicationContext);
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static boolean isEnabled(Context context) {
        return isStoredEnabled(context) && WlProxyNetworkPolicy.isProxyAllowed(context);
    }

    public static boolean isStoredEnabled(Context context) {
        SharedPreferences prefs = prefs(context);
        return prefs.getBoolean(KEY_ENABLED, false);
    }

    public static boolean isBlockedByWifi(Context context) {
        // Unlike the other public methods, this one accepts a null context and then reports false.
        return context != null && !WlProxyNetworkPolicy.isProxyAllowed(context.getApplicationContext());
    }

    public static void setEnabled(Context context, boolean enabled) {
        Context appContext = context.getApplicationContext();
        // A request to enable while on Wi-Fi is stored as false, so the choice is not remembered
        // for a later switch to mobile data.
        boolean allowed = enabled && WlProxyNetworkPolicy.isProxyAllowed(appContext);
        prefs(appContext).edit().putBoolean(KEY_ENABLED, allowed).apply();
        WlProxyRuntime.configure(loadConfig(appContext));
    }

    public static boolean syncWithNetworkPolicy(Context context) {
        Context appContext = context.getApplicationContext();
        applicationContext = appContext;
        boolean storedEnabled = isStoredEnabled(appContext);
        boolean allowed = WlProxyNetworkPolicy.isProxyAllowed(appContext);
        // Clears the stored flag when on Wi-Fi and returns true to signal a forced change;
        // otherwise the runtime is reconfigured from the current state and false is returned.
        if (storedEnabled && !allowed) {
            prefs(appContext).edit().putBoolean(KEY_ENABLED, false).apply();
            WlProxyRuntime.configure(WlProxyConfig.disabled());
            return true;
        }

        WlProxyRuntime.configure(loadConfig(appContext));
        return false;
    }

    public static WlProxyConfig loadConfig(Context context) {
        return WlProxyConfig.pythonDefaults(isEnabled(context.getApplicationContext()));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
