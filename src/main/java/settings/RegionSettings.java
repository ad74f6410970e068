package settings;

/**
 * The regions in which the direct protocols count as usable (AppUtils.isProtocolUsable), as a
 * comma-separated list of two-letter codes. Nothing in this build configures it, so it is null and
 * AppUtils.isRegionAllowed applies its default ("RU").
 */
public final class RegionSettings {
    public static volatile String allowedRegions;

    private RegionSettings() {
    }

    public static String getAllowedRegions() {
        return allowedRegions;
    }
}
