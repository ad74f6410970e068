package app.device;

/**
 * The device and user settings that start-up fills (VpnManager.settings).
 */
public final class QueryInterceptor {
    public String language;
    public String appVersion;
    /**
     * ANDROID_ID in lower case.
     */
    public String deviceId;
    public String simCountry;
    /**
     * The country of the device locale.
     */
    public String deviceCountry;
    /**
     * The country that /api/device/ reported.
     */
    public String serverCountry;
    /**
     * Whether the user allowed the VPN (settingsPrefs settings_allow_use_vpn).
     */
    public boolean vpnAllowed;
}
