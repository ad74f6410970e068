/*
 * Immutable record of a PingState's sent time, expected nonce, reply time and server, as built by
 * PingState.snapshot.
 */
package app.core;

import com.fenrivel.haloswan.ui.model.HaloServer;

public final class PingSnapshot {
    public final long expectedNonce;
    public final HaloServer server;
    public final long sentTime;
    public final long replyTime;

    /**
     * Arguments arrive as sentTime, expectedNonce, replyTime and server, an order that differs
     * from the field order.
     */
    public PingSnapshot(long sentTime, long expectedNonce, long replyTime, HaloServer server) {
        this.sentTime = sentTime;
        this.expectedNonce = expectedNonce;
        this.replyTime = replyTime;
        this.server = server;
    }
}
