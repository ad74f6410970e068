package app.retry;

/**
 * Guard of the VPN access grant requests: epoch advances on every forced refresh, busy holds new
 * requests while a refresh resets the state, lastRequestAt (elapsedRealtime, -1 for none) spaces
 * the rechecks.
 */
public final class RetryState {
    public long epoch;
    public boolean busy;
    public long lastRequestAt;
}
