/*
 * Stores a key after passing it through NativeDiagnostics.sanitizeOp, together with the
 * caller-supplied creation timestamp.
 */
package app.ixsatec;

@SuppressWarnings("unused")
public final class ServerKey {
    public final String key;
    public final long createdAt;

    public ServerKey(String key, long ts) {
        this.key = NativeDiagnostics.sanitizeOp(key);
        this.createdAt = ts;
    }

}
