package app.callbacks;

/**
 * A name with a label; UNKNOWN is the fallback with an empty name.
 */
public final class DefaultLabel {
    public final String name;
    public final String label;

    public static final DefaultLabel UNKNOWN = new DefaultLabel("", "unknown");

    /**
     * Fields are final, so shared instances like UNKNOWN never change.
     */
    public DefaultLabel(String name, String label) {
        this.name  = name;
        this.label = label;
    }
}
