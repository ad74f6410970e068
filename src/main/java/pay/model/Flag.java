/*
 * Immutable holder of a single boolean, fixed at construction.
 */
package pay.model;

public final class Flag {

    public final boolean enabled;

    public Flag(boolean enabled) { this.enabled = enabled; }
}
