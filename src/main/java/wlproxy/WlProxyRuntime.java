/*
 * Holds the current config in a volatile field shared across threads, starting as disabled.
 */
package wlproxy;

public final class WlProxyRuntime {

    private static volatile WlProxyConfig currentConfig = WlProxyConfig.disabled();

    private WlProxyRuntime() {
    }

    public static void configure(WlProxyConfig config) {
        currentConfig = config == null ? WlProxyConfig.disabled() : config;
    }

    public static WlProxyConfig getConfig() {
        return currentConfig;
    }

    /**
     * Reads the field once so the check and the result use the same config; null means none is
     * active.
     */
    public static WlProxyConfig activeConfig() {
        WlProxyConfig config = currentConfig;
        return config == null || !config.isActive() ? null : config;
    }
}
