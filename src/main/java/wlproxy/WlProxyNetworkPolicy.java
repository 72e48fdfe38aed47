/*
 * Decides from the active network's capabilities whether the device is on Wi-Fi, and allows the
 * proxy only when it is not. Any null along the way, or a RuntimeException such as a
 * SecurityException, is read as not Wi-Fi, so isProxyAllowed then returns true.
 */
package wlproxy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public final class WlProxyNetworkPolicy {

    private WlProxyNetworkPolicy() {
    }

    public static boolean isWifiConnection(Context context) {
        if (context == null) {
            return false;
        }
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) {
                return false;
            }

            Network network = manager.getActiveNetwork();
            if (network == null) {
                return false;
            }

            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public static boolean isProxyAllowed(Context context) {
        // Inverts the Wi-Fi check, so a null context also counts as allowed.
        return !isWifiConnection(context);
    }
}
