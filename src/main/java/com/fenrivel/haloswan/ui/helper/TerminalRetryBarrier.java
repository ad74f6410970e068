package com.fenrivel.haloswan.ui.helper;

/**
 * Joins two answers for one retry request: the local change (TerminalRetryCallback) and the
 * server's answer (record). The request is settled once both have arrived; whichever arrives first
 * gets WAITING, an answer for another or a settled request gets STALE.
 */
public final class TerminalRetryBarrier {

    /**
     * Outcomes reported by the terminal retry barrier.
     */
    public enum Outcome {
        WAITING,
        READY,
        SERVER_FAILED,
        STALE
    }

    public boolean armed;
    public long requestId;
    public boolean delivered;
    public boolean serverResponded;
    public boolean serverSucceeded;

    public synchronized void arm(long requestId) {
        this.requestId = requestId;
        armed = true;
        delivered = false;
        serverResponded = false;
        serverSucceeded = false;
    }

    public synchronized Outcome record(long requestId, boolean success) {
        if (!armed || requestId != this.requestId || serverResponded) return Outcome.STALE;
        serverResponded = true;
        serverSucceeded = success;
        if (!delivered) return Outcome.WAITING;
        armed = false;
        return success ? Outcome.READY : Outcome.SERVER_FAILED;
    }
}
