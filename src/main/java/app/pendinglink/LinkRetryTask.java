package app.pendinglink;

import app.auth.AuthManager;

import com.fenrivel.haloswan.pay.link.PurchaseLinkService;

/**
 * Posted after an account change: flushes the offline link queue for the user, if the session and
 * the user are still the current ones.
 */
public final class LinkRetryTask implements Runnable {
    public final PurchaseLinkService service;
    public final long sessionId;
    public final String userId;
    public final int kind;

    public LinkRetryTask(PurchaseLinkService service, long sessionId, String userId, int kind) {
        this.service = service;
        this.sessionId = sessionId;
        this.userId = userId;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (sessionId == AuthManager.getInstance().currentGeneration() && PurchaseLinkService.isCurrentCustomer(userId)) {
            service.flushPendingLinks(userId);
        }
    }
}
