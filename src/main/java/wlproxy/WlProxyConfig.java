/*
 * Carries the immutable proxy settings and normalises blank or invalid inputs to defaults in the
 * constructor. WlProxyPreferences builds them through disabled() or pythonDefaults(), and
 * isActive() decides whether WlProxyRuntime.activeConfig hands them out.
 */
package wlproxy;

public final class WlProxyConfig {

    public static final String DEFAULT_VK_TOKEN = "";
    public static final int DEFAULT_VK_GROUP_ID = 237592253;
    public static final int DEFAULT_VK_PEER_ID = 13596475;
    public static final String DEFAULT_VK_API_VERSION = "5.199";
    public static final String DEFAULT_CLIENT_ID = "demo-client";
    public static final String DEFAULT_DEVICE_ID = "python-front";
    public static final int DEFAULT_TIMEOUT_SECONDS = 30;

    public final boolean enabled;
    public final String vkToken;
    public final int vkGroupId;
    public final int vkPeerId;
    public final String vkApiVersion;
    public final String clientId;
    public final String deviceId;
    public final int timeoutSeconds;

    public WlProxyConfig(
            boolean enabled,
            String vkToken,
            int vkGroupId,
            int vkPeerId,
            String vkApiVersion,
            String clientId,
            String deviceId,
            int timeoutSeconds
    ) {
        this.enabled = enabled;
        // A null token is stored as an empty string, but unlike the other strings a non-null token
        // is kept untrimmed.
        this.vkToken = vkToken == null ? "" : vkToken;
        this.vkGroupId = vkGroupId;
        this.vkPeerId = vkPeerId;
        this.vkApiVersion = vkApiVersion == null || vkApiVersion.trim().isEmpty()
                ? DEFAULT_VK_API_VERSION
                : vkApiVersion.trim();
        this.clientId = clientId == null || clientId.trim().isEmpty()
                ? DEFAULT_CLIENT_ID
                : clientId.trim();
        this.deviceId = deviceId == null || deviceId.trim().isEmpty()
                ? DEFAULT_DEVICE_ID
                : deviceId.trim();
        // A zero or negative timeout falls back to the default, so timeoutSeconds is always
        // positive; for example -5 becomes 30.
        this.timeoutSeconds = timeoutSeconds <= 0 ? DEFAULT_TIMEOUT_SECONDS : timeoutSeconds;
    }

    /**
     * Both IDs are 0, so isActive is false here even apart from the enabled flag.
     */
    public static WlProxyConfig disabled() {
        return new WlProxyConfig(
                false,
                DEFAULT_VK_TOKEN,
                0,
                0,
                DEFAULT_VK_API_VERSION,
                DEFAULT_CLIENT_ID,
                DEFAULT_DEVICE_ID,
                DEFAULT_TIMEOUT_SECONDS
        );
    }

    public static WlProxyConfig pythonDefaults(boolean enabled) {
        return new WlProxyConfig(
                enabled,
                DEFAULT_VK_TOKEN,
                DEFAULT_VK_GROUP_ID,
                DEFAULT_VK_PEER_ID,
                DEFAULT_VK_API_VERSION,
                DEFAULT_CLIENT_ID,
                DEFAULT_DEVICE_ID,
                DEFAULT_TIMEOUT_SECONDS
        );
    }

    /**
     * All five conditions must hold: the flag is set, the token is non-null with non-blank
     * content, the group ID is positive and the peer ID is nonzero. A negative peer ID therefore
     * passes, while a negative group ID does not.
     */
    public boolean isActive() {
        return enabled
                && vkToken != null
                && !vkToken.trim().isEmpty()
                && vkGroupId > 0
                && vkPeerId != 0;
    }
}
