/*
 * Immutable wrapper that carries a single long tick count.
 */
package app.cache;

public final class Ticks {
    public final long ticks;
    public Ticks(long ticks){
        this.ticks = ticks;
    }
}
