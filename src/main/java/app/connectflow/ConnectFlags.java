package app.connectflow;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The connect flags VpnActionDispatcher keeps on VpnManager (flagHolder): the automatic retries of
 * the current pick (reset by a manual pick), whether the connect ad was already shown inline, and
 * the start and length of the wait for the connect ad.
 */
public final class ConnectFlags {
    public final AtomicInteger retryCount = new AtomicInteger(0);
    public final AtomicBoolean inlineAdShown = new AtomicBoolean(false);
    public final AtomicLong waitStartMs = new AtomicLong(0L);
    public final AtomicLong waitDurationMs = new AtomicLong(0L);
}
