package app.teltetor;

/**
 * A cooldown of a domain rule: it hides the rule whose value is this token until the given
 * elapsedRealtime.
 */
public final class CacheEntry {
    public final String value;
    public final long until;

    public CacheEntry(String value, long until) {
        this.value = value;
        this.until = until;
    }
}
