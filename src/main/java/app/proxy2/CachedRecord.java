package app.proxy2;

/**
 * A route rule for a domain: the address it resolves to (value) and how it was found (way).
 */
public final class CachedRecord {
    public String value;
    public String way;
}
