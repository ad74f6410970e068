package timing;

/**
 * The ticket of one entitlement request of the purchase sync gate: the account (position) and gate
 * generation it was issued for, and the elapsedRealtime it was issued at.
 */
public final class ServerClock {
    public final long position;
    public final long generation;
    public final long sampleTime;

    public ServerClock(long position, long generation, long sampleTime) {
        this.position = position;
        this.generation = generation;
        this.sampleTime = sampleTime;
    }
}
