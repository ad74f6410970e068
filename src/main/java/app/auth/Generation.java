/*
 * Wraps one generation number in a final field.
 */
package app.auth;

public final class Generation {
    public final long value;

    public Generation(long value) {
        this.value = value;
    }
}
