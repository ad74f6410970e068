/*
 * Holds one value tagged with a token, a start time and a generation, and every method is
 * synchronized. reset increments the generation and empties the slot, so a store carrying the
 * generation read before that reset returns false and changes nothing.
 */
package app.billing;

public final class TokenSlot
{
    public Object value;
    public long token;
    public long startTime;
    public long generation;
    public boolean filled;

    public TokenSlot() {
        super();
        this.token = Long.MIN_VALUE;
    }

    public final synchronized void reset() {
        ++this.generation;
        this.filled = false;
        this.value = null;
        this.token = Long.MIN_VALUE;
    }

    /**
     * Valid only when filled, the token equals n, n3 is positive and n2 - startTime lies in [0,
     * n3). For example, startTime 1000, n2 1500 and n3 600 give 500, which is valid; n2 1600 gives
     * 600, which is not.
     */
    public final synchronized boolean isValid(final long n, final long n2, final long n3) {
        final long n4 = n2 - this.startTime;
        return this.filled && this.token == n && n3 > 0L && n4 >= 0L && n4 < n3;
    }

    public final synchronized Object valueFor(final long n) {
        if (this.token == n) {
            return this.value;
        }
        return null;
    }

    public final synchronized boolean store(final long token, final long generation, final long startTime, final Object value) {
        if (this.generation != generation) {
            return false;
        }
        this.token = token;
        this.startTime = startTime;
        this.value = value;
        this.filled = true;
        return true;
    }
}
