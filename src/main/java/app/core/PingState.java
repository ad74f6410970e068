/*
 * Holds the ping bookkeeping for one connection attempt, with every method synchronized on the
 * instance so each call sees a consistent set of fields. isPending, matches and matchesReply
 * answer questions about it, and snapshot copies it out as a PingSnapshot.
 */
package app.core;

import com.fenrivel.haloswan.ui.model.HaloServer;

import app.matcher.ServerMatcher;

public final class PingState {
    public boolean finished;
    public long nonce;
    // A new state is the one a finished stop resets to: no connection, no claim.
    public long replyTime = -1L;
    public long sentTime = -1L;
    public HaloServer server;
    public long expectedNonce = -1L;

    public final synchronized boolean isPending() {
        // Pending means not finished and no send time yet, and sentTime starts at -1.
        return !this.finished && this.sentTime < 0;
    }

    public final synchronized boolean matches(long key, HaloServer haloServer) {
        return ServerMatcher.isSameTarget(key, this.sentTime, haloServer, this.server);
    }

    /**
     * A negative reply nonce never matches, even when expectedNonce is also -1, so an unset
     * expectation cannot be satisfied.
     */
    public final synchronized boolean matchesReply(long key, long replyNonce, HaloServer haloServer) {
        return replyNonce >= 0 && replyNonce == this.expectedNonce && matches(key, haloServer);
    }

    public final synchronized PingSnapshot snapshot() {
        HaloServer haloServer;
        haloServer = this.server;
        // The server goes through copy(), and a null server stays null.
        return new PingSnapshot(this.sentTime, this.expectedNonce, this.replyTime, haloServer != null ? haloServer.copy() : null);
    }
}
