package app.theme;

/**
 * One attribute id, so index 0 addresses the only entry.
 */
public abstract class ThemeAttrs {
    // Attribute resource ids.
    public static final int[] attrs = new int[]{2130969068};
}
