package app.vpn.action;

/**
 * Main-looper task that takes the dispatcher's pending action of one type and handles it.
 * The instances are final so the Handler can remove and re-post the same Runnable.
 */
public final class PendingActionRunner implements Runnable {
    public final int kind;
    public final VpnActionDispatcher owner;

    public PendingActionRunner(VpnActionDispatcher owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Each slot is cleared before handling, so an action posted while handling is kept for the
        // next run rather than wiped.
        switch (kind) {
            case 0: // pendingRetryTask
                VpnActionDispatcher dispatcher0 = owner;
                VpnAction action0 = dispatcher0.pendingRetry;
                dispatcher0.pendingRetry = null;
                // A null slot means the action was cancelled or already taken, and the run does
                // nothing.
                if (action0 != null) dispatcher0.handleAction(action0);
                return;
            case 1: // pendingDisconnectTask
                VpnActionDispatcher dispatcher1 = owner;
                VpnAction action1 = dispatcher1.pendingDisconnect;
                dispatcher1.pendingDisconnect = null;
                if (action1 != null) dispatcher1.handleAction(action1);
                return;
            // Any kind other than 0 or 1 takes the server slot.
            default: // pendingServerTask
                VpnActionDispatcher dispatcher2 = owner;
                VpnAction action2 = dispatcher2.pendingServer;
                dispatcher2.pendingServer = null;
                if (action2 != null) dispatcher2.handleAction(action2);
        }
    }
}
