/*
 * Mutable integer counter with a public field that starts at zero.
 */
package pay.model;

public final class Tally {
    public int count;
}
