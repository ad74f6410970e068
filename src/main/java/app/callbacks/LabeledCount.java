package app.callbacks;

/**
 * Pairs a string key with a count.
 */
public final class LabeledCount {
    public final String key;
    public final int count;

    /**
     * Stores key and count exactly as given; neither is checked.
     */
    public LabeledCount(String key, int count) {
        this.key   = key;
        this.count = count;
    }
}
